/*
 * Lets the user pick a quality, an optional server, and either the whole episode range or a custom
 * start and end, then enqueues that range with the download manager service and closes. onCreate
 * reads the episode list and anime from the intent, seeds the full range from the first and last
 * episode numbers, and fetches server names into the second spinner behind a blocking loading
 * dialog. A download tap checks the quality and then storage access. Access is settled either by a
 * legacy permission request or directly, and both paths reach startDownload through one shared
 * callback. startDownload validates a custom range, writes startIndex and endIndex, and hands them
 * with the checkbox values to the service.
 */
package com.dorteza.animex.android.episodes.list;

import app.episodes.Episode;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.network.JsonRequest;
import app.res.ApiConfig;
import app.res.PermissionRequest;
import app.download.adapter.DownloadFormats;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;

import app.config.AppSettings;

import base.BaseActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.anime.AnimeItem;

import org.json.JSONArray;
import org.json.JSONObject;

import app.utils.ColorUtils;

import app.ads.AdManager;

public class DownloadGroupOfEpisodesActivity extends BaseActivity {

    // region Views
    private TextView headTextView;
    private RadioButton selectAllRadioButton;
    private RadioButton customSelectRadioButton;
    private EditText startEpisodeField;
    private EditText endEpisodeField;
    private Spinner qualitiesSpinner;
    private Spinner serversSpinner;
    private CheckBox wifiOnlyCheckBox;
    private CheckBox createNewFolderCheckBox;
    // endregion

    // region Data
    private List<Episode> episodes;
    /**
     * Stays null while the spinner shows its prompt row, and btnDownload refuses to go on while it
     * is null.
     */
    private String selectedQuality;
    /**
     * Null when the prompt row is picked or the server list failed to load; it is passed to the
     * service as is, so a server is optional.
     */
    private String selectedServer;
    /**
     * Together with endIndex, an inclusive range of episode numbers as parsed by
     * parseEpisodeNumber, not positions in the episodes list; set in onCreate and
     * selectAllEpisodes, and overwritten from the text fields in startDownload when the custom
     * option is checked.
     */
    private int startIndex;
    private int endIndex;
    private String animeTitle;
    private String animeId;
    // endregion

    private ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Must run after setContentView, because each lookup searches the inflated layout; called
     * earlier, every field would be null.
     */
    private void bindViews() {
        headTextView = findViewById(R.id.activity_download_group_of_episodes_options_headTextView);
        wifiOnlyCheckBox = findViewById(R.id.activity_download_group_of_episodes_options_wifiOnly_checkBox);
        createNewFolderCheckBox = findViewById(R.id.activity_download_group_of_episodes_options_createNewFolder_checkBox);
        selectAllRadioButton = findViewById(R.id.activity_download_group_of_episodes_options_selectAll_radioButton);
        customSelectRadioButton = findViewById(R.id.activity_download_group_of_episodes_options_customSelect_radioButton);
        startEpisodeField = findViewById(R.id.activity_download_group_of_episodes_options_startEpisode);
        endEpisodeField = findViewById(R.id.activity_download_group_of_episodes_options_endEpisode);
        qualitiesSpinner = findViewById(R.id.activity_download_group_of_episodes_options_qualitiesSpinner);
        serversSpinner = findViewById(R.id.activity_download_group_of_episodes_options_serversSpinner);
    }

    // region Click Handlers
    public void btnDownload(View view) {
        // Quality is required and the server is not; checking it first means no permission prompt
        // appears for an incomplete form.
        if (selectedQuality == null) {
            ToastHelper.warning(this,
                    getString(R.string.please_select_quality_to_download_episodes)).show();
            return;
        }
        // The download directory is stored as a URI string in the settings; parsing it once lets
        // both storage checks below test the same location.
        Uri folderUri = Uri.parse(AppSettings.getInstance(this).getDownloadDirectory());
        // Only on Android 10 and older, and only without access to the folder, are the legacy
        // storage permissions requested, with the answer arriving in onPermissionsResult; on newer
        // versions a missing access skips this branch and falls to the write-access test.
        if (!ColorUtils.hasStorageAccess(this, folderUri) &&
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)) {
            permissionLauncher.launch(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            });
        } else if (DownloadFormats.hasWriteAccess(this, folderUri)) {
            // With write access no prompt is needed, so the callback that the permission result
            // would use is called directly with true.
            storagePermissionCallback.onResult(true);
        } else {
            ToastHelper.warning(this,
                    getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            // Besides the toast, a warning dialog with fixed text is shown, and no download starts
            // on this path.
            LoadingDialog errorDialog = LoadingDialog.showLoading(this, LoadingDialog.WARNING_TYPE);
            errorDialog.setContentText("\u0641\u0634\u0644 \u0641\u064a \u0627\u0644\u0648\u0635\u0648\u0644 \u0644\u0644\u062a\u062e\u0632\u064a\u0646! \u0642\u0645 \u0628\u062a\u063a\u064a\u064a\u0631 \u0645\u0633\u0627\u0631 \u0627\u0644\u062a\u0646\u0632\u064a\u0644 \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0648\u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649");
            errorDialog.show();
        }
    }
    // endregion

    // region Permission & Start Service
    private final PermissionRequest.PermissionCallback storagePermissionCallback = this::startDownload;

    /**
     * Receives whether storage may be used; when granted, it validates a custom range if that
     * option is checked, then enqueues the group and finishes the activity.
     */
    private void startDownload(boolean granted) {
        if (!granted) {
            ToastHelper.warning(getApplicationContext(),
                    getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            return;
        }

        // Both fields are read even in select-all mode, but their values are used only when the
        // custom option is checked.
        String startText = startEpisodeField.getText().toString().trim();
        String endText = endEpisodeField.getText().toString().trim();

        if (customSelectRadioButton.isChecked()) {
            // Only when both fields are empty does it stop here; a single empty field gets its
            // error mark, parses to 0 below and is judged by the range checks, e.g. start 3 with
            // an empty end gives endIndex 0, so the start check fails because 3 > 0.
            int emptyErrors = 0;
            if (startText.isEmpty()) {
                startEpisodeField.setError(getString(R.string.error_field_required));
                emptyErrors++;
            }
            if (endText.isEmpty()) {
                endEpisodeField.setError(getString(R.string.error_field_required));
                emptyErrors++;
            }
            if (emptyErrors == 2) {
                ToastHelper.warning(this,
                        getString(R.string.please_enter_the_episodes_to_download))
                        .show();
                return;
            }

            // Text such as "12-13" parses to 12 and anything unparsable to 0, so bad input reaches
            // the checks below as a number.
            startIndex = DownloadGroupOfEpisodesActivity.parseEpisodeNumber(startText);
            endIndex = DownloadGroupOfEpisodesActivity.parseEpisodeNumber(endText);

            // Start must be at least 0, no greater than end, and no greater than the episode count
            // (numbers run from 1, so with 24 episodes 24-24 is the last one).
            if (startIndex < 0 || startIndex > endIndex || startIndex > episodes.size()) {
                startEpisodeField.setError(
                        getString(R.string.download_group_of_episodes_invalid_startAndEnd_numbers));
                return;
            } else {
                // Clears a mark left on the field by an earlier failed attempt.
                startEpisodeField.setError(null);
            }
            // Example with 24 episodes: 5 to 30 passes the start check but stops here because 30 >
            // 24; an end of 0 is refused as well.
            if (endIndex == 0 || endIndex > episodes.size()) {
                endEpisodeField.setError(
                        getString(R.string.download_group_of_episodes_invalid_startAndEnd_numbers));
                return;
            } else {
                endEpisodeField.setError(null);
            }
        }

        // In select-all mode the range is the one set in onCreate or by selectAllEpisodes, and
        // selectedServer may still be null here.
        DownloadManagerService.enqueueDownloadGroup(this, animeTitle, animeId,
                selectedQuality, selectedServer, startIndex, endIndex,
                createNewFolderCheckBox.isChecked(), wifiOnlyCheckBox.isChecked());
        // Show ad after the download group enqueued.
        if (AdManager.isAdReady()) {
            AdManager.showAd();
        }
        // Closes the options screen only once the group is enqueued; every refusal above returns
        // first and leaves it open.
        finish();
    }
    // endregion

    // region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_group_of_episodes_options);

        bindViews();

        // Registration has to happen here in onCreate; the Activity Result API throws if a
        // launcher is registered after the activity has started, such as from a click.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsResult
        );

        // Extract episode data
        try {
            // Without the episode list nothing can be offered, so the screen reports an error and
            // closes; the return keeps the rest of onCreate from running.
            if (!getIntent().hasExtra("EPISODES_LIST_DATA")) {
                ToastHelper.error(this, getString(R.string.error_happened)).show();
                finish();
                return;
            }
            Intent intent = getIntent();
            String jsonEpisodesList = intent.getStringExtra("EPISODES_LIST_DATA");
            final Type listType = new TypeToken<Collection<Episode>>() {
            }.getType();
            // An empty list makes get(0) below throw, and a null parse result fails there too; the
            // catch turns either into an error toast and finish.
            episodes = new Gson().fromJson(jsonEpisodesList, listType);
            AnimeItem animeItem = AnimeItem.fromIntent(intent);
            animeId = animeItem.getPrimaryKey();
            animeTitle = animeItem.getTitle();
            String firstNumber = episodes.get(0).number;
            String lastNumber = episodes.get(episodes.size() - 1).number;
            // Min and max make the range work for lists in either order: first "24" and last "1"
            // give startIndex 1 and endIndex 24.
            startIndex = Math.min(parseEpisodeNumber(firstNumber), parseEpisodeNumber(lastNumber));
            endIndex = Math.max(parseEpisodeNumber(firstNumber), parseEpisodeNumber(lastNumber));
            selectAllRadioButton.setText(getString(
                    R.string.select_all_with_episodes_count_params, startIndex, endIndex));

        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.error(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }
        headTextView.setText(getString(R.string.download_anime_episodes, animeTitle));

        // Setup qualities spinner
        String[] qualities = {
                getString(R.string.select_quality),
                "360p",
                "480p",
                "720p",
                "1080p"
        };
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        R.layout.row_item_spinner_drop_down,
                        R.id.row_item_spinner_drop_down_textView,
                        qualities);
        qualitiesSpinner.setAdapter(adapter);
        qualitiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Position 0 is the prompt row, so it maps to null; every other position maps to
                // the same entry in the qualities array.
                selectedQuality = position == 0 ? null : qualities[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedQuality = null;
            }
        });

        selectAllRadioButton.setOnClickListener(this::selectAllEpisodes);
        customSelectRadioButton.setOnClickListener(this::selectCustomRange);

        // Load servers from API
        LoadingDialog loadingDialog = LoadingDialog.showLoading(this, LoadingDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(getString(R.string.loading))
                .setCancelable(false);
        loadingDialog.show();
        // The request is keyed by the anime id read from the intent above.
        String url = ApiConfig.baseUrl + "/v4/episodes/" + animeId
                + "/servers";

        JsonRequest.createSimple(
                this,
                url,
                new JsonRequest.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Expects a "server_alias" array of strings; a missing field or a bad
                            // entry throws, and the catch disables the spinner so selectedServer
                            // stays null.
                            JSONArray data = response.getJSONArray("server_alias");
                            String[] servers = new String[data.length()];
                            for (int i = 0; i < data.length(); i++) {
                                servers[i] = data.getString(i);
                            }
                            populateServers(servers);
                        } catch (Exception e) {
                            e.printStackTrace();
                            serversSpinner.setEnabled(false);
                        } finally {
                            // The finally block dismisses the dialog whether parsing succeeded or
                            // not.
                            loadingDialog.dismissWithAnimation();
                        }
                    }

                    @Override
                    public void onErrorMessage(String errorMessage) {
                        Log.e("DownloadGroupOfEpisodes", "onFailed: " + errorMessage);
                        loadingDialog.dismissWithAnimation();
                        // Disabling the spinner leaves selectedServer null, which startDownload
                        // still accepts.
                        serversSpinner.setEnabled(false);
                    }
                }
        ).send();
    }
    // endregion

    // region Spinners
    private void populateServers(String[] servers) {
        // The array is one slot larger, so a fixed header entry sits at position 0 and each server
        // name moves up by one.
        String[] items = new String[servers.length + 1];
        items[0] = "\u0633\u064a\u0631\u0641\u0631\u0627\u062a \u0627\u0644\u062a\u062d\u0645\u064a\u0644";
        System.arraycopy(servers, 0, items, 1, servers.length);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        R.layout.row_item_spinner_drop_down,
                        R.id.row_item_spinner_drop_down_textView,
                        items);
        serversSpinner.setAdapter(adapter);
        serversSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Because of that shift, position 0 gives null and position 2 gives servers[1].
                selectedServer = position == 0 ? null : items[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedServer = null;
            }
        });
    }
    // endregion

    // region Selection Helpers
    private void selectAllEpisodes(View view) {
        // Recomputes the full range exactly as onCreate does, so a range left over from custom
        // mode is replaced, then disables both fields.
        String firstNumber = episodes.get(0).number;
        String lastNumber = episodes.get(episodes.size() - 1).number;
        startIndex = Math.min(parseEpisodeNumber(firstNumber), parseEpisodeNumber(lastNumber));
        endIndex = Math.max(parseEpisodeNumber(firstNumber), parseEpisodeNumber(lastNumber));
        startEpisodeField.setEnabled(false);
        endEpisodeField.setEnabled(false);
    }

    private void selectCustomRange(View view) {
        // Only enables the fields; the typed values are read and checked later in startDownload.
        startEpisodeField.setEnabled(true);
        endEpisodeField.setEnabled(true);
    }
    // endregion

    // region Utility
    public static int parseEpisodeNumber(String episodeNumber) {
        // Takes the part before the first hyphen for ranged numbers, e.g. "12-13" gives 12 and " 7
        // " gives 7; any failure, including null or "abc", yields 0.
        try {
            if (episodeNumber.contains("-")) {
                return Integer.parseInt(episodeNumber.split("-")[0].trim());
            } else {
                return Integer.parseInt(episodeNumber.trim());
            }
        } catch (Exception e) {
            return 0;
        }
    }
    // endregion

    private void onPermissionsResult(Map<String, Boolean> result) {
        // The callback receives true only when WRITE_EXTERNAL_STORAGE came back granted; a
        // permission absent from the map counts as denied.
        boolean isWriteOrReadPermissionGranted = result.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Boolean.TRUE.equals(result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        boolean isReadPermissionGranted = result.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Boolean.TRUE.equals(result.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Each returned permission is logged with its result, at error level.
        for (String key : result.keySet()) {
            Log.e("DownloadGroupOfEpisodes", key + (Boolean.TRUE.equals(result.get(key)) ?
                    " GRANTED" : " DENIED"));
        }
        storagePermissionCallback.onResult(isWriteOrReadPermissionGranted && isReadPermissionGranted);
    }
}

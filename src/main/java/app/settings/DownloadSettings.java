/*
 * Binds the download section of a settings screen: a switch that chooses between the default
 * download mode and a custom one, a path item that opens the system folder picker, and a
 * concurrency item that opens a dialog with a seek bar. The mode is kept as two booleans, "dm.v1"
 * and "dm.v2", in the "DM.Settings" preferences file, read and written through static helpers that
 * share one lazily created static handle. The switch is checked in default mode, when both flags
 * are false, and the path and concurrency items are enabled only in custom mode. Call
 * `registerPicker` before the path item is clicked, or the click does nothing. Call `bindViews`
 * before any handler runs, since it assigns the config, view model and views they use.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProvider;

import app.download.adapter.DownloadFormats;
import app.download2.DownloadSettingsViewModel;
import app.res.ApiConfig;
import app.theme.PermissionUtils;
import app.ui.dialog.LoadingDialog;

import app.config.AppSettings;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.UI.SwitchX;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;

import config.DownloadConfig;

import androidx.activity.result.contract.ActivityResultContracts;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.settings.ui.SettingsFragment;

public class DownloadSettings {

    private static final String TAG = "DownloadSettings";

    private final SettingsFragment fragment;
    private final View rootView;
    private final Context context;

    private DownloadSettingsViewModel viewModel;
    private DownloadConfig downloadConfig;

    private SwitchX deviceManagerSwitch;
    private TextView pathText, piecesText, maxActiveText;

    private ActivityResultLauncher<Uri> directoryPicker;

    /**
     * `requireContext` throws if the fragment is not attached, so construct this only while the
     * fragment has a context.
     */
    public DownloadSettings(SettingsFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.context = fragment.requireContext();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Until this runs, `directoryPicker` stays null and `onPathClick` ignores clicks. The picker
     * result goes to `onDirectoryPicked`.
     */
    public void registerPicker() {
        directoryPicker = fragment.registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(),
                this::onDirectoryPicked
        );
    }

    /**
     * Static, so it is shared by every instance and every static helper. It is opened from
     * whichever context reaches a null check first.
     */
    private static SharedPreferences prefs;
    public void bindViews() {
        downloadConfig = AppSettings.getDownloadConfig(context);
        viewModel = new ViewModelProvider(fragment).get(DownloadSettingsViewModel.class);
        
        deviceManagerSwitch = rootView.findViewById(R.id.activity_settings_useDeviceDownloadManager);
        pathText            = rootView.findViewById(R.id.activity_settings_selectDownloadPath);
        piecesText          = rootView.findViewById(R.id.activity_settings_downloadPiecesNumber);
        maxActiveText       = rootView.findViewById(R.id.activity_settings_maxActiveDownloads);

        // The path label uses the stored path, or its decoded URI path when it parses; see
        // `getDownloadPathDisplay`.
        pathText.setText(context.getString(R.string.download_path, getDownloadPathDisplay()));
        piecesText.setVisibility(View.GONE);

        maxActiveText.setText(context.getString(
                R.string.downloads_count_at_the_same_time_with_params,
                downloadConfig.getConcurrentLimit()
        ));

        maxActiveText.setOnClickListener(this::showConcurrencyDialog);
        pathText.setOnClickListener(this::onPathClick);

        // The state is set before the listener is attached, so the initial `setChecked` does not
        // call `setDownloadMode` and rewrite the preferences.
        deviceManagerSwitch.setChecked(isDefaultMode(context));
        deviceManagerSwitch.setOnCheckedChangeListener(this::onDeviceManagerToggled);

        updateControlsEnabled();
    }

    private void updateControlsEnabled() {
        // Custom controls are usable only outside default mode. This runs after every toggle so
        // the enabled state follows the stored flags.
        boolean enabled = !isDefaultMode(context);
        pathText.setEnabled(enabled);
        maxActiveText.setEnabled(enabled);
        piecesText.setEnabled(enabled);
    }

    public static boolean isDefaultMode(Context context) {
        // With nothing stored, "dm.v1" reads as true, so a fresh install is not in default mode
        // and the switch starts unchecked.
        return !isV1Enabled(context) && !isV2Enabled(context);
    }

    public static boolean isCustomMode(Context context) {
        // True exactly when at least one of the two flags is set.
        return !isDefaultMode(context) && (isV1Enabled(context) || isV2Enabled(context));
    }

    public static void setV1Enabled(Context context, boolean enabled) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("DM.Settings", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean("dm.v1", enabled).apply();
    }
    public static boolean isV1Enabled(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("DM.Settings", Context.MODE_PRIVATE);
        }
        // Defaults to true when the key is absent, including right after `setDownloadMode(false)`
        // clears the file.
        return prefs.getBoolean("dm.v1", true);
    }

    public static boolean isV2Enabled(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("DM.Settings", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean("dm.v2", false);
    }
    /**
     * Parses the stored string as a URI and shows its path part. If parsing throws, the raw stored
     * string is shown instead.
     */
    private String getDownloadPathDisplay() {
        try {
            return Uri.parse(downloadConfig.getDownloadPath()).getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return downloadConfig.getDownloadPath();
        }
    }

    private String getStringRes(int resId) {
        return context.getString(resId);
    }

    /**
     * A null URI means the picker closed without a choice, and nothing changes. The persistable
     * read/write grant is taken first, so if it throws, no view model state or config is changed
     * and only the error dialog appears.
     */
    private void onDirectoryPicked(Uri uri) {
        if (uri == null) return;

        try {
            context.getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );

            // The picked URI goes into the view model and its storage root. The next `onPathClick`
            // starts the picker from it.
            viewModel.pickedDirectory.set(uri);

            viewModel.storage.setRootUri(uri);

            downloadConfig.setDownloadPath(uri.toString());
            pathText.setText(context.getString(R.string.download_path, getDownloadPathDisplay()));
        } catch (Exception e) {
            Log.e(TAG, "Unable to open directory: " + Log.getStackTraceString(e));
            LoadingDialog.showLoading(context, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getStringRes(R.string.error))
                    .setContentText(getStringRes(R.string.unable_to_open_folder))
                    .setConfirmButton(R.string.ok, SweetAlertDialog::dismissWithAnimation)
                    .show();
        }
    }

    /**
     * The seek bar value at confirm time is written to the config, to the
     * "SPK_DOWNLOAD_CONCURRENT_LIMIT" preference and to `DownloadManagerService`, and it replaces
     * the label text. For example, a bar at 3 stores 3 in all three places.
     */
    private void saveConcurrentLimit(SeekBar bar, SweetAlertDialog dialog) {
        downloadConfig.setConcurrentLimit(bar.getProgress());
        DownloadFormats.getPreferences(context).edit()
                .putInt("SPK_DOWNLOAD_CONCURRENT_LIMIT", bar.getProgress())
                .apply();

        maxActiveText.setText(context.getString(
                R.string.downloads_count_at_the_same_time_with_params,
                bar.getProgress()
        ));
        dialog.dismissWithAnimation();
        DownloadManagerService.setConcurrentLimit(bar.getProgress());
    }

    private void showConcurrencyDialog(View view) {
        LoadingDialog dialog = LoadingDialog.showLoading(context, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(context.getString(R.string.downloads_count_at_the_same_time));

        SeekBar bar = new SeekBar(context);
        // The range runs up to `ApiConfig.maxConcurrentDownloads`, and the bar starts at the
        // current limit.
        bar.setMax(ApiConfig.maxConcurrentDownloads);
        bar.setProgress(downloadConfig.getConcurrentLimit());

        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the bar take the row's spare width, while weight 0 keeps the value label
        // at its natural size.
        barParams.weight = 1F;

        TextView valueText = new TextView(context);
        valueText.setTextSize(PermissionUtils.textSize(fragment.requireActivity(), 6));
        // The label color follows the dialog's dark-style flag, so it stays readable on either
        // background.
        valueText.setTextColor(SweetAlertDialog.DARK_STYLE ? Color.WHITE : Color.BLACK);
        valueText.setText(String.valueOf(downloadConfig.getConcurrentLimit()));

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.weight = 0F;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bar.setMin(1);
        }

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override 
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setMin is unavailable before API 26, so the minimum of 1 is enforced here
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && progress < 1) {
                    seekBar.setProgress(1);
                }
                // Reads `getProgress()` instead of `progress`, so the label shows the clamped 1
                // after a reset below API 26.
                valueText.setText(String.valueOf(seekBar.getProgress()));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        layout.addView(bar, barParams);
        layout.addView(valueText, textParams);

        dialog.setCustomView(layout);
        // The bar is captured here, so the saved value is whatever it shows when confirm is
        // pressed.
        dialog.setConfirmButton(context.getString(R.string.edit), d -> saveConcurrentLimit(bar, d));
        dialog.show();
    }

    /**
     * The picker opens at the current storage root as its initial location.
     */
    private void onPathClick(View view) {
        if (directoryPicker != null) {
            directoryPicker.launch(viewModel.storage.getRootUri());
        }
    }

    /**
     * The choice is persisted first, so `updateControlsEnabled` reads the new flags.
     */
    private void onDeviceManagerToggled(CompoundButton button, boolean isChecked) {
        setDownloadMode(context, isChecked);
        updateControlsEnabled();
    }

    /**
     * Unchecking clears every key in "DM.Settings", not just the two flags. After that, "dm.v1"
     * reads as its default true, so the mode becomes custom. Checking writes both flags as false,
     * which is default mode.
     */
    public void setDownloadMode(Context context, boolean isChecked) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("DM.Settings", Context.MODE_PRIVATE);
        }
        if (!isChecked) {
            prefs.edit().clear().apply();
        } else {
            setV1Enabled(context, false);
            setV2Enabled(context, false);
        }
    }

    /**
     * Unlike `setV1Enabled`, this is an instance method, but it writes through the same shared
     * static handle.
     */
    public void setV2Enabled(Context context, boolean enabled) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("DM.Settings", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean("dm.v2", enabled).apply();
    }
}

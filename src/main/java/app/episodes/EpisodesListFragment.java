/*
 * Shows one anime's episode list, fetched from the episodes endpoint or rebuilt from the JSON
 * saved across recreation, and routes each row action to playback, download or a problem report. A
 * row tap opens ServersDialog, whose pick returns through makeActionListener into playEpisode.
 * playEpisode builds a view intent and then launches a player or the embed web view, or starts one
 * of three download paths chosen by DownloadSettings. Player results and the two service download
 * paths call markEpisodeWatched, which advances the ad counters and records the watched state in
 * ServerLinkStore. EpisodeLoaderCallback shares the episodes list, selectedEpisode, selectedIndex
 * and the adapter, so these are package-visible and must stay consistent with each other.
 */
package app.episodes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import app.watch.EpisodeAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;
import com.dorteza.animex.android.episodes.list.DownloadGroupOfEpisodesActivity;
import com.dorteza.animex.android.episodes.list.webview.EmbedPlayer;

import app.downloadtask.ServersDialog;
import app.downloadtask.ServerLinkStore;
import app.res.ApiConfig;
import app.res.PermissionRequest;
import app.anime.api.UserSession;
import app.download2.AddInitParams;
import app.download2.DownloadSettingsViewModel;
import app.download.adapter.DownloadFormats;
import app.settings.DownloadSettings;
import app.theme.AppUtils;
import app.theme.DeviceUtils;
import app.theme.StyledAlertDialog;
import app.theme.ThemeManager;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import app.errors.LoadException;
import app.errors.WrappedException;

import app.config.AppSettings;
import app.stream.StreamResolver;
import app.listeners.EpisodeActionListener;
import app.listeners.ServerPickListener;
import com.google.gson.Gson;
import app.links.LinkInfo;
import app.actions.PlaybackAction;
import app.anime.AnimeItem;
import app.utils.ColorUtils;
import app.ads.AdManager;
import app.network.JsonRequest;
import app.player.StreamResolverHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodesListFragment extends androidx.fragment.app.Fragment implements EpisodeActionListener {

    // =========================================================================
    // Data
    // =========================================================================

    final ArrayList<Episode> episodes = new ArrayList<>();
    /**
     * Built once in onCreate over the episodes list itself; parsing and sorting change that same
     * list object, while filtering hands the adapter a separate list unless the query is blank.
     */
    EpisodeAdapter adapter;

    /**
     * Set in onCreate from the arguments; later methods use it without a null check because
     * onCreate finishes the activity when it is missing.
     */
    private AnimeItem animeArgs;

    /**
     * Last successful episodes reply; onSaveInstanceState stores it as a string so that a
     * recreation parses it again instead of refetching.
     */
    private JSONObject lastResponse;
    /**
     * Kept only so onDestroy can cancel the initial fetch; it stays null when the list came from
     * saved state.
     */
    private JsonRequest pendingRequest;

    private UserSession userSession;
    /**
     * Episode last chosen through showServersDialog, playEpisode or
     * EpisodeLoaderCallback.loadEpisode; buildPlayerIntent reads its number and markEpisodeWatched
     * flags it.
     */
    Episode selectedEpisode;

    // =========================================================================
    // Views
    // =========================================================================

    private RecyclerView episodesView;
    private ProgressBar loadingBar;

    // =========================================================================
    // Launchers (initialized in onCreate)
    // =========================================================================

    private ActivityResultLauncher<Intent> playerLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;

    // =========================================================================
    // State
    // =========================================================================

    private LinearLayoutManager layoutManager;

    /**
     * Counters read by updateAdCounter: player launches and started downloads since the last
     * reset, plus a launch target between 2 and 5 drawn by randomInRange, where 0 means no target
     * has been drawn yet.
     */
    private int playerLaunchCount = 0;
    private int downloadCount = 0;
    private int adIntervalTarget = 0;

    /**
     * Passed to sortEpisodes by the next sort menu tap, and sortEpisodes stores the negation of
     * its own argument here. False therefore means the list is currently descending and the next
     * tap sorts ascending; true means the opposite, which buildPlayerIntent relies on.
     */
    private boolean sortDescending = false;
    /**
     * Index of selectedEpisode in the full episodes list, or -1 until something is selected;
     * markEpisodeWatched checks the range before notifying the adapter.
     */
    int selectedIndex = -1;

    /**
     * Download action prepared by playEpisode. It runs directly when the directory is writable, or
     * later from onPermissionResult after the system permission dialog.
     */
    private PermissionRequest.PermissionCallback permissionCallback;

    /**
     * buildPlayerIntent puts this into StreamResolverHolder only when the holder is still empty,
     * so a resolver that is already there is left in place.
     */
    private final StreamResolver streamResolver = new EpisodeLoaderCallback(this);

    // =========================================================================
    // Factory
    // =========================================================================

    public static EpisodesListFragment newInstance(AnimeItem animeItem) {
        // The anime item travels as fragment arguments, which the platform restores on recreation,
        // so onCreate can always rebuild animeArgs from them.
        EpisodesListFragment fragment = new EpisodesListFragment();
        fragment.setArguments(AnimeItem.toBundle(animeItem));
        return fragment;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate must complete before any view is built, because it creates the adapter and
        // layout manager that onViewCreated attaches.
        userSession = UserSession.getInstance(requireActivity());

        if (getArguments() != null) {
            animeArgs = AnimeItem.fromBundle(getArguments());
        }

        // The screen cannot work without an anime, so an error toast is shown, the host activity
        // is finished, and the rest of setup is skipped.
        if (animeArgs == null) {
            ToastHelper.makeErrorToast(requireActivity(), getString(R.string.error_happened)).show();
            requireActivity().finish();
            return;
        }

        // Both launchers are registered here because the activity-result API requires registration
        // before the fragment is started; playerLauncher results always lead to
        // markEpisodeWatched.
        playerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onPlayerResult);

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called at all.
        setHasOptionsMenu(true);

        // The layout manager catches IndexOutOfBoundsException and OutOfMemoryError during layout
        // and only logs them. RecyclerView can raise the former when its backing list changes
        // without a matching notification.
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException | OutOfMemoryError ignored) {
                    Log.e("EpisodesListFragment", "meet a IOOBE in RecyclerView");
                }
            }
        };

        // The adapter receives this fragment as its EpisodeActionListener, so row taps and report
        // buttons come back to showServersDialog, showReportOptions and setEpisodeWatched.
        adapter = new EpisodeAdapter(getActivity(), episodes, animeArgs.getPrimaryKey(), animeArgs.getTitle(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_episodes_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        episodesView = view.findViewById(R.id.fragment_episodes_list_episodesRecyclerView);
        loadingBar = view.findViewById(R.id.fragment_episodes_list_loadingProgressBar);

        // The adapter and layout manager come from onCreate, so a rebuilt view reuses them
        // together with the list they already hold.
        episodesView.setAdapter(adapter);
        loadingBar.setVisibility(View.VISIBLE);
        episodesView.setLayoutManager(layoutManager);

        // On a fresh start, or a recreation before the first reply (no JSON string saved), the
        // episodes are fetched; otherwise they are parsed again from the saved JSON string.
        if (savedInstanceState == null || savedInstanceState.getString("jsonResponse") == null) {
            // Example: primary key 42 gives baseUrl followed by /v4/episodes/42.
            String url = String.format(Locale.ENGLISH, "%s/v4/episodes/%s",
                    ApiConfig.baseUrl, animeArgs.getPrimaryKey());

            pendingRequest = JsonRequest.createSimple(getActivity(), url, new JsonRequest.JsonCallback() {
                @Override
                public void onErrorMessage(String message) {
                    // The toast needs an attached activity, but the progress bar is hidden either
                    // way so the screen does not keep spinning after a failed load.
                    if (getActivity() != null)
                        ToastHelper.makeAlertToast(getActivity(),
                                message == null ? getString(R.string.error_happened_on_loading_episodes) : message,
                                Toast.LENGTH_SHORT).show();
                    if (loadingBar.getVisibility() == View.VISIBLE)
                        loadingBar.setVisibility(View.GONE);
                }

                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void onSuccess(JSONObject response) {
                    // The reply is stored before parsing, so even a reply with no episodes is
                    // saved for recreation.
                    lastResponse = response;
                    parseEpisodes(response);
                }
            });
            pendingRequest.send();

        } else {
            try {
                lastResponse = new JSONObject(savedInstanceState.getString("jsonResponse"));
                parseEpisodes(lastResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a reply that actually arrived is saved; before that point a recreation makes
        // onViewCreated fetch again.
        if (lastResponse != null) {
            outState.putString("jsonResponse", lastResponse.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the initial fetch if one was created; a fragment rebuilt from saved JSON has
        // none.
        if (pendingRequest != null)
            pendingRequest.cancel();
        super.onDestroy();
    }

    // =========================================================================
    // Options menu
    // =========================================================================

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_episodes_list, menu);

        MenuItem search = menu.findItem(R.id.action_search_episodes_list);
        MenuItem sort = menu.findItem(R.id.action_sort_list);

        if (animeArgs.isMovie()) {
            search.setVisible(false);
            sort.setVisible(false);
        }

        // The field accepts numbers only, and every keystroke filters the list, not just
        // submission.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_episodes_list).getActionView();
        searchView.setQueryHint(getString(R.string.enter_episode_number));
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                filterEpisodes(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterEpisodes(query);
                return true;
            }
        });

        // The final visibility for search and sort is set here, and the sort item simply mirrors
        // the search item, so both are hidden for movies.
        search.setVisible(!animeArgs.isMovie());
        sort.setVisible(search.isVisible());

        MenuItem downloadMultipleItem = menu.findItem(R.id.menu_episodes_list_downloadMultipleEpisodes);
        // Multi-download appears only for non-movies in custom download mode, and even then only
        // when ApiConfig enables it.
        if (animeArgs.isMovie() || !DownloadSettings.isCustomMode(getActivity()))
            downloadMultipleItem.setVisible(false);
        else
            downloadMultipleItem.setVisible(ApiConfig.multiDownloadEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The whole episode list goes to the group download activity as a Gson JSON array, next to
        // the original arguments; an empty list only shows a warning.
        if (item.getItemId() == R.id.menu_episodes_list_downloadMultipleEpisodes) {
            if (episodes.size() > 0) {
                Intent intent = new Intent(getActivity(), DownloadGroupOfEpisodesActivity.class);
                intent.putExtras(getArguments());
                intent.putExtra("EPISODES_LIST_DATA", new Gson().toJson(episodes));
                startActivity(intent);
            } else if (getActivity() != null)
                ToastHelper.makeWarningToast(getActivity(), getString(R.string.episodes_list_is_empty)).show();
        } else if (item.getItemId() == R.id.action_sort_list) {
            // sortDescending is passed in, then sortEpisodes flips it, so repeated taps alternate
            // between descending and ascending order.
            sortEpisodes(sortDescending);
        }
        // Every item is reported as handled, including ones this method does not recognise.
        return true;
    }

    // =========================================================================
    // Ad manager
    // =========================================================================

    private void updateAdCounter() {
        // The target is drawn on first use and again after each launch-count reset.
        if (adIntervalTarget == 0)
            adIntervalTarget = randomInRange(2, 5);

        // An ad is shown only when either counter is exactly 1. Otherwise six or more downloads
        // reset the download count and return early, and more launches than the target reset the
        // launch count and draw a new target. Example: with target 3, 0 downloads and 4 launches,
        // 4 > 3 resets launches to 0.
        if (AdManager.shouldShowAd()) {
            if (downloadCount != 1 && playerLaunchCount != 1) {
                if (downloadCount >= 6) {
                    downloadCount = 0;
                    return;
                }
                if (playerLaunchCount > adIntervalTarget) {
                    playerLaunchCount = 0;
                    adIntervalTarget = randomInRange(2, 5);
                }
            } else {
                AdManager.showAd();
            }
        }
    }

    /**
     * Counts toward ads on every call, but flags only an unwatched selected episode and only when
     * online. The row refresh is skipped when selectedIndex is out of range, while the store entry
     * is still written.
     */
    private void markEpisodeWatched() {
        updateAdCounter();
        if (selectedEpisode != null && !selectedEpisode.watched && DeviceUtils.isConnected(requireActivity())) {
            selectedEpisode.watched = true;
            if (selectedIndex != -1 && selectedIndex < episodes.size())
                adapter.notifyItemChanged(selectedIndex);
            setEpisodeWatched(selectedEpisode.watched, selectedEpisode.number);
        }
    }

    // =========================================================================
    // Activity results
    // =========================================================================

    private void onPlayerResult(ActivityResult result) {
        // Any return from a launched activity, whatever its result code, counts as watching the
        // selected episode.
        markEpisodeWatched();
    }

    private void onPermissionResult(Map<String, Boolean> permissions) {
        boolean write = permissions.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Boolean.TRUE.equals(permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        boolean read = permissions.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Boolean.TRUE.equals(permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        for (String perm : permissions.keySet()) {
            Log.e("EpisodesListFragment", perm + (Boolean.TRUE.equals(permissions.get(perm)) ? " GRANTED" : " DENIED"));
        }
        // Runs the download prepared by playEpisode with the combined flag; each download helper
        // shows the storage warning itself when the flag is false.
        if (permissionCallback != null) {
            permissionCallback.onResult(write && read);
        } else {
            Log.e("EpisodesListFragment", "onCreate: askForPermissionCallback is null! ");
        }
    }

    // =========================================================================
    // Download helpers
    // =========================================================================

    private void downloadWithService(String fileName, String ext, LinkInfo link, boolean granted) {
        // Each download helper receives the permission outcome as granted and stops with a storage
        // warning when it is false.
        if (!granted) {
            ToastHelper.makeWarningToast(requireActivity(), getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            return;
        }
        // Counted before enqueueing for updateAdCounter, and markEpisodeWatched afterwards treats
        // a started download as watched.
        downloadCount++;
        DownloadManagerService.enqueueDownload(requireActivity(), fileName, ext,
                link.getSourceUrl(), link.getVideoUrl(), link.getCookies(), link.getHeaders());
        markEpisodeWatched();
    }

    private void downloadWithCoreService(String fileName, LinkInfo link, boolean granted) {
        if (!granted) {
            ToastHelper.makeWarningToast(requireActivity(), getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            return;
        }
        downloadCount++;
        // A new view model is built from the Application for each download.
        DownloadSettingsViewModel viewModel = new DownloadSettingsViewModel(requireActivity().getApplication());

        try {
            AddInitParams params = new AddInitParams();
            params.fileName = fileName;
            params.url = link.getVideoUrl();

            // addDownload runs first; cookies, user agent, extras, destination and a piece count
            // of five are then set on viewModel.downloader before start.
            viewModel.addDownload(params);
            viewModel.downloader.setCookies(link.getCookies());

            // The user agent is copied only when the link carries one.
            if (link.getHeader("User-Agent") != null)
                viewModel.downloader.setUserAgent(link.getHeader("User-Agent"));

            Bundle extras = new Bundle();
            // The extras keep the source page URL, the anime key and the chosen quality alongside
            // the download.
            extras.putString("EPISODE_ORIGINAL_URL", link.getSourceUrl());
            extras.putString("ANIME_PRIMARY_KEY", animeArgs.getPrimaryKey());
            extras.putString("FAV_Q", link.getQuality());

            viewModel.downloader.setExtras(extras);
            viewModel.downloader.setDestination(Uri.parse(viewModel.source.getUrl()));
            viewModel.downloader.setNumPieces(5);
            viewModel.start();

            ToastHelper.makeNoticeToast(requireActivity().getApplicationContext(),
                    getString(R.string.download_ticker_notify, viewModel.downloader.getFileName()),
                    Toast.LENGTH_SHORT).show();

            markEpisodeWatched();

        } catch (IOException e) {
            // A failure never reaches markEpisodeWatched, so the episode stays unwatched.
            // IOException maps to a file-creation error, LoadException to a free-space message,
            // and WrappedException to an invalid-URL error.
            e.printStackTrace();
            ToastHelper.makeErrorToast(requireActivity(), getString(R.string.unable_to_create_file)).show();
        } catch (LoadException e) {
            e.printStackTrace();
            // Both byte counts are formatted for reading, for example 1.2 GB needed against 800 MB
            // free.
            String freeSpaceReadable = Formatter.formatFileSize(requireActivity(), viewModel.downloader.getFreeBytes());
            String neededSpaceReadable = Formatter.formatFileSize(requireActivity(), viewModel.downloader.getNeededBytes());
            ToastHelper.makeAlertToast(requireActivity().getApplicationContext(),
                    getString(R.string.download_error_no_enough_free_space, neededSpaceReadable, freeSpaceReadable),
                    Toast.LENGTH_LONG).show();
        } catch (WrappedException e) {
            e.printStackTrace();
            ToastHelper.makeErrorToast(requireActivity(), getString(R.string.add_download_error_invalid_url)).show();
        }
    }

    private void downloadWithSystemManager(LinkInfo link, String fileName, String title, boolean granted) {
        if (!granted) {
            ToastHelper.makeWarningToast(requireActivity(), getString(R.string.the_app_need_permission_access_to_the_storage)).show();
            return;
        }
        // Hands the URL to the platform DownloadManager, targeting the public Downloads directory
        // under fileName, with a notification that stays after completion.
        DownloadManager downloadManager = (DownloadManager) requireActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link.getVideoUrl()));
        request.setTitle(fileName);
        request.setDescription(getString(R.string.downloading));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // Every header of the link is forwarded to the download request.
        if (link.getHeaders() != null) {
            for (String key : link.getHeaders().keySet()) {
                request.addRequestHeader(key, link.getHeader(key));
            }
        }
        // getSystemService may return null, in which case only an error toast appears; this path
        // updates neither the ad counters nor the watched state.
        if (downloadManager != null) {
            downloadManager.enqueue(request);
            ToastHelper.makeNoticeToast(requireActivity().getApplicationContext(),
                    getString(R.string.download_ticker_notify, title), Toast.LENGTH_SHORT).show();
        } else if (getActivity() != null) {
            ToastHelper.makeErrorToast(getActivity(), getString(R.string.error_happened)).show();
        }
    }

    // =========================================================================
    // Playback
    // =========================================================================

    private void playEpisode(Episode episode, PlaybackAction action, LinkInfo link) {
        // Returns silently when detached, since every later step needs the activity.
        if (getActivity() == null)
            return;

        // Set before any branch, so buildPlayerIntent and markEpisodeWatched see the picked
        // episode even when a launch later fails.
        selectedEpisode = episode;

        // An embed-only link can only be watched in the web view; for the other actions it falls
        // through and still needs a video URL.
        if (link.isEmbedOnly() && action == PlaybackAction.ACTION_WATCHING) {
            openEmbedPlayer(link);
            Log.i("EpisodesListFragment", "onSelectActionListener: Episode support only embed mode (open it in web view)");
            return;
        }
        if (link.getVideoUrl() == null) {
            Log.e("EpisodesListFragment", "onSelectActionListener: Video url is null!, source ->" + link.getSourceUrl());
            ToastHelper.makeErrorToast(requireActivity(), getString(R.string.error_happened)).show();
            return;
        }

        // Only two extensions are used: m3u8 for HLS links and mp4 for everything else.
        String ext = link.isM3u8() ? "m3u8" : "mp4";
        try {
            String saveTitle;
            // Movies use the anime title alone. Episodes join the title, a fixed label and the
            // number, plus the full title when present; for example title X, number 5 and no full
            // title give X, the label and 5, followed by .mp4.
            if (animeArgs.isMovie()) {
                saveTitle = animeArgs.getTitle();
            } else {
                String fmt = episode.fullTitle != null ? "%s الحلقة %s %s" : "%s الحلقة %s";
                saveTitle = episode.fullTitle != null
                        ? String.format(Locale.ENGLISH, fmt, animeArgs.getTitle(), episode.number, episode.fullTitle)
                        : String.format(Locale.ENGLISH, fmt, animeArgs.getTitle(), episode.number);
            }
            String fileName = saveTitle + "." + ext;

            // The base intent carries the URL, a MIME type chosen by format, the file name as
            // title, cookies under two keys and headers as an array; the external player and
            // external download branches launch it or a copy of it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(link.getVideoUrl()), link.isM3u8() ? "application/x-mpegURL" : "video/*");
            intent.putExtra("secure_uri", true);
            intent.putExtra("title", fileName);

            if (link.getCookies() != null) {
                intent.putExtra("Set-Cookie", link.getCookies());
                intent.putExtra("Cookie", link.getCookies());
            }

            // The user agent is added as its own extra only when the link has a header array.
            String[] headersArray = link.getHeaderArray();
            if (headersArray != null) {
                intent.putExtra("headers", headersArray);
                String userAgent = link.getHeader("User-Agent");
                if (userAgent != null)
                    intent.putExtra("User-Agent", userAgent);
            }

            switch (action) {
                case ACTION_OTHERS:
                    // The chooser lets any app open the plain intent, and EXTRA_INITIAL_INTENTS
                    // lists the in-app player intent at the top; building that intent may also
                    // install the stream resolver.
                    Intent wrappedIntent = buildPlayerIntent(intent, link);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.open_using));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{wrappedIntent});
                    playerLauncher.launch(chooser);
                    playerLaunchCount++;
                    break;

                case ACTION_WATCHING_ON_MX_PLAYER:
                    // The package tested inside the if wins when both are installed. If neither is
                    // installed, a toast is shown, the store listing opens, and no counter
                    // changes.
                    boolean mxAdInstalled = AppUtils.isLauncherProcess(requireActivity(), "com.mxtech.videoplayer.ad");
                    if (AppUtils.isLauncherProcess(requireActivity(), "com.mxtech.videoplayer.pro")) {
                        intent.setPackage("com.mxtech.videoplayer.pro");
                        playerLaunchCount++;
                        playerLauncher.launch(intent);
                    } else if (mxAdInstalled) {
                        intent.setPackage("com.mxtech.videoplayer.ad");
                        playerLaunchCount++;
                        playerLauncher.launch(intent);
                    } else {
                        ToastHelper.makeDangerToast(requireActivity(), getString(R.string.app_not_installed)).show();
                        AppUtils.openPlayStore(getActivity(), "com.mxtech.videoplayer.ad");
                    }
                    break;

                case ACTION_DOWNLOAD_WITH_ADM:
                    // Here the package tested first wins, and a launch counts as a download rather
                    // than a player launch.
                    boolean admInstalled = AppUtils.isLauncherProcess(requireActivity(), "com.dv.adm");
                    boolean admProInstalled = AppUtils.isLauncherProcess(requireActivity(), "com.dv.adm.pay");
                    if (admInstalled) {
                        intent.setPackage("com.dv.adm");
                        playerLauncher.launch(intent);
                        downloadCount++;
                    } else if (admProInstalled) {
                        intent.setPackage("com.dv.adm.pay");
                        playerLauncher.launch(intent);
                        downloadCount++;
                    } else {
                        ToastHelper.makeDangerToast(requireActivity(), getString(R.string.app_not_installed)).show();
                        AppUtils.openPlayStore(getActivity(), "com.dv.adm");
                    }
                    break;

                case ACTION_WATCHING:
                    // Counted for every watch attempt, even when no player app is found below.
                    playerLaunchCount++;
                    // TV devices always hand off to an external player package, using the same
                    // preference as above. Other devices use the web view when the link prefers
                    // embed, and the in-app player intent otherwise.
                    if (DeviceUtils.isTvDevice(getActivity())) {
                        boolean tvMxAdInstalled = AppUtils.isLauncherProcess(requireActivity(), "com.mxtech.videoplayer.ad");
                        if (AppUtils.isLauncherProcess(requireActivity(), "com.mxtech.videoplayer.pro")) {
                            intent.setPackage("com.mxtech.videoplayer.pro");
                            playerLauncher.launch(intent);
                        } else if (tvMxAdInstalled) {
                            intent.setPackage("com.mxtech.videoplayer.ad");
                            playerLauncher.launch(intent);
                        } else {
                            ToastHelper.makeDangerToast(requireActivity(), getString(R.string.app_not_installed)).show();
                            AppUtils.openPlayStore(getActivity(), "com.mxtech.videoplayer.ad");
                        }
                    } else if (link.prefersEmbed()) {
                        openEmbedPlayer(link);
                    } else {
                        playerLauncher.launch(buildPlayerIntent(intent, link));
                    }
                    break;

                case ACTION_DOWNLOAD:
                    // The download path is picked from the settings: V1 first, then V2, then the
                    // system manager. The action is stored so that onPermissionResult can run it
                    // later; V1 gets the title and extension separately.
                    if (DownloadSettings.isV1Enabled(getActivity())) {
                        permissionCallback = granted -> downloadWithService(saveTitle, ext, link, granted);
                    } else if (DownloadSettings.isV2Enabled(getActivity())) {
                        permissionCallback = granted -> downloadWithCoreService(fileName, link, granted);
                    } else {
                        permissionCallback = granted -> downloadWithSystemManager(link, fileName, saveTitle, granted);
                    }

                    Uri dirUri = Uri.parse(AppSettings.getInstance(requireActivity()).getDownloadDirectory());
                    // Access to the configured directory, or any release above Android Q, skips
                    // the runtime request, but the directory must still be writable or a warning
                    // dialog is shown. Otherwise both legacy storage permissions are requested and
                    // onPermissionResult runs the stored action.
                    if (ColorUtils.hasStorageAccess(requireActivity(), dirUri) || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        if (DownloadFormats.isDirectoryWritable(requireActivity(), dirUri)) {
                            permissionCallback.onResult(true);
                        } else {
                            ToastHelper.makeWarningToast(requireActivity(), getString(R.string.the_app_need_permission_access_to_the_storage)).show();
                            LoadingDialog warningDialog = LoadingDialog.showLoading(requireActivity(), LoadingDialog.WARNING_TYPE);
                            warningDialog.setTitleText("فشل في الوصول للتخزين! قم بتغيير مسار التنزيل من الإعدادات وحاول مرة أخرى");
                            warningDialog.show();
                        }
                    } else {
                        permissionLauncher.launch(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE});
                    }
                    break;
            }

        } catch (Exception e) {
            // Any exception while building or launching is logged with the link, recorded in
            // Crashlytics and reported as a send failure; the early returns above lie outside this
            // try.
            e.printStackTrace();
            Log.e("EpisodesListFragment", link.toString(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            if (getActivity() != null)
                ToastHelper.makeErrorToast(getActivity(), getString(R.string.error_happened_on_sending_url)).show();
        }
    }

    // =========================================================================
    // Report helpers
    // =========================================================================

    private void reportOtherProblem(View button, Episode episode, DialogInterface dialog, int which) {
        // The options dialog is dismissed before the free-text dialog opens, and its button passes
        // the same button and episode on to submitProblemReport.
        dialog.dismiss();
        StyledAlertDialog alertDialog = new StyledAlertDialog(requireActivity());
        alertDialog.setTitle(getString(R.string.report_a_problem));
        final EditText reportDetails = new EditText(requireActivity());
        reportDetails.setMaxLines(10);
        reportDetails.setHint(getString(R.string.type_the_problem));
        reportDetails.setHintTextColor(ThemeManager.getThemeAttributeValue(requireActivity(), R.attr.text_color_hint));
        reportDetails.setTextColor(ThemeManager.getThemeAttributeValue(requireActivity(), R.attr.text_color));
        alertDialog.setView(reportDetails);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.report),
                (d, w) -> submitProblemReport(reportDetails, button, episode, d, w));
        alertDialog.show();
    }

    private void reportEpisodeNotWorking(View button, Episode episode, DialogInterface dialog, int which) {
        // POST is used for all three report requests; type 1 means episode not working.
        JsonRequest request = JsonRequest.createWithMethod(getActivity(), Request.Method.POST,
                ApiConfig.baseUrl + "/v3/episodes/report-episode", new JsonRequest.JsonCallback() {
                    @Override
                    public void onErrorMessage(String message) {
                        // A reply that arrives after the fragment has left the screen is dropped.
                        if (!isVisible() || getActivity() == null) return;
                        ToastHelper.makeErrorToast(getActivity(),
                                message == null ? getString(R.string.error_happened) : message).show();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isVisible() || getActivity() == null) return;
                        String message = response.optString("message", "");
                        (response.optBoolean("success", false)
                                ? ToastHelper.makeSuccessToast(getActivity(), message)
                                : ToastHelper.makeErrorToast(getActivity(), message)).show();
                        // A successful report mirrors the report button horizontally, which is the
                        // only visual sign that it was sent.
                        if (response.optBoolean("success", false))
                            button.setScaleX(-1);
                    }
                })
                .addBodyParam("primary_key", animeArgs.getPrimaryKey())
                .addBodyParam("episode", episode.number)
                .addBodyParam("type", 1)
                .addBodyParam("message", getString(R.string.episode_not_working));

        // The reporter id is attached only for a logged-in session; otherwise the report carries
        // no reporter.
        if (userSession.isLoggedIn())
            request.addBodyParam("reported_by", userSession.getUid());
        request.send();
    }

    private void reportBadSubtitle(View button, Episode episode, DialogInterface dialog, int which) {
        // Same request as reportEpisodeNotWorking but with type 2 and the subtitle message; here a
        // null error message shows nothing.
        JsonRequest request = JsonRequest.createWithMethod(getActivity(), Request.Method.POST,
                ApiConfig.baseUrl + "/v3/episodes/report-episode", new JsonRequest.JsonCallback() {
                    @Override
                    public void onErrorMessage(String message) {
                        if (getActivity() == null || message == null) return;
                        ToastHelper.makeErrorToast(getActivity(), message).show();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isVisible() || getActivity() == null) return;
                        String message = response.optString("message", "");
                        (response.optBoolean("success", false)
                                ? ToastHelper.makeSuccessToast(getActivity(), message)
                                : ToastHelper.makeErrorToast(getActivity(), message)).show();
                        if (response.optBoolean("success", false))
                            button.setScaleX(-1);
                    }
                })
                .addBodyParam("primary_key", animeArgs.getPrimaryKey())
                .addBodyParam("episode", episode.number)
                .addBodyParam("type", 2)
                .addBodyParam("message", getString(R.string.bad_subtitle));

        if (userSession.isLoggedIn())
            request.addBodyParam("reported_by", userSession.getUid());
        request.send();
    }

    private void submitProblemReport(EditText reportDetails, View button, Episode episode, DialogInterface dialog, int whichButton) {
        String details = reportDetails.getText().toString().trim();
        // Empty or whitespace-only text sends nothing; otherwise type 3 carries the trimmed text
        // as its message.
        if (details.isEmpty()) return;

        JsonRequest request = JsonRequest.createWithMethod(getActivity(), Request.Method.POST,
                ApiConfig.baseUrl + "/v3/episodes/report-episode", new JsonRequest.JsonCallback() {
                    @Override
                    public void onErrorMessage(String message) {
                        if (getActivity() == null || message == null) return;
                        ToastHelper.makeErrorToast(getActivity(), message).show();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isVisible()) return;
                        String message = response.optString("message", "");
                        (response.optBoolean("success", false)
                                ? ToastHelper.makeSuccessToast(requireActivity(), message)
                                : ToastHelper.makeErrorToast(requireActivity(), message)).show();
                        if (response.optBoolean("success", false))
                            button.setScaleX(-1);
                    }
                })
                .addBodyParam("primary_key", animeArgs.getPrimaryKey())
                .addBodyParam("episode", episode.number)
                .addBodyParam("type", 3)
                .addBodyParam("message", details);

        if (userSession.isLoggedIn())
            request.addBodyParam("reported_by", userSession.getUid());
        request.send();
    }

    // =========================================================================
    // Sorting / filtering
    // =========================================================================

    private static int compareEpisodeNumbers(boolean reverse, Episode left, Episode right) {
        // Compares the first number found in each string, decimals included, so '12.5' sorts after
        // '12'. A string without digits counts as 0, and any exception returns 0, treating the
        // pair as equal.
        try {
            Pattern numberPattern = Pattern.compile("([0-9]+[.][0-9]+|[0-9]+)");
            Matcher leftMatcher = numberPattern.matcher(left.number);
            Matcher rightMatcher = numberPattern.matcher(right.number);
            double leftNumber = leftMatcher.find() ? Double.parseDouble(leftMatcher.group()) : 0;
            double rightNumber = rightMatcher.find() ? Double.parseDouble(rightMatcher.group()) : 0;
            return !reverse ? Double.compare(leftNumber, rightNumber) : Double.compare(rightNumber, leftNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // =========================================================================
    // Utility
    // =========================================================================

    private int randomInRange(int min, int max) {
        // nextInt(max) + 1 yields 1 to max, and Math.max raises the result to at least min. For
        // (2, 5), draws of 1 and 2 both give 2, so 2 comes up twice as often as 3, 4 or 5.
        return Math.max(new Random().nextInt(max) + 1, min);
    }

    private void filterEpisodes(String searchingEpisode) {
        // A blank query hands back the full list. Otherwise a new list keeps episodes whose number
        // starts with the untrimmed query and puts exact matches first. Example: query 1 over 12,
        // 10, 2, 1 gives 1, 12, 10.
        ArrayList<Episode> filteredEpisodes = !searchingEpisode.trim().isEmpty() ? new ArrayList<>() : episodes;
        if (!searchingEpisode.trim().isEmpty()) {
            for (Episode e : episodes) {
                if (e.number.startsWith(searchingEpisode)) {
                    if (e.number.equals(searchingEpisode))
                        filteredEpisodes.add(0, e);
                    else
                        filteredEpisodes.add(e);
                }
            }
        }
        adapter.updateEpisodes(filteredEpisodes);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void sortEpisodes(boolean reverse) {
        // reverse true sorts descending; the negated flag is stored for the next menu tap.
        sortDescending = !reverse;
        Collections.sort(episodes, (left, right) -> compareEpisodeNumbers(reverse, left, right));
        // The whole list is rebound because any position may have moved.
        adapter.notifyDataSetChanged();
    }

    // =========================================================================
    // EpisodeActionListener implementation
    // =========================================================================

    @Override
    public void setEpisodeWatched(boolean watched, String episodeNumber) {
        // Adds or removes the pair of anime key and episode number in ServerLinkStore;
        // parseEpisodes reads it back only for logged-out users.
        if (watched) {
            ServerLinkStore.getInstance(requireActivity()).addEntry(animeArgs.getPrimaryKey(), episodeNumber);
        } else {
            ServerLinkStore.getInstance(requireActivity()).removeEntry(animeArgs.getPrimaryKey(), episodeNumber);
        }
    }

    @Override
    public void showServersDialog(Episode episode, int rowPosition) {
        // The row position counts in the filtered list the adapter may show; the full list's index
        // is the one the dialog and the player use.
        int position = episodes.indexOf(episode);
        selectedEpisode = episode;
        selectedIndex = position;
        // The dialog receives the full-list position and size for its navigation, and its pick
        // goes through makeActionListener into playEpisode.
        new ServersDialog(getActivity(), position, episodes.size(), makeActionListener(episode)) {
            @Override
            protected void onNextRequested() {
                if (episodes.size() >= position) {
                    // The current dialog closes before the neighbouring episode is selected
                    // through the adapter.
                    dismiss();
                    int newPos = position + 1;
                    Episode e = episodes.get(newPos);
                    adapter.selectEpisode(newPos, e);
                }
            }

            @Override
            protected void onBackRequested() {
                if (episodes.size() >= position - 1) {
                    dismiss();
                    int newPos = position - 1;
                    Episode e = episodes.get(newPos);
                    adapter.selectEpisode(newPos, e);
                }
            }
        }.showEpisodeTitle(episode).load(animeArgs.getPrimaryKey(), episode).show();
    }

    @Override
    public void showReportOptions(View button, Episode episode) {
        // A rounded, card-coloured background is set on the dialog window before it is shown.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(50f);
        drawable.setColor(ThemeManager.getThemeAttributeValue(requireActivity(), R.attr.card_background_color));

        StyledAlertDialog reportDialog = new StyledAlertDialog(getActivity());
        reportDialog.setTitle(getString(R.string.report_the_episode));
        reportDialog.setMessage(getString(R.string.report_the_episode_message));
        // The three buttons map to the three report types: negative for a broken episode, positive
        // for subtitles, neutral for free text.
        reportDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.episode_not_working),
                (d, w) -> reportEpisodeNotWorking(button, episode, d, w));
        reportDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bad_subtitle),
                (d, w) -> reportBadSubtitle(button, episode, d, w));
        reportDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.other),
                (d, w) -> reportOtherProblem(button, episode, d, w));
        reportDialog.getWindow().setBackgroundDrawable(drawable);
        reportDialog.show();
    }

    // =========================================================================
    // Player helpers
    // =========================================================================

    private void openEmbedPlayer(LinkInfo link) {
        // Counts as a player launch, and because it goes through playerLauncher, the episode is
        // marked watched when the web view returns.
        playerLaunchCount++;
        Intent embed = new Intent(getActivity(), EmbedPlayer.class);
        // The web view gets the source page URL, not the video URL, together with the link's web
        // view settings.
        embed.putExtra(EmbedPlayer.EXTRA_KEY_URL, link.getSourceUrl());
        embed.putExtra(EmbedPlayer.EXTRA_KEY_WEB_VIEW_SETTINGS, link.getWebViewSettings());
        playerLauncher.launch(embed);
    }

    private ServerPickListener makeActionListener(Episode episode) {
        // The episode is bound here so that a later pick plays the episode the dialog was opened
        // for.
        return (action, link) -> playEpisode(episode, action, link);
    }

    private Intent buildPlayerIntent(Intent intent, LinkInfo link) {
        if (StreamResolverHolder.resolver == null)
            StreamResolverHolder.resolver = streamResolver;

        // The copy leaves the original intent intact for the chooser branch. HLS links get the
        // type video/m3u8, and the action becomes the app's own player action.
        Intent wrapperIntent = new Intent(intent);
        if (link.isM3u8())
            wrapperIntent.setDataAndType(intent.getData(), "video/m3u8");
        wrapperIntent.setAction("com.dorteza.animex.player.action.VIEW");

        JSONArray episodesList = new JSONArray();
        ArrayList<Episode> episodesCopy = new ArrayList<>(episodes);
        // The list is reversed when it is in descending order (the next menu tap sorts it
        // ascending), so the player receives the episodes in ascending order.
        if (!sortDescending)
            Collections.reverse(episodesCopy);

        // Each entry stores the number under 'episode' and the full title under 'type'; an entry
        // that fails is only logged.
        for (int i = 0; i < episodesCopy.size(); i++) {
            try {
                JSONObject episodeJson = new JSONObject();
                episodeJson.put("episode", episodesCopy.get(i).number);
                episodeJson.put("type", episodesCopy.get(i).fullTitle);
                episodesList.put(episodeJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        wrapperIntent.putExtra("primary_key", animeArgs.getPrimaryKey());
        wrapperIntent.putExtra("episodes", episodesList.toString());
        wrapperIntent.putExtra("selected_server", link.getServerName());
        wrapperIntent.putExtra("selected_quality", link.getQuality());
        wrapperIntent.putExtra("anime_title", animeArgs.getTitle());
        // Needs selectedEpisode to be set, which playEpisode does before calling this.
        wrapperIntent.putExtra("episode", selectedEpisode.number);
        wrapperIntent.putExtra("is_movie", animeArgs.isMovie());
        return wrapperIntent;
    }

    // =========================================================================
    // Parsing
    // =========================================================================

    private void parseEpisodes(JSONObject jsonObject) {
        try {
            // The episodes must sit under 'data'; an empty array shows an info toast and hides the
            // progress bar.
            JSONArray episodesArray = jsonObject.getJSONArray("data");
            if (episodesArray.length() < 1) {
                if (getActivity() != null)
                    ToastHelper.makeInfoToast(getActivity(), getString(R.string.no_episodes_for_this_anime_yet), Toast.LENGTH_LONG).show();
                loadingBar.setVisibility(View.GONE);
                return;
            }

            boolean isLoggedIn = userSession.isLoggedIn();
            for (int i = 0; i < episodesArray.length(); i++) {
                JSONObject episodeObj = episodesArray.getJSONObject(i);
                // number is required, and a missing one aborts the whole parse through the catch
                // below; full_title is optional.
                String number = episodeObj.getString("number");
                String fullTitle = episodeObj.has("full_title") ? episodeObj.getString("full_title") : null;

                // Only one tag is kept, and the last-episode tag wins over the filler tag when
                // both flags are 1.
                String lastTag = episodeObj.optInt("last") == 1 ? "الأخيرة" : null;
                String fillerTag = episodeObj.optInt("filler") == 1 ? "فلر" : null;

                // When the reply has a user object, its is_done wins. Otherwise the local
                // ServerLinkStore entry counts only for logged-out users, so a logged-in user
                // without that object sees the episode as unwatched.
                boolean watched = episodeObj.has("user")
                        ? episodeObj.getJSONObject("user").optBoolean("is_done", false)
                        : !isLoggedIn && ServerLinkStore.getInstance(requireActivity()).containsEntry(animeArgs.getPrimaryKey(), number);

                // Appended to the list the adapter already holds, so no new adapter is needed.
                episodes.add(new Episode(number, fullTitle, lastTag != null ? lastTag : fillerTag, watched));
            }
            // Sorted descending, which leaves the next menu tap set to ascending.
            sortEpisodes(true);
            if (loadingBar.getVisibility() == View.VISIBLE)
                loadingBar.setVisibility(View.GONE);
            adapter.notifyItemRangeChanged(0, episodes.size());

        } catch (Exception e) {
            // Any failure, including a missing 'data' key, shows a read error and leaves the
            // progress bar as it was.
            if (getActivity() != null)
                ToastHelper.makeErrorToast(getActivity(), getString(R.string.failed_in_reading_data)).show();
        }
    }
}

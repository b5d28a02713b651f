/*
 * Keeps one shared filter dialog that lists studio FilterItems the user can check and uncheck.
 * Creating the instance shows a loading dialog and starts the fetch at once; onSuccess stores the
 * items and builds the list dialog, and onFailed turns the loading dialog into an error and drops
 * the singleton. Callers set the selection and listener and then call refresh, which marks the
 * dialog as wanted. When nothing has loaded, refresh fetches again through a new instance;
 * otherwise it syncs the check marks with the selection and shows the dialog. Each check change
 * reaches the listener through notifySelected.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ListView;

import com.dorteza.animex.android.R;

import java.util.ArrayList;

import app.listeners.GenreFilterView;

import adapters.FilterAdapter;

import app.theme.ThemeManager;
import app.anime.api.AnimeApiClient;
import app.network.JsonRequest;
import app.anime.FilterItem;

public class GenreFilterDialog implements GenreFilterView {

    private static final String TAG = GenreSelector.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static GenreFilterDialog instance;
    private final Activity activity;
    private Dialog dialog;

    private final JsonRequest fetcher;

    private final LoadingDialog loadingDialog;
    /**
     * Set by refresh, so buildDialog can show the list at once if refresh ran while the fetch was
     * still pending.
     */
    private boolean pendingShow = false;
    private final ArrayList<FilterItem> studios = new ArrayList<>();
    private ArrayList<String> selectedStudios = new ArrayList<>();
    private FilterAdapter adapter;

    private GenreSelectionCallback listener;


    public interface GenreSelectionCallback {
        void onSelected(String name, boolean checked);
    }

    private GenreFilterDialog(Activity activity) {
        this.activity = activity;
        // The loading dialog appears as soon as the instance exists, before any refresh call.
        loadingDialog = LoadingDialog.showLoading(activity, LoadingDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(activity.getString(R.string.loading));
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        AnimeApiClient client = new AnimeApiClient(activity);
        // The list is filled from the studios request although the class and layout are named for
        // genres.
        fetcher = client.fetchStudios(this);
    }

    public static void reset() {
        instance = null;
    }

    public static GenreFilterDialog getInstance(Activity activity) {
        if (instance == null) {
            instance = new GenreFilterDialog(activity);
        }
        return instance;
    }

    private void notifySelected(String name, boolean checked) {
        // The adapter calls this method instead of holding a listener of its own, so a listener
        // set after the dialog is built still receives changes.
        GenreSelectionCallback currentListener = listener;
        if (currentListener != null) {
            currentListener.onSelected(name, checked);
        }
    }

    private void onCloseClicked(View v) {
        dialog.dismiss();
    }

    private void buildDialog() {
        adapter = new FilterAdapter(activity, studios, this::notifySelected);

        dialog = new Dialog(activity, ThemeManager.getAlertDialogTheme(activity));
        dialog.setContentView(R.layout.dialog_filter_genres);
        ((ListView) dialog.findViewById(R.id.dialog_filter_genres_listView)).setAdapter(adapter);
        final Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int height = size.y;
        // Set the background of the window to be transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Integer division comes first: a 1920 px tall display gives (1920/100)*80 = 1520,
        // slightly under 80%.
        dialog.getWindow().getAttributes().height = ((height / 100) * 80);
        dialog.findViewById(R.id.dialog_filter_genres_btnClose).setOnClickListener(this::onCloseClicked);

        // Shows the list at once when refresh was already called during loading.
        if (pendingShow) {
            refresh();
        }
    }

    @Override
    public void onFailed(String errorMessage) {
        String message = errorMessage == null ? "Error" : errorMessage;
        Log.e(TAG, "onFailed: " + errorMessage);
        loadingDialog.setTitleText(message).changeAlertType(LoadingDialog.ERROR_TYPE);
        // With the singleton cleared, the next getInstance builds a new instance and fetches
        // again.
        reset();
    }

    @Override
    public void onSuccess(ArrayList<FilterItem> loadedStudios) {
        loadingDialog.dismissWithAnimation();
        // A null list leaves the items empty, which refresh then treats as a failed load.
        if (loadedStudios != null) {
            studios.addAll(loadedStudios);
        }
        buildDialog();
    }

    public GenreFilterDialog setListener(GenreSelectionCallback listener) {
        this.listener = listener;
        return this;
    }

    public GenreFilterDialog setSelectedStudios(ArrayList<String> selectedStudios) {
        this.selectedStudios = selectedStudios;
        return this;
    }

    public void refresh() {
        pendingShow = true;
        //fetch again on failure
        if (studios.size() < 1 && fetcher != null && !fetcher.isRunning()) {
            // The new instance takes over this one's selection and listener, and its constructor
            // starts a new request; this object is no longer the shared instance.
            reset();
            GenreFilterDialog.getInstance(activity).setSelectedStudios(selectedStudios).setListener(listener).refresh();
            return;
        }
        //reattach dialog if old pending request is running.
        if (fetcher != null && fetcher.isRunning()) {
            // Only the loading dialog reappears here; the list dialog stays null until onSuccess
            // builds it.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
        // un check all checked items
        for (FilterItem item : studios) {
            item.setChecked(false);
        }
        // check already selected studios
        if (selectedStudios.size() > 0) {
            // With an empty selection this loop is skipped, because every item was already
            // unchecked above.
            for (int i = 0; i < studios.size(); i++) {
                // Item names are trimmed before the lookup, but selected entries are compared
                // exactly, so an item name with surrounding spaces matches a selected name without
                // them.
                studios.get(i).setChecked(selectedStudios.contains(studios.get(i).getName().trim()));
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (dialog != null) {
            dialog.show();
        }
    }
}

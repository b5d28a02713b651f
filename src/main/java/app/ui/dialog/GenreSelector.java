/*
 * Offers a shared dialog of genre FilterItems with check boxes, loaded through
 * AnimeApiClient.fetchGenres when the instance is first created. The constructor shows a loading
 * dialog and starts the request. On success the items are kept, the listener is told loading ended
 * through onError(null), and the list dialog is built. On failure the message goes to onError, the
 * loading dialog shows it, and the singleton is cleared. refresh marks the dialog as wanted,
 * replaces the instance to fetch again when no genres loaded, then checks the items found in
 * selectedGenres and shows the dialog once it exists.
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

public class GenreSelector implements GenreFilterView {

    private static final String TAG = "f";
    @SuppressLint("StaticFieldLeak")
    private static GenreSelector instance;
    private final Activity activity;
    private Dialog dialog;

    private final JsonRequest fetcher;

    private final LoadingDialog loadingDialog;
    private boolean pendingShow = false;
    private final ArrayList<FilterItem> genres = new ArrayList<>();
    private ArrayList<String> selectedGenres = new ArrayList<>();
    private FilterAdapter adapter;

    /**
     * onSelected receives each check change from the adapter; onError gets the failure message, or
     * null once genres have loaded.
     */
    private GenreSelectionListener listener;


    public interface GenreSelectionListener{
        void onSelected(String name, boolean checked);

        void onError(String errorMessage);
    }

    private GenreSelector(Activity activity) {
        this.activity = activity;
        loadingDialog = LoadingDialog.showLoading(activity, LoadingDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(activity.getString(R.string.loading));
        loadingDialog.setCancelable(true);
        // Shown immediately, so merely calling getInstance puts the loading dialog in front of the
        // user.
        loadingDialog.show();
        AnimeApiClient client = new AnimeApiClient(activity);
        this.fetcher = client.fetchGenres(this);
    }

    public static void reset(){
        instance = null;
    }

    public static GenreSelector getInstance(Activity activity){
        if(instance==null){
            instance = new GenreSelector(activity);
        }
        return instance;
    }

    private void notifySelected(String name, boolean checked) {
        // The listener is read at call time, so one set after the dialog was built still gets the
        // events.
        GenreSelectionListener currentListener = listener;
        if(currentListener!=null){
            currentListener.onSelected(name, checked);
        }
    }

    private void onCloseClicked(View v) {
        dialog.dismiss();
    }

    private void buildDialog(){
        adapter = new FilterAdapter(activity, genres, this::notifySelected);

        dialog = new Dialog(activity, ThemeManager.getAlertDialogTheme(activity));
        dialog.setContentView(R.layout.dialog_filter_genres);
        ((ListView)dialog.findViewById(R.id.dialog_filter_genres_listView)).setAdapter(adapter);
        final Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int height = size.y;
        // Set the background of the window to be transparent
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Integer division comes first: a 2340 px tall display gives 2340/100 = 23, then 23*80 =
        // 1840.
        dialog.getWindow().getAttributes().height = ((height/100)*80);
        dialog.findViewById(R.id.dialog_filter_genres_btnClose).setOnClickListener(this::onCloseClicked);

        // If refresh already ran during loading, the dialog is shown now.
        if(pendingShow){
            refresh();
        }
    }

    @Override
    public void onFailed(String errorMessage) {
        String message = errorMessage == null ? "Error" : errorMessage;
        Log.e(TAG, "onFailed: "+ errorMessage);
         GenreSelectionListener listener = this.listener;
         if(listener!=null){
             // The listener receives the raw message, which may be null, while the loading dialog
             // shows "Error" in that case.
             listener.onError(errorMessage);
         }
        loadingDialog.setTitleText(message).changeAlertType(LoadingDialog.ERROR_TYPE);
        // With the singleton cleared, the next getInstance builds a new instance with a new
        // request.
        reset();
    }

    @Override
    public void onSuccess(ArrayList<FilterItem> loadedGenres) {
        loadingDialog.dismissWithAnimation();
        if(loadedGenres!=null){
            genres.addAll(loadedGenres);
        }
        GenreSelectionListener listener = this.listener;
        if(listener!=null){
            // Here null signals success, so onError implementations must accept null.
            listener.onError(null);
        }
        buildDialog();
    }

    public GenreSelector setSelectedGenres(ArrayList<String> selectedGenres) {
        // The caller's list itself is stored, so the caller's later edits to it are seen on the
        // next refresh.
        this.selectedGenres = selectedGenres;
        return this;
    }

    public GenreSelector setListener(GenreSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public void refresh() {
        pendingShow = true;
        //fetch again on failure
        if(genres.size()<1 && fetcher!=null && !fetcher.isRunning()){
            // The replacement takes over this one's selection and listener and starts its own
            // fetch; this object is no longer the shared instance.
            instance = null;
            GenreSelector.getInstance(activity).setSelectedGenres(selectedGenres).setListener(listener).refresh();
            return;
        }
        //reattach dialog if old pending request is running.
        if(fetcher!=null && fetcher.isRunning()){
            if(!loadingDialog.isShowing()){
                loadingDialog.show();
            }
        }
        //un check all checked items
        for(FilterItem item: genres){
            item.setChecked(false);
        }

        // check already selected Genres
        if(selectedGenres.size()>0){
            for(int i=0; i<genres.size(); i++){
                // Item names are trimmed before the lookup; selected entries must already match
                // the trimmed form.
                genres.get(i).setChecked(selectedGenres.contains(genres.get(i).getName().trim()));
            }
        }
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
        // dialog stays null until onSuccess, so a call made during loading only sets pendingShow,
        // and buildDialog does the showing.
        if(dialog!=null){
            dialog.show();
        }
    }
}

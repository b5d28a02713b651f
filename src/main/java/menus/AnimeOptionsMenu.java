package menus;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorteza.animex.android.R;

import app.anime.AnimeItem;
import app.anime.ApiResult;
import app.anime.api.AnimeApiClient;
import app.anime.api.UserSession;
import app.theme.ToastHelper;

/**
 * Popup on an anime for the user's list state: watching, completed or on hold (the item's
 * "dropped" flag). Choosing one sends it with AnimeApiClient and, on success, reports the new
 * flags through the listener.
 */
public class AnimeOptionsMenu extends PopupMenu {

    public interface OptionsListener {
        void onChecked(AnimeItem anime, int position);

        void onUnchecked(AnimeItem anime, int position);
    }

    private final Activity activity;
    private final AnimeItem anime;
    private final int position;
    private final OptionsListener listener;

    public AnimeOptionsMenu(Activity activity, View anchor, AnimeItem anime, int position, OptionsListener listener) {
        super(activity, anchor);
        this.activity = activity;
        this.anime = anime;
        this.position = position;
        this.listener = listener;
        Menu menu = getMenu();
        menu.add(0, 0, 0, R.string.currently_watching).setCheckable(true).setChecked(anime.isWatching());
        menu.add(0, 1, 1, R.string.completed).setCheckable(true).setChecked(anime.isCompleted());
        menu.add(0, 2, 2, R.string.on_hold).setCheckable(true).setChecked(anime.isDropped());
        setOnMenuItemClickListener(item -> {
            choose(item.getItemId());
            return true;
        });
    }

    private void choose(int state) {
        String uid = UserSession.getInstance(activity).getUid();
        AnimeApiClient client = new AnimeApiClient(activity);
        app.callbacks.ActionCallback callback = result -> onResult(state, result);
        if (state == 0) client.addToWatchingList(uid, anime.getPrimaryKey(), callback);
        else if (state == 1) client.addToCompletedList(uid, anime.getPrimaryKey(), callback);
        else client.addToOnHoldList(uid, anime.getPrimaryKey(), callback);
    }

    private void onResult(int state, ApiResult result) {
        if (result == null || !result.isSuccess()) {
            if (result != null) ToastHelper.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        anime.setWatching(state == 0);
        anime.setCompleted(state == 1);
        anime.setDropped(state == 2);
        listener.onChecked(anime, position);
    }
}

/*
 * Item ids 0, 1 and 2 serve as indexes into LISTS and as the state values that onResult compares,
 * so their order ties the menu, the request path and the item flags together. Each click goes
 * through choose. choose either sends a DELETE request for the ticked list or calls the matching
 * add method of AnimeApiClient. onResult then sets the item's flags and calls the listener.
 */
package menus;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.volley.Request;
import com.dorteza.animex.android.R;

import org.json.JSONObject;

import app.anime.AnimeItem;
import app.anime.ApiResult;
import app.anime.api.AnimeApiClient;
import app.anime.api.UserSession;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.ToastHelper;

/**
 * Popup on an anime for the user's list state: watching, completed or on hold (the item's
 * "dropped" flag). Choosing one sends it with AnimeApiClient and, on success, reports the new
 * flags through the listener; choosing the ticked one takes the anime off that list.
 */
public class AnimeOptionsMenu extends PopupMenu {

    public interface OptionsListener {
        void onChecked(AnimeItem anime, int position);

        void onUnchecked(AnimeItem anime, int position);
    }

    /**
     * Indexed by menu item id, so the order must match the ids given to menu.add below.
     */
    private static final String[] LISTS = {"watching", "completed", "on-hold"};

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
            // isChecked gives the tick as it was before the click, because PopupMenu does not
            // toggle checkable items by itself.
            choose(item.getItemId(), item.isChecked());
            return true;
        });
    }

    private void choose(int state, boolean checked) {
        String uid = UserSession.getInstance(activity).getUid();
        AnimeApiClient client = new AnimeApiClient(activity);
        // A ticked item maps to state -1, which means no list. For example, clicking a ticked
        // Completed (id 1) sends DELETE .../animelist/completed/<key>, and on success all three
        // flags are cleared.
        app.callbacks.ActionCallback callback = result -> onResult(checked ? -1 : state, result);
        // Choosing the ticked list takes the anime off it, as swiping a row of that list does.
        if (checked) JsonRequest.createWithMethod(activity, Request.Method.DELETE, ApiConfig.baseUrl + "/v4/user/" + uid + "/animelist/"
                + LISTS[state] + "/" + anime.getPrimaryKey(), new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without an "error" field counts as a failure, since optBoolean falls
                // back to true.
                callback.onResult(new ApiResult(!response.optBoolean("error", true), response.optString("message")));
            }

            @Override
            public void onErrorMessage(String message) {
                callback.onResult(new ApiResult(false, message));
            }
        }).send();
        else if (state == 0) client.addToWatchingList(uid, anime.getPrimaryKey(), callback);
        else if (state == 1) client.addToCompletedList(uid, anime.getPrimaryKey(), callback);
        else client.addToOnHoldList(uid, anime.getPrimaryKey(), callback);
    }

    private void onResult(int state, ApiResult result) {
        // A failed result leaves the item and the listener untouched; a null result fails
        // silently, with no toast.
        if (result == null || !result.isSuccess()) {
            if (result != null) ToastHelper.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // All three flags are set together, so afterwards the anime is on at most one list; state
        // -1 clears them all.
        anime.setWatching(state == 0);
        anime.setCompleted(state == 1);
        anime.setDropped(state == 2);
        if (state == -1) listener.onUnchecked(anime, position);
        else listener.onChecked(anime, position);
    }
}

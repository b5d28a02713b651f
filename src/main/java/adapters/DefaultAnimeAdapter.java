/*
 * Adds nothing to AnimeListAdapter; it forwards the activity and item list to its two-argument
 * constructor.
 */
package adapters;

import android.app.Activity;

import java.util.ArrayList;

import app.anime.AnimeItem;

public class DefaultAnimeAdapter extends AnimeListAdapter {

    public DefaultAnimeAdapter(Activity activity, ArrayList<AnimeItem> items) {
        super(activity, items);
    }
}

/*
 * Behaves like AnimeListAdapter but passes the fixed value 2 as the third constructor argument.
 */
package adapters;

import android.app.Activity;

import java.util.ArrayList;

import app.anime.AnimeItem;

public class TypedAnimeAdapter extends AnimeListAdapter {

    public TypedAnimeAdapter(Activity activity, ArrayList<AnimeItem> items) {
        super(activity, items, 2);
    }
}

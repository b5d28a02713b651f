/*
 * A plain ArrayAdapter over episode labels, showing each label in the given row layout.
 */
package playerkit;

import android.content.Context;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Rows of the player's episode spinner.
 */
public class EpisodeAdapter extends ArrayAdapter<String> {

    public EpisodeAdapter(Context context, int layoutId, ArrayList<String> labels) {
        super(context, layoutId, labels);
    }
}

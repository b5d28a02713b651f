/*
 * Keeps a recently viewed list of ids as a Gson JSON array under "KEYS" in the private
 * SharedPreferences file "RecentlyViewed". Every method reads or writes the preferences afresh
 * with no in-memory cache, and getInstance builds a new object on each call. add keeps the newest
 * id last, moves a repeated id to the end, and trims the oldest entry once the list grows past 15.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryStorage {

    private final Context context;

    private HistoryStorage(Context context) {
        this.context = context;
    }

    public static HistoryStorage getInstance(Context context) {
        return new HistoryStorage(context);
    }

    private void saveKeys(List<String> keys) {
        SharedPreferences prefs =
                context.getSharedPreferences("RecentlyViewed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        final Gson serializer = new Gson();
        String json = serializer.toJson(keys);
        editor.putString("KEYS", json);
        editor.apply();
    }

    public void add(String id) {
        if (id == null) return;
        List<String> keys = getKeys();
        if (keys == null) keys = new ArrayList<>();
        // With 16 stored ids, adding a new one removes index 0 and then appends, so the list stays
        // at 16.
        if (keys.size() > 15) keys.remove(0);
        // Only the first equal entry is removed, so the id then appears once, at the end.
        if (contains(id)) {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equals(id)) {
                    keys.remove(i);
                    break;
                }
            }
        }
        keys.add(id);
        saveKeys(keys);
    }

    public boolean clear() {
        SharedPreferences prefs =
                context.getSharedPreferences("RecentlyViewed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // clear() wipes the whole "RecentlyViewed" file, not just "KEYS", and commit() writes
        // synchronously and returns whether it succeeded.
        return editor.commit();
    }

    public boolean contains(String id) {
        List<String> keys = getKeys();
        if (keys == null || id == null) return false;
        for (int i = 0; i < keys.size(); i++) {
            if (id.equals(keys.get(i))) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<String> getKeys() {
        ArrayList<String> result = new ArrayList<>();
        SharedPreferences prefs =
                context.getSharedPreferences("RecentlyViewed", Context.MODE_PRIVATE);
        // When nothing is stored, the result is an empty list, not null.
        if (prefs.contains("KEYS")) {
            final String json = prefs.getString("KEYS", null);
            final Gson serializer = new Gson();
            String[] out = serializer.fromJson(json, String[].class);
            List<String> asList = Arrays.asList(out);
            // Arrays.asList gives a fixed-size view. Copying it into an ArrayList lets add()
            // remove and append entries.
            result = new ArrayList<>(asList);
        }
        return result;
    }
}

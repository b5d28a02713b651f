/*
 * Keeps watched-episode marks in a SQLite table named watched, each row pairing an anime id with
 * an episode id. addWatched deletes a matching pair before inserting it, and getWatched returns
 * every mark of one anime.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.models.FavoriteEntry;

/**
 * The watched-episode marks of a signed-out user, one row per anime and episode.
 */
public class LocalStore extends SQLiteOpenHelper {

    public LocalStore(Context context) {
        super(context, "watched.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table watched (id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "series_id TEXT,episode_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of the database version discards every stored mark before recreating the
        // table.
        db.execSQL("DROP TABLE IF EXISTS watched");
        onCreate(db);
    }

    /**
     * A mark already stored is not added twice.
     */
    public void addWatched(String seriesId, String episodeId) {
        removeWatched(seriesId, episodeId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("series_id", seriesId);
        contentValues.put("episode_id", episodeId);
        getWritableDatabase().insert("watched", null, contentValues);
    }

    public void removeWatched(String seriesId, String episodeId) {
        getWritableDatabase().delete("watched", "series_id=? and episode_id=?",
                new String[]{seriesId, episodeId});
    }

    public ArrayList<FavoriteEntry> getWatched(String seriesId) {
        ArrayList<FavoriteEntry> entries = new ArrayList<>();
        // The cursor is closed by try-with-resources even when reading fails; an anime with no
        // marks gives an empty list.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "select series_id, episode_id from watched where series_id=?", new String[]{seriesId})) {
            while (cursor.moveToNext())
                entries.add(new FavoriteEntry(cursor.getString(0), cursor.getString(1)));
        }
        return entries;
    }

    public void clearWatched() {
        // Deletes the marks of every anime, not one.
        getWritableDatabase().delete("watched", null, null);
    }
}

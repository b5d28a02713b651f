/*
 * Keeps locally stored favorites in a SQLite table with an auto-increment id, an item key and a
 * title. Adding skips keys already present, removing deletes every row with the key, and the list
 * is read back as key and title pairs in reversed query order. Most methods close the helper after
 * use, and the next call reopens the database.
 */
package app.theme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteDatabase extends SQLiteOpenHelper {

    public FavoriteDatabase(Context context) {
        // Version 3: raising it runs onUpgrade, which drops the table and every saved favorite
        // before recreating it.
        super(context, "favorite.db", null, 3);
        this.context = context;
    }

    private final Context context;

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table data (id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "primary_key TEXT,anime_title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS data");
        onCreate(db);
    }

    public void addFavorite(String itemId, String itemTitle) {
        Log.e("FavoriteDb", "add: " + itemId);
        // Don't add the same item twice
        if (isFavorite(itemId)) {
            return;
        }

        // isFavorite may have closed the helper; getWritableDatabase reopens it for the insert.
        ContentValues contentValues = new ContentValues();
        contentValues.put("primary_key", itemId);
        contentValues.put("anime_title", itemTitle);
        getWritableDatabase().insert("data", null, contentValues);
        close();
    }

    public boolean removeFavorite(String primaryKey) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Success means at least one row matched. An unknown key returns false, as does a
            // SQLException.
            boolean success = db.delete("data", "primary_key=?",
                    new String[]{primaryKey}) > 0;

            close();
            return success;
        } catch (SQLException error) {
            error.printStackTrace();
            return false;
        }

    }

    public boolean isFavorite(String primaryKey) {
        try {
            String query = "Select * from data where primary_key= ?";
            Cursor cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(primaryKey)});
            // On a miss only the cursor is closed; on a hit the helper is closed as well.
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            cursor.close();
            close();
            return true;

        } catch (SQLException error) {
            error.printStackTrace();
            return false;
        }
    }

    public static class FavoriteEntry {
        private final String primaryKey;
        private final String animeTitle;

        public FavoriteEntry(String primaryKey, String animeTitle) {
            this.primaryKey = primaryKey;
            this.animeTitle = animeTitle;

        }

        public String getPrimaryKey() {
            return primaryKey;
        }
    }

    public ArrayList<FavoriteEntry> getFavorites() {
        ArrayList<FavoriteEntry> entries = new ArrayList<>();
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("select * from data", null);
            if (cursor.moveToFirst()) {
                while (true) {
                    // Columns are read by position, 1 for the key and 2 for the title, which
                    // depends on the column order in onCreate.
                    String primaryKey = cursor.getString(1);
                    String animeTitle = cursor.getString(2);
                    entries.add(new FavoriteEntry(primaryKey, animeTitle));

                    if (!cursor.moveToNext()) {
                        break;
                    }

                }
                cursor.close();
                close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Entries are reversed from query order, so rows returned in insertion order come out
        // newest first. If reading fails partway, the list holds whatever was read before the
        // failure.
        Collections.reverse(entries);
        return entries;
    }
}

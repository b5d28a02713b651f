/*
 * Exercises FavoriteDatabase's add, list, lookup and remove by primary key on the Robolectric
 * application.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FavoriteDatabaseTest {

    @Test
    public void guestFavoritesAreKeptOnceNewestFirstAndRemoved() {
        FavoriteDatabase db = new FavoriteDatabase(RuntimeEnvironment.getApplication());
        db.addFavorite("one-piece", "One Piece");
        db.addFavorite("naruto", "Naruto");
        // Adding a key that is already stored does not make a second entry, so the list below
        // still has two items.
        db.addFavorite("one-piece", "One Piece");

        ArrayList<FavoriteDatabase.FavoriteEntry> favorites = db.getFavorites();
        assertEquals(2, favorites.size());
        // Naruto comes first because it was added after the first "one-piece", and adding
        // "one-piece" again did not move it forward.
        assertEquals("naruto", favorites.get(0).getPrimaryKey());
        assertTrue(db.isFavorite("one-piece"));
        assertFalse(db.isFavorite("bleach"));

        assertTrue(db.removeFavorite("one-piece"));
        assertFalse(db.isFavorite("one-piece"));
        // removeFavorite reports whether anything was removed, so a second removal of the same key
        // returns false.
        assertFalse(db.removeFavorite("one-piece"));
        assertEquals(1, db.getFavorites().size());
    }
}

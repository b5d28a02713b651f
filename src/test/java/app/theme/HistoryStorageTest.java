/*
 * Checks HistoryStorage's ordered key list: oldest first and newest last, at most sixteen keys, a
 * repeated key moved to the end, and clear emptying it.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HistoryStorageTest {

    @Test
    public void keepsNewestLastMovesRepeatsAndCapsAtSixteen() {
        Context context = RuntimeEnvironment.getApplication();
        HistoryStorage history = HistoryStorage.getInstance(context);
        for (int i = 0; i < 20; i++) history.add("a" + i);
        List<String> keys = history.getKeys();
        assertEquals(16, keys.size());
        // Twenty keys, a0 to a19, go in, and with a cap of sixteen the four oldest (a0 to a3) are
        // dropped, which leaves a4 first and a19 last.
        assertEquals("a4", keys.get(0));
        assertEquals("a19", keys.get(15));

        history.add("a10");
        keys = history.getKeys();
        assertEquals("a10", keys.get(keys.size() - 1));
        // Adding a10 again moves it to the end instead of storing a second copy.
        assertEquals(1, keys.stream().filter("a10"::equals).count());

        history.clear();
        assertEquals(Arrays.asList(), history.getKeys());
        assertFalse(history.contains("a10"));
    }
}

/*
 * Checks that CrashHandler turns a crash into an intent that restarts the app through
 * SplashScreen, counts the restarts in that intent's extras and stops offering a restart after the
 * third.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashHandlerTest {

    /**
     * The activity is built with the given intent so that the handler can read the attempt count
     * left by the previous restart, and the exception's message "boom" is carried on as the error
     * message.
     */
    private Intent restartAfterCrash(Intent screenIntent) {
        Activity activity = Robolectric.buildActivity(Activity.class, screenIntent).get();
        return new CrashHandler(activity).createRestartIntent(new IllegalStateException("boom"));
    }

    @Test
    public void restartsThroughSplashCountingAttemptsAndStopsAfterThree() {
        Intent first = restartAfterCrash(new Intent());
        assertEquals("com.dorteza.animex.android.activities.SplashScreen", first.getComponent().getClassName());
        assertEquals(1, first.getIntExtra("RESTART_APPLICATION_ATTEMPTS", 0));
        assertEquals("boom", first.getStringExtra("ERROR_MESSAGE"));

        // The splash screen hands its extras on to the next screen, which crashes again.
        Intent second = restartAfterCrash(new Intent().putExtras(first));
        assertEquals(2, second.getIntExtra("RESTART_APPLICATION_ATTEMPTS", 0));
        Intent third = restartAfterCrash(new Intent().putExtras(second));
        assertEquals(3, third.getIntExtra("RESTART_APPLICATION_ATTEMPTS", 0));
        // The third intent carries a count of 3, so a fourth crash gets no restart intent at all.
        assertNull(restartAfterCrash(new Intent().putExtras(third)));
    }
}

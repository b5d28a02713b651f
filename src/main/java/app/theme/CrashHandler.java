package app.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.dorteza.animex.android.R;

/**
 * Restarts the app through the splash screen after an uncaught exception. The attempt count
 * travels in the extras (the splash screen passes its extras on to the next screen), so after
 * MAX_ATTEMPTS restarts the crash goes to the previous handler instead of looping.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final int MAX_ATTEMPTS = 3;
    private final Activity activity;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already a CrashHandler from an earlier screen, its saved
        // previous handler is taken instead. That keeps handlers from chaining to each other, and
        // the final fallback stays the original handler.
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    /** The splash screen intent for the next attempt, or null once the attempts are used up. */
    public Intent createRestartIntent(Throwable ex) {
        // A first crash reads 0 and sends 1. After the third restart the count reads 3 and becomes
        // 4, which exceeds MAX_ATTEMPTS.
        int attempts = activity.getIntent().getIntExtra("RESTART_APPLICATION_ATTEMPTS", 0) + 1;
        if (attempts > MAX_ATTEMPTS) return null;
        Intent intent = new Intent();
        intent.setClassName(activity, "com.dorteza.animex.android.activities.SplashScreen");
        intent.putExtra("RESTART_APPLICATION_MESSAGE", activity.getString(R.string.error_happened));
        intent.putExtra("RESTART_APPLICATION_ATTEMPTS", attempts);
        intent.putExtra("ERROR_MESSAGE", ex.getMessage());
        // CLEAR_TASK drops the crashed screens so the splash screen starts a fresh task. It only
        // takes effect together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Intent intent = createRestartIntent(ex);
        if (intent == null) {
            // With no previous handler the crash is dropped here.
            if (previous != null) previous.uncaughtException(thread, ex);
            return;
        }
        activity.startActivity(intent);
        activity.finish();
        // The process is ended right after the restart intent is sent, so nothing from the crashed
        // run stays in memory.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }
}

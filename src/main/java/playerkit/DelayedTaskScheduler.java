package playerkit;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task after a delay; scheduling again cancels the task still waiting.
 */
public class DelayedTaskScheduler {
    private Timer timer;

    public synchronized void schedule(TimerTask task, long delayMs) {
        if (timer != null) {
            // A cancelled Timer accepts no more tasks, so a new one is made.
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(task, delayMs);
    }
}

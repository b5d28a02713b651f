package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a screen when the soft keyboard opens or closes, by watching the visible part of its
 * window: a keyboard covers more than a seventh of the screen height.
 */
public class KeyboardObserver {

    public interface Listener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    public static void observe(Activity activity, Listener listener) {
        View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean visible; // null until the first layout, which reports the start state

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getRootView().getHeight();
                // Screen height not covered by the visible frame must exceed a seventh. Example:
                // height 2100, frame.bottom 1200 gives 900 > 300, so the keyboard counts as
                // visible.
                boolean nowVisible = height - frame.bottom > height / 7;
                // Only changes are reported, plus the first state once, so layouts with no change
                // stay silent.
                if (visible == null || nowVisible != visible) {
                    visible = nowVisible;
                    listener.onKeyboardVisibilityChanged(visible);
                }
            }
        });
    }
}

package playerkit;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

/**
 * Gesture listener that also reports vertical swipes, as a percent of the screen height (upwards
 * positive).
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        // Mostly horizontal scrolls fall through to the default handling.
        if (Math.abs(distanceY) > Math.abs(distanceX)) {
            int height = Resources.getSystem().getDisplayMetrics().heightPixels;
            if (height > 0) {
                // distanceY is old position minus new, so an upward drag is positive. Example: 24
                // px on a 2400 px high display is 1.
                onVerticalSwipe(distanceY * 100f / height);
            }
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    public void onVerticalSwipe(float percent) {
    }
}

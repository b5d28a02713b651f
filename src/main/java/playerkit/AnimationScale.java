package playerkit;

import android.animation.ValueAnimator;
import android.os.Build;

/**
 * The system animator duration scale (developer options), 1 where it cannot be read.
 */
public class AnimationScale {

    public float factor() {
        // Readable from API 26 on. It is 0 when animations are turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.getDurationScale();
        }
        return 1f;
    }
}

// Stand-in for the EasingInterpolator library (com.daasuu.ei.EasingInterpolator), which the build's
// registries do not serve but the served ShineButton 1.0.0 creates at run time
// (new EasingInterpolator(Ease.QUART_OUT) passed to setInterpolator): maps animation time 0..1 to
// progress along the quartic ease-out curve, the only one Ease has.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    /**
     * Ignores the Ease and always applies quart-out, while the library follows the given Ease.
     */
    public EasingInterpolator(Ease ease) {
    }

    @Override
    public float getInterpolation(float t) {
        return (float) (1 - Math.pow(1 - Math.max(0f, Math.min(1f, t)), 4));
    }
}

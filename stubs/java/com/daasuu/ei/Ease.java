// Stand-in for the EasingInterpolator library (com.daasuu.ei.Ease), which the build's registries do
// not serve but the served ShineButton 1.0.0 calls at run time (Ease.QUART_OUT): the one easing
// curve it names.
package com.daasuu.ei;

public enum Ease {
    /**
     * Only QUART_OUT; the library's Ease has many curves.
     */
    QUART_OUT
}

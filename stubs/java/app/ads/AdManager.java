// Stand-in for the app's ad facade (imported as ads.AdManager and app.ads.AdManager) over an ad SDK
// that this build does not have: it loads and shows no ads. Every check answers "no ad", so the
// callers' flows (watching, downloading, leaving a screen) go on as if the ad was skipped.
package app.ads;

import android.app.Activity;

public final class AdManager {
    private AdManager() {
    }

    /** Nothing to set up: there is no ad SDK. */
    public static void initialize(Activity activity) {
    }

    /** Whether this is a moment to show an ad: never. */
    public static boolean shouldShowAd() {
        return false;
    }

    /** Whether an ad is loaded: never. */
    public static boolean isAdReady() {
        return false;
    }

    /** Shows nothing; false = no ad was shown. */
    public static boolean showAd() {
        return false;
    }

    /** Whether an ad is on screen: never. */
    public static boolean isShowing() {
        return false;
    }

    /** Nothing to hide. */
    public static void hide() {
    }
}

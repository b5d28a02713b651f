/*
 * Fixed answers for the player's switches. Picture-in-picture, double-tap seeking and gesture
 * control are on. Statistics, info and the custom action are off. A seek moves 10 seconds. Of the
 * playback behaviours, only auto-playing the next episode is enabled.
 */
package playerkit;

/**
 * The player's options. There is no settings screen for them; these are the defaults.
 */
public class PlayerSettings {

    public boolean isPipEnabled() {
        return true;
    }

    public boolean isDoubleTapSeekEnabled() {
        return true;
    }

    public boolean isGestureControlEnabled() {
        return true;
    }

    public boolean isStatsEnabled() {
        return false;
    }

    public boolean isInfoEnabled() {
        return false;
    }

    public boolean isCustomActionEnabled() {
        return false;
    }

    public int getSeekSeconds() {
        return 10;
    }

    public boolean autoResume() {
        return false;
    }

    public boolean autoPlayNext() {
        return true;
    }

    public boolean pauseOnFocusLoss() {
        return false;
    }
}

package app.player;

import app.stream.StreamResolver;

/**
 * The resolver the episode list hands to the in-app player; the player clears it when it closes.
 */
public final class StreamResolverHolder {
    /**
     * Holds one resolver at a time, and setting a new one replaces the old. It is static, so it
     * survives the change from list to player.
     */
    public static StreamResolver resolver;

    private StreamResolverHolder() {
    }
}

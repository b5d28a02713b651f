package app.stream;

import java.util.HashMap;

/**
 * Finds the stream of another episode for the in-app player (ExoPlayerView), which reaches it
 * through app.player.StreamResolverHolder.
 */
public interface StreamResolver {

    /**
     * The result comes back through callback, as onStreamReady or onError, not as a return value.
     */
    void loadEpisode(StreamCallback callback, String animeKey, String number, String quality, String serverName);

    /** Called by the player when an episode played to its end. */
    void markEpisodeSeen(String number);

    /** Quality to video URL for the given server, or null. */
    HashMap<String, String> getQualityUrls(String serverName);
}

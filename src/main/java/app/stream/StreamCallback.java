/*
 * Reports the outcome of an episode lookup: a stream URL with its quality, headers and server, or
 * an error text.
 */
package app.stream;

import java.util.Map;

/**
 * Result of StreamResolver.loadEpisode.
 */
public interface StreamCallback {

    void onStreamReady(String url, boolean isM3u8, String quality, Map<String, String> headers, String serverName);

    void onError(String error);
}

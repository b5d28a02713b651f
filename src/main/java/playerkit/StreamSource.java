package playerkit;

import java.util.HashMap;
import java.util.Map;

/**
 * A video URL with the HTTP headers its requests need.
 */
public class StreamSource {
    private final String url;
    private final Map<String, String> headers;

    public StreamSource(String url, Map<String, String> headers) {
        this.url = url;
        // Null headers become an empty map, so getHeaders() never returns null; any given map is
        // kept as is.
        this.headers = headers != null ? headers : new HashMap<>();
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}

// Stand-in for the empty-response helper of the WebView ad-block library the app imports as
// responses.BlankResponse (not served): the answer given to a blocked WebView request.
package responses;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

public final class BlankResponse {
    private BlankResponse() {
    }

    /** An empty text/plain response. */
    public static WebResourceResponse create() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}

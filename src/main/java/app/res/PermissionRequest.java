package app.res;

import android.content.pm.PackageManager;

/**
 * A runtime permission request waiting for its answer; the screen passes the answer on through
 * {@link #handleResult}.
 */
public class PermissionRequest {

    /** The answer: true when every permission asked was granted. */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private final int requestCode;
    private final PermissionCallback callback;

    public PermissionRequest(int requestCode, PermissionCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to other request codes are ignored. Without a callback nothing is reported.
        if (requestCode != this.requestCode || callback == null) return;
        // An empty result, which Android gives when the request is cancelled, counts as not
        // granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        callback.onResult(granted);
    }
}

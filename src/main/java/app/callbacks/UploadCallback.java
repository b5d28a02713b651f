package app.callbacks;

import android.net.Uri;

/** The reply to uploading a profile picture. */
public interface UploadCallback {
    /**
     * Receives the picture's URI after a successful upload.
     */
    void onUploaded(Uri imageUri);

    void onFailed(String message);

    /** The server could not store the picture. */
    void onStatus702();

    /** The picture was stored but the profile was not updated. */
    void onStatus703();
}

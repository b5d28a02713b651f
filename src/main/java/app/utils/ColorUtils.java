package app.utils;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

public class ColorUtils {
    /** Whether the app holds a persisted read and write permission for the folder uri. */
    public static boolean hasStorageAccess(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Read and write must both be persisted on the same entry. An entry granting only one
            // of them does not count, and the uri must match exactly.
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission())
                return true;
        }
        return false;
    }
}

package media;

import android.webkit.MimeTypeMap;

public class MimeTypes {
    /** The MIME type of a file extension such as "mp4", or null when it is not known. */
    public static String getMimeType(String extension) {
        // Uses the platform's table; an empty or unknown extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}

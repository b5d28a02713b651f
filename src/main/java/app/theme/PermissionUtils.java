/*
 * Groups unrelated static helpers that share no state. They cover deleting the cache directory,
 * dp-to-pixel conversion, date reformatting, hex encoding and decoding (which HeaderHelper uses
 * for its proxy preferences), pulling a numeric id out of a URL path, building a device UUID from
 * Build fields, a storage permission check, and regex URL validation.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PermissionUtils {

    public static void clearCache(Context context) {
        try {
            // deleteRecursive also deletes the cache directory itself, and only the overall result
            // is logged.
            if(deleteRecursive(context.getCacheDir())) {
                Log.i("Util", "Clear app cache data");
            } else {
                Log.e("Util", "Failed clear app cache");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float dpToPx(Activity context, int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Scales by the display's density. For example, 16dp at density 2.625 gives 42.0px.
        return dp * displayMetrics.density;
    }

    public static String formatDate(String date) {
        String newDate = null;
        // Input must match a pattern such as "Mon, 05 Feb 2024 13:45:00" in English. The output
        // uses colons in the date part as well, as in "yyyy:MM:dd HH:mm:ss". A parse failure
        // prints the stack trace and returns null.
        SimpleDateFormat originDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        try {
            Date oldDate = originDate.parse(date);
            SimpleDateFormat required = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
            if(oldDate != null) {
                newDate = required.format(oldDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * Deletes depth-first, children before their directory. It stops at the first child that fails
     * and returns false, leaving the rest in place. A null file, an unlistable directory or a path
     * that is neither a file nor a directory also gives false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null) return false;
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if(children == null) return false;
            for (String child : children) {
                if(!deleteRecursive(new File(fileOrDirectory, child))) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        else if(fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        }
        return false;
    }

    /**
     * Each pair of hex digits becomes one char with that code. For example, "4869" gives "Hi". The
     * input is read two characters at a time, so it needs an even length.
     */
    public static String hexToString(String hex){
        StringBuilder sb = new StringBuilder();
        for( int i=0; i<hex.length(); i+=2 ){
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    public static int parseIdFromUrl(String url) {
        try {
            // An empty string or the literal text "null" gives -1, as does a URISyntaxException
            // below.
            if (url.isEmpty() || url.equals("null")) return -1;
            String[] items = new URI(url).getPath().split("/");
            // Prefers the second-to-last path segment when it is numeric and otherwise uses the
            // last. For example, "/anime/123/episode" gives 123, and "/show/name/42" falls through
            // "name" to 42.
            String input = items[items.length - 2];
            String regex = "-?\\d+(\\.\\d+)?";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(input);
            if(!(matcher.matches())) {
                input = items[items.length - 1];
            }
            return Integer.parseInt(input);
        } catch (URISyntaxException ex) {
            return -1;
        }
    }

    public static String getDeviceId() {
        // Builds "35" followed by seven digits, each a Build field's length mod 10. For example, a
        // BRAND of length 7 adds "7". The string's hashCode becomes the UUID's high half.
        String devIDShort = "35" +
                Build.BOARD.length()%10 +
                Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 +
                Build.DEVICE.length()%10 +
                Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10;
        try {
            // Build.SERIAL is read by reflection, and its hashCode becomes the low half. Any
            // exception falls back to hashing the literal "serial".
            String serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            String serial = "serial";
            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

    public static boolean hasStoragePermission(Context context) {
        int writePermission = ContextCompat.checkSelfPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean hasWritePermission = (writePermission == PackageManager.PERMISSION_GRANTED);

        int readPermission = ContextCompat.checkSelfPermission(context,
                "android.permission.READ_EXTERNAL_STORAGE");
        boolean hasReadPermission = (readPermission == PackageManager.PERMISSION_GRANTED);

        // Either permission is enough, since the two checks are combined with OR.
        return hasWritePermission || hasReadPermission;
    }

    public static boolean isValidUrl(String urlString) {
        String regex = "((http|https)://)(www.)?[a-zA-Z0-9@:%._\\+~#?&//=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%._\\+~#?&//=]*)";
        Pattern pattern = Pattern.compile(regex);
        // The pattern is compiled before the null check. matches() requires the whole string to
        // fit, starting with an http or https scheme.
        if(urlString == null) return false;
        Matcher matcher = pattern.matcher(urlString);
        return matcher.matches();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte is written with "%x". For example, "HTTP" gives "48545450", which
            // hexToString turns back into "HTTP".
            sb.append(String.format("%x", b));
        }
        return sb.toString();
    }

    /** A text size for the given value, scaled like dpToPx. */
    public static float textSize(Activity context, int size) {
        return dpToPx(context, size);
    }

    /** Image URLs are used as the server sends them. */
    public static String formatImageUrl(String url) {
        return url;
    }
}

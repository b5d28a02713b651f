/*
 * Keeps user settings as static reads and writes on the private SharedPreferences file "Settings".
 * Each getter supplies its own default, and each setter writes with apply(). The stored layout
 * type also drives the column count of createGridLayoutManager. The class also holds a few
 * stateless device checks for network, TV mode and Play services.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;

import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class DeviceUtils {


    public static boolean isAdmDefault(Context context) {
        return getPrefs(context).getBoolean("ADM", false);
    }

    public static boolean isAutoMarkingEnabled(Context context) {
        return getPrefs(context).getBoolean("AEM", true);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static String getSavedAiringId(Context context) {
        // Returns "0" when no id has been saved.
        return getPrefs(context).getString("id_v1", "0");
    }

    public static int getLayoutType(Context context) {
        // Defaults to 1. createGridLayoutManager treats 1 as a grid and any other value as a
        // single column.
        return getPrefs(context).getInt("IVTK", 1);
    }

    public static boolean isMxPlayerDefault(Context context) {
        return getPrefs(context).getBoolean("MX_PLAYER", false);
    }

    public static boolean shouldSkipAiringSync(Context context) {
        // Always returns false, whatever is in the preferences.
        return false;
    }

    public static void setAdmDefault(Context context,boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // reporting no failure to the caller.
        getEditor(context).putBoolean("ADM", value).apply();
    }

    public static void setAutoMarkingEnabled(Context context,boolean value) {
        getEditor(context).putBoolean("AEM", value).apply();
    }

    public static void saveAiringId(Context context,String value) {
        getEditor(context).putString("id_v1", value).apply();
    }

    public static void setViewType(Context context,int value) {
        getEditor(context).putInt("IVTK", value).apply();
    }

    public static void setMxPlayerDefault(Context context, boolean value) {
        getEditor(context).putBoolean("MX_PLAYER", value).apply();
    }

    @Deprecated
    public static GridLayoutManager createGridLayoutManager(Activity activity) {
        float columnWidth = 150;
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts the 150dp column width to pixels. For example, density 2.0 gives 300px, and a
        // 1080px-wide display then gives 1080 / 300 = 3.6, truncated to 3 columns.
        columnWidth *= density;
        Display display = activity.getWindowManager().getDefaultDisplay();
        int cols = (int) (display.getWidth() / columnWidth);
        int ivtk = getLayoutType(activity);
        if(ivtk == 1) {
            // The grid never drops below 3 columns. At density 3.0 on a 720px display, 720 / 450
            // truncates to 1 column, which max raises to 3.
            return new GridLayoutManager(activity, Math.max(cols, 3));
        }
        else {
            return new GridLayoutManager(activity, 1);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /** The linear list (IVTK 2) shows compact rows. */
    public static boolean isCompactMode(Context context) {
        return getLayoutType(context) == 2;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both make the result false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTvDevice(Context context) {
        // Only the UI-mode type bits are compared, so night-mode bits in uiMode don't affect the
        // result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean hasPlayServices(Context context) {
        // Any result code other than SUCCESS, such as an outdated or missing install, returns
        // false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}

package app.theme;

import android.content.Context;
import android.widget.Toast;

import com.dorteza.animex.android.R;

/**
 * Thin wrappers over ke.e_2. Info and error toasts differ only in icon, and both use the theme's
 * primary color. Variants without "Duration" fix Toast.LENGTH_SHORT; the Duration ones pass the
 * caller's value through.
 */
public class ToastHelper {

    /**
     * Feeds the typeface from FontUtils into the ke.e_2.a_2 chain.
     */
    public static void cancelToasts(Context context) {
        ke.e_2.a_2.b()
                .c(FontUtils.loadTypeface(context))
                .a();
    }

    public static Toast showToast(Context context, String msg) {
        return ke.e_2.j(context, msg);
    }

    public static Toast showToastDuration(Context context, String msg, int duration) {
        return ke.e_2.k(context, msg, duration);
    }

    public static Toast showInfo(Context context, String msg) {
        return ke.e_2.h(context, msg,
            R.drawable.ic_info_outline_white_24dp,
            ThemeManager.getPrimaryColor(context),
            Toast.LENGTH_SHORT, true, true);
    }

    public static Toast showInfoDuration(Context context, String msg, int duration) {
        return ke.e_2.h(context, msg,
                R.drawable.ic_info_outline_white_24dp,
                ThemeManager.getPrimaryColor(context),
                duration, true, true);
    }

    public static Toast showPlain(Context context, String msg) {
        return ke.e_2.m(context, msg);
    }

    public static Toast showError(Context context, String msg) {
        return ke.e_2.h(context, msg,
                R.drawable.ic_error_outline_white_24dp,
                ThemeManager.getPrimaryColor(context),
                Toast.LENGTH_SHORT, true, true);
    }

    public static Toast showErrorDuration(Context context, String msg, int duration) {
        return ke.e_2.h(context, msg,
                R.drawable.ic_error_outline_white_24dp,
                ThemeManager.getPrimaryColor(context),
                duration, true, true);
    }
}

/*
 * Gathers toast creation behind static methods. applyFont, also reachable as init, sets the
 * typeface once. Core builders create normal, info, success, error and warning styles, and a long
 * set of alias names each forward to exactly one builder. Each method returns the Toast that
 * Toasty creates without calling show() on it, so callers show it themselves.
 */
package app.theme;

import android.content.Context;
import android.widget.Toast;

import com.dorteza.animex.android.R;

import es.dmoral.toasty.Toasty;

/**
 * Thin wrappers over Toasty. Info and error toasts differ only in icon, and both use the theme's
 * primary color. Variants without "Duration" fix Toast.LENGTH_SHORT; the Duration ones pass the
 * caller's value through.
 */
public class ToastHelper {

    /**
     * Feeds the typeface from FontUtils into the Toasty.Config chain.
     */
    public static void applyFont(Context context) {
        // Toasty.Config is a shared singleton, so the typeface affects toasts built after this
        // call, not ones already built.
        Toasty.Config.getInstance()
                .setToastTypeface(FontUtils.loadTypeface(context))
                .apply();
    }

    public static Toast showToast(Context context, String msg) {
        return Toasty.normal(context, msg);
    }

    public static Toast showToastDuration(Context context, String msg, int duration) {
        return Toasty.normal(context, msg, duration);
    }

    public static Toast showInfo(Context context, String msg) {
        // The last two arguments are true in every custom call here, and the tint comes from
        // ThemeManager.getPrimaryColor on each call.
        return Toasty.custom(context, msg,
            R.drawable.ic_info_outline_white_24dp,
            ThemeManager.getPrimaryColor(context),
            Toast.LENGTH_SHORT, true, true);
    }

    public static Toast showInfoDuration(Context context, String msg, int duration) {
        return Toasty.custom(context, msg,
                R.drawable.ic_info_outline_white_24dp,
                ThemeManager.getPrimaryColor(context),
                duration, true, true);
    }

    public static Toast showSuccess(Context context, String msg) {
        // Success uses Toasty's own success style, not the theme color that info and error use.
        return Toasty.success(context, msg);
    }

    public static Toast showError(Context context, String msg) {
        return Toasty.custom(context, msg,
                R.drawable.ic_error_outline_white_24dp,
                ThemeManager.getPrimaryColor(context),
                Toast.LENGTH_SHORT, true, true);
    }

    public static Toast showErrorDuration(Context context, String msg, int duration) {
        return Toasty.custom(context, msg,
                R.drawable.ic_error_outline_white_24dp,
                ThemeManager.getPrimaryColor(context),
                duration, true, true);
    }

    // The names the callers use.
    public static void init(Context context) { applyFont(context); }
    /**
     * Aliases pass their arguments through unchanged. makeNoticeToast and makeAlertToast exist
     * only with a duration. makeDangerToast maps to the error style, and makeAlertToast to
     * warning.
     */
    public static Toast make(Context context, String msg) { return showToast(context, msg); }
    public static Toast makeText(Context context, String msg) { return showToast(context, msg); }
    public static Toast makeText(Context context, String msg, int duration) { return showToastDuration(context, msg, duration); }
    public static Toast makeToast(Context context, String msg) { return showToast(context, msg); }
    public static Toast makeToast(Context context, String msg, int duration) { return showToastDuration(context, msg, duration); }
    public static Toast info(Context context, String msg) { return showInfo(context, msg); }
    public static Toast info(Context context, String msg, int duration) { return showInfoDuration(context, msg, duration); }
    public static Toast makeInfoToast(Context context, String msg) { return showInfo(context, msg); }
    public static Toast makeInfoToast(Context context, String msg, int duration) { return showInfoDuration(context, msg, duration); }
    public static Toast makeNoticeToast(Context context, String msg, int duration) { return showInfoDuration(context, msg, duration); }
    public static Toast error(Context context, String msg) { return showError(context, msg); }
    public static Toast makeError(Context context, String msg) { return showError(context, msg); }
    public static Toast makeErrorToast(Context context, String msg) { return showError(context, msg); }
    public static Toast makeDangerToast(Context context, String msg) { return showError(context, msg); }
    public static Toast success(Context context, String msg) { return showSuccess(context, msg); }
    public static Toast makeSuccessToast(Context context, String msg) { return showSuccess(context, msg); }
    /**
     * The warning variants call Toasty.warning directly instead of going through a core builder.
     */
    public static Toast warning(Context context, String msg) { return Toasty.warning(context, msg); }
    public static Toast warning(Context context, String msg, int duration) { return Toasty.warning(context, msg, duration); }
    public static Toast makeWarningToast(Context context, String msg) { return Toasty.warning(context, msg); }
    public static Toast makeAlertToast(Context context, String msg, int duration) { return Toasty.warning(context, msg, duration); }
}

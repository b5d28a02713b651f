// Stand-in for the Toasty library (es.dmoral.toasty.Toasty, GrenderG/Toasty), which the build's
// registries do not serve: styled android.widget.Toast messages (a rounded coloured box with an
// optional icon). Each method returns the Toast unshown; the caller calls show().
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public final class Toasty {
    private static final int NORMAL = Color.parseColor("#353A3E");
    private static final int SUCCESS = Color.parseColor("#388E3C");
    private static final int WARNING = Color.parseColor("#FFA900");
    private static final int TEXT = Color.WHITE;

    private static Typeface typeface;

    private Toasty() {
    }

    public static Toast normal(Context context, CharSequence message) {
        return normal(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return make(context, message, null, NORMAL, duration, false, false);
    }

    public static Toast success(Context context, CharSequence message) {
        // The icon is the Android platform's checkbox drawable, unlike the real Toasty, which
        // ships its own check-mark icon.
        return make(context, message, icon(context, android.R.drawable.checkbox_on_background), SUCCESS, Toast.LENGTH_SHORT, true, true);
    }

    public static Toast warning(Context context, CharSequence message) {
        return warning(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        // The icon is the Android platform's alert drawable, not the warning icon bundled with the
        // real Toasty.
        return make(context, message, icon(context, android.R.drawable.ic_dialog_alert), WARNING, duration, true, true);
    }

    /**
     * A toast with the given icon on a box of the given colour resource; shouldTint paints the
     * box in that colour (else the normal dark grey) and the icon white.
     */
    public static Toast custom(Context context, CharSequence message, @DrawableRes int iconRes, @ColorRes int tintColorRes,
                               int duration, boolean withIcon, boolean shouldTint) {
        int color = shouldTint ? ContextCompat.getColor(context, tintColorRes) : NORMAL;
        return make(context, message, iconRes == 0 ? null : icon(context, iconRes), color, duration, withIcon, shouldTint);
    }

    private static Drawable icon(Context context, int res) {
        Drawable d = ContextCompat.getDrawable(context, res);
        return d == null ? null : d.mutate();
    }

    private static Toast make(Context context, CharSequence message, Drawable icon, int background, int duration,
                              boolean withIcon, boolean tintIcon) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        float density = app.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(12 * density);
        box.setPadding(pad, Math.round(8 * density), pad, Math.round(8 * density));
        // The box is a plain rounded GradientDrawable, where the real Toasty tints its own
        // nine-patch frame drawable.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadius(24 * density);
        box.setBackground(shape);
        if (withIcon && icon != null) {
            ImageView image = new ImageView(app);
            if (tintIcon) icon.setTint(TEXT);
            image.setImageDrawable(icon);
            int size = Math.round(24 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(Math.round(8 * density));
            box.addView(image, lp);
        }
        TextView text = new TextView(app);
        text.setText(message);
        text.setTextColor(TEXT);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (typeface != null) text.setTypeface(typeface);
        box.addView(text);

        Toast toast = new Toast(app);
        toast.setDuration(duration);
        toast.setView(box);
        return toast;
    }

    /** Settings for the toasts made after apply(). */
    public static final class Config {
        private Typeface typeface = Toasty.typeface;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setToastTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public void apply() {
            Toasty.typeface = typeface;
        }
    }
}

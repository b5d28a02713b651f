/*
 * Loads the app's bundled font resource as a Typeface, which the styled dialogs apply to their
 * text.
 */
package app.theme;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.dorteza.animex.android.R;

public class FontUtils {

    public static Typeface loadTypeface(Context context) {
        return ResourcesCompat.getFont(context, R.font.ar_font_ge_dinar_one_medium);
    }
}

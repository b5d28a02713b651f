/*
 * A dialog in the app's alert theme that shows a progress layout stretched to fill the whole
 * window; create is shorthand for the constructor.
 */
package app.theme;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.dorteza.animex.android.R;

public class FullScreenProgressDialog extends Dialog {
    public FullScreenProgressDialog(Context context) {
        super(context, ThemeManager.getAlertDialogTheme(context));

        setContentView(R.layout.dialog_full_screen_progress);
        getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public static FullScreenProgressDialog create(Context context) {
        return new FullScreenProgressDialog(context);
    }
}

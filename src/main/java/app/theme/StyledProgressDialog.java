/*
 * A progress dialog in the app's alert theme that applies the app font to its message text right
 * after showing, once that view exists.
 */
package app.theme;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

public class StyledProgressDialog extends ProgressDialog {
    public StyledProgressDialog(Context context) {
        super(context, ThemeManager.getAlertDialogTheme(context));
    }

    @Override
    public void show() {
        super.show();
        TextView textView = findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTypeface(FontUtils.loadTypeface(getContext()));
        }
    }
}

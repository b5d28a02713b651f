/*
 * An alert dialog in the app theme that replaces its titles with a bold, 20 sp custom view in the
 * app font and theme text color. Its message text gets the same font once the dialog is shown.
 */
package app.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.dorteza.animex.android.R;

public class StyledAlertDialog extends AlertDialog {
    
    public StyledAlertDialog(Context context) {
        super(context, ThemeManager.getAlertDialogTheme(context));

    }

    public TextView createTitleView() {
        TextView textView = new TextView(getContext());
        textView.setPadding(25, 5, 25, 5);
        textView.setTypeface(FontUtils.loadTypeface(getContext()), Typeface.BOLD);
        textView.setTextSize(20);
        textView.setTextColor(ThemeManager.getThemeAttributeValue(getContext(), R.attr.text_color));
        return textView;
    }

    @Override
    public void setTitle(int titleId) {
        TextView textView = createTitleView();
        textView.setText(getContext().getString(titleId));
        setCustomTitle(textView);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView = createTitleView();
        textView.setText(title);
        setCustomTitle(textView);
    }

    @Override
    public void show() {
        // The message view exists only after the base show builds the dialog content, so styling
        // must follow super.show. A dialog without a message has no such view and is skipped.
        super.show();
        TextView textView = findViewById(android.R.id.message);
        if (textView != null) {
            textView.setLineSpacing(2, 1);
            textView.setTypeface(FontUtils.loadTypeface(getContext()));
        }
    }
}

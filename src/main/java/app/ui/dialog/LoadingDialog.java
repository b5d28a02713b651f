package app.ui.dialog;

import android.content.Context;

import com.dorteza.animex.android.R;

import alertdialog.Dialog2;

import app.theme.ThemeManager;

/**
 * Dialog2 set up as a loading dialog whose buttons follow the current theme colours.
 */
public class LoadingDialog extends Dialog2 {

    private final Context context;
    private LoadingDialog(Context context, int mode) {
        super(context,mode);
        this.context = context;
        this.applyButtonColors();
    }

    public static LoadingDialog showLoading(Context context, int mode) {
        // Sets the shared dark mode flag before construction so the new dialog picks up the
        // current theme.
        darkMode = !ThemeManager.isLightMode(context);
        return new LoadingDialog(context,mode);
    }

    private void applyButtonColors() {
        int btnBackgroundColor = ThemeManager.getThemeAttributeValue(context, R.attr.button_background);
        int btnTextColor = ThemeManager.getThemeAttributeValue(context, R.attr.button_text_color);

        setButtonBackground(btnBackgroundColor);
        setButtonTextColor(btnTextColor);
        setSecondaryButtonBackground(btnBackgroundColor);
        setSecondaryButtonTextColor(btnTextColor);
        setTertiaryButtonBackground(btnBackgroundColor);
        setTertiaryButtonTextColor(btnTextColor);
    }


}

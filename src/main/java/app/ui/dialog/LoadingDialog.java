/*
 * Builds SweetAlertDialog instances that follow the app theme: showLoading chooses dark style from
 * the current mode, and the constructor then gives the confirm, cancel and neutral buttons the
 * theme's button background and text colours.
 */
package app.ui.dialog;

import android.content.Context;

import com.dorteza.animex.android.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.theme.ThemeManager;

/**
 * SweetAlertDialog set up as a loading dialog whose buttons follow the current theme colours.
 */
public class LoadingDialog extends SweetAlertDialog {

    private final Context context;
    private LoadingDialog(Context context, int alertType) {
        super(context,alertType);
        this.context = context;
        this.applyButtonColors();
    }

    public static LoadingDialog showLoading(Context context, int alertType) {
        // DARK_STYLE is a static SweetAlertDialog flag, so it is set before the constructor runs
        // and stays set until the next call; the dialog returned here is not yet shown.
        DARK_STYLE = !ThemeManager.isLightMode(context);
        return new LoadingDialog(context,alertType);
    }

    private void applyButtonColors() {
        int btnBackgroundColor = ThemeManager.getThemeAttributeValue(context, R.attr.button_background);
        int btnTextColor = ThemeManager.getThemeAttributeValue(context, R.attr.button_text_color);

        setConfirmButtonBackgroundColor(btnBackgroundColor);
        setConfirmButtonTextColor(btnTextColor);
        setCancelButtonBackgroundColor(btnBackgroundColor);
        setCancelButtonTextColor(btnTextColor);
        setNeutralButtonBackgroundColor(btnBackgroundColor);
        setNeutralButtonTextColor(btnTextColor);
    }


}

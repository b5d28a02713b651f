package app.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorteza.animex.android.R;

import app.downloadtask.ServerLinkStore;
import app.theme.AppUtils;
import app.theme.DeviceUtils;
import app.theme.HistoryStorage;
import app.theme.ThemeManager;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;

import app.anime.ApiResult;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.settings.ui.SettingsFragment;

/**
 * One listener serves all three switches and tells them apart by identity. The player and
 * downloader switches only save their value when the matching app is installed.
 */
public class GeneralSettings implements CompoundButton.OnCheckedChangeListener {

    private final TextView deleteLastViewsItem;
    private final TextView removeCompletedMarksItem;
    private final SwitchCompat mxPlayerSwitch;
    private final SwitchCompat admSwitch;
    private final SwitchCompat autoMarkingSwitch;

    private final SettingsFragment fragment;

    private GeneralSettings(SettingsFragment fragment, View root) {
        this.fragment = fragment;
        deleteLastViewsItem          = root.findViewById(R.id.activity_settings_delete_last_views);
        removeCompletedMarksItem     = root.findViewById(R.id.activity_settings_remove_completed_mark_of_episodes);
        admSwitch                    = root.findViewById(R.id.activity_settings_use_adm_app_as_a_default_app_to_download);
        mxPlayerSwitch               = root.findViewById(R.id.activity_settings_use_mx_player_app_as_a_default_player);
        autoMarkingSwitch            = root.findViewById(R.id.activity_settings_auto_episodes_marking);
        deleteLastViewsItem.setOnClickListener(v -> onDeleteLastViewsClick(fragment, v));
        removeCompletedMarksItem.setOnClickListener(v -> onRemoveCompletedMarksClick(fragment, v));

        mxPlayerSwitch.setChecked(DeviceUtils.isMxPlayerDefault(fragment.requireActivity()));
        mxPlayerSwitch.setOnCheckedChangeListener(this);

        admSwitch.setChecked(DeviceUtils.isAdmDefault(fragment.requireActivity()));
        admSwitch.setOnCheckedChangeListener(this);

        autoMarkingSwitch.setChecked(DeviceUtils.isAutoMarkingEnabled(fragment.requireActivity()));
        autoMarkingSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * clear() returning false shows the failure dialog, and nothing is retried.
     */
    private static void onDeleteLastViewsClick(SettingsFragment fragment, View v) {
        SweetAlertDialog dialog;
        int messageRes;

        if (HistoryStorage.getInstance(fragment.requireActivity()).clear()) {
            dialog = LoadingDialog.showLoading(fragment.requireActivity(), 2);
            messageRes = R.string.delete_successful;
        } else {
            dialog = LoadingDialog.showLoading(fragment.requireActivity(), 1);
            messageRes = R.string.delete_failed;
        }
        dialog.setTitleText(fragment.getString(messageRes)).show();
    }

    private static void onRemoveCompletedMarksClick(SettingsFragment fragment, View v) {
        LoadingDialog.showLoading(fragment.requireActivity(), 3)
                .setTitleText(fragment.getString(R.string.are_you_sure))
                .setContentText(fragment.getString(R.string.wont_be_able_to_recover_the_data))
                .setConfirmText(fragment.getString(R.string.delete))
                .setConfirmButtonTextColor(ThemeManager.getThemeAttributeValue(fragment.requireActivity(), R.attr.button_text_color))
                .setConfirmButtonBackgroundColor(ThemeManager.getThemeAttributeValue(fragment.requireActivity(), R.attr.button_background))
                .setCancelButtonTextColor(ThemeManager.getThemeAttributeValue(fragment.requireActivity(), R.attr.button_text_color))
                .setCancelButtonBackgroundColor(ThemeManager.getThemeAttributeValue(fragment.requireActivity(), R.attr.button_background))
                .setCancelText(fragment.getString(R.string.cancel))
                .setConfirmClickListener(dialog -> performDelete(fragment, dialog))
                .show();
    }

    /**
     * Success is shown immediately, without waiting for clearAll's callback, so the dialog appears
     * even if the clear later fails.
     */
    private static void performDelete(SettingsFragment fragment, SweetAlertDialog dialog) {
        ServerLinkStore.getInstance(fragment.requireActivity()).clearAll(result -> onDeleteFinished(result));
        dialog.dismissWithAnimation();
        LoadingDialog.showLoading(fragment.requireActivity(), 2)
                .setTitleText(fragment.getString(R.string.delete_successful))
                .show();
    }

    // The result of clearing is ignored.
    private static void onDeleteFinished(ApiResult result) {
    }

    public static GeneralSettings create(SettingsFragment fragment, View root) {
        return new GeneralSettings(fragment, root);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String pkg;

        if (buttonView == mxPlayerSwitch) {
            // An empty package name means the free or paid edition is installed. Otherwise it
            // holds the free edition's package, which is opened in the store.
            pkg = AppUtils.isLauncherProcess(fragment.requireActivity(), "com.mxtech.videoplayer.ad")
                    || AppUtils.isLauncherProcess(fragment.requireActivity(), "com.mxtech.videoplayer.pro")
                    ? ""
                    : "com.mxtech.videoplayer.ad";

            if (pkg.isEmpty()) {
                DeviceUtils.setMxPlayerDefault(fragment.requireActivity(), isChecked);
            } else {
                AppUtils.openPlayStore(fragment.requireActivity(), pkg);
                // Unchecking calls this listener again with false. The app is still missing at
                // that point, so the store opens and the toast shows a second time. The stored
                // value is not changed.
                buttonView.setChecked(false);
                ToastHelper.makeToast(fragment.requireActivity(), fragment.getString(R.string.you_do_not_have_this_app)).show();
            }
        } else if (buttonView == admSwitch) {
            pkg = AppUtils.isLauncherProcess(fragment.requireActivity(), "com.dv.adm")
                    || AppUtils.isLauncherProcess(fragment.requireActivity(), "com.dv.adm.pay")
                    ? ""
                    : "com.dv.adm";

            if (pkg.isEmpty()) {
                DeviceUtils.setAdmDefault(fragment.requireActivity(), isChecked);
            } else {
                AppUtils.openPlayStore(fragment.requireActivity(), pkg);
                buttonView.setChecked(false);
                ToastHelper.makeToast(fragment.requireActivity(), fragment.getString(R.string.you_do_not_have_this_app)).show();
            }
        }

        // This is a separate if rather than another else-if, but the identity checks still make
        // the branches exclusive.
        if (buttonView == autoMarkingSwitch) {
            DeviceUtils.setAutoMarkingEnabled(fragment.requireActivity(), isChecked);
        }
    }
}

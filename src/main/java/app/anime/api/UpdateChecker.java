package app.anime.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import app.network.JsonRequest;
import app.res.ApiConfig;
import app.res.PermissionRequest;
import app.theme.AppUtils;
import app.theme.ThemeManager;

/**
 * Start-up update check: GET {base}/v4/app/version and compare its version_code with the
 * installed one. A newer version is offered in a dialog (not cancellable when force_update);
 * the listener hears which way it went.
 */
public class UpdateChecker {

    public interface UpdateListener {
        void onError(String message);

        void onUpdateConfirmed();

        void onUpdateCancelled();

        void onNoUpdate();
    }

    private final Activity activity;
    private final UpdateListener listener;
    /** A runtime permission asked for during the check, whose answer the screen hands on. */
    public PermissionRequest permissionRequest;

    public UpdateChecker(Activity activity, UpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Returns 0 when the package cannot be found, so any positive server code then counts as
     * newer.
     */
    private int getInstalledVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void showUpdateDialog(JSONObject json) {
        // The message falls back to version_name when the server sends none. The dialog cannot be
        // dismissed by back or outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity))
                .setMessage(json.optString("message", json.optString("version_name")))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The listener hears of confirmation after the store page has been requested.
                    AppUtils.openPlayStore(activity, activity.getPackageName());
                    listener.onUpdateConfirmed();
                });
        // Without force_update a cancel button is added. With it, OK is the only way out.
        if (!json.optBoolean("force_update", false)) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onUpdateCancelled());
        }
        builder.show();
    }

    public void checkForUpdate() {
        // Errors arrive as a message, and the listener decides what to show.
        JsonRequest.createSimple(activity, ApiConfig.baseUrl + "/v4/app/version", new JsonRequest.JsonCallback() {
            @Override
            public void onErrorMessage(String message) {
                listener.onError(message);
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A missing version_code reads as 0 and is treated as no update.
                if (json.optInt("version_code", 0) > getInstalledVersionCode()) {
                    showUpdateDialog(json);
                } else {
                    listener.onNoUpdate();
                }
            }
        }).send();
    }

    /** Results of screens opened by the check; the store page returns none that matter. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

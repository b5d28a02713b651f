/*
 * Builds the reset dialog once in the constructor and reuses it. show clears an old error and
 * opens the dialog. The button runs onResetClick, which checks the trimmed address and disables
 * the button during the Firebase request. The result then becomes a toast or a field error.
 */
package info;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.dorteza.animex.android.R;

import app.databinding.ResetPasswordDialogBinding;
import app.theme.ThemeManager;
import app.theme.ToastHelper;
import session.InputValidator;

/** The forgot-password dialog: asks for the e-mail address and has Firebase send a reset e-mail. */
public class InfoDialog {
    private final Activity activity;
    private final ResetPasswordDialogBinding binding;
    private final AlertDialog dialog;

    public InfoDialog(Activity activity) {
        this.activity = activity;
        this.binding = ResetPasswordDialogBinding.inflate(activity.getLayoutInflater());
        this.dialog = new AlertDialog.Builder(activity, ThemeManager.getAlertDialogTheme(activity))
                .setTitle(R.string.reset_password)
                .setView(binding.getRoot())
                .create();
        binding.resetPasswordButton.setOnClickListener(v -> onResetClick());
    }

    public void show() {
        // The same dialog object is reused on every show, so without this an error from an earlier
        // attempt would still be visible.
        binding.emailLayout.setError(null);
        dialog.show();
    }

    private void onResetClick() {
        // A null getText counts as an empty entry, and surrounding spaces are dropped before the
        // checks.
        String email = binding.emailInput.getText() == null ? "" : binding.emailInput.getText().toString().trim();
        if (email.isEmpty()) {
            binding.emailLayout.setError(activity.getString(R.string.error_field_required));
            return;
        } else if (!InputValidator.isValidEmail(email)) {
            binding.emailLayout.setError(activity.getString(R.string.error_invalid_email));
            return;
        }
        binding.emailLayout.setError(null);
        // Stays disabled until the request completes, so repeated taps cannot send several reset
        // e-mails; the listener enables it again whatever the outcome.
        binding.resetPasswordButton.setEnabled(false);
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            binding.resetPasswordButton.setEnabled(true);
            if (task.isSuccessful()) {
                dialog.dismiss();
                ToastHelper.success(activity, activity.getString(R.string.reset_email_sent)).show();
            } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                binding.emailLayout.setError(activity.getString(R.string.no_user_registered_with_this_email_address));
            } else {
                ToastHelper.error(activity, activity.getString(R.string.error_happened)).show();
            }
        });
    }
}

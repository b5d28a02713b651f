package info;

import android.app.Activity;
import android.app.Dialog;

import com.dorteza.animex.android.R;
import com.google.firebase.auth.FirebaseAuth;

import app.databinding.ResetPasswordDialogBinding;
import app.theme.ToastHelper;
import session.InputValidator;

/** Forgot password: asks for the account's email and has Firebase send the reset mail. */
public class InfoDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final ResetPasswordDialogBinding binding;

    public InfoDialog(Activity activity) {
        this.activity = activity;
        this.binding = ResetPasswordDialogBinding.inflate(activity.getLayoutInflater());
        this.dialog = new Dialog(activity);
        dialog.setContentView(binding.getRoot());
        binding.resetPasswordButton.setOnClickListener(v -> sendResetMail());
    }

    public void show() {
        dialog.show();
    }

    private void sendResetMail() {
        String email = binding.emailInput.getText() != null ? binding.emailInput.getText().toString().trim() : "";
        if (!InputValidator.isValidEmail(email)) {
            binding.emailLayout.setError(activity.getString(R.string.error_invalid_email));
            return;
        }
        binding.emailLayout.setError(null);
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ToastHelper.showInfo(activity, activity.getString(R.string.reset_password) + ": " + email).show();
                dialog.dismiss();
            } else {
                ToastHelper.showError(activity, task.getException() != null ? task.getException().getMessage()
                        : activity.getString(R.string.error_on_login)).show();
            }
        });
    }
}

/*
 * Lets a user sign in or register with email and password, or start one of three other login
 * flows, on one screen with two swappable forms. Email results from FirebaseAuth go to
 * onSignInResult or onSignUpResult. On success, these register the user with the app's own API,
 * save a session and hook finish onto the progress dialog's dismissal. The other flows report
 * through LiveData whose boolean drives onAuthResult. All paths share one progressDialog field
 * that setLoading creates, shows and dismisses, so each setLoading(true) needs a later
 * setLoading(false) on every outcome.
 */
package com.dorteza.animex.android.auth.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.dorteza.animex.android.R;

import java.util.Objects;

import app.anime.api.AnimeApiClient;
import base.BaseActivity;
import app.callbacks.LoginCallback;
import app.databinding.ActivityLoginBinding;
import app.ui.dialog.LoadingDialog;
import info.InfoDialog;
import provider.AuthProvider;
import provider.IdentityProvider;
import provider.SocialProvider;
import app.auth.session.GoogleLoginHelper;
import session.InputValidator;
import app.auth.session.LoginMethod;
import app.auth.session.ProfileUpdater;
import app.auth.session.SessionManager;
import app.theme.ToastHelper;
import cn.pedant.SweetAlert.SweetAlertDialog;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    private ActivityLoginBinding binding;
    /**
     * Null until the first setLoading(true); each such call replaces it with a new dialog, and
     * setLoading(false) uses the null check to skip dismissal.
     */
    private LoadingDialog progressDialog;
    /**
     * Built on the first forgot-password tap and reused on later taps.
     */
    private InfoDialog resetPasswordDialog;

    private SocialProvider socialProvider;
    private IdentityProvider identityProvider;
    private GoogleLoginHelper googleLogin;

    /**
     * Shared outcome handler for the observed flows. A true loading value only opens the progress
     * dialog. False closes it and toasts the error or success, using a default string when message
     * is null. On success, finish is posted 500 ms later rather than run at once.
     */
    private void onAuthResult(boolean loading, boolean isError, String message) {
        if (loading) {
            setLoading(true);
            return;
        }
        setLoading(false);
        if (isError) {
            ToastHelper.error(this.getApplicationContext(), message == null ? getString(R.string.error_on_login) : message).show();
        } else {
            ToastHelper.success(this.getApplicationContext(), message == null ? getString(R.string.login_successful) : message).show();
            new Handler().postDelayed(this::finish, 500L);
        }
    }


    /**
     * Each observed provider gets its own observer, so hasError and message are read from the
     * provider whose state changed.
     */
    private Observer<Boolean> createAuthObserver(AuthProvider provider) {
        return loading -> handleAuthState(provider, loading);
    }

    /**
     * Builds a new dialog on every call rather than reusing the previous one, with the confirm
     * button hidden.
     */
    private void showSignInProgress() {
        this.progressDialog = LoadingDialog.showLoading(this, SweetAlertDialog.PROGRESS_TYPE);
        this.progressDialog.setContentText(this.getString(R.string.signing_in)).hideConfirmButton();
    }

    private void handleAuthState(AuthProvider provider, Boolean loading) {
        onAuthResult(loading, provider.hasError, provider.message);
    }

    private void onGoogleLoginResult(Boolean loading) {
        onAuthResult(loading, googleLogin.hasError, googleLogin.errorMessage);
    }

    private void onSocialLoginClick(View view) {
        this.socialProvider.startLogin();
    }

    private void onIdentityLoginClick(View view) {
        this.identityProvider.startLogin();
    }

    private void onGoogleLoginClick(View view) {
        this.googleLogin.launchSignIn();
    }

    /**
     * Switching to sign-up clears the sign-in email and its error but leaves the sign-in password
     * as it was.
     */
    private void showSignUpForm(View view) {
        this.binding.signUpForm.setVisibility(View.VISIBLE);
        this.binding.signInForm.setVisibility(View.GONE);
        this.binding.signInEmailLayout.setError(null);
        this.binding.signInEmailInput.setText("");
    }

    /**
     * Clears every sign-up field and error but leaves the sign-in fields untouched, so values
     * filled in just before a programmatic click on the back button survive.
     */
    private void showSignInForm(View v) {
        this.binding.signUpForm.setVisibility(View.GONE);
        this.binding.signInForm.setVisibility(View.VISIBLE);
        this.binding.signUpNameLayout.setError(null);
        this.binding.signUpNameInput.setText("");
        this.binding.signUpEmailLayout.setError(null);
        this.binding.signUpEmailInput.setText("");
        this.binding.signUpPasswordLayout.setError(null);
        this.binding.signUpPasswordInput.setText("");
        this.binding.signUpConfirmPasswordLayout.setError(null);
        this.binding.signUpConfirmPasswordInput.setText("");
    }

    private void onForgotPasswordClick(View view) {
        if (this.resetPasswordDialog == null)
            this.resetPasswordDialog = new InfoDialog(this);
        this.resetPasswordDialog.show();
    }

    /**
     * Handles the finished sign-in task. On success, the user is registered with the app's API
     * and, if that succeeds, a session is saved and the activity closes when the progress dialog
     * is dismissed. On failure, the task's exception is rethrown so the catch clauses can map
     * specific types onto field errors.
     */
    private void onSignInResult(String enteredEmail, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            FirebaseUser user = task.getResult().getUser();
            if (user == null) {
                ToastHelper.error(getApplicationContext(), getString(R.string.error_on_login)).show();
                setLoading(false);
                return;
            }
            // The email sent is the one typed, not user.getEmail(); display name falls back to
            // "User" and photo URL to an empty string.
            new AnimeApiClient.UserApi(this).registerUser(
                    user.getUid(),
                    user.getDisplayName() != null ? user.getDisplayName() : "User",
                    enteredEmail,
                    user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "",
                    LoginMethod.FIREBASE.providerName,
                    new LoginCallback() {
                        @Override
                        public void onSuccess(String message, String username, String iconUrl) {
                            final String shownMessage = message == null ? getString(R.string.login_successful) : message;
                            // For this login method, the last three session arguments are null,
                            // null and -1L.
                            SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, user.getUid(), username, enteredEmail, iconUrl, null, null, -1L);
                            ToastHelper.success(getApplicationContext(), shownMessage).show();
                            // Attaching finish here, before setLoading(false) dismisses the
                            // dialog, is what closes the activity after a successful login.
                            if (progressDialog != null)
                                progressDialog.setOnDismissListener(this::onDialogDismissed);
                            setLoading(false);
                            Log.d(TAG, "User logged in successfully");
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Login failed, error=" + error);

                            setLoading(false);
                            // The toast shows the fixed code 30; the server's error text goes only
                            // to the log.
                            ToastHelper.error(getApplicationContext(), getString(R.string.login_failed_with_error_code, 30)).show();
                        }

                        private void onDialogDismissed(DialogInterface dialog) {
                            finish();
                        }
                    }
            );
        } else {
            try {
                // Rethrowing lets the catch clauses dispatch on the exception type; the final
                // Exception clause takes every other failure.
                throw task.getException();
            } catch (FirebaseAuthInvalidCredentialsException invalid) {
                binding.signInPasswordLayout.setError(getString(R.string.error_password_is_incorrect));
                binding.signInPasswordInput.requestFocus();
            } catch (FirebaseAuthInvalidUserException notFound) {
                binding.signInEmailLayout.setError(getString(R.string.no_user_registered_with_this_email_address));
                binding.signInEmailInput.requestFocus();
            } catch (FirebaseAuthUserCollisionException exists) {
                binding.signInEmailLayout.setError(getString(R.string.error_user_exists));
                binding.signInEmailInput.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure shows a long warning and returns early, having already closed
                // the dialog itself.
                ToastHelper.warning(getApplicationContext(), getString(R.string.enable_vpn_to_login_msg), Toast.LENGTH_LONG).show();
                setLoading(false);
                return;
            }
            // The three typed cases fall through to here, so the dialog closes after the field
            // error is set.
            setLoading(false);
        }
    }

    /**
     * Same flow as onSignInResult, for a newly created account. The typed name is pushed to the
     * profile and used for registration, and user.getEmail() is sent to the API while the typed
     * email is saved in the session. Here invalid credentials mark the email field, whereas on
     * sign-in they mark the password.
     */
    private void onSignUpResult(String name, String email, String password, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            FirebaseUser user = task.getResult().getUser();
            if (user == null) {
                ToastHelper.error(getApplicationContext(), getString(R.string.error_on_login)).show();
                setLoading(false);
                return;
            }
            // Not awaited, so registration goes ahead with the typed name rather than whatever the
            // profile holds at that moment.
            new ProfileUpdater(getApplicationContext()).updateDisplayName(name);
            new AnimeApiClient.UserApi(this).registerUser(
                    user.getUid(),
                    name,
                    user.getEmail(),
                    user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "",
                    LoginMethod.FIREBASE.providerName,
                    new LoginCallback() {
                        @Override
                        public void onSuccess(String message, String username, String iconUrl) {
                            final String shownMessage = message == null ? getString(R.string.login_successful) : message;
                            SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, user.getUid(), username, email, iconUrl, null, null, -1L);
                            ToastHelper.success(getApplicationContext(), shownMessage).show();
                            if (progressDialog != null) {
                                progressDialog.setOnDismissListener(this::onDialogDismissed);
                            }
                            setLoading(false);
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Sign up failed, error=" + error);
                            setLoading(false);
                            ToastHelper.error(getApplicationContext(), getString(R.string.login_failed_with_error_code, 30)).show();
                            // The account already exists at this point, so the screen flips back
                            // to the sign-in form with the just-used email and password filled in,
                            // ready for a normal sign-in.
                            binding.signInEmailLayout.setError(null);
                            binding.signInPasswordLayout.setError(null);
                            binding.signInEmailInput.setText(email);
                            binding.signInPasswordInput.setText(password);
                            binding.backToLoginButton.performClick();
                        }

                        private void onDialogDismissed(DialogInterface dialog) {
                            finish();
                        }
                    }
            );
        } else {
            try {
                throw task.getException();
            } catch (FirebaseAuthWeakPasswordException weak) {
                binding.signUpPasswordLayout.setError(getString(R.string.error_weak_password));
                binding.signUpPasswordInput.requestFocus();
            } catch (FirebaseAuthInvalidCredentialsException invalid) {
                binding.signUpEmailLayout.setError(getString(R.string.error_invalid_email));
                binding.signUpEmailInput.requestFocus();
            } catch (FirebaseAuthUserCollisionException exists) {
                binding.signUpEmailLayout.setError(getString(R.string.error_user_exists));
                binding.signUpEmailInput.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.warning(getApplicationContext(), getString(R.string.enable_vpn_to_login_msg), Toast.LENGTH_LONG).show();
                setLoading(false);
                return;
            }
            setLoading(false);
        }
    }

    /**
     * A false call with no dialog yet does nothing. A true call always builds and shows a fresh
     * dialog, dropping the reference to any earlier one. Exceptions from showing or dismissing are
     * swallowed, so a failing dialog never interrupts the login flow.
     */
    private void setLoading(boolean loading) {
        if (!loading && this.progressDialog == null)
            return;
        try {
            if (loading) {
                this.showSignInProgress();
                this.progressDialog.show();
            } else
                this.progressDialog.dismissWithAnimation();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Checks, in order, an empty email, the email format and an empty password, stopping at the
     * first problem with an error and focus on that field. Both values are trimmed, so a password
     * typed with surrounding spaces is sent without them. requireNonNull throws
     * NullPointerException if an input returns null text.
     */
    private void onLoginClicked(View v) {
        String email = Objects.requireNonNull(binding.signInEmailInput.getText()).toString().trim();
        String password = Objects.requireNonNull(binding.signInPasswordInput.getText()).toString().trim();
        if (email.isEmpty()) {
            binding.signInEmailLayout.setError(getString(R.string.error_field_required));
            binding.signInEmailInput.requestFocus();
            return;
        } else if (!InputValidator.isValidEmail(email)) {
            binding.signInEmailLayout.setError(getString(R.string.error_invalid_email));
            binding.signInEmailInput.requestFocus();
            return;
        } else {
            binding.signInEmailLayout.setError(null);
        }
        if (password.isEmpty()) {
            binding.signInPasswordLayout.setError(getString(R.string.error_field_required));
            binding.signInPasswordInput.requestFocus();
            return;
        }
        // The dialog is shown before the request starts, so it is already up when onSignInResult
        // calls setLoading(false).
        setLoading(true);
        FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> onSignInResult(email, task));
    }

    /**
     * Checks the name (non-empty, at least 3 characters after trimming), then the email, then the
     * password against InputValidator, then that the trimmed confirmation equals the password.
     * Each passing field has its error cleared, so only the first failing field shows one. For
     * example, the name "Al" has length 2 and stops at the short-name error before the email is
     * looked at.
     */
    private void onRegisterClicked(View v) {
        String name = Objects.requireNonNull(binding.signUpNameInput.getText()).toString().trim();
        String email = Objects.requireNonNull(binding.signUpEmailInput.getText()).toString().trim();
        String password = Objects.requireNonNull(binding.signUpPasswordInput.getText()).toString().trim();
        String confirmPassword = Objects.requireNonNull(binding.signUpConfirmPasswordInput.getText()).toString().trim();
        if (name.isEmpty()) {
            binding.signUpNameLayout.setError(getString(R.string.error_field_required));
            binding.signUpNameInput.requestFocus();
            return;
        } else if (name.length() < 3) {
            binding.signUpNameLayout.setError(getString(R.string.error_username_is_short));
            binding.signUpNameInput.requestFocus();
            return;
        } else {
            binding.signUpNameLayout.setError(null);
        }
        if (email.isEmpty()) {
            binding.signUpEmailLayout.setError(getString(R.string.error_field_required));
            binding.signUpEmailInput.requestFocus();
            return;
        } else if (!InputValidator.isValidEmail(email)) {
            binding.signUpEmailLayout.setError(getString(R.string.error_invalid_email));
            binding.signUpEmailInput.requestFocus();
            return;
        } else {
            binding.signUpEmailLayout.setError(null);
        }
        if (password.isEmpty()) {
            binding.signUpPasswordLayout.setError(getString(R.string.error_field_required));
            binding.signUpPasswordInput.requestFocus();
            return;
        } else if (!InputValidator.isValidPassword(password)) {
            binding.signUpPasswordLayout.setError(getString(R.string.error_invalid_password));
            binding.signUpPasswordInput.requestFocus();
            return;
        } else {
            binding.signUpPasswordLayout.setError(null);
        }
        if (!confirmPassword.equals(password)) {
            binding.signUpConfirmPasswordLayout.setError(getString(R.string.password_does_not_match));
            binding.signUpConfirmPasswordInput.requestFocus();
            return;
        } else {
            binding.signUpConfirmPasswordLayout.setError(null);
        }
        setLoading(true);
        FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> onSignUpResult(name, email, password, task));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is inflated and set as content before any listener or observer below uses
        // it.
        this.binding = ActivityLoginBinding.inflate(this.getLayoutInflater());
        setContentView(this.binding.getRoot());

        this.identityProvider = new IdentityProvider(this);
        // Observing with this activity as owner ties delivery to its lifecycle, so updates stop
        // once it is destroyed.
        this.identityProvider.getAuthState().observe(this, this.createAuthObserver(this.identityProvider));

        this.socialProvider = new SocialProvider(this);
        this.socialProvider.getAuthState().observe(this, this.createAuthObserver(this.socialProvider));

        this.googleLogin = new GoogleLoginHelper(this);
        // The Google helper exposes hasError and errorMessage rather than message, so it gets its
        // own handler instead of createAuthObserver.
        this.googleLogin.getLoginStatus().observe(this, this::onGoogleLoginResult);

        binding.signInWithMalButton.setOnClickListener(this::onSocialLoginClick);
        binding.signInWithDiscordButton.setOnClickListener(this::onIdentityLoginClick);
        binding.signInWithGoogleButton.setOnClickListener(this::onGoogleLoginClick);

        binding.switchToSignUpButton.setOnClickListener(this::showSignUpForm);
        // Besides the user's tap, onSignUpResult's error path clicks this button from code to
        // return to sign-in.
        binding.backToLoginButton.setOnClickListener(this::showSignInForm);

        binding.signInButton.setOnClickListener(this::onLoginClicked);
        binding.signUpButton.setOnClickListener(this::onRegisterClicked);

        binding.forgotPasswordButton.setOnClickListener(this::onForgotPasswordClick);
    }
}

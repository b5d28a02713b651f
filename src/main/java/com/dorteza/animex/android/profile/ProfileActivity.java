/*
 * Shows a user's profile. It picks whose profile from the "uid" extra or the logged-in session,
 * fetches the profile JSON once through a single JsonRequest, and fills in the name, icon, list
 * counts and badges while a progress dialog covers the screen. Dismissing that progress dialog, or
 * the error dialog, before data arrives finishes the activity, so the success and error paths
 * detach the listener before closing it. When the viewed id equals the session id, the owner also
 * gets logout, icon-crop and rename controls, both edits going through ProfileUpdater. List
 * buttons open other screens with the same uid and the displayed username.
 */
package com.dorteza.animex.android.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.canhub.cropper.CropImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.FragmentsLoaderActivity;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.profile.useranimelist.CompletedListActivity;
import com.dorteza.animex.android.profile.useranimelist.CurrentlyWatchingListActivity;
import com.dorteza.animex.android.profile.useranimelist.OnHoldListActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import base.BaseActivity;

import app.auth.session.ProfileUpdater;
import app.auth.session.SessionManager;
import app.res.ApiConfig;
import app.network.JsonRequest;
import app.theme.ThemeManager;
import app.theme.ToastHelper;
import app.ui.animelist.FavoriteFragment;
import app.ui.dialog.LoadingDialog;

import app.anime.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class ProfileActivity extends BaseActivity {
    /**
     * The three count views receive the same numbers as the matching total views filled in
     * onSuccess.
     */
    private TextView usernameText, emailText, currentlyWatchingText, onHoldText, completedText;

    /**
     * Id of the profile being shown; it goes into the request URL and into every list intent.
     */
    private String userId;
    private ProfileUpdater profileUpdater;
    private LoadingDialog loadingDialog;
    private JsonRequest jsonRequest; // single network request used by this activity
    private ImageButton logoutButton;
    private CircleImageView profileIcon;
    private ImageView verifiedIcon, crownIcon, editUsernameButton, editIconButton;

    private SessionManager sessionManager;

    private ActivityResultLauncher<CropImageContractOptions> cropLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_profile);

        // Initialize views
        usernameText = findViewById(R.id.activity_profile_usernameTV);
        emailText = findViewById(R.id.activity_profile_emailTV);
        currentlyWatchingText = findViewById(R.id.activity_profile_currentlyWatchingTV);
        onHoldText = findViewById(R.id.activity_profile_onHoldTV);
        completedText = findViewById(R.id.activity_profile_completedTV);
        logoutButton = findViewById(R.id.activity_profile_btnLogout);
        profileIcon = findViewById(R.id.activity_profile_icon);
        verifiedIcon = findViewById(R.id.activity_profile_iconVerified);
        crownIcon = findViewById(R.id.activity_profile_crownIcon);

        findViewById(R.id.activity_profile_btnCompleted).setOnClickListener(this::openCompletedList);
        findViewById(R.id.activity_profile_btnOnHold).setOnClickListener(this::openOnHoldList);
        findViewById(R.id.activity_profile_btnWatching).setOnClickListener(this::openWatchingList);
        findViewById(R.id.activity_profile_btnFavorite).setOnClickListener(this::openFavorites);
        findViewById(R.id.activity_profile_btnFavoriteCharacters).setOnClickListener(this::openFavoriteCharacters);

        editIconButton = findViewById(R.id.activity_profile_editProfileIcon);
        editIconButton.setOnClickListener(this::startImageCrop);
        editUsernameButton = findViewById(R.id.activity_profile_iconEditUsername);
        editUsernameButton.setOnClickListener(this::showEditUsernameDialog);

        // Progress dialog shown until the profile request ends; the success path sets this field
        // to null once the data is shown.
        loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.PROGRESS_TYPE);

        // If close just finish this
        loadingDialog
                .setContentText(getString(R.string.loading))
                .setCancelable(true);

        // Ends the activity if the user cancels the wait. Code paths that close this dialog on
        // purpose clear this listener first, or the close would finish the activity too.
        loadingDialog.setOnDismissListener(dialogInterface -> {
            dialogInterface.dismiss(); // close this dialog
            finish(); // finish this activity
        });

        loadingDialog.show();

        profileUpdater = new ProfileUpdater(this);
        sessionManager = SessionManager.getInstance();

        Intent intent = getIntent();
        // An explicit "uid" extra wins, even when it names the logged-in user; only without it
        // does the session decide, and a logged-out session ends the screen.
        if (intent.hasExtra("uid")) {
            userId = intent.getStringExtra("uid");
        } else {
            // use SessionManager to check login state
            if (!sessionManager.isLoggedIn()) {
                ToastHelper.makeToast(this, getString(R.string.error_happened)).show();
                finish();
                // Returning here skips the request, so jsonRequest stays null, which onDestroy
                // checks for.
                return;
            }

            userId = sessionManager.getId();
        }

        // Owner check: only when the session id equals the viewed id are the email, logout and
        // edit controls made visible here. A null session id never matches.
        if (sessionManager.getId() != null && sessionManager.getId().equals(userId)) {
            final String email = sessionManager.getEmail();
            if (email != null) {
                emailText.setText(email);
                emailText.setVisibility(View.VISIBLE);
            }

            logoutButton.setVisibility(View.VISIBLE);
            editIconButton.setVisibility(View.VISIBLE);
            editUsernameButton.setVisibility(View.VISIBLE);
        }

        logoutButton.setOnClickListener(this::confirmLogout);

        // Load user profile
        jsonRequest = JsonRequest.createSimple(this, ApiConfig.baseUrl + "/v4/user/profile/" + userId, new JsonRequest.JsonCallback() {
            @Override
            public void onErrorMessage(String message) {
                // Clear the finish listener before dismissing, so swapping to the error dialog
                // does not end the activity.
                loadingDialog.setOnDismissListener(null);
                loadingDialog.dismissWithAnimation();

                LoadingDialog errorLoading = LoadingDialog.showLoading(ProfileActivity.this, SweetAlertDialog.ERROR_TYPE);
                // A null message falls back to the generic loading error string.
                if (message == null) {
                    message = getString(R.string.error_on_loading);
                }
                errorLoading.setContentText(message)
                        .setNeutralButton(getString(R.string.retry), retryDialog -> {
                            retryDialog.setOnDismissListener(null);
                            retryDialog.dismissWithAnimation();

                            loadingDialog.setOnDismissListener(dialogInterface -> {
                                dialogInterface.dismiss();
                                finish();
                            });

                            loadingDialog.show();

                            // send again
                            jsonRequest.send();
                        })
                        .setOnDismissListener(dialogInterface -> {
                            dialogInterface.dismiss();
                            finish();
                        });
                errorLoading.show();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A missing or null "data" field, or an empty data object, takes the error
                    // path with "No data".
                    if (jsonObject.isNull("data")) {
                        onErrorMessage("No data");
                        return;
                    }

                    final JSONObject data = jsonObject.getJSONObject("data");
                    if (data.length() < 1) {
                        onErrorMessage("No data");
                        return;
                    }

                    // getString and getInt throw JSONException when a key is missing or of the
                    // wrong type; the catch below turns that into the "JSON Error" message.
                    final String username = data.getString("username");
                    final String iconLink = data.getString("icon");
                    usernameText.setText(username);

                    // The same user drawable serves as placeholder while loading and as fallback
                    // if the icon URL fails.
                    Picasso.get()
                            .load(iconLink)
                            .placeholder(R.drawable.ic_user_colored)
                            .error(R.drawable.ic_user_colored)
                            .into(profileIcon);

                    final String currentlyWatching = String.valueOf(data.getInt("watching"));
                    final String onHold = String.valueOf(data.getInt("on_hold"));
                    final String completed = String.valueOf(data.getInt("completed"));

                    currentlyWatchingText.setText(currentlyWatching);
                    onHoldText.setText(onHold);
                    completedText.setText(completed);

                    ((TextView) findViewById(R.id.activity_profile_completedTotal)).setText(completed);
                    ((TextView) findViewById(R.id.activity_profile_watchingTotal)).setText(currentlyWatching);
                    ((TextView) findViewById(R.id.activity_profile_onHoldTotal)).setText(onHold);
                    ((TextView) findViewById(R.id.activity_profile_favoriteTotal)).setText(String.valueOf(data.getInt("anime_favorites")));
                    ((TextView) findViewById(R.id.activity_profile_favoriteCharactersTotal)).setText(String.valueOf(data.getInt("characters_favorites")));

                    // The badge flags use optBoolean, so absent keys simply leave the icons in
                    // their current state instead of failing the parse.
                    if (data.optBoolean("verified_account", false)) {
                        verifiedIcon.setVisibility(View.VISIBLE);
                    }

                    if (data.optBoolean("supporter", false)) {
                        crownIcon.setVisibility(View.VISIBLE);
                    }

                    // The listener is cleared before dismissing so the activity survives; the
                    // field is then nulled as the wait is over.
                    loadingDialog.setOnDismissListener(null);
                    loadingDialog.dismissWithAnimation();
                    loadingDialog = null;

                    // Show main container
                    findViewById(R.id.activity_profile_mainContainer).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onErrorMessage("JSON Error");
                }
            }
        });
        // send request
        jsonRequest.send();

        // The crop launcher is registered during onCreate, before the activity starts, as the
        // Activity Result API requires.
        cropLauncher = registerForActivityResult(new CropImageContract(), this::onCropResult);
    }

    private void startImageCrop(View v) {
        CropImageOptions cropSettings = new CropImageOptions();
        // No source image URI is passed, only the crop settings filled in below.
        CropImageContractOptions cropOptions = new CropImageContractOptions(null, cropSettings);

        cropSettings.cropShape = CropImageView.CropShape.OVAL;
        cropSettings.guidelines = CropImageView.Guidelines.ON;
        // 140:140 reduces to 1:1, so with fixAspectRatio the crop is always square, shown as an
        // oval.
        cropSettings.aspectRatioX = 140;
        cropSettings.aspectRatioY = 140;
        cropSettings.fixAspectRatio = true;

        // Start cropping activity:
        cropLauncher.launch(cropOptions);
    }

    private void onCropResult(CropImageView.CropResult result) {
        // Any unsuccessful crop result shows a cancellable error and uploads nothing.
        if (!result.isSuccessful()) {
            final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE);
            loadingDialog.setCancelable(true);
            loadingDialog.setTitleText(getString(R.string.failed_on_upload_user_profile_icon)).show();
            return;
        }

        // Non-cancellable while the upload runs; onIconUploaded later makes it cancellable and
        // switches it to success or error.
        final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(getString(R.string.updating));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Update
        profileUpdater.uploadProfileIcon(result.getUriContent(), uploadResult -> {
            onIconUploaded(loadingDialog, uploadResult);
        });
    }

    /**
     * On success the result message is parsed as the new icon URI. Picasso's cached copy for that
     * URI is invalidated and the image reloaded, skipping memory and network caches, so an
     * unchanged URL still shows the new picture.
     */
    private void onIconUploaded(LoadingDialog loadingDialog, ApiResult result) {
        if (result.isSuccess()) {
            Uri uri = Uri.parse(result.getMessage());
            loadingDialog.setCancelable(true);

            loadingDialog.setTitleText(getString(R.string.update_successful))
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

            // Clear cache
            Picasso
                    .get()
                    .invalidate(uri);

            // Change user profile icon
            Picasso.get()
                    .load(uri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .into(profileIcon);

            // Static flag on MainActivity set after a successful icon change.
            MainActivity.refreshProfileOnResume = true;
        } else {
            loadingDialog.setCancelable(true);
            // A null server message falls back to the unknown-error string.
            loadingDialog.setTitleText(result.getMessage() != null ? result.getMessage() : getString(R.string.unknown_error))
                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    private void openCompletedList(View view) {
        startActivity(createProfileIntent(CompletedListActivity.class, null));
    }

    private void openOnHoldList(View view) {
        startActivity(createProfileIntent(OnHoldListActivity.class, null));
    }

    private void openWatchingList(View view) {
        startActivity(createProfileIntent(CurrentlyWatchingListActivity.class, null));
    }

    private void openFavorites(View view) {
        // Both favorite screens go through FragmentsLoaderActivity and differ only in the
        // "fragment" extra: FavoriteFragment's simple class name here, a fixed string below.
        startActivity(createProfileIntent(FragmentsLoaderActivity.class, FavoriteFragment.class.getSimpleName()));
    }

    private void openFavoriteCharacters(View view) {
        startActivity(createProfileIntent(FragmentsLoaderActivity.class, "FavoriteCharactersFragment"));
    }

    /**
     * Builds the intent every list button uses. "fragment" is added only when a name is given;
     * "uid" and the username currently shown in usernameText are always added.
     */
    private Intent createProfileIntent(Class<?> targetActivity, String fragmentName) {
        Intent intent = new Intent(this, targetActivity);
        if (fragmentName != null) {
            intent.putExtra("fragment", fragmentName);
        }
        
        intent.putExtra("uid", userId);
        intent.putExtra("username", usernameText.getText().toString());

        return intent;
    }

    private void confirmLogout(View v) {
        // Yes leads to logout; No only closes the warning.
        final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.WARNING_TYPE);
        loadingDialog.setContentText(getString(R.string.do_you_want_logging_out))
                .setConfirmButton(getString(R.string.yes), this::logout)
                .setCancelButton(getString(R.string.no), SweetAlertDialog::dismissWithAnimation)
                .show();
    }

    private void logout(SweetAlertDialog dialog) {
        // The listener must be set before dismissing, so the session logout and finish run when
        // the dismissal completes.
        dialog.setOnDismissListener(this::onLogoutDismissed);
        dialog.dismissWithAnimation();
    }

    private void onLogoutDismissed(DialogInterface dialogInterface) {
        sessionManager.logout();
        finish();
    }

    private void showEditUsernameDialog(View v) {
        // Rename dialog with an EditText prefilled with the trimmed current name. Its text colour
        // follows SweetAlertDialog.DARK_STYLE so it stays readable on either dialog theme.
        final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.NORMAL_TYPE);
        loadingDialog.setTitleText(getString(R.string.edit_username));
        EditText usernameInput = new EditText(this);
        usernameInput.setHint(getString(R.string.enter_the_new_username));
        usernameInput.setHintTextColor(ThemeManager.getThemeAttributeValue(this, R.attr.text_color_hint));

        usernameInput.setTextColor(SweetAlertDialog.DARK_STYLE ? Color.WHITE : Color.BLACK);
        final String oldUsername = usernameText.getText().toString().trim();
        usernameInput.setText(oldUsername);
        loadingDialog.setCustomView(usernameInput);

        // Add actions
        loadingDialog.setConfirmButton(getString(R.string.edit), dialog -> updateUsername(usernameInput, oldUsername, dialog));

        loadingDialog.show();
    }

    /**
     * Returns without closing the dialog when the trimmed input is empty or unchanged. For
     * example, old name "Neo" and input "  Neo " trims to "Neo" and does nothing.
     */
    private void updateUsername(EditText usernameInput, String oldUsername, SweetAlertDialog dialog) {
        final String newUsername = usernameInput.getText().toString().trim();
        if (newUsername.isEmpty() || newUsername.equals(oldUsername)) {
            return;
        }

        dialog.dismissWithAnimation();

        final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(getString(R.string.updating));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The callback receives the same progress dialog so it can turn it into the outcome
        // message.
        profileUpdater.updateName(newUsername, result -> {
            onUsernameUpdated(loadingDialog, newUsername, result);
        });
    }

    private void onUsernameUpdated(
            LoadingDialog loadingDialog, String newUsername, ApiResult result
    ) {
        // On success usernameText is updated, so later list intents carry the new name. On failure
        // a fixed error string is shown and the result's message is not used.
        loadingDialog.setCancelable(true);

        if (result.isSuccess()) {
            usernameText.setText(newUsername);
            loadingDialog.setTitleText(getString(R.string.update_successful))
                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        } else {
            // Error
            loadingDialog.setTitleText(getString(R.string.error_updating_profile))
                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // jsonRequest is null when onCreate returned early for a logged-out user with no "uid"
        // extra.
        if (jsonRequest != null) {
            jsonRequest.cancel();
        }
    }
}

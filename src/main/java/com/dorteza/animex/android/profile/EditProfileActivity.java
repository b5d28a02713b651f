/*
 * Replaces the profile header image. btnAddPhoto opens the cropper, and onActivityResult takes the
 * crop and passes it to ProfileImageUploader along with the uid. The upload callback then reloads
 * the header or reports the error. Every outcome goes through showResult, which closes the
 * progress dialog created in onCreate.
 */
package com.dorteza.animex.android.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;

import app.anime.api.ProfileImageUploader;
import app.callbacks.UploadCallback;
import app.theme.StyledProgressDialog;
import app.ui.dialog.LoadingDialog;
import base.BaseActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Screen for editing the profile. It shows the current header image, keeps the uid from the
 * launching intent, and prepares a non-cancelable progress dialog. Add photo crops an image and
 * uploads it as that uid's profile header.
 */
public class EditProfileActivity extends BaseActivity {

    /**
     * Matched in onActivityResult so that results from other requests are ignored.
     */
    private static final int CROP_REQUEST_CODE = 1;
    private ImageView headerImage;
    private StyledProgressDialog progressDialog;
    /**
     * Read from the launching intent; it is null when the extra is absent, and it is passed to the
     * uploader unchanged.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle(getString(R.string.edit_profile));
        headerImage = findViewById(R.id.activity_edit_profile_header_image);
        final Intent intent = getIntent();
        final String headerUrl = intent.getStringExtra("header_url");
        uid = intent.getStringExtra("uid");
        // When the extra is missing or equals "non", nothing is loaded and the layout's own image
        // stays.
        if (headerUrl != null && !headerUrl.equals("non")) {
            Picasso.get().load(headerUrl).into(headerImage);
        }

        progressDialog = new StyledProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.updating));
        // Cannot be dismissed by the user; only showResult closes it once the upload ends.
        progressDialog.setCancelable(false);
    }

    public void btnAddPhoto(View view) {
        CropImageOptions cropSettings = new CropImageOptions();
        // Crop guidelines are drawn on screen; the options carry no source uri.
        cropSettings.guidelines = CropImageView.Guidelines.ON;

        // Start cropping activity:
        startActivityForResult(new CropImageContract().createIntent(this, new CropImageContractOptions(null, cropSettings)), CROP_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CROP_REQUEST_CODE) {
            return;
        }
        // Parses the raw result with the same contract type that built the intent.
        CropImageView.CropResult result = new CropImageContract().parseResult(resultCode, data);
        // A cancelled crop changes nothing; a failed one is told as the icon crop tells it.
        if (!result.isSuccessful()) {
            if (resultCode != RESULT_CANCELED) {
                showResult(SweetAlertDialog.ERROR_TYPE, getString(R.string.failed_on_upload_user_profile_icon));
            }
            return;
        }

        // Shown only once a successful crop exists; each callback below ends in showResult, which
        // dismisses it.
        progressDialog.show();
        ProfileImageUploader.uploadProfileImage(this, ProfileImageUploader.profileHeaderUrl, uid, result.getUriContent(), new UploadCallback() {
            @Override
            public void onUploaded(Uri imageUri) {
                // Clear cache, then change the header image
                Picasso.get().invalidate(imageUri);
                Picasso.get()
                        .load(imageUri)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(headerImage);
                showResult(SweetAlertDialog.SUCCESS_TYPE, getString(R.string.update_successful));
            }

            @Override
            public void onFailed(String message) {
                // A null message from the uploader falls back to the generic unknown-error text.
                showResult(SweetAlertDialog.ERROR_TYPE, message != null ? message : getString(R.string.unknown_error));
            }

            @Override
            public void onStatus702() {
                // Both status callbacks go through onFailed, so they share its error dialog and
                // only change the text.
                onFailed(getString(R.string.failed_on_upload_user_profile_icon));
            }

            @Override
            public void onStatus703() {
                onFailed(getString(R.string.error_updating_profile));
            }
        });
    }

    /** Closes the progress dialog and tells the outcome in an alert of the given type (SUCCESS_TYPE or ERROR_TYPE). */
    private void showResult(int alertType, String message) {
        progressDialog.dismiss();
        // The alert type only sets the dialog style; unlike the progress dialog, this alert can be
        // dismissed.
        final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, alertType);
        loadingDialog.setCancelable(true);
        loadingDialog.setTitleText(message).show();
    }
}

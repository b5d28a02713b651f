package com.dorteza.animex.android.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;

import app.theme.StyledProgressDialog;
import base.BaseActivity;

/**
 * Screen for editing the profile. It shows the current header image, keeps the uid from the
 * launching intent, and prepares a non-cancelable progress dialog.
 */
public class EditProfileActivity extends BaseActivity {

    private ImageView headerImage;
    private StyledProgressDialog progressDialog;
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
        // The value "non" means the profile has no header, so no image is loaded.
        if (headerUrl != null && !headerUrl.equals("non")) {
            Picasso.get().load(headerUrl).into(headerImage);
        }

        progressDialog = new StyledProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.updating));
        // The dialog cannot be cancelled, so it stays up until the code dismisses it.
        progressDialog.setCancelable(false);
    }

    public void btnAddPhoto(View view) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}

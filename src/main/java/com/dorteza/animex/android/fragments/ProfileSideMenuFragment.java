/*
 * Shows the signed-in user's name, email and photo in a side-menu header, and lets the user sign
 * out or open their profile; when nobody is signed in, the name becomes a login link. onCreateView
 * binds the views and creates the auth listener, onStart adds it to FirebaseAuth and onStop
 * removes it, so the header only follows auth changes while the fragment is started. Each change
 * goes to handleAuthState, which either fills the views through showUserInfo or resets them to the
 * signed-out state. Confirming logout calls signOut, and Firebase then reports that to the
 * listener, which resets the header.
 */
package com.dorteza.animex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.profile.ProfileActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;

public class ProfileSideMenuFragment extends Fragment {
    private TextView usernameView;
    private TextView emailView;
    private CircleImageView profileIconView;
    private ImageButton logoutButton;
    private FirebaseAuth firebaseAuth;
    /**
     * Created once and kept, so that onStop removes the very instance onStart added; a new lambda
     * there would not match and would stay registered.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * FirebaseAuth calls this on each sign-in or sign-out, and once right after the listener is
     * added, so the header is correct as soon as the fragment starts.
     */
    private void handleAuthState(FirebaseAuth auth) {
        try {
            FirebaseUser firebaseUser = auth.getCurrentUser();

            if (firebaseUser != null) {
                // Show user info. when user is logged-in.
                showUserInfo(firebaseUser);
            } else {
                // The user has signed out or not logged-in.
                emailView.setVisibility(View.INVISIBLE);
                // Hidden, not gone, so the header keeps its layout size in the signed-out state.
                logoutButton.setVisibility(View.INVISIBLE);
                // Set OnClickListener for username for opening LoginActivity.
                usernameView.setOnClickListener(v -> startActivity(new Intent(getActivity(), LoginActivity.class)));
                usernameView.setText(getString(R.string.login));
                // Replaces any photo Picasso loaded for the previous user.
                profileIconView.setImageResource(R.drawable.ic_user_white);
            }
        } catch (Exception e) {
            // Any failure is only printed; views already changed before it keep their new state.
            e.printStackTrace();
        }
    }

    /**
     * Only dismisses, signs out and toasts; the header reset comes through the auth listener, not
     * from here.
     */
    private void signOutUser(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        firebaseAuth.signOut();
        ToastHelper.makeText(getActivity(), getString(R.string.logged_out)).show();
    }

    /**
     * Only the confirm button signs out; cancel just closes the dialog with its animation.
     */
    private void showLogoutDialog(View v) {
        LoadingDialog.showLoading(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.do_you_want_logging_out))
                .setConfirmButton(getString(R.string.yes), dialog -> signOutUser(dialog))
                .setCancelButton(getString(R.string.cancel), SweetAlertDialog::dismissWithAnimation).show();

    }

    private void openProfile(View v) {
        // Does nothing when nobody is signed in, so tapping the default icon in the signed-out
        // state has no effect.
        if (firebaseAuth.getCurrentUser() != null) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            // The profile screen gets the current user's id under the "uid" extra.
            intent.putExtra("uid", firebaseAuth.getCurrentUser().getUid());
            startActivity(intent);
        }
    }

    /**
     * Fields the user lacks (email, photo) keep whatever the views showed before, so an old value
     * can remain on screen. A missing name clears the signed-out login text.
     */
    private void showUserInfo(FirebaseUser firebaseUser) {

        // Guards against a call before onCreateView has bound the views.
        if (usernameView != null && emailView != null && profileIconView != null) {

            usernameView.setOnClickListener(null); // Remove previously set onClickListener.
            if (firebaseUser.getDisplayName() != null) {
                usernameView.setText(firebaseUser.getDisplayName());
            } else {
                usernameView.setText("");
            }

            if (firebaseUser.getEmail() != null) {
                // Undoes the INVISIBLE set by the signed-out branch of handleAuthState.
                if (emailView.getVisibility() == View.INVISIBLE) {
                    emailView.setVisibility(View.VISIBLE);
                }
                emailView.setText(firebaseUser.getEmail());
            }

            if (firebaseUser.getPhotoUrl() != null) {
                Picasso.get().load(firebaseUser.getPhotoUrl())
                        .into(profileIconView);
            }
            // The logout button is visible only in this signed-in path.
            logoutButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_header_main, container, false);

        usernameView = view.findViewById(R.id.username);
        emailView = view.findViewById(R.id.user_email);
        profileIconView = view.findViewById(R.id.profile_icon);
        logoutButton = view.findViewById(R.id.btn_logout);
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = this::handleAuthState;

        // Set OnClickListener for the logoutButton for showing logout dialog.
        logoutButton.setOnClickListener(v -> showLogoutDialog(v));

        // Set OnClickListener for the profileIconView for opening ProfileActivity.
        profileIconView.setOnClickListener(v -> openProfile(v));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listen for changes of the user's authentication state.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // On stop, remove 'authStateListener'.
        firebaseAuth.removeAuthStateListener(authStateListener);
    }
}

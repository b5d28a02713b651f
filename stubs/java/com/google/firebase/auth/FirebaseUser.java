// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// One account: id, e-mail, display name and photo. Profile changes are kept for the process.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;
    private volatile Uri photoUrl;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    /** Null until set through updateProfile. */
    public String getDisplayName() { return displayName; }
    public Uri getPhotoUrl() { return photoUrl; }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.hasDisplayName()) displayName = request.getDisplayName();
        if (request.hasPhotoUri()) photoUrl = request.getPhotoUri();
        FirebaseAuth.getInstance().notifyListeners();
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + ", email=" + email + ", displayName=" + displayName + "}";
    }
}

// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// One account: id, e-mail and display name. Profile changes are kept for the process.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    /** Null until set through updateProfile. */
    public String getDisplayName() { return displayName; }
    /** No photo is ever set. */
    public Uri getPhotoUrl() { return null; }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A name the request does not set clears the name here, while Firebase leaves unset fields
        // unchanged.
        displayName = request.getDisplayName();
        FirebaseAuth.getInstance().notifyListeners();
        return Tasks.forResult(null);
    }
}

// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// Sign-up with an e-mail address that already has an account (ERROR_EMAIL_ALREADY_IN_USE).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    /**
     * There is no getUpdatedCredential here, unlike Firebase's version.
     */
    public FirebaseAuthUserCollisionException(String detailMessage) {
        super(detailMessage);
    }
}

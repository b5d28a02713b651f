// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// Sign-up with a password shorter than 6 characters (ERROR_WEAK_PASSWORD).
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    /**
     * There is no getReason here, unlike Firebase's version.
     */
    public FirebaseAuthWeakPasswordException(String detailMessage) {
        super(detailMessage);
    }
}

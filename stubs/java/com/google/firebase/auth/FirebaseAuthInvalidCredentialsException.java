// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// A malformed e-mail address (ERROR_INVALID_EMAIL) or a wrong password (ERROR_WRONG_PASSWORD).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String detailMessage) {
        super(detailMessage);
    }
}

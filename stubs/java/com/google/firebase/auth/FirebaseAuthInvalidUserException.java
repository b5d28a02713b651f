// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// No account with that e-mail address (ERROR_USER_NOT_FOUND).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String detailMessage) {
        super(detailMessage);
    }
}

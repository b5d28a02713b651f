// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// Base of the sign-in errors.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    /**
     * There is no getErrorCode here, unlike Firebase's version.
     */
    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}

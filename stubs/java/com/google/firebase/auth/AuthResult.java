// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry: a plain in-process e-mail/password sign-in, see FirebaseAuth.
// The result of a successful sign-in or sign-up.
package com.google.firebase.auth;

public interface AuthResult {
    /**
     * Only getUser here; Firebase's AuthResult also has getAdditionalUserInfo and getCredential.
     */
    FirebaseUser getUser();
}

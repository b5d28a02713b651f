// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which this build does
// not take from a registry. A plain e-mail/password sign-in kept in the process: accounts live in
// memory (static) until the process ends. It fails as Firebase does: a malformed e-mail or a wrong
// password -> FirebaseAuthInvalidCredentialsException, an unknown e-mail ->
// FirebaseAuthInvalidUserException, an e-mail already used -> FirebaseAuthUserCollisionException,
// a password under 6 characters -> FirebaseAuthWeakPasswordException. No e-mail is ever sent.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every sign-in, sign-up and reset call checks its input and the in-memory account map right away,
 * and returns a Task that is already complete. Real Firebase returns a Task that finishes later,
 * after a network round trip.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account: the user and a salted hash of the password. */
    private static final class Account {
        final FirebaseUser user;
        final byte[] salt;
        final byte[] hash;

        Account(FirebaseUser user, byte[] salt, byte[] hash) {
            this.user = user;
            this.salt = salt;
            this.hash = hash;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Works without any setup. Real Firebase throws IllegalStateException here when the default
     * FirebaseApp has not been initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            String key = checkEmail(email);
            Account account;
            synchronized (accounts) {
                account = accounts.get(key);
            }
            if (account == null)
                throw new FirebaseAuthInvalidUserException(
                        "There is no user record corresponding to this identifier. The user may have been deleted.");
            if (password == null || !MessageDigest.isEqual(account.hash, hash(account.salt, password)))
                throw new FirebaseAuthInvalidCredentialsException(
                        "The password is invalid or the user does not have a password.");
            return signedIn(account.user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            String key = checkEmail(email);
            if (password == null || password.length() < 6)
                throw new FirebaseAuthWeakPasswordException(
                        "The given password is invalid. [ Password should be at least 6 characters ]");
            FirebaseUser user;
            synchronized (accounts) {
                if (accounts.containsKey(key))
                    throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
                byte[] salt = new byte[16];
                RANDOM.nextBytes(salt);
                user = new FirebaseUser(newUid(), email.trim());
                accounts.put(key, new Account(user, salt, hash(salt, password)));
            }
            return signedIn(user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /** Succeeds for a known e-mail address (no mail is sent); fails like sign-in otherwise. */
    public Task<Void> sendPasswordResetEmail(String email) {
        try {
            String key = checkEmail(email);
            synchronized (accounts) {
                if (!accounts.containsKey(key))
                    throw new FirebaseAuthInvalidUserException(
                            "There is no user record corresponding to this identifier. The user may have been deleted.");
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyListeners();
    }

    /** The listener hears the current state at once, then every sign-in, sign-out and profile change (on the main thread). */
    public void addAuthStateListener(AuthStateListener listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    void notifyListeners() {
        main.post(() -> {
            for (AuthStateListener l : listeners) l.onAuthStateChanged(this);
        });
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        // Callers get an AuthResult that carries only the user. Real Firebase's result also
        // carries additional user info and a credential, which this stub does not provide.
        return Tasks.forResult(() -> user);
    }

    private static String checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder(28);
        for (int i = 0; i < 28; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }
}

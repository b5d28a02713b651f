package session;

import android.util.Patterns;

/** Checks the sign-in and sign-up fields before they are sent to Firebase. */
public class InputValidator {

    /**
     * Null fails here instead of reaching the matcher, which throws on null input.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Firebase refuses passwords under 6 characters. */
    public static boolean isValidPassword(String password) {
        // Only the length is checked, so six spaces pass.
        return password != null && password.length() >= 6;
    }
}

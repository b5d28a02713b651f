/*
 * Wraps one token string as a value: equality, hash code and string form depend only on that
 * string, and the Objects helpers let a null token equal another null token.
 */
package app.auth;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Objects;

@KeepForSdk
public class AuthToken {
    private String token;

    @KeepForSdk
    public AuthToken(String token) {
        this.token = token;
    }

    public boolean equals(Object object) {
        if (!(object instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken) object;
        return Objects.equal(this.token, other.token);
    }

    public int hashCode() {
        return Objects.hashCode(this.token);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }
}

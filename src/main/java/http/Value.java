package http;

import okhttp3.Cookie;

/**
 * One cookie; {@link #toString()} gives its "name=value" pair as a Cookie header carries it.
 */
public class Value {
    final Cookie cookie;

    public Value(Cookie cookie) {
        this.cookie = cookie;
    }

    @Override
    public String toString() {
        // Only name and value; domain, path and expiry are not included.
        return cookie.name() + "=" + cookie.value();
    }
}

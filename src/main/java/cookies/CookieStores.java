package cookies;

import android.content.Context;

import java.net.CookieManager;
import java.net.CookieStore;

/** Cookie stores for the download engine's HTTP client. */
public class CookieStores {
    public static CookieStore create(Context context) {
        return new CookieManager().getCookieStore();
    }
}

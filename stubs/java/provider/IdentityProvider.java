// Stand-in for the app's Discord sign-in (provider.IdentityProvider); see AuthProvider: it signs
// no one in and reports the login as failed.
package provider;

import androidx.appcompat.app.AppCompatActivity;

public class IdentityProvider extends AuthProvider {
    public IdentityProvider(AppCompatActivity activity) {
    }

    @Override
    protected String getProviderName() {
        return "Discord";
    }
}

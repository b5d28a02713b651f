// Stand-in for the app's MyAnimeList sign-in (provider.SocialProvider); see AuthProvider: it signs
// no one in and reports the login as failed.
package provider;

import androidx.appcompat.app.AppCompatActivity;

public class SocialProvider extends AuthProvider {
    public SocialProvider(AppCompatActivity activity) {
    }

    @Override
    protected String getProviderName() {
        return "MyAnimeList";
    }
}

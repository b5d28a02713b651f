/*
 * Wires the About block of the settings screen: it shows the app version and turns each social or
 * homepage label into a tap that opens a fixed URL in a browser. The privacy label instead starts
 * the in-app privacy screen through the host fragment. Instances are made only through create, and
 * the constructor registers every listener, so nothing else has to be called afterwards.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.PrivacyView;

import java.util.Locale;

import app.settings.ui.SettingsFragment;
import app.theme.ToastHelper;

public class AboutSection {

    private final SettingsFragment host;

    /**
     * Private, so callers go through create; all views come from rootView, which must already
     * contain the settings layout ids.
     */
    private AboutSection(@NonNull SettingsFragment host, @NonNull View rootView) {
        this.host = host;

        final TextView versionText = rootView.findViewById(R.id.activity_settings_version_app);
        final TextView appPageText = rootView.findViewById(R.id.activity_settings_app_page);
        final TextView twitterText = rootView.findViewById(R.id.activity_settings_twitter);
        final TextView instagramText = rootView.findViewById(R.id.activity_settings_instagram);
        final TextView facebookText = rootView.findViewById(R.id.activity_settings_facebook);
        final TextView privacyText = rootView.findViewById(R.id.activity_settings_privacyPolicy);
        final TextView discordText = rootView.findViewById(R.id.activity_settings_discordLink);
        final TextView patreonText = rootView.findViewById(R.id.activity_settings_patreonLink);


        // Appends to the text the layout already holds rather than replacing it, so a label of
        // "Version" reads "Version :" followed by the fixed version string.
        versionText.append(String.format(Locale.getDefault(), " :%s", "1.4.4"));
        appPageText.setOnClickListener(this::openHomepage);
        twitterText.setOnClickListener(this::openTwitter);
        instagramText.setOnClickListener(this::openInstagram);
        facebookText.setOnClickListener(this::openFacebook);
        discordText.setOnClickListener(this::openDiscord);
        patreonText.setOnClickListener(this::openPatreon);
        // A lambda is used here because openPrivacyPolicy is static and needs the host passed in
        // explicitly.
        privacyText.setOnClickListener((view)->openPrivacyPolicy(host,view));
    }

    /**
     * Each link handler ignores the tapped view and passes its fixed address to openUrl.
     */
    private void openHomepage(View v) {
        openUrl("https://studio.example");
    }

    private void openTwitter(View v) {
        openUrl("https://twitter.com/example_studio");
    }

    private void openInstagram(View v) {
        openUrl("https://www.instagram.com/example.studio");
    }

    private void openFacebook(View v) {
        openUrl("https://www.facebook.com/example.studio");
    }


    private void openDiscord(View v) {
        openUrl("https://www.studio.example/discord");
    }

    private void openPatreon(View v) {
        openUrl("https://www.patreon.com/example_studio");
    }

    /**
     * Uses the host's startActivityWithFade rather than plain startActivity, so this screen opens
     * with the fragment's fade transition.
     */
    private static void openPrivacyPolicy(@NonNull SettingsFragment host,View v) {
        host.startActivityWithFade(new Intent(host.requireActivity(), PrivacyView.class));
    }

    /**
     * Starts an ACTION_VIEW intent for the URL. If no installed app can handle it, startActivity
     * throws ActivityNotFoundException, and the catch shows a toast instead of crashing.
     */
    private void openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            host.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();

            ToastHelper.makeText(host.requireActivity(), host.getString(R.string.it_is_look_like_you_dont_have_browser_to_open_this)).show();
        }
    }

    /**
     * Builds the section and registers its listeners in one step; the returned object need not be
     * kept for the listeners to work.
     */
    @NonNull
    public static AboutSection create(@NonNull SettingsFragment host, @NonNull View rootView) {
        return new AboutSection(host, rootView);
    }
}

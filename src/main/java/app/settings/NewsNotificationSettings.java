/*
 * Binds the notifications section. The favorites switch is hidden, and the news switch shows and
 * changes the "news" subscription. A toggle updates both the FCM topic subscription and the local
 * `NotificationSubscriptions` record, and the switch's starting state is read from that local
 * record.
 */
package app.settings;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.dorteza.animex.android.R;

import java.util.ArrayList;

import app.anime.api.FcmTopicManager;
import app.notifications.NotificationSubscriptions;
import app.theme.FavoriteDatabase;

import app.settings.ui.SettingsFragment;

public class NewsNotificationSettings {

    private final ArrayList<FavoriteDatabase.FavoriteEntry> items;

    private NewsNotificationSettings(SettingsFragment fragment, View root) {
        SwitchCompat favSwitch  = root.findViewById(R.id.activity_settings_receive_notifications_for_new_episodes_for_favorite_animes);
        SwitchCompat newsSwitch = root.findViewById(R.id.activity_settings_receive_notifications_for_news);

        items = new FavoriteDatabase(fragment.requireActivity()).getFavorites();

        
        // Hidden, and no listener is set, so the favorite-episodes switch has no effect here.
        favSwitch.setVisibility(View.GONE);

        newsSwitch.setChecked(NotificationSubscriptions.getInstance(fragment.requireActivity()).isSubscribed("news"));
        // The listener is attached after the initial `setChecked`, so restoring the saved state
        // does not subscribe or unsubscribe again.
        newsSwitch.setOnCheckedChangeListener((buttonView, checked) -> onNewsToggled(fragment, buttonView, checked));
    }

    /**
     * Both the remote topic and the local flag change together; the local flag alone decides what
     * the switch shows next time.
     */
    private static void onNewsToggled(SettingsFragment fragment, CompoundButton buttonView, boolean checked) {
        if (checked) {
            FcmTopicManager.getInstance(fragment.requireActivity()).subscribeToTopic("news");
            NotificationSubscriptions.getInstance(fragment.requireActivity()).subscribe("news");
        } else {
            FcmTopicManager.getInstance(fragment.requireActivity()).unsubscribeFromTopic("news");
            NotificationSubscriptions.getInstance(fragment.requireActivity()).unsubscribe("news");
        }
    }

    public static NewsNotificationSettings create(SettingsFragment fragment, View root) {
        return new NewsNotificationSettings(fragment, root);
    }
}

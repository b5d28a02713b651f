/*
 * Handles Firebase Cloud Messaging for the app: subscribing and unsubscribing topics, turning
 * arbitrary text into a topic name, and fetching the registration token and pushing it to the
 * server. One lazily created instance holds the Context and the latest token. Subscription calls
 * are gated by ApiConfig.firebaseTopicsEnabled, and token refresh by
 * ApiConfig.fcmTokenUpdateEnabled. Results of the asynchronous Firebase tasks are only logged, and
 * a fetched token reaches the server through UserApi.updateFcmToken only while UserSession reports
 * a login.
 */
package app.anime.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import app.res.ApiConfig;

public class FcmTopicManager {

    private final Context context;

    private static FcmTopicManager instance = null;

    /**
     * The first call fixes the Context. Later calls return that same instance and ignore their
     * argument.
     */
    public static FcmTopicManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new FcmTopicManager(ctx);
        }
        return instance;
    }

    private FcmTopicManager(Context context) {
        this.context = context;
    }

    /**
     * Each whitespace character becomes its own hyphen, and NFD splits accented letters so the
     * next filter drops their combining marks. Everything except word characters and hyphens is
     * then removed before lowercasing. For example, Café Noir becomes cafe-noir, while null, empty
     * or fully stripped input gives unknown.
     */
    public static String toTopicName(String str) {
        String topicName = "unknown";
        try {
            if (str != null && !str.isEmpty()) {
                str = Pattern.compile("[\\s]")
                        .matcher(str)
                        .replaceAll("-");
                str = Normalizer.normalize(str, Normalizer.Form.NFD);
                str = Pattern.compile("[^\\w-]")
                        .matcher(str)
                        .replaceAll("");
                topicName = str.isEmpty() ? "unknown" : str.toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return topicName;
    }

    private static void logSubscribeResult(String topic, Task<Void> task) {
        String msg = "Subscribe failed to topic ";
        if (task.isSuccessful()) {
            msg = "Subscribed successfully to topic ";
        }
        Log.d("FirebaseMessagingClient", msg + topic);
    }

    private static void logUnsubscribeResult(String topic, Task<Void> task) {
        String msg = "Failed to unsubscribe from topic ";
        if (task.isSuccessful()) {
            msg = "Unsubscribe successfully from topic ";
        }
        Log.d("FirebaseMessagingClient", msg + topic);
    }

    public void subscribeToTopic(String topic) {
        if (!ApiConfig.firebaseTopicsEnabled) {
            Log.i("FirebaseMessagingClient", "subscribeToTopic: Firebase topics is disabled");
            return;
        }
        if (topic == null) {
            Log.e("FirebaseMessagingClient", "subscribeToTopic: topic name is null");
            return;
        }
        // Completion is only logged; the caller gets no result.
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> logSubscribeResult(topic, task));
    }

    public void unsubscribeFromTopic(String topic) {
        if (!ApiConfig.firebaseTopicsEnabled) {
            Log.i("FirebaseMessagingClient", "subscribeToTopic: Firebase topics is disabled");
            return;
        }
        if (topic == null) {
            Log.e("FirebaseMessagingClient", "unsubscribeFromTopic: topic name is null");
            return;
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> logUnsubscribeResult(topic, task));
    }

    /**
     * Set by onTokenFetched when a token fetch succeeds.
     */
    public String token;

    private void onTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("FirebaseMessagingClient", "Fetching FCM registration token failed", task.getException());
            return;
        }
        this.token = task.getResult();
        Log.d("FirebaseMessagingClient", "Token received");
        UserSession session = UserSession.getInstance(context);
        // The token is sent to the server only for a logged-in user; otherwise it is just kept in
        // the token field.
        if (session.isLoggedIn()) {
            AnimeApiClient.UserApi user = new AnimeApiClient.UserApi(context);
            user.updateFcmToken(session.getUid(), token);
        }
    }

    /**
     * Requests the current token asynchronously. onTokenFetched then stores it and, for a
     * logged-in user, uploads it.
     */
    public void refreshToken() {
        if (!ApiConfig.fcmTokenUpdateEnabled) {
            Log.e("FirebaseMessagingClient", "Update FCM User token is disabled.");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenFetched);
    }
}

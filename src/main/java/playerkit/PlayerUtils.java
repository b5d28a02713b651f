/*
 * Holds stateless static helpers for the player screen. They convert brightness between the system
 * setting and window values, and show and hide the seek indicator card. They also build an HTTP
 * data source factory that sends a stream's headers, show short and long toasts, and convert pixel
 * sizes. The private constructor keeps the class from being instantiated.
 */
package playerkit;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.material.card.MaterialCardView;

/**
 * Small helpers of the in-app player.
 */
public final class PlayerUtils {

    private PlayerUtils() {
    }

    /** The system screen brightness as 0–1. */
    public static float getScreenBrightness(Context context) {
        // The system setting runs from 0 to 255, and 128 is returned when the setting is absent.
        // Example: 64 / 255 ≈ 0.25.
        int value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        return Math.max(0f, Math.min(1f, value / 255f));
    }

    /**
     * A 0–1 value as a window brightness; unless allowOff, it never goes down to 0 (screen off
     * on some devices).
     */
    public static float toScreenBrightness(float value, boolean allowOff) {
        // Example: a value of 0 with allowOff false gives 0.01, and any value of 1.4 is clamped to
        // 1.
        float min = allowOff ? 0f : 0.01f;
        return Math.max(min, Math.min(1f, value));
    }

    public static void showSeekIndicator(StyledPlayerView playerView, MaterialCardView card, TextView text,
                                         @Nullable MotionEvent event, boolean forward) {
        card.setAlpha(1f);
        card.setVisibility(View.VISIBLE);
    }

    /** May be called off the main thread. */
    public static void hideSeekIndicator(Handler handler, MaterialCardView card, TextView text) {
        // Posting moves the view changes onto the handler's looper. Clearing the text too means
        // the next show does not start with an old seek amount.
        handler.post(() -> {
            card.setVisibility(View.GONE);
            text.setText("");
        });
    }

    /** HTTP data source sending the stream's headers with every request. */
    public static DataSource.Factory createDataSourceFactory(@Nullable TransferListener listener, StreamSource source) {
        // Cross-protocol redirects let an http URL that redirects to https, or the other way,
        // still be followed. The stream's headers become default request properties on every data
        // source this factory creates.
        return new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(source.getHeaders())
                .setTransferListener(listener);
    }

    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the pixel count unchanged, as a float.
     */
    public static float toTranslation(int px) {
        return px;
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics, not a context's. Example: 16 dp at density 2.75 gives
        // 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

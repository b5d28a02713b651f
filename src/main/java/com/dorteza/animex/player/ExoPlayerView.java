/*
 * A full-screen video playback activity reads a stream URL, optional request headers and an
 * episode list from the launching intent, then plays the stream through ExoPlayer with a
 * cache-backed data source. It also lets the user switch episode, quality, resize mode,
 * orientation and picture-in-picture. Control runs from onCreate, which wires views and gestures
 * and parses the intent, to startPlayback, which builds the media item and track selector, and
 * then to createPlayer, either directly or after a resume prompt. Episode changes ask the static
 * StreamResolverHolder.resolver for a new stream and feed it back into startPlayback, while
 * quality changes swap the media item on the same player. The position is kept in ResumeStore
 * under a key built from primaryKey and episodeName; release writes it and startPlayback and
 * createPlayer read it back, and playerReady, set once createPlayer has built the player, gates
 * most handlers that touch it.
 */
package com.dorteza.animex.player;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;
import androidx.core.view.WindowCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dorteza.animex.android.R;
import databinding.ExoPlayerViewBinding;

import playerkit.AnimationScale;
import playerkit.CacheManager;
import playerkit.DelayedTaskScheduler;
import playerkit.EpisodeAdapter;
import playerkit.GestureListener;
import playerkit.PlayerSettings;
import playerkit.PlayerUtils;
import playerkit.ResumeStore;
import playerkit.StreamSource;
import playerkit.VideoStreamType;

import app.player.StreamResolverHolder;
import app.stream.StreamCallback;
import app.stream.StreamResolver;

/**
 * Implements Player.Listener so that the player built in createPlayer reports state, first-frame,
 * play/pause and error events back to this activity once createPlayer registers it.
 */
public class ExoPlayerView extends AppCompatActivity implements Player.Listener {
    private static final String TAG = ExoPlayerView.class.getSimpleName();
    // Player
    private StyledPlayerView playerView;
    /**
     * Rebuilt by every startPlayback call and handed to the next player that createPlayer builds.
     */
    private DefaultTrackSelector trackSelector;
    private PlaybackParameters playbackParameters;
    /**
     * Built in startPlayback and read by createPlayer's DefaultMediaSourceFactory, so createPlayer
     * must never run before startPlayback has filled it for the current stream.
     */
    private CacheDataSource.Factory cacheDataSourceFactory;
    /**
     * Null until the first createPlayer call; handlers that touch it check playerReady first.
     */
    private ExoPlayer player;
    /**
     * The item the player is given; onQualitySelected replaces it with a new URL of the same MIME
     * type.
     */
    private MediaItem mediaItem;
    private ExoPlayerViewBinding binding;
    /**
     * Start position in milliseconds. Zero tells startPlayback to look up the stored position; a
     * quality switch, a restored bundle or release also fill it.
     */
    private long resumePositionMs;
    /**
     * Zero marks a player that has not reached its first READY state; onPlaybackStateChanged sets
     * it there and release sets it back to zero for the next player.
     */
    private float duration;
    private String animeTitle, episodeName;
    private StreamSource streamSource;
    private VideoStreamType videoType;
    /**
     * primaryKey and episodeName together form the ResumeStore key; selectedQuality and
     * selectedServer are passed unchanged to the resolver.
     */
    private String primaryKey, episodeType, selectedQuality, selectedServer;
    /**
     * Parsed from the "episodes" intent extra. Each entry holds an "episode" string and may hold a
     * "type"; its index matches the spinner positions and episodeLabels.
     */
    private JSONArray episodes;
    private boolean isMovie;
    /**
     * Private preference file "exoplayer"; its only key in this activity is "isFullscreen", which
     * holds the resize mode.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Null until the first READY state of a player builds it in showQualityMenu; release clears it
     * so the next player builds a fresh one.
     */
    private PopupMenu qualityMenu;
    // UI Components – Controller
    private ImageButton orientationButton, settingsButton, resizeButton, subtitleButton, actionButton, qualityButton;
    private ImageButton nextEpisodeButton, prevEpisodeButton, playPauseButton, pipButton, castButton;
    private Slider brightnessSlider, volumeSlider;
    private View titleContainer, brightnessOverlay, volumeOverlay;
    private TextView headerTitleTextView, ratioTextView, resolutionTextView, titleTextView, bitrateTextView, positionTextView;
    private Spinner episodeSpinner;
    private CircularProgressIndicator loadingIndicator;
    private TextView rewindTextView, forwardTextView;
    private MaterialCardView rewindCard, forwardCard;

    // Player
    private final String resumeWindowKey = "resumeWindow";
    private final String resumePositionKey = "resumePosition";
    private final String playerFullscreenKey = "playerFullscreen";
    private final String playerOnPlayKey = "playerOnPlay";

    /**
     * resizeMode is 0 for fit, 1 for zoom and 2 for fill. playbackState stays -1 until the player
     * reports its first state and is read by release.
     */
    private int resumeWindow = 0, resizeMode, playbackState = -1;
    /**
     * controlsLocked makes the swipe and double-tap handlers ignore input; isBuffering makes
     * onIsPlayingChanged skip its UI update.
     */
    private boolean playerReady = false, playWhenReady = true, spareFlag = false, extraFlag = false, controlsLocked = false, isBuffering = true;
    /**
     * Whether playback was running when the window lost focus, so regaining focus resumes only
     * what was playing.
     */
    private boolean wasPlayingOnFocusLoss = false;
    private MediaSessionCompat mediaSession; // released with the player
    /**
     * Set only in onAttachedToWindow on API 28 and later; while it stays zero
     * applyFullscreenMargins leaves the layout alone.
     */
    private int notchHeight = 0; // DisplayCutout Height, if present

    private boolean pipSupported = false;
    /**
     * Replaced by the decoded video width and height in onRenderedFirstFrame, and read when
     * entering picture-in-picture on API 26 and later.
     */
    private Rational pipAspectRatio = new Rational(16, 9); // Default
    PlayerSettings config = new PlayerSettings();
    private AnimationScale animationScale = new AnimationScale();
    // End Player
    // start loading next Episode
    private ArrayList<String> episodeLabels = new ArrayList<>();
    /**
     * Position of the playing entry in episodes and the spinner; -1 means it has not been looked
     * up yet, and findCurrentEpisodeIndex fills it lazily.
     */
    private int currentEpisodeIndex = -1;
    /**
     * Main-thread handler used to bring timer callbacks back to the UI thread and to queue seeks
     * and delayed overlay hides.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // end loading next Episode
    // Orientation
    private OrientationEventListener orientationListener;
    /**
     * Last landscape side seen by the orientation listener, or the state set by the orientation
     * button; only toggleOrientation and onCreate pass it to setRequestedOrientation.
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // landscape or portrait (behavior mode)

    /**
     * One scheduler per seek direction, each holding the task that hides that side's indicator;
     * the counters add up the consecutive taps shown in the indicator text.
     */
    private final DelayedTaskScheduler rewindTimer = new DelayedTaskScheduler();
    private final DelayedTaskScheduler forwardTimer = new DelayedTaskScheduler();
    private int forwardSeekCount = 0;
    private int rewindSeekCount = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ExoPlayerViewBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        // Lets the content draw behind the system bars; hideSystemUi then hides the bars, so the
        // video uses the whole screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideSystemUi();
        // initialize player ui

        playerView = findViewById(R.id.player_view);
        qualityButton = playerView.findViewById(R.id.quality);
        playPauseButton = playerView.findViewById(R.id.exo_play_pause);
        actionButton = playerView.findViewById(R.id.action_button);
        subtitleButton = playerView.findViewById(R.id.subtitle);
        settingsButton = playerView.findViewById(R.id.settings);
        orientationButton = playerView.findViewById(R.id.exo_orientation);
        resizeButton = playerView.findViewById(R.id.resize);
        brightnessSlider = playerView.findViewById(R.id.brightnessSlider);
        volumeSlider = playerView.findViewById(R.id.volumeSlider);
        brightnessOverlay = playerView.findViewById(R.id.brightness_overlay);
        volumeOverlay = playerView.findViewById(R.id.volume_overlay);
        pipButton = playerView.findViewById(R.id.pip);
        castButton = playerView.findViewById(R.id.cast);
        titleContainer = playerView.findViewById(R.id.exo_top);
        headerTitleTextView = titleContainer.findViewById(R.id.anime_title);
        positionTextView = playerView.findViewById(R.id.exo_position);
        loadingIndicator = playerView.findViewById(R.id.loading_progress_bar);
        rewindTextView = playerView.findViewById(R.id.rewindTextView);
        forwardTextView = playerView.findViewById(R.id.forwardTextView);
        forwardCard = playerView.findViewById(R.id.forwardCard);
        rewindCard = playerView.findViewById(R.id.rewindCard);
        titleTextView = playerView.findViewById(R.id.player_title);
        episodeSpinner = playerView.findViewById(R.id.episode_spinner);

        // The controller hides itself after five seconds without interaction, which fires the
        // visibility listener set further down.
        playerView.setControllerShowTimeoutMs(5000);
        prefs = getSharedPreferences("exoplayer", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        AudioManager audioManager =
                (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        // Audio focus is requested only on API 26 and later; the listener pauses playback on focus
        // loss (see onAudioFocusChange).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = this::onAudioFocusChange;
            audioManager.requestAudioFocus(onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // Reads the system auto-rotate setting, treating a missing value as off. When rotation is
        // off this activity drives orientation itself with a sensor listener and the orientation
        // button.
        int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autoRotate != 1) { // Auto-rotation is off
            // screenOrientation starts at ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so playback
            // opens in landscape.
            setRequestedOrientation(screenOrientation);
            orientationButton.setOnClickListener(v -> toggleOrientation(v));
            // Sensor angles from 45 to 135 degrees map to reverse landscape and from 225 to 315 to
            // landscape; other angles, near portrait, leave the state alone. The listener never
            // rotates the screen itself; it only records the side and shows the button, e.g. at 90
            // degrees the state becomes reverse landscape.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation >= 45 && orientation <= 135) {
                        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                            orientationButton.setVisibility(View.VISIBLE);
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else if (orientation >= 225 && orientation <= 315) {
                        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                            orientationButton.setVisibility(View.VISIBLE);
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
            };
            orientationListener.enable();
        } else {
            orientationButton.setVisibility(View.GONE); // Hide button while auto-rotation is on
        }
        // Values from a recreated activity. The restored resize mode only serves as the default
        // when the preference file has no stored mode.
        if (savedInstanceState != null) {
            resumeWindow = savedInstanceState.getInt(resumeWindowKey);
            resumePositionMs = savedInstanceState.getLong(resumePositionKey);
            resizeMode = savedInstanceState.getInt(playerFullscreenKey);
            playWhenReady = savedInstanceState.getBoolean(playerOnPlayKey);
        }
        playerView.findViewById(R.id.back).setOnClickListener(this::onBackClick);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        // Picture-in-picture needs API 24 or later, the system feature and the player setting; the
        // button stays hidden otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pipSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                    && config.isPipEnabled();
            if (pipSupported) {
                pipButton.setVisibility(View.VISIBLE);
                pipButton.setOnClickListener(this::onPipClick);
            } else {
                pipButton.setVisibility(View.GONE);
            }
        }
        // These views are captured by the lock and unlock lambdas, which switch between the full
        // controls and a lone unlock button.
        FrameLayout controlsContainer = playerView.findViewById(R.id.controls_container);
        View lockOverlay = playerView.findViewById(R.id.lock_overlay);
        ImageButton unlockButton = playerView.findViewById(R.id.exo_unlock);
        ExtendedTimeBar lockedTimeBar = playerView.findViewById(R.id.locked_time_bar);

        playerView.findViewById(R.id.exo_lock).setOnClickListener(v -> lockControls(lockOverlay, controlsContainer, unlockButton, lockedTimeBar, v));
        unlockButton.setOnClickListener(v -> unlockControls(lockOverlay, controlsContainer, unlockButton, lockedTimeBar, v));

        // Overlay fade time scales with the animation factor, e.g. a factor of 0.5 gives 150 ms.
        long fadeOutDuration = (long) (300 * animationScale.factor());
        Runnable onHideBrightness = () -> fadeOutBrightnessOverlay(fadeOutDuration);
        Runnable onHideVolume = () -> fadeOutVolumeOverlay(fadeOutDuration);
        // Whenever the controller is hidden, the system bars are hidden again and both gesture
        // overlays fade out with it.
        playerView.setControllerVisibilityListener((StyledPlayerView.ControllerVisibilityListener) visibility -> {
            if (visibility == View.GONE) {
                hideSystemUi();
                onHideBrightness.run();
                onHideVolume.run();
            }
        });
        playerView.findViewById(R.id.durationText).setOnClickListener(this::onTapToggle);
        // With double-tap seek off, visible rewind and forward buttons are shown instead and seek
        // through the same showSeekOverlay path.
        if (!config.isDoubleTapSeekEnabled()) {
            playerView.findViewById(R.id.rewindAnim).setVisibility(View.VISIBLE);
            playerView.findViewById(R.id.forwardAnim).setVisibility(View.VISIBLE);
            playerView.findViewById(R.id.forwardButton).setOnClickListener(this::onForwardClick);
            playerView.findViewById(R.id.rewindButton).setOnClickListener(this::onRewindClick);
        }
        // The gesture overlays are wired when either feature is on; each swipe and double-tap
        // handler checks its own setting again, so one feature can work without the other.
        if (config.isGestureControlEnabled() || config.isDoubleTapSeekEnabled()) {
            // Brightness (Left side)
            // Initial visibility
            brightnessOverlay.setVisibility(View.GONE);
            // The slider runs from 0 to 10, so the current screen brightness is scaled by ten;
            // moving the slider calls updateBrightness, which writes the window brightness.
            brightnessSlider.setValue(PlayerUtils.getScreenBrightness(this) * 10);
            brightnessSlider.addOnChangeListener((slider, value, fromUser) -> updateBrightness(slider, value, fromUser));
            volumeOverlay.setVisibility(View.GONE);
            // Volume Control
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Current stream volume as a share of the maximum, scaled to the slider's 0–10 range,
            // e.g. 7 of 15 gives about 4.67.
            volumeSlider.setValue(((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume) * 10);
            volumeSlider.addOnChangeListener((slider, value, fromUser) -> updateVolume(maxVolume, audioManager, slider, value, fromUser));
            final GestureDetector brightnessDetector =
                    new GestureDetector(ExoPlayerView.this, new GestureListener() {

                        @Override
                        public boolean onDoubleTap(@NonNull MotionEvent e) {
                            onDoubleTapSeek(false, e);
                            return super.onDoubleTap(e);
                        }

                        @Override
                        public void onVerticalSwipe(float percent) {
                            if (!controlsLocked && config.isGestureControlEnabled()) {
                                // A swipe percent becomes a slider step of percent/100, e.g. 50
                                // adds 0.5, clamped to 0–10. Setting the value fires the change
                                // listener, which applies the brightness.
                                brightnessSlider.setValue(MathUtils.clamp(brightnessSlider.getValue() + percent / 100F, 0, 10));
                                if (brightnessOverlay.getVisibility() != View.VISIBLE) {
                                    brightnessOverlay.setVisibility(View.VISIBLE);
                                }
                                // Full alpha is required because fadeOutBrightnessOverlay only
                                // starts its fade when alpha is exactly 1.
                                brightnessOverlay.setAlpha(1f);
                            }
                        }

                        @Override
                        public boolean onSingleTapUp(@NonNull MotionEvent e) {
                            toggleControlsAnimation();
                            return super.onSingleTapUp(e);
                        }
                    });
            // The left half of the screen handles brightness swipes and double-tap rewind. The
            // touch listener returns true so every event reaches the brightnessDetector.
            playerView.findViewById(R.id.brightnessGestureOverlay).setClickable(true);
            playerView.findViewById(R.id.brightnessGestureOverlay).
                    setOnTouchListener(
                            (v, event) -> {
                                brightnessDetector.onTouchEvent(event);
                                v.performClick();
                                return true;
                            });
            // The right half mirrors the left: vertical swipes change volume and a double tap
            // seeks forward.
            final GestureDetector volumeDetector =
                    new GestureDetector(ExoPlayerView.this, new GestureListener() {

                        @Override
                        public boolean onDoubleTap(@NonNull MotionEvent e) {
                            onDoubleTapSeek(true, e);
                            return super.onDoubleTap(e);
                        }

                        @Override
                        public void onVerticalSwipe(float percent) {
                            if (!controlsLocked && config.isGestureControlEnabled()) {
                                volumeSlider.setValue(MathUtils.clamp(volumeSlider.getValue() + percent / 100F, 0, 10));
                                if (volumeOverlay.getVisibility() != View.VISIBLE) {
                                    volumeOverlay.setVisibility(View.VISIBLE);
                                }
                                volumeOverlay.setAlpha(1f);
                            }
                        }

                        @Override
                        public boolean onSingleTapUp(@NonNull MotionEvent e) {
                            toggleControlsAnimation();
                            return super.onSingleTapUp(e);
                        }
                    });
            // Clickable and always returning true, so the overlay keeps the whole gesture and the
            // detector sees every event.
            playerView.findViewById(R.id.volumeGestureOverlay).setClickable(true);
            playerView.findViewById(R.id.volumeGestureOverlay).
                    setOnTouchListener(
                            (v, event) -> {
                                volumeDetector.onTouchEvent(event);
                                v.performClick();
                                return true;
                            });
        }
        // Episode navigation
        nextEpisodeButton = playerView.findViewById(R.id.exo_next_episode);
        nextEpisodeButton.setOnClickListener(this::onNextEpisodeClick);
        prevEpisodeButton = playerView.findViewById(R.id.exo_prev_episode);
        prevEpisodeButton.setOnClickListener(this::onPrevEpisodeClick);


        // Get intent
        final Intent intent = getIntent();
        final String intentAction = intent.getAction();
        final String intentType = intent.getType();
        // Only the standard VIEW action or the custom VIEW action string starts playback; any
        // other action shows the error dialog, whose dismissal ends the activity.
        if (Intent.ACTION_VIEW.equals(intentAction) || "com.dorteza.animex.player.action.VIEW".equals(intentAction)) {
            String url = getIntent().getData().toString();
            HashMap<String, String> headers = new HashMap<>();
            // parse intent header
            if (intent.hasExtra("headers")) {
                // Headers arrive as a flat array of alternating names and values, e.g.
                // ["a","1","b","2","c"] gives {a=1, b=2}; an unpaired last name is dropped by the
                // i + 1 < n check.
                String[] entries = intent.getStringArrayExtra("headers");
                if (entries != null) {
                    for (int i = 0, n = entries.length; i < n; ++i) {
                        if (i + 1 < n) {
                            headers.put(entries[i], entries[++i]);
                        }
                    }
                }
            }
            // StreamSource carries the URL and headers to PlayerUtils.createDataSourceFactory in
            // startPlayback.
            streamSource = new StreamSource(url, headers);
            // default the video type to mp4, change to m3u8 if necessary
            videoType = VideoStreamType.CONTAINER;
            // Only the MIME type "video/m3u8" selects M3U8 here; DASH is never chosen on this
            // path.
            if ("video/m3u8".equals(intentType)) {
                videoType = VideoStreamType.M3U8;
            }
            // prefer anime title and episode, fall back to android.intent.extra.TEXT, then "title"
            if (intent.hasExtra("anime_title") && intent.hasExtra("episode")) {
                animeTitle = intent.getStringExtra("anime_title");
                episodeName = intent.getStringExtra("episode");
            } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                animeTitle = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else if (intent.hasExtra("title")) {
                animeTitle = intent.getStringExtra("title");
            }
            // An exception here, such as an unparsable "episodes" string, shows the error dialog
            // and returns before any playback is set up.
            try {
                primaryKey = intent.getStringExtra("primary_key");
                selectedServer = intent.getStringExtra("selected_server");
                selectedQuality = intent.getStringExtra("selected_quality");
                episodes = new JSONArray(intent.getStringExtra("episodes"));
                isMovie = intent.getBooleanExtra("is_movie", false);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.playback_error));
                return;
            }

            titleTextView.setText(animeTitle);
            ratioTextView = playerView.findViewById(R.id.ratioTextView);
            resolutionTextView = playerView.findViewById(R.id.resolutionTextView);
            bitrateTextView = playerView.findViewById(R.id.bitrateTextView);
            // The ratio, resolution and bitrate views are found only on this path, so
            // onRenderedFirstFrame relies on this branch having run.
            if (!config.isStatsEnabled()) {
                ratioTextView.setVisibility(View.GONE);
                resolutionTextView.setVisibility(View.GONE);
                bitrateTextView.setVisibility(View.GONE);
            }else {
                ratioTextView.setSelected(true); // for marquee effect
            }

            // The stored resize mode wins over the one from a restored bundle, which only acts as
            // the default.
            resizeMode = prefs.getInt("isFullscreen", resizeMode);

            // Same mode mapping as onResizeClick: 1 zooms, 2 stretches to fill and any other value
            // fits.
            switch (resizeMode) {
                case 1:
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
                case 2:
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                default:
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }

            resizeButton.setOnClickListener(this::onResizeClick);
            if (config.isInfoEnabled()) {
                ImageButton infoButton = playerView.findViewById(R.id.exo_info);
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(this::onInfoClick);
            }
            qualityButton.setOnClickListener(this::onQualityClick);
            // get episode list
            if (episodes != null && episodes.length() > 0) {
                try {
                    // Builds one label per entry, e.g. {"episode":"3","type":"dub"} gives the
                    // episode word followed by "3 dub". Parsing stops at the first bad entry, so
                    // only the labels before it are shown.
                    for (int i = 0; i < episodes.length(); i++) {
                        JSONObject episode = episodes.getJSONObject(i);
                        if (episode.has("type")) {
                            episodeLabels.add(String.format(Locale.ENGLISH, "%s %s %s", getString(R.string.episode), episode.getString("episode"), episode.getString("type")));
                        } else {
                            episodeLabels.add(String.format(Locale.ENGLISH, "%s %s", getString(R.string.episode), episode.getString("episode")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (episodeLabels.size() > 0) {
                    episodeSpinner.setVisibility(View.VISIBLE);
                    // Set the custom adapter to the spinner
                    EpisodeAdapter adapter = new EpisodeAdapter(ExoPlayerView.this, R.layout.episode_spinner_item, episodeLabels);
                    episodeSpinner.setAdapter(adapter);
                    // search for current episode index
                    if (currentEpisodeIndex == -1) {
                        findCurrentEpisodeIndex();
                    }
                    // Set the current episode in the spinner
                    episodeSpinner.setSelection(currentEpisodeIndex);
                    // Only a position different from currentEpisodeIndex loads an episode. The
                    // initial setSelection and the one in onStreamReady happen after
                    // currentEpisodeIndex is set, so their callbacks reload nothing.
                    episodeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                            if (position != currentEpisodeIndex) {
                                try {
                                    JSONObject episodeJson = episodes.getJSONObject(position);
                                    loadEpisode(episodeJson.getString("episode"), episodeJson.optString("type"), position);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(android.widget.AdapterView<?> parent) {
                            // Do nothing
                        }
                    });
                }
            }
            // Starts playback of the intent's stream even when no episode list was given.
            startPlayback();
        } else {
            showErrorDialog(getString(R.string.playback_error));
        }
    }

    /**
     * Ignored while locked, before a player exists, or when double-tap seek is off, since the
     * detectors also run for swipe-only gesture setups.
     */
    void onDoubleTapSeek(boolean forward, MotionEvent motionEvent) {
        if (controlsLocked || !playerReady || !config.isDoubleTapSeekEnabled()) {
            return;
        }
        showSeekOverlay(forward, motionEvent);
    }

    /**
     * Each call adds one seek step and posts one seek relative to the player's position at that
     * moment. The text shows the running total, e.g. with 10-second steps three quick taps show
     * +10, +20 and +30 and make three 10-second seeks. After 850 ms the indicator hides and the
     * count returns to zero.
     */
    @SuppressLint("SetTextI18n")
    private void showSeekOverlay(boolean forward, MotionEvent motionEvent) {
        MaterialCardView cardView;
        TextView textView;
        if (forward) {
            cardView = forwardCard;
            textView = forwardTextView;
            forwardSeekCount++;
            textView.setText("+" + (config.getSeekSeconds() * forwardSeekCount));
            mainHandler.post(this::seekForward);

        } else {
            cardView = rewindCard;
            textView = rewindTextView;
            rewindSeekCount++;
            textView.setText("-" + (config.getSeekSeconds() * rewindSeekCount));
            mainHandler.post(this::seekBackward);
        }
        // Button presses pass a null MotionEvent here, while double taps pass the event that
        // triggered them.
        PlayerUtils.showSeekIndicator(playerView, cardView, textView, motionEvent, forward);
        if (forward) {
            forwardTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PlayerUtils.hideSeekIndicator(mainHandler, cardView, textView);
                    forwardSeekCount = 0;
                }
            }, 850L);
        } else {
            rewindTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PlayerUtils.hideSeekIndicator(mainHandler, cardView, textView);
                    rewindSeekCount = 0;
                }
            }, 850L);
        }
    }

    /**
     * Offset is the configured seconds converted to milliseconds and added to the current
     * position.
     */
    private void seekForward() {
        player.seekTo(player.getCurrentPosition() + config.getSeekSeconds() * 1000L);
    }

    private void seekBackward() {
        player.seekTo(player.getCurrentPosition() - config.getSeekSeconds() * 1000L);
    }

    /**
     * The button path shares the double-tap overlay and counting but needs only playerReady, not
     * the double-tap setting.
     */
    private void onForwardClick(View v) {
        if (playerReady) {
            showSeekOverlay(true, null);
        }
    }

    private void onRewindClick(View v) {
        if (playerReady) {
            showSeekOverlay(false, null);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Zeroing the position makes createPlayer keep zero, because only a stored position at or
     * below the current one replaces it.
     */
    private void onStartOverClick(DialogInterface dialog, int which) {
        resumePositionMs = 0L;
        createPlayer();
        dialog.dismiss();
    }

    /**
     * Keeps the position startPlayback loaded, so createPlayer starts near the stored point.
     */
    private void onResumeClick(DialogInterface dialog, int which) {
        createPlayer();
        dialog.dismiss();
    }

    /**
     * Dismissing the error dialog, by its button or by cancelling, ends the activity.
     */
    private void finishActivity(DialogInterface dialog) {
        finish();
    }

    /**
     * Only transient and permanent focus loss pause playback; other focus changes, including a
     * gain, are ignored and nothing resumes automatically.
     */
    private void onAudioFocusChange(int focusChange) {
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS) && playerReady) {
            player.pause();
        }
    }

    /**
     * Reads the position before releasing the player, and builds the resume key from the current
     * episodeName. loadEpisode therefore calls this before onStreamReady switches episodeName, so
     * the old episode's position is stored.
     */
    private void release() {
        playWhenReady = player.getPlayWhenReady();
        resumePositionMs = player.getCurrentPosition();
        duration = 0F;
        // check save episode or not
        if (playbackState == Player.STATE_ENDED) {
            ResumeStore.getInstance(this).remove(buildResumeKey("playbackPosition"));
        } else if (resumePositionMs > 0) {
            ResumeStore.getInstance(this).putPosition(buildResumeKey("playbackPosition"), resumePositionMs);
        }
        if (mediaSession != null) mediaSession.release();
        player.release();
        CacheManager.getInstance(this).release();
        // Cleared so the next player builds its quality menu again on its first READY state.
        qualityMenu = null;
    }
    // region: start playback

    private void loadEpisode(String episode, String epType, int episodeIndex) {
        // The old player is released only if one exists, and the position is zeroed so
        // startPlayback looks up the stored position of the new episode.
        if (playerReady) {
            release();
        }
        resumePositionMs = 0L;
        // Without a resolver nothing happens. The buttons are disabled so no second request starts
        // until the callback answers.
        if (StreamResolverHolder.resolver != null) {
            // disable next and previous button
            nextEpisodeButton.setEnabled(false);
            prevEpisodeButton.setEnabled(false);
            loadingIndicator.setVisibility(View.VISIBLE);
            try {
                // Arguments after the callback are primaryKey, the episode name, selectedQuality
                // and selectedServer, in that order.
                StreamResolverHolder.resolver.loadEpisode(new StreamCallback() {
                    @Override
                    public void onError(@Nullable String error) {
                        // Uses the resolver's message when given, else the generic playback error;
                        // the dialog ends the activity when dismissed.
                        if (error != null) {
                            showErrorDialog(error);
                        } else {
                            showErrorDialog(getString(R.string.playback_error));
                        }
                        // enable next and previous button
                        nextEpisodeButton.setEnabled(true);
                        prevEpisodeButton.setEnabled(true);
                    }

                    @Override
                    public void onStreamReady(
                            @Nullable String url,
                            boolean isM3u8,
                            @Nullable String quality,
                            @Nullable Map<String, String> headers,
                            @Nullable String serverName) {
                        // A callback without a URL is handled like an error with no message.
                        if (url == null) {
                            onError(null);
                            return;
                        }
                        if (headers == null) {
                            headers = new HashMap<>();
                        }
                        streamSource = new StreamSource(url, headers);
                        videoType = isM3u8 ? VideoStreamType.M3U8 : VideoStreamType.CONTAINER;
                        // The index is set before setSelection so the spinner listener sees no
                        // change and does not load the episode again.
                        currentEpisodeIndex = episodeIndex;
                        episodeSpinner.setSelection(currentEpisodeIndex);
                        episodeType = epType;
                        episodeName = episode;
                        Log.d(TAG, String.format(Locale.ENGLISH, "currentEpisodeIndex=%d , episode=%s , epType=%s ", currentEpisodeIndex, episodeName, episodeType));
                        // episodeName is updated just above, so startPlayback looks up the stored
                        // position of the new episode.
                        startPlayback();
                        // enable next and previous button
                        nextEpisodeButton.setEnabled(true);
                        prevEpisodeButton.setEnabled(true);
                    }
                }, primaryKey, episode, selectedQuality, selectedServer);

            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.episode_load_error));
            }
        }
    }

    /**
     * Prepares everything createPlayer needs for the current streamSource and videoType, then
     * either builds the player at once or asks the user whether to resume.
     */
    private void startPlayback() {
        applyFullscreenMargins();
        // Zero means no position is known yet, so the stored one for this primaryKey and
        // episodeName is fetched.
        if (resumePositionMs == 0L) {
            resumePositionMs = ResumeStore.getInstance(this).getPosition(buildResumeKey("playbackPosition"));
        }
        ImageButton customActionButton = playerView.findViewById(R.id.custom_action_button);

        // The custom action button is offered only for CONTAINER streams and only when the setting
        // allows it.
        if (config.isCustomActionEnabled() && videoType == VideoStreamType.CONTAINER) {
            customActionButton.setVisibility(View.VISIBLE);
            customActionButton.setOnClickListener(view -> onCustomButtonClick(view));
        } else {
            customActionButton.setVisibility(View.GONE);
        }
        // Reads go through the shared SimpleCache first and fall back to an upstream source built
        // from streamSource's URL and headers.
        SimpleCache cache = CacheManager.getInstance(this).getCache();
        DataSource.Factory upstreamFactory = PlayerUtils.createDataSourceFactory(null, streamSource);
        cacheDataSourceFactory = new CacheDataSource.Factory();
        cacheDataSourceFactory.setCache(cache);
        cacheDataSourceFactory.setUpstreamDataSourceFactory(upstreamFactory);

        String mimeType;
        // Same MIME mapping as in onQualitySelected; a new stream type must be added to both
        // switches.
        switch (videoType) {
            case DASH:
                mimeType = "application/dash+xml";
                break;
            case M3U8:
                mimeType = "application/x-mpegURL";
                break;
            default:
                mimeType = "application/mp4";
        }
        mediaItem =
                new MediaItem.Builder()
                        .setUri(streamSource.getUrl())
                        .setMimeType(mimeType)
                        .build();
        actionButton.setOnClickListener(view -> onPlaceholderClick(view));
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setMinVideoSize(C.SELECTION_FLAG_DEFAULT,
                                C.SELECTION_FLAG_DEFAULT));
        // ask if want to resume or use previous position
        // start at timestamp
        if (resumePositionMs == 0L || config.autoResume()) {
            // Plays at once when there is no stored position or auto-resume is on; otherwise the
            // dialog's buttons call createPlayer.
            createPlayer();
        } else {
            // Splits the position into hours, minutes and seconds, e.g. 3,725,000 ms gives 1 hour,
            // 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as "01:02:05".
            String timestamp = String.format(
                    Locale.ENGLISH,
                    "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(resumePositionMs),
                    TimeUnit.MILLISECONDS.toMinutes(resumePositionMs) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(resumePositionMs)),
                    TimeUnit.MILLISECONDS.toSeconds(resumePositionMs) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(resumePositionMs))
            );

            // Not cancelable, so one of the two buttons must be chosen and each path leads to
            // createPlayer.
            new AlertDialog.Builder(this, R.style.resume_dialog)
                    .setTitle(getString(R.string.resume_from, timestamp))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.resume), this::onResumeClick)
                    .setNegativeButton(getString(R.string.start_over), this::onStartOverClick)
                    .show();
        }
    }

    /**
     * Builds the player from the factory and track selector prepared by startPlayback, so it must
     * only run after startPlayback.
     */
    private void createPlayer() {
        hideSystemUi();
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory))
                .setTrackSelector(trackSelector)
                .build();
        player.setPlayWhenReady(true);
        player.setPlaybackParameters(playbackParameters);
        player.setMediaItem(mediaItem);
        player.prepare();
        // A stored position at or below the one in hand wins, moved back 5 ms; e.g. stored 90,000
        // and current 90,000 gives 89,995. A larger stored value, as after "start over", leaves
        // the current one alone.
        long savedPosition = ResumeStore.getInstance(this).getPosition(buildResumeKey("playbackPosition"));
        if (savedPosition <= resumePositionMs) {
            resumePositionMs = Math.max(0, savedPosition - 5);
        }
        player.seekTo(resumePositionMs);
        playerView.setPlayer(player);
        // enable media session
        try {
            // Exposes the player to media buttons through a media session; a failure only shows a
            // toast and playback goes on.
            ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);
            mediaSession = new MediaSessionCompat(this, "Player", mediaButtonReceiver, null);
            MediaSessionConnector mediaSessionConnector = new MediaSessionConnector(mediaSession);
            mediaSessionConnector.setPlayer(player);
            mediaSession.setActive(true);
        } catch (Exception e) {
            PlayerUtils.showErrorToast(e.toString(), this);
        }
        // The listener and playerReady are set last, so guarded handlers only see a player that is
        // prepared and attached to the view.
        player.addListener(this);
        playerReady = true;
    }

    /**
     * Reached only through the custom action button, which startPlayback shows for CONTAINER
     * streams.
     */
    private void onCustomButtonClick(View view) {
        // action on custom button click
        showNoActionMessage();
    }

    private void onPlaceholderClick(View view) {
        // placeholder for action
        PlayerUtils.showToast("No action", this);
    }

    private void showNoActionMessage() {
        PlayerUtils.showToast("No action", this);
    }

    private void showUnavailableMessage() {
        PlayerUtils.showToast("No action", this);
    }

    /**
     * Called on a player's first READY state. Item 94 is a header in group 0; qualities go in
     * group 1 with ids 1..n, in the HashMap's key order.
     */
    private void showQualityMenu() {
        qualityMenu = new PopupMenu(this, qualityButton);
        Menu menu = qualityMenu.getMenu();
        if (StreamResolverHolder.resolver != null) {
            // header item (id 94) outside the checkable quality group
            menu.add(0, 94, 0, getString(R.string.quality));
            HashMap<String, String> qualityUrls = StreamResolverHolder.resolver.getQualityUrls(selectedServer);
            // With one quality or none, the button is hidden; qualityMenu still holds the
            // header-only menu, so it is not built again for this player.
            if (qualityUrls != null && qualityUrls.size() > 1) {
                qualityButton.setVisibility(View.VISIBLE);
                int itemCount = 1;
                MenuItem selectedItem = null;
                for (String quality : qualityUrls.keySet()) {
                    menu.add(1, itemCount, 0, quality);
                    if (quality.equals(selectedQuality)) selectedItem = menu.findItem(itemCount);
                    itemCount++;
                }
                // Group 1 is exclusive-checkable, so checking one quality clears the others; the
                // one equal to selectedQuality starts checked.
                menu.setGroupCheckable(1, true, true);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
                qualityMenu.setOnMenuItemClickListener(
                        item -> {
                            return onQualitySelected(qualityUrls, item);
                        });
            } else {
                qualityButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping the header returns false. Otherwise the same player gets a new media item for the
     * chosen URL and seeks back to where it was, keeping the current videoType's MIME type and the
     * data source factory from startPlayback.
     */
    private boolean onQualitySelected(HashMap<String, String> qualityUrls, MenuItem item) {
        if (item.getItemId() == 94) return false;
        resumePositionMs = player.getCurrentPosition();
        item.setChecked(true);
        String quality = item.getTitle().toString();
        String url = qualityUrls.get(quality);
        String mimeType;
        switch (videoType) {
            case DASH:
                mimeType = "application/dash+xml";
                break;
            case M3U8:
                mimeType = "application/x-mpegURL";
                break;
            default:
                mimeType = "application/mp4";
        }
        mediaItem =
                new MediaItem.Builder()
                        .setUri(url)
                        .setMimeType(mimeType)
                        .build();
        player.setMediaItem(mediaItem);
        player.prepare();
        if (resumePositionMs > 0) {
            player.seekTo(resumePositionMs);
        }
        Log.d(TAG, "change quality to " + quality);
        return true;
    }
    // endregion

    // region: button listeners

    private void onResizeClick(View view) {
        // Cycles 0 → 1 → 2 → 0, i.e. fit, zoom, fill, fit, and stores the mode so later sessions
        // use it.
        resizeMode = resizeMode < 2 ? resizeMode + 1 : 0;
        switch (resizeMode) {
            case 1:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;
            case 2:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            default:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
        prefsEditor.putInt("isFullscreen", resizeMode).apply();
    }

    private void onInfoClick(View view) {
        showUnavailableMessage();
    }

    /**
     * Does nothing until the first READY state has built the menu.
     */
    private void onQualityClick(View view) {
        if (qualityMenu != null) {
            qualityMenu.show();
        }
    }

    /**
     * playWhenReady here holds whether playback was running before the tap: true pauses, false
     * plays. onIsPlayingChanged then sets the icon again for the new state when not buffering.
     */
    private void onPlayPauseClick(View view) {
        if (playerReady) {
            playWhenReady = player.isPlaying();
            if (playPauseButton.getDrawable() != null && playPauseButton.getDrawable() instanceof Animatable) {
                ((Animatable) playPauseButton.getDrawable()).start();
            }
            if (playWhenReady) {
                Glide.with(this).load(R.drawable.ic_pause).into(playPauseButton);
                player.pause();
            } else {
                Glide.with(this).load(R.drawable.ic_play).into(playPauseButton);
                player.play();
            }
        }
    }

    /**
     * Acts only once a player exists. E.g. at index 4 of five entries, 5 < 5 fails and nothing
     * loads.
     */
    private void onNextEpisodeClick(View view) {
        if (!playerReady) return;
        if (currentEpisodeIndex == -1) {
            findCurrentEpisodeIndex();
        }
        if (currentEpisodeIndex + 1 < episodes.length()) {
            try {
                JSONObject episode = episodes.getJSONObject(currentEpisodeIndex + 1);
                loadEpisode(episode.getString("episode"), episode.optString("type"), currentEpisodeIndex + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors onNextEpisodeClick: finds the index if needed and loads the previous entry when the
     * index is above zero.
     */
    private void onPrevEpisodeClick(View view) {
        if (currentEpisodeIndex == -1) {
            findCurrentEpisodeIndex();
        }
        if (currentEpisodeIndex - 1 >= 0) {
            try {
                JSONObject episode = episodes.getJSONObject(currentEpisodeIndex - 1);
                loadEpisode(episode.getString("episode"), episode.optString("type"), currentEpisodeIndex - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes to onBackPressed, which also removes the task.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onTapToggle(View view) {
        toggleControlsAnimation();
    }

    /**
     * Linear scan for the first entry whose "episode" equals episodeName. An entry that fails to
     * parse is skipped; with no match the index stays -1.
     */
    private void findCurrentEpisodeIndex() {
        for (int i = 0; i < episodes.length(); i++) {
            try {
                JSONObject episodeJson;
                episodeJson = episodes.getJSONObject(i);
                if (episodeName.equals(episodeJson.getString("episode"))) {
                    currentEpisodeIndex = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * E.g. primaryKey "abc", episode "7" and suffix "playbackPosition" give
     * "abc_7_playbackPosition"; a null part is joined as the text "null".
     */
    private String buildResumeKey(String suffix) {
        return primaryKey + "_" + episodeName + "_" + suffix;
    }

    /**
     * Hiding fades the scrim, slides the bottom bar and time down and the top bar up by 128, then
     * hides the controller; showing calls showController first so the views are visible, then
     * plays the same animations backwards. translationY takes pixels, so the 128 is used as
     * pixels.
     */
    private void toggleControlsAnimation() {
        final long animDurationMs = (long) (200 * animationScale.factor());
        final float translationYDp = 128;

        Interpolator overshootInterpolator = AnimationUtils.loadInterpolator(this,
                R.anim.controls_interpolator);

        float topStart = 0f;
        float topEnd = translationYDp;
        float bottomStart = 0f;
        float bottomEnd = translationYDp;
        float alphaStart = 1f;
        float alphaEnd = 0f;
        // In picture-in-picture mode taps leave the controls alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInPictureInPictureMode()) {
            return;
        }
        if (playerView.isControllerFullyVisible()) {
            // Hide animation ── hide top & bottom bars
            ObjectAnimator.ofFloat(playerView.findViewById(R.id.controls_scrim),
                            "alpha",
                            alphaStart,
                            alphaEnd)
                    .setDuration(animDurationMs)
                    .start();
            ObjectAnimator bottomBarAnimator = ObjectAnimator.ofFloat(playerView.findViewById(R.id.exo_bottom_bar),
                    "translationY",
                    bottomStart,
                    bottomEnd);
            bottomBarAnimator.setInterpolator(overshootInterpolator);
            bottomBarAnimator.setDuration(animDurationMs);
            bottomBarAnimator.start();

            ObjectAnimator timeAnimator = ObjectAnimator.ofFloat(playerView.findViewById(R.id.exo_time),
                    "translationY",
                    bottomStart,
                    bottomEnd);
            timeAnimator.setInterpolator(overshootInterpolator);
            timeAnimator.setDuration(animDurationMs);
            timeAnimator.start();

            ObjectAnimator topBarAnimator = ObjectAnimator.ofFloat(playerView.findViewById(R.id.exo_top_bar),
                    "translationY",
                    topStart,
                    -topEnd);
            topBarAnimator.setInterpolator(overshootInterpolator);
            topBarAnimator.setDuration(animDurationMs);
            topBarAnimator.start();

            // The controller is hidden only after the slide finishes, so the bars stay visible
            // while they move.
            playerView.postDelayed(this::hideControllerDelayed, animDurationMs);
        } else {
            // Show animation ── show top & bottom bars
            applyFullscreenMargins();

            // Margins are reapplied first so the controls appear clear of the cutout for the
            // current orientation.
            playerView.showController();

            ObjectAnimator.ofFloat(playerView.findViewById(R.id.controls_scrim),
                            "alpha",
                            alphaEnd,
                            alphaStart)
                    .setDuration(animDurationMs)
                    .start();

            // Bottom bars slide up, top bar slides down
            ObjectAnimator bottomBarAnimator = ObjectAnimator.ofFloat(playerView.findViewById(R.id.exo_bottom_bar),
                    "translationY",
                    bottomEnd,
                    bottomStart);
            bottomBarAnimator.setInterpolator(overshootInterpolator);
            bottomBarAnimator.setDuration(animDurationMs);
            bottomBarAnimator.start();

            ObjectAnimator timeAnimator = ObjectAnimator.ofFloat(playerView.findViewById(R.id.exo_time),
                    "translationY",
                    bottomEnd,
                    bottomStart);
            timeAnimator.setInterpolator(overshootInterpolator);
            timeAnimator.setDuration(animDurationMs);
            timeAnimator.start();

            ObjectAnimator topBarAnimator = ObjectAnimator.ofFloat(playerView.findViewById(R.id.exo_top_bar),
                    "translationY",
                    -topEnd,
                    topStart);
            topBarAnimator.setInterpolator(overshootInterpolator);
            topBarAnimator.setDuration(animDurationMs);
            topBarAnimator.start();
        }
    }

    private void onPipClick(View view) {
        enterPictureInPicture();
    }

    /**
     * Hides the full controls and their overlay and leaves only the unlock button; controlsLocked
     * also makes swipes and double taps do nothing.
     */
    private void lockControls(View overlay, FrameLayout container, ImageButton unlockButton, ExtendedTimeBar timeBar, View view) {
        controlsLocked = true;
        overlay.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        unlockButton.setVisibility(View.VISIBLE);
        timeBar.setForceDisabled(true);
    }

    /**
     * Undoes lockControls step by step and lets the swipe and double-tap handlers act again.
     */
    private void unlockControls(View overlay, FrameLayout container, ImageButton unlockButton, ExtendedTimeBar timeBar, View view) {
        controlsLocked = false;
        overlay.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        unlockButton.setVisibility(View.GONE);
        timeBar.setForceDisabled(false);
    }

    /**
     * Switches between landscape and portrait. Reverse landscape, which only the sensor listener
     * sets, also moves to landscape.
     */
    private void toggleOrientation(View view) {
        screenOrientation = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(screenOrientation);
    }

    /**
     * API 26 and later use pipAspectRatio; API 24–25 enter without parameters. Exceptions are only
     * logged.
     */
    private void enterPictureInPicture() {
        if (!pipSupported) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setAspectRatio(pipAspectRatio)
                        .build();
                this.enterPictureInPictureMode(params);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.enterPictureInPictureMode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region: gesture detection

    private void updateVolume(int maxVolume,
                              AudioManager audioManager,
                              Slider slider,
                              float value,
                              boolean fromUser) {
        // Maps the 0–10 slider back to a stream index, truncating, e.g. 4.67 of 10 with a maximum
        // of 15 gives 7. Flag 0 shows no system volume panel.
        int volume = (int) ((value / 10f) * maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        // Every change starts a new Timer; its callback runs off the main thread, so the fade is
        // posted to mainHandler after 3 seconds.
        Timer volumeTimer = new Timer();
        volumeTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.post(() -> fadeOutVolumeOverlay((long) (300L * animationScale.factor())));
                    }
                },
                3000L);
    }

    private void updateBrightness(Slider slider, float value, boolean fromUser) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Changes only this window's brightness, passing the slider value divided by ten to
        // PlayerUtils.toScreenBrightness; the system setting is left alone.
        layoutParams.screenBrightness = PlayerUtils.toScreenBrightness(value / 10, false);
        getWindow().setAttributes(layoutParams);
        Timer brightnessTimer = new Timer();
        brightnessTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.post(() -> fadeOutBrightnessOverlay((long) (300L * animationScale.factor())));
                    }
                },
                3000L);
    }

    /**
     * Starts only at full alpha, so repeated calls during a fade do nothing; after the fade the
     * overlay is set to GONE. A new swipe sets alpha back to 1 and makes it fadeable again.
     */
    private void fadeOutVolumeOverlay(long fadeOutDuration) {
        if (volumeOverlay.getAlpha() == 1f) {
            ObjectAnimator.ofFloat(volumeOverlay, "alpha", 1f, 0f).setDuration(fadeOutDuration).start();

            mainHandler.postDelayed(
                    () -> {
                        hideVolumeOverlay();
                    },
                    fadeOutDuration);
        }
    }

    /**
     * Same rule as the volume fade: only a fully opaque overlay fades, and it is set to GONE once
     * the fade time has passed.
     */
    private void fadeOutBrightnessOverlay(long fadeOutDuration) {
        if (brightnessOverlay.getAlpha() == 1f) {
            ObjectAnimator.ofFloat(brightnessOverlay, "alpha", 1f, 0f)
                    .setDuration(fadeOutDuration)
                    .start();

            mainHandler.postDelayed(
                    () -> {
                        hideBrightnessOverlay();
                    },
                    fadeOutDuration);
        }
    }


    // endregion

    // region: Controls controller

    private void hideVolumeOverlay() {
        // Layout margins are reapplied after the overlay leaves, keeping the controls clear of the
        // cutout.
        volumeOverlay.setVisibility(View.GONE);
        applyFullscreenMargins();
    }

    /**
     * Posted by toggleControlsAnimation so the controller hides only after its slide-out has run.
     */
    private void hideControllerDelayed() {
        playerView.hideController();
    }

    private void hideBrightnessOverlay() {
        brightnessOverlay.setVisibility(View.GONE);
        applyFullscreenMargins();
    }

    /**
     * Called again on create, on resume, when the controller hides and before each player is
     * built, since the system can reveal the bars in between.
     */
    private void hideSystemUi() {
        // immersive sticky, fullscreen, hidden navigation, layout behind system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Keeps controls and overlays clear of a display cutout: in landscape the cutout size becomes
     * the start and end margins, in portrait the top margin, e.g. 80 px gives 80 px on both sides
     * or 80 px on top.
     */
    private void applyFullscreenMargins() {
        if (notchHeight == 0) return;   // not needed → do nothing

        int orientation = getResources().getConfiguration().orientation;

        // Controls frame – top margin in portrait, horizontal margins in landscape
        FrameLayout controlsFrame = playerView.findViewById(R.id.exo_controls_frame);
        ViewGroup.MarginLayoutParams controlsLp = (ViewGroup.MarginLayoutParams) controlsFrame.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlsLp.topMargin = 0;
            controlsLp.setMarginStart(notchHeight);   // left side
            controlsLp.setMarginEnd(notchHeight);    // right side
        } else {
            controlsLp.topMargin = notchHeight;       // under the notch
            controlsLp.setMarginStart(0);
            controlsLp.setMarginEnd(0);
        }


        controlsFrame.setLayoutParams(controlsLp);
        View loadingView = playerView.findViewById(R.id.loading_progress_bar);
        // In portrait the loading indicator shifts by the cutout size plus 8 dp; in landscape it
        // is not shifted.
        loadingView.setTranslationX(PlayerUtils.toTranslation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 0
                : notchHeight + PlayerUtils.dpToPx(8)));

        // Brightness overlay – end margin in landscape
        ViewGroup.MarginLayoutParams brightnessLp = (ViewGroup.MarginLayoutParams) brightnessOverlay.getLayoutParams();
        // Both overlays get an end margin equal to the cutout size in landscape only.
        brightnessLp.setMarginEnd(orientation == Configuration.ORIENTATION_LANDSCAPE ? notchHeight : 0);
        brightnessOverlay.setLayoutParams(brightnessLp);

        // Volume overlay – end margin in landscape
        ViewGroup.MarginLayoutParams volumeLp = (ViewGroup.MarginLayoutParams) volumeOverlay.getLayoutParams();
        volumeLp.setMarginEnd(orientation == Configuration.ORIENTATION_LANDSCAPE ? notchHeight : 0);
        volumeOverlay.setLayoutParams(volumeLp);
    }

    // endregion

    // region: Player Event Listeners

    @Override
    public void onPlaybackStateChanged(int state) {
        // The state is stored for release, which uses STATE_ENDED to decide whether to keep the
        // resume position.
        playbackState = state;


        if (state == Player.STATE_READY) {
            // Started on this player's first ready only; a later one (after a seek or a rebuffer)
            // keeps a pause the user made.
            if (duration == 0F) player.play();
            // remember the duration
            if (duration == 0F) duration = player.getDuration();
            // Builds the quality menu once per player, on its first READY state.
            if (qualityMenu == null) {
                showQualityMenu();
            }
        }

        // Set after the READY handling and read by onIsPlayingChanged, which skips its update
        // while this is true.
        isBuffering = state == Player.STATE_BUFFERING;


        // At the end the episode is marked seen, and with auto-play on a visible next button is
        // clicked, which goes through the same guards as a user tap.
        if (state == Player.STATE_ENDED) {
            StreamResolver resolver = StreamResolverHolder.resolver;
            if (resolver != null) {
                resolver.markEpisodeSeen(episodeName);
            }
            if (config.autoPlayNext() && nextEpisodeButton.getVisibility() == View.VISIBLE) {
                nextEpisodeButton.performClick();
            }
        }
        Player.Listener.super.onPlaybackStateChanged(state);
    }

    /**
     * Reads the decoded size once the first frame is drawn; without a video format both sides stay
     * 0, giving a 0×0 label.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
        Format videoFormat = player.getVideoFormat();
        int height = 0;
        int width = 0;

        if (videoFormat != null) {
            height = player.getVideoFormat().height;
        }
        if (player.getVideoFormat() != null) {
            width = player.getVideoFormat().width;
        }

        // Store and set PiP aspect ratio
        pipAspectRatio = new Rational(width, height);

        // Shown only when stats are enabled; onCreate hides this view otherwise.
        resolutionTextView.setText(width + "x" + height);
        Log.d(TAG, "retaliation: " + width + "x" + height);

        // A stored position beyond the stream's length starts the stream over, e.g. a length of
        // 1,400,000 ms and a position of 1,500,000 ms seek to 0.
        if (player.getDuration() < resumePositionMs) player.seekTo(0);
    }

    /**
     * While buffering the icon and keep-screen-on flag are left as they are, so short stalls do
     * not flip them.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Skip UI sync while buffering
        if (isBuffering) {
            return;
        }

        playWhenReady = isPlaying;
        // The screen stays on only while playback is actually running.
        playerView.setKeepScreenOn(isPlaying);

        if (playPauseButton.getDrawable() != null && playPauseButton.getDrawable() instanceof Animatable) {
            ((Animatable) playPauseButton.getDrawable()).start();
        }

        // Glide.with rejects a destroyed activity, so the icon is loaded only while this one is
        // alive.
        if (!isDestroyed()) {
            Glide.with(this)
                    .load(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play)
                    .into(playPauseButton);
        }
    }

    /**
     * Every playback error shows the same dialog, which pauses the player and ends the activity on
     * dismiss.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        showErrorDialog(getString(R.string.playback_error));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // With pause-on-focus-loss off, focus changes leave playback untouched.
        if (!config.pauseOnFocusLoss()) {
            super.onWindowFocusChanged(hasFocus);
            return;
        }

        // Records whether playback was running at focus loss; e.g. if it was paused, regaining
        // focus leaves it paused.
        if (playerReady && !hasFocus) {
            wasPlayingOnFocusLoss = player.isPlaying();
        }

        if (hasFocus) {
            if (playerReady && wasPlayingOnFocusLoss) {
                player.play();
            }
        } else {
            if (playerReady) {
                player.pause();
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    // endregion

    // region: Activity lifecycle

    @Override
    protected void onStop() {
        // The player is paused, not released, so playback can continue after the activity is shown
        // again.
        if (playerView.getPlayer() != null) {
            playerView.getPlayer().pause();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The sensor listener only runs while the activity is in the foreground; onResume enables
        // it again.
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        // Restores immersive mode and the controller after returning to the foreground.
        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }
        hideSystemUi();
        if (playerReady) {
            playerView.onResume();
            playerView.setUseController(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the orientation, saves the position through release, clears the shared resolver
        // and removes the task from recents.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (playerReady) release();
        StreamResolverHolder.resolver = null;
        super.onDestroy();
        finishAndRemoveTask();
    }

    @Override
    public void onBackPressed() {
        // Leaving the player also removes its task.
        super.onBackPressed();
        finishAndRemoveTask();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // A new intent does not reuse this instance: the task is finished and a fresh activity is
        // started with that intent.
        super.onNewIntent(intent);
        finishAndRemoveTask();
        startActivity(intent);
    }

    @Override
    public void onAttachedToWindow() {
        // On API 28 and later the cutout size is the shorter side of the first bounding rectangle,
        // e.g. 300×90 px gives 90.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null && !cutout.getBoundingRects().isEmpty()) {
                notchHeight = Math.min(
                        cutout.getBoundingRects().get(0).width(),
                        cutout.getBoundingRects().get(0).height()
                );
                applyFullscreenMargins();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Item index and position are saved only when a player exists; resize mode and play state
        // are always saved.
        if (playerReady) {
            outState.putInt(resumeWindowKey, player.getCurrentMediaItemIndex());
            outState.putLong(resumePositionKey, player.getCurrentPosition());
        }
        outState.putInt(playerFullscreenKey, resizeMode);
        outState.putBoolean(playerOnPlayKey, playWhenReady);
        super.onSaveInstanceState(outState);
    }

    // endregion

    // region: Error Handling

    private void showErrorDialog(String message) {
        // Pause the playback when showing the dialog
        if (playerView.getPlayer() != null) {
            // Pauses first if a player is attached, so nothing keeps playing behind the dialog,
            // whose dismissal finishes the activity.
            playerView.getPlayer().pause();
        }

        // Create and show the dialog using the builder
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> dismissDialog(dialog, which))
                .setOnDismissListener(dialog -> finishActivity(dialog)) // Handle dismiss
                .show();
    }
    // endregion
}

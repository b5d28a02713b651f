/*
 * Runs the launch checks and then opens the next screen. startChecks stops with an error if the
 * device is offline or the static retry count has reached 3; otherwise an UpdateChecker reports
 * back, and either no update, or a cancelled update followed by a successful /v4/check-access
 * request, leads to openMainActivity. Errors show the message with a retry button, which resets
 * the count and runs the checks again. Activity and permission results are passed on to the same
 * UpdateChecker, and leaving with back keeps a late success from opening another screen.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorteza.animex.android.R;

import api.NetworkChecker;
import app.anime.api.UpdateChecker;

import app.network.JsonRequest;

import app.notifications.NotificationWorkScheduler;

import app.res.ApiConfig;
import app.res.PermissionRequest;

import app.resolver.UrlResolverManager;

import app.theme.ThemeManager;
import app.theme.ToastHelper;

import org.json.JSONObject;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends AppCompatActivity {
    /**
     * Static, so it outlives one instance; onCreate may set it from the
     * RESTART_APPLICATION_ATTEMPTS extra, and both retry and back reset it to 0.
     */
    public static int retryCount = 0; // prevent infinity restart cycle
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView retryButton;
    /**
     * Set on back; openMainActivity checks it so that a check finishing after the user left opens
     * nothing.
     */
    private boolean exitRequested = false;
    private UpdateChecker startupChecker;

    private void showError(String message) {
        // A null message, such as a missing ERROR_MESSAGE extra, falls back to the generic error
        // text.
        message = message == null ? getString(R.string.error_happened) : message;
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setText(message);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(this::onRetryClick);
    }

    private void onRetryClick(View view) {
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("");
        retryButton.setVisibility(View.INVISIBLE);
        // A manual retry resets the count, so the limit check in startChecks passes again.
        retryCount = 0;
        startChecks();
    }

    private void openMainActivity() {
        if (exitRequested) {
            return;
        }
        UrlResolverManager.getInstance(this);
        Intent intent;
        // action_click names an activity class to open instead of MainActivity.
        if (getIntent().hasExtra("action_click")) {
            String className = getIntent().getStringExtra("action_click");
            // Only a screen that this app declares in its own package is opened; any other name,
            // such as a class that is no activity, opens the main screen.
            if (className != null && className.startsWith(getPackageName() + ".")) {
                try {
                    intent = new Intent(SplashScreen.this, Class.forName(className));
                    // A class that loads but matches no activity the package manager can resolve
                    // also falls back to the main screen.
                    if (getPackageManager().resolveActivity(intent, 0) == null)
                        intent = new Intent(SplashScreen.this, MainActivity.class);
                } catch (ClassNotFoundException e) {
                    intent = new Intent(SplashScreen.this, MainActivity.class);
                }
            } else {
                intent = new Intent(SplashScreen.this, MainActivity.class);
            }
        } else {
            intent = new Intent(SplashScreen.this, MainActivity.class);
        }
        // All launch extras, action_click included, are copied to the next screen.
        intent.putExtras(getIntent());
        startActivity(intent);
        // The splash screen finishes so that back from the next screen does not return here.
        finish();
    }

    private void startChecks() {
        if (NetworkChecker.isOffline(this)) {
            showError(getString(R.string.no_internet_connection));
            return;
        }
        // At 3 or more attempts no update check runs, and the error text is taken from the
        // launching intent.
        if (retryCount >= 3) {
            showError(getIntent().getStringExtra("ERROR_MESSAGE"));
            return;
        }
        startupChecker = new UpdateChecker(this, new UpdateChecker.UpdateListener() {
            @Override
            public void onError(String message) {
                showError(message);
            }

            @Override
            public void onUpdateConfirmed() {
                // Once the user accepts an update, the splash screen closes without opening the
                // main screen.
                finish();
            }

            @Override
            public void onUpdateCancelled() {
                // After a declined update the server must still confirm access before the main
                // screen opens; a failure shows the error with the retry button.
                JsonRequest.createSimple(getApplicationContext(), ApiConfig.baseUrl + "/v4/check-access", new JsonRequest.JsonCallback() {
                    @Override
                    public void onErrorMessage(String message) {
                        showError(message);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        openMainActivity();
                    }
                }).send();
            }

            @Override
            public void onNoUpdate() {
                openMainActivity();
            }
        });

        startupChecker.checkForUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (startupChecker != null) {
            startupChecker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed has finished the activity, so callbacks still pending find
        // exitRequested and open nothing.
        exitRequested = true;
        retryCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.applyNoActionBarTheme(this);
        // requestWindowFeature has to run before setContentView, and the fullscreen flag hides the
        // status bar during the checks.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        statusText = findViewById(R.id.activity_splash_screen_textStatus);
        progressBar = findViewById(R.id.activity_splash_screen_progressBar);
        retryButton = findViewById(R.id.activity_splash_screen_btn);
        if (getIntent().hasExtra("RESTART_APPLICATION_MESSAGE")) {
            Toast.makeText(this, getIntent().getStringExtra("RESTART_APPLICATION_MESSAGE"), Toast.LENGTH_SHORT).show();
            // The attempt count carried by the restart intent is adopted; without that extra the
            // current static value stays.
            retryCount = getIntent().getIntExtra("RESTART_APPLICATION_ATTEMPTS", retryCount);
        }
        startChecks();
        // The periodic notification check is scheduled on every launch, however the checks end.
        NotificationWorkScheduler.schedulePeriodicCheck(this);
        ToastHelper.init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Pass the permission result to startupChecker's permission request if it exists
        if (startupChecker != null) {
            // Results are only forwarded while an update checker exists and holds a permission
            // request.
            PermissionRequest permissionRequest = startupChecker.permissionRequest;
            if (permissionRequest != null) {
                permissionRequest.handleResult(requestCode, permissions, grantResults);
            }
        }
    }
}

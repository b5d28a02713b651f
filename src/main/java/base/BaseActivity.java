package base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.theme.ThemeManager;

/**
 * Base of the app's screens: the saved theme is applied before the views are created.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which can restore fragments and inflate
        // views with the previous theme.
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    public void openActivity(Intent intent) {
        startActivity(intent);
        // This must follow startActivity so the fade replaces the default transition for this
        // launch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}

/*
 * Lets the user choose the theme mode, the theme color and the download folder. The three mode
 * buttons and the color picker save their choice through ThemeManager and then call
 * recreateActivity, which starts a new SettingsActivity so that onCreate and updateThemeButtons
 * read the saved values again. The folder picker opens the system document tree chooser under
 * request code 34. onActivityResult stores the chosen URI in the download preferences and shows
 * it.
 */
package com.dorteza.animex.android.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.thebluealliance.spectrum.SpectrumDialog;
import com.dorteza.animex.android.R;

import app.theme.ThemeManager;
import app.download.adapter.DownloadFormats;
import config.DownloadConfig;

import stream.custombutton.CustomButton;

import base.BaseActivity;

public class SettingsActivity extends BaseActivity {
    private CustomButton blackButton;
    private CustomButton darkButton;
    private CustomButton lightButton;
    private CustomButton colorButton;
    private TextView downloadPathText;

    // themeColors[0] holds the selectable colors, themeColors[1] the matching theme color ids
    private void applyThemeColor(int[][] themeColors, boolean clicked, int selectedColor) {
        // Selections with clicked false are ignored. Only the first palette entry equal to the
        // chosen color is saved, and a color that is not in the palette changes nothing.
        if (clicked) {
            for (int i = 0; i < themeColors[0].length; i++)
                if (themeColors[0][i] == selectedColor) {
                    try {
                        // If themeColors[1] has no entry at i, the exception is only printed,
                        // nothing is saved, no recreate happens, and the method still returns.
                        ThemeManager.saveTheme(SettingsActivity.this, themeColors[1][i]);
                        recreateActivity();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    return;
                }
        }
    }

    private void openFolderPicker(View v) {
        // Below Lollipop the click does nothing. Request code 34 is what onActivityResult checks
        // for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 34);
        }
    }

    private void updateThemeButtons() {
        // The button for the saved mode is disabled and shown pressed, and the other two are
        // enabled and unpressed. A mode other than 1, 2 or 3 leaves the buttons as laid out.
        switch (ThemeManager.getSavedThemeMode(this)) {
            case 2: // light
                lightButton.setEnabled(false);
                lightButton.setPressStatus(true);
                darkButton.setEnabled(true);
                darkButton.setPressStatus(false);
                blackButton.setPressStatus(false);
                blackButton.setEnabled(true);
                break;
            case 1: // dark
                lightButton.setEnabled(true);
                lightButton.setPressStatus(false);
                darkButton.setEnabled(false);
                darkButton.setPressStatus(true);
                blackButton.setPressStatus(false);
                blackButton.setEnabled(true);
                break;

            case 3: // black
                lightButton.setEnabled(true);
                lightButton.setPressStatus(false);
                darkButton.setEnabled(true);
                darkButton.setPressStatus(false);
                blackButton.setPressStatus(true);
                blackButton.setEnabled(false);
                break;
        }

        // For saved theme 8 outside light mode the color button is drawn in white; in every other
        // case its look is left unchanged here.
        if (ThemeManager.getSavedTheme(this) == 8) {
            if (!ThemeManager.isLightMode(this)) {
                colorButton.setColor(0, 0, getResources().getColor(R.color.white), getResources().getColor(R.color.white), 0, 0);
            }
        }
    }

    public void btnChangeThemeColor(View v) {
        SpectrumDialog.Builder picker = new SpectrumDialog.Builder(this, ThemeManager.getAlertDialogTheme(this));
        final int[][] themeColors = ThemeManager.getThemeColorPalette(getApplication());

        picker.setTitle(getString(R.string.select_design_color));
        picker.setColors(themeColors[0]);
        try {
            // Theme 8 preselects the colorAccentBlackWhiteTheme resource color; any other theme
            // preselects its colorPrimary attribute.
            picker.setSelectedColor(ThemeManager.getSavedTheme(this) == 8 ? getResources().getColor(R.color.colorAccentBlackWhiteTheme) : ThemeManager.getThemeAttributeValue(this, R.attr.colorPrimary));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        picker.setOutlineWidth(2);

        // Runs on each choice; applyThemeColor saves and recreates only for a clicked color found
        // in the palette.
        picker.setOnColorSelectedListener((clicked, color) ->
            {
                applyThemeColor(themeColors, clicked, color);
            }
        );
        DialogFragment dialog = picker.build();
        if (dialog != null)
            dialog.show(getSupportFragmentManager(), null);
    }

    public void btnEnableBlackTheme(View view) {
        // Mode values 3, 1 and 2 match the black, dark and light cases in updateThemeButtons.
        ThemeManager.saveThemeMode(this, 3);
        recreateActivity();
    }

    public void btnEnableDarkTheme(View view) {
        ThemeManager.saveThemeMode(this, 1);
        recreateActivity();
    }

    public void btnEnableLightTheme(View view) {
        ThemeManager.saveThemeMode(this, 2);
        recreateActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored, so the stored path and the text
        // stay unchanged.
        if (requestCode == 34 && resultCode == RESULT_OK) {
            Uri dirUri = data.getData();
            // The stored value is the document tree URI string, not a file system path.
            String path = dirUri.toString();
            downloadPathText.setText(getString(R.string.download_path, path));
            Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
            Log.e("TAG", "onActivityResult: " + path);
            SharedPreferences.Editor editor = DownloadFormats.getPreferences(this).edit();
            // The chosen path is stored under "SPK_DOWNLOAD_PATH" in the download
            // preferences.
            editor.putString("SPK_DOWNLOAD_PATH", path);
            editor.apply();
            grantUriPermission(getPackageName(), dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The persistable grant keeps read and write access to the folder after the app
            // restarts.
            getContentResolver().takePersistableUriPermission(dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        blackButton = findViewById(R.id.activity_Settings_enableBlackMode_Button);
        darkButton = findViewById(R.id.activity_Settings_enableDarkMode_Button);
        lightButton = findViewById(R.id.activity_Settings_enableLightMode_Button);
        colorButton = findViewById(R.id.activity_Settings_btnChangeThemeColor);
        updateThemeButtons();
        // Runs after updateThemeButtons, so on KitKat and older every theme control ends up
        // disabled whatever the saved mode, and the warning view is shown.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            colorButton.setEnabled(false);
            blackButton.setEnabled(false);
            lightButton.setEnabled(false);
            darkButton.setEnabled(false);
            findViewById(R.id.activity_settings_designColor_linearLayout).setEnabled(false);
            findViewById(R.id.activity_settings_themesWarning_for_androidKitKat).setVisibility(View.VISIBLE);
        }
        downloadPathText = findViewById(R.id.activity_settings_selectDownloadPath);
        downloadPathText.setOnClickListener(this::openFolderPicker);
        // Shows the path DownloadConfig reports at creation; a new choice from the picker
        // overwrites this text.
        downloadPathText.setText(getString(R.string.download_path, DownloadConfig.get(this).getDownloadPath()));
    }

    public void recreateActivity() {
        Intent intent =
                new Intent(this, SettingsActivity.class);
        openActivity(intent);
        // Closing this instance leaves only the new screen, so the old one does not stay behind it
        // in the back stack.
        finish();
    }
}

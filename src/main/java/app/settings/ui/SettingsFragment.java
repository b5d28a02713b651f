/*
 * Builds the settings screen. It inflates the layout, passes the root view to the section helpers,
 * and wires four theme-mode buttons and a color picker to ThemeManager. Every theme choice is
 * saved first, and then MainActivity is relaunched with a fade, carrying this fragment's saved
 * state. DownloadSettings is kept as a field because activity results are forwarded to it. A
 * "scroll_to_section" argument of "download_options" scrolls to its card once the layout is done.
 */
package app.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.thebluealliance.spectrum.SpectrumDialog;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;

import stream.custombutton.CustomButton;

import app.settings.AboutSection;
import app.settings.DownloadSettings;
import app.settings.GeneralSettings;
import app.settings.NewsNotificationSettings;
import app.settings.ProxySettingsSection;
import app.settings.ViewTypeSettings;

import app.theme.ThemeManager;
import app.theme.ToastHelper;

public class SettingsFragment extends Fragment {
  public static final String TAG = SettingsFragment.class.getSimpleName();
  private View rootView;
  private ScrollView scrollView;
  private CustomButton blackModeButton, darkModeButton, lightModeButton, steelTealModeButton, changeThemeColorButton;
  private LinearLayout designColorLayout;
  private DownloadSettings downloadSettings;
  private CardView downloadOptionsCard;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);
    this.requireActivity().setTitle(getString(R.string.action_settings));
    this.downloadSettings = new DownloadSettings(this, rootView);
    this.downloadSettings.registerPicker();
    this.blackModeButton = rootView.findViewById(R.id.activity_Settings_enableBlackMode_Button);
    this.darkModeButton = rootView.findViewById(R.id.activity_Settings_enableDarkMode_Button);
    this.lightModeButton = rootView.findViewById(R.id.activity_Settings_enableLightMode_Button);
    this.steelTealModeButton = rootView.findViewById(R.id.activity_Settings_enableSteelTealMode_Button);
    this.changeThemeColorButton = rootView.findViewById(R.id.activity_Settings_btnChangeThemeColor);
    this.scrollView = rootView.findViewById(R.id.activity_settings_scrollView);
    this.downloadOptionsCard = rootView.findViewById(R.id.activity_settings_downloadOptions_cardView);
    this.designColorLayout = rootView.findViewById(R.id.activity_settings_designColor_linearLayout);
    ViewTypeSettings.create(this, this.rootView);
    NewsNotificationSettings.create(this, this.rootView);
    GeneralSettings.create(this, this.rootView);
    AboutSection.create(this, this.rootView);
    ProxySettingsSection.create(this, this.rootView);
    this.downloadSettings.bindViews();
    // Must run after the buttons are looked up above, since it calls methods on each of them.
    this.updateThemeButtons();
    this.setupViews();

    designColorLayout.setOnClickListener(this::onChangeThemeColorClick);
    changeThemeColorButton.setOnClickListener(this::onChangeThemeColorClick);
    lightModeButton.setOnClickListener(this::onLightModeClick);
    darkModeButton.setOnClickListener(this::onDarkModeClick);
    blackModeButton.setOnClickListener(this::onBlackModeClick);
    steelTealModeButton.setOnClickListener(this::onSteelTealModeClick);

    if (getArguments() != null) {
      // A missing key yields "def", so only the exact value "download_options" triggers a scroll,
      // and any other value is ignored.
      String section = getArguments().getString("scroll_to_section", "def");
      if (section.equals("download_options")) {
        // Posted rather than called directly so it runs after layout; before layout the card's
        // getTop() is still 0 and the scroll would not move.
        scrollView.post(this::scrollToDownloadOptions);
      }
    }
    return rootView;
  }

  private void setupViews() {
  }

  /**
   * Matches the picked color against row 0 of the palette, the colors shown in the dialog, and
   * saves the row-1 value at the same index. For example, with row 0 = {A, B, C} and color B, i
   * becomes 1 and colors[1][1] is saved before the restart. A cancelled dialog, or a color not in
   * row 0, changes nothing. If row 1 is shorter than row 0, the exception is printed and no
   * restart happens.
   */
  private void onColorSelected(int[][] colors, boolean positiveResult, int color) {
    if (positiveResult) {
      for (int i = 0; i < colors[0].length; ++i) {
        // selected color had been found
        if (colors[0][i] == color) {
          try {
            ThemeManager.saveTheme(requireActivity(), colors[1][i]);
            restartActivity();
          } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
          }
          // Stops at the first match, so if a color repeats in row 0 the earliest index wins.
          break;
        }
      }
    }
  }

  /**
   * The code each mode handler saves must match its case in updateThemeButtons, or the wrong
   * button would show as selected after the restart.
   */
  private void onLightModeClick(View v) {
    ThemeManager.saveThemeMode(requireActivity(), 2);
    restartActivity();
  }

  private void onDarkModeClick(View v) {
    ThemeManager.saveThemeMode(requireActivity(), 1);
    restartActivity();
  }

  private void onBlackModeClick(View v) {
    ThemeManager.saveThemeMode(requireActivity(), 3);
    restartActivity();
  }

  private void onSteelTealModeClick(View v) {
    ThemeManager.saveThemeMode(requireActivity(), 4);
    restartActivity();
  }

  /**
   * Marks the saved mode's button as pressed and disabled so it cannot be chosen again, and resets
   * the other three to enabled and unpressed. A saved mode outside 1 to 4 matches no case and
   * leaves all four buttons as the layout defined them.
   */
  private void updateThemeButtons() {
    int savedMode = ThemeManager.getSavedThemeMode(requireActivity());
    // theme modes: 1 = dark, 2 = light, 3 = black, 4 = steel teal
    switch (savedMode) {
      case 2:
        lightModeButton.setEnabled(false);
        lightModeButton.setPressStatus(true);
        darkModeButton.setEnabled(true);
        darkModeButton.setPressStatus(false);
        blackModeButton.setPressStatus(false);
        blackModeButton.setEnabled(true);
        steelTealModeButton.setPressStatus(false);
        steelTealModeButton.setEnabled(true);
        break;   
      case 1:
        lightModeButton.setEnabled(true);
        lightModeButton.setPressStatus(false);
        darkModeButton.setEnabled(false);
        darkModeButton.setPressStatus(true);
        blackModeButton.setPressStatus(false);
        blackModeButton.setEnabled(true);
        steelTealModeButton.setPressStatus(false);
        steelTealModeButton.setEnabled(true);
        break;
      case 3:
        lightModeButton.setEnabled(true);
        lightModeButton.setPressStatus(false);
        darkModeButton.setEnabled(true);
        darkModeButton.setPressStatus(false);
        blackModeButton.setPressStatus(true);
        blackModeButton.setEnabled(false);
        steelTealModeButton.setPressStatus(false);
        steelTealModeButton.setEnabled(true);
        break;
      case 4:
        steelTealModeButton.setPressStatus(true);
        steelTealModeButton.setEnabled(false);
        lightModeButton.setEnabled(true);
        lightModeButton.setPressStatus(false);
        darkModeButton.setEnabled(true);
        darkModeButton.setPressStatus(false);
        blackModeButton.setPressStatus(false);
        blackModeButton.setEnabled(true);
        break;
    }

    // Runs for every saved mode, including one that matched no case above.
    int accentColor = ThemeManager.getAccentColor(requireActivity());
    changeThemeColorButton.setColor(0, 0, accentColor, 0, getResources().getColor(R.color.white), 0);
  }

  private void scrollToDownloadOptions() {
    try {
      // Any exception here is printed and the scroll is skipped, so the screen simply stays at the
      // top.
      this.scrollView.scrollTo(0, this.downloadOptionsCard.getTop());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The Bundle is filled by this fragment's own onSaveInstanceState right before the launch, so it
   * reflects the state at the moment of the theme change. FLAG_ACTIVITY_CLEAR_TOP closes any
   * activities above an existing MainActivity in the task instead of stacking another copy on top.
   */
  public void restartActivity() {
    Bundle state = new Bundle();
    onSaveInstanceState(state);
    Intent i = new Intent(requireActivity(), MainActivity.class);
    i.putExtra("restart_fragment", true);
    i.putExtra("saved_state", state);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivityWithFade(i);
  }

  public void startActivityWithFade(Intent i) {
    startActivity(i);
    // The fade replaces the default transition only while the fragment is still attached to an
    // activity.
    if (getActivity() != null) {
      getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarded for every request code and result code, with no filtering in this method.
    this.downloadSettings.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Shared by the color layout and the color button. The same palette array feeds the dialog and
   * is captured by the listener, so the index found in onColorSelected refers to the palette that
   * was actually shown.
   */
  public void onChangeThemeColorClick(View v) {
    SpectrumDialog.Builder builder = new SpectrumDialog.Builder(requireActivity(), ThemeManager.getAlertDialogTheme(requireActivity()));
    // get all theme colors
    int[][] themeColors = ThemeManager.getThemeColorPalette(requireActivity());
    // Guards the themeColors[0] access below: an empty palette logs, shows an error toast and
    // opens no dialog.
    if (themeColors.length < 1) {
      Log.e(TAG, "btnChangeThemeColor: No colors found! the colorsList is empty");
      ToastHelper.showToast(requireActivity(), getString(R.string.error_happened)).show();
      return;
    }
    builder.setTitle(getString(R.string.select_design_color));
    builder.setColors(themeColors[0]);
    try {
      int savedTheme = ThemeManager.getSavedTheme(requireActivity());
      // Saved theme 3 preselects a fixed accent color resource, and every other theme preselects
      // the current colorPrimary attribute. If this throws, the exception is printed and the
      // dialog is still built.
      if (savedTheme == 3) {
        builder.setSelectedColor(getResources().getColor(R.color.colorAccentBlackWhiteTheme));
      } else {
        builder.setSelectedColor(ThemeManager.getThemeAttributeValue(requireActivity(), R.attr.colorPrimary));
      }
    } catch (IndexOutOfBoundsException e) {
      e.printStackTrace();
    }

    builder.setOutlineWidth(2);
    builder.setOnColorSelectedListener((positiveResult, color) -> onColorSelected(themeColors, positiveResult, color));

    DialogFragment colorPickerDialog = builder.build();

    // When builder.build() returns null, the click does nothing visible.
    if (colorPickerDialog != null)
     colorPickerDialog.show(getParentFragmentManager(), null);
  }
}

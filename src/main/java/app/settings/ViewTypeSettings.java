/*
 * Two radio buttons choose the stored layout type: 1 for grid, 2 for linear. Each is checked when
 * the stored value matches its code, and any other value leaves both unchecked. Selecting one
 * saves its code through `DeviceUtils` and sets `MainActivity.restartOnResume`.
 */
package app.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;

import app.theme.DeviceUtils;

import app.settings.ui.SettingsFragment;

public class ViewTypeSettings {

    private ViewTypeSettings(SettingsFragment fragment, View root) {
        RadioButton grid   = root.findViewById(R.id.activity_settings_grid_type_view_item);
        RadioButton linear = root.findViewById(R.id.activity_settings_linear_view_type_item);

        // The stored type is read once per button and compared to its own code, so at most one
        // starts checked.
        grid.setChecked(DeviceUtils.getLayoutType(fragment.getActivity()) == 1);
        linear.setChecked(DeviceUtils.getLayoutType(fragment.getActivity()) == 2);

        grid.setOnCheckedChangeListener((btn, checked) -> setGridViewType(fragment, btn, checked));
        linear.setOnCheckedChangeListener((btn, checked) -> setLinearViewType(fragment, btn, checked));
    }

    /**
     * Calls with `checked` false are ignored, so only the button that becomes checked writes a
     * value.
     */
    private static void setGridViewType(SettingsFragment fragment, CompoundButton button, boolean checked) {
        if (checked) {
            DeviceUtils.setViewType(fragment.getActivity(), 1);
            // Sets the static `MainActivity.restartOnResume` flag.
            MainActivity.restartOnResume = true;
        }
    }

    /**
     * Same as the grid handler, but stores code 2. A false call writes nothing.
     */
    private static void setLinearViewType(SettingsFragment fragment, CompoundButton button, boolean checked) {
        if (checked) {
            DeviceUtils.setViewType(fragment.getActivity(), 2);
            MainActivity.restartOnResume = true;
        }
    }

    public static ViewTypeSettings create(SettingsFragment fragment, View root) {
        return new ViewTypeSettings(fragment, root);
    }
}

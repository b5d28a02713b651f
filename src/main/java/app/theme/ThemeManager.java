/*
 * Turns a saved mode id and theme id, kept in the "Themes" shared preferences, into Android style
 * and color resources, and applies them to activities. A static table keyed first by mode and then
 * by theme id holds one ThemeEntry per combination. Every getter reads both saved ints, passes
 * them through getThemeEntry and returns one field of the entry it gets back. getThemeEntry
 * repairs bad pairs: an unknown mode is saved as 4, and an unknown theme id is swapped for the
 * mode's default from getDefaultTheme. Both save methods set MainActivity.restartOnResume, so a
 * save made during a lookup also raises that flag.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;

import java.util.HashMap;

public class ThemeManager {

    /**
     * Holds the resource ids for one mode and theme combination: three style ids (normal, no
     * action bar, alert dialog) and two color resource ids. Accent and primary name the same color
     * in every entry except those under theme id 3, where the primary color differs.
     */
    public static class ThemeEntry{
        public int theme;
        public int noActionBarTheme;
        public int alertDialogTheme;
        /**
         * Color resource ids, not resolved ARGB values: getAccentColor resolves accentColor
         * through Resources, while getPrimaryColor returns primaryColor unresolved.
         */
        public int accentColor;
        public int primaryColor;

        public ThemeEntry(int theme, int noActionBarTheme, int alertDialogTheme, int accentColor, int primaryColor) {
            this.theme = theme;
            this.noActionBarTheme = noActionBarTheme;
            this.alertDialogTheme = alertDialogTheme;
            this.accentColor = accentColor;
            this.primaryColor = primaryColor;
        }
    }

    // Theme mode ids: 1 = dark, 2 = light, 3 = black, 4 = steel teal
    private static final HashMap<Integer, HashMap<Integer, ThemeEntry>> themeTable;
    static {
        // Each mode map must contain the id that getDefaultTheme returns for that mode: 3 for dark
        // and black, 5 for light, 15 for steel teal. Without it, getThemeEntry would return null
        // after falling back. The order of the put calls has no effect, because HashMap does not
        // keep insertion order.
        themeTable = new HashMap<>();
        // Dark and black each hold theme ids 1 through 14, light holds 13 ids and steel teal holds
        // 15, so a theme id that is valid in one mode may be missing in another.
        HashMap<Integer, ThemeEntry> darkThemes = new HashMap<>();
        HashMap<Integer, ThemeEntry> lightThemes = new HashMap<>();
        HashMap<Integer, ThemeEntry> blackThemes = new HashMap<>();
        HashMap<Integer, ThemeEntry> steelTealThemes = new HashMap<>();

        darkThemes.put(7, new ThemeEntry(R.style.AppTheme_Dark_Pink, R.style.AppTheme_Dark_Pink_NoActionBar, R.style.AppTheme_Dark_Pink_AlertDialog, R.color.colorAccentPink, R.color.colorAccentPink));
        darkThemes.put(2, new ThemeEntry(R.style.AppTheme_Dark_PhosphoricGreen, R.style.AppTheme_Dark_PhosphoricGreen_NoActionBar, R.style.AppTheme_Dark_PhosphoricGreen_AlertDialog, R.color.colorAccentPhosphoricGreen, R.color.colorAccentPhosphoricGreen));
        darkThemes.put(8, new ThemeEntry(R.style.AppTheme_Dark_Blue, R.style.AppTheme_Dark_Blue_NoActionBar, R.style.AppTheme_Dark_Blue_AlertDialog, R.color.colorAccentBlueTheme, R.color.colorAccentBlueTheme));
        darkThemes.put(9, new ThemeEntry(R.style.AppTheme_Dark_Green, R.style.AppTheme_Dark_Green_NoActionBar, R.style.AppTheme_Dark_Green_AlertDialog, R.color.colorAccentGreenTheme, R.color.colorAccentGreenTheme));
        darkThemes.put(10, new ThemeEntry(R.style.AppTheme_Dark_Orange, R.style.AppTheme_Dark_Orange_NoActionBar, R.style.AppTheme_Dark_Orange_AlertDialog, R.color.colorAccentOrangeTheme, R.color.colorAccentOrangeTheme));
        darkThemes.put(11, new ThemeEntry(R.style.AppTheme_Dark_Red, R.style.AppTheme_Dark_Red_NoActionBar, R.style.AppTheme_Dark_Red_AlertDialog, R.color.colorAccentRedTheme, R.color.colorAccentRedTheme));
        darkThemes.put(4, new ThemeEntry(R.style.AppTheme_Dark_Cyan, R.style.AppTheme_Dark_Cyan_NoActionBar, R.style.AppTheme_Dark_Cyan_AlertDialog, R.color.colorAccentCyan, R.color.colorAccentCyan));
        darkThemes.put(6, new ThemeEntry(R.style.AppTheme_Dark_Purple, R.style.AppTheme_Dark_Purple_NoActionBar, R.style.AppTheme_Dark_Purple_AlertDialog, R.color.colorAccentPurpleTheme, R.color.colorAccentPurpleTheme));
        darkThemes.put(1, new ThemeEntry(R.style.AppTheme_Dark_DarkGreen, R.style.AppTheme_Dark_DarkGreen_NoActionBar, R.style.AppTheme_Dark_DarkGreen_AlertDialog, R.color.colorAccentDarkGreen, R.color.colorAccentDarkGreen));
        darkThemes.put(12, new ThemeEntry(R.style.AppTheme_Dark_CoralPink, R.style.AppTheme_Dark_CoralPink_NoActionBar, R.style.AppTheme_Dark_CoralPink_AlertDialog, R.color.colorAccentCoralPink, R.color.colorAccentCoralPink));
        darkThemes.put(14, new ThemeEntry(R.style.AppTheme_Dark_Brown, R.style.AppTheme_Dark_Brown_NoActionBar, R.style.AppTheme_Dark_Brown_AlertDialog, R.color.colorAccentBrown, R.color.colorAccentBrown));
        darkThemes.put(13, new ThemeEntry(R.style.AppTheme_Dark_Pink2, R.style.AppTheme_Dark_Pink2_NoActionBar, R.style.AppTheme_Dark_Pink2_AlertDialog, R.color.colorAccentPink2, R.color.colorAccentPink2));
        darkThemes.put(3, new ThemeEntry(R.style.AppTheme_Dark_White, R.style.AppTheme_Dark_White_NoActionBar, R.style.AppTheme_Dark_White_AlertDialog, R.color.colorAccentBlackWhiteTheme, R.color.colorPrimaryDarkWhiteTheme));
        darkThemes.put(5, new ThemeEntry(R.style.AppTheme_Dark_Gold, R.style.AppTheme_Dark_Gold_NoActionBar, R.style.AppTheme_Dark_Gold_AlertDialog, R.color.colorAccentGold, R.color.colorAccentGold));

        // The light map has no entry for id 3. A saved theme 3 under mode 2 therefore falls back
        // to 5 in getThemeEntry.
        lightThemes.put(7, new ThemeEntry(R.style.AppTheme_Light_Pink, R.style.AppTheme_Light_Pink_NoActionBar, R.style.AppTheme_Light_Pink_AlertDialog, R.color.colorAccentPink, R.color.colorAccentPink));
        lightThemes.put(2, new ThemeEntry(R.style.AppTheme_Light_PhosphoricGreen, R.style.AppTheme_Light_PhosphoricGreen_NoActionBar, R.style.AppTheme_Light_PhosphoricGreen_AlertDialog, R.color.colorAccentPhosphoricGreen, R.color.colorAccentPhosphoricGreen));
        lightThemes.put(8, new ThemeEntry(R.style.AppTheme_Light_Blue, R.style.AppTheme_Light_Blue_NoActionBar, R.style.AppTheme_Light_Blue_AlertDialog, R.color.colorAccentBlueTheme, R.color.colorAccentBlueTheme));
        lightThemes.put(9, new ThemeEntry(R.style.AppTheme_Light_Green, R.style.AppTheme_Light_Green_NoActionBar, R.style.AppTheme_Light_Green_AlertDialog, R.color.colorAccentGreenTheme, R.color.colorAccentGreenTheme));
        lightThemes.put(10, new ThemeEntry(R.style.AppTheme_Light_Orange, R.style.AppTheme_Light_Orange_NoActionBar, R.style.AppTheme_Light_Orange_AlertDialog, R.color.colorAccentOrangeTheme, R.color.colorAccentOrangeTheme));
        lightThemes.put(11, new ThemeEntry(R.style.AppTheme_Light_Red, R.style.AppTheme_Light_Red_NoActionBar, R.style.AppTheme_Light_Red_AlertDialog, R.color.colorAccentRedTheme, R.color.colorAccentRedTheme));
        lightThemes.put(4, new ThemeEntry(R.style.AppTheme_Light_Cyan, R.style.AppTheme_Light_Cyan_NoActionBar, R.style.AppTheme_Light_Cyan_AlertDialog, R.color.colorAccentCyan, R.color.colorAccentCyan));
        lightThemes.put(6, new ThemeEntry(R.style.AppTheme_Light_Purple, R.style.AppTheme_Light_Purple_NoActionBar, R.style.AppTheme_Light_Purple_AlertDialog, R.color.colorAccentPurpleTheme, R.color.colorAccentPurpleTheme));
        lightThemes.put(1, new ThemeEntry(R.style.AppTheme_Light_DarkGreen, R.style.AppTheme_Light_DarkGreen_NoActionBar, R.style.AppTheme_Light_DarkGreen_AlertDialog, R.color.colorAccentDarkGreen, R.color.colorAccentDarkGreen));
        lightThemes.put(12, new ThemeEntry(R.style.AppTheme_Light_CoralPink, R.style.AppTheme_Light_CoralPink_NoActionBar, R.style.AppTheme_Light_CoralPink_AlertDialog, R.color.colorAccentCoralPink, R.color.colorAccentCoralPink));
        lightThemes.put(14, new ThemeEntry(R.style.AppTheme_Light_Brown, R.style.AppTheme_Light_Brown_NoActionBar, R.style.AppTheme_Light_Brown_AlertDialog, R.color.colorAccentBrown, R.color.colorAccentBrown));
        lightThemes.put(13, new ThemeEntry(R.style.AppTheme_Light_Pink2, R.style.AppTheme_Light_Pink2_NoActionBar, R.style.AppTheme_Light_Pink2_AlertDialog, R.color.colorAccentPink2, R.color.colorAccentPink2));
        lightThemes.put(5, new ThemeEntry(R.style.AppTheme_Light_Gold, R.style.AppTheme_Light_Gold_NoActionBar, R.style.AppTheme_Light_Gold_AlertDialog, R.color.colorAccentGold, R.color.colorAccentGold));

        blackThemes.put(7, new ThemeEntry(R.style.AppTheme_Black_Pink, R.style.AppTheme_Black_Pink_NoActionBar, R.style.AppTheme_Black_Pink_AlertDialog, R.color.colorAccentPink, R.color.colorAccentPink));
        blackThemes.put(2, new ThemeEntry(R.style.AppTheme_Black_PhosphoricGreen, R.style.AppTheme_Black_PhosphoricGreen_NoActionBar, R.style.AppTheme_Black_PhosphoricGreen_AlertDialog, R.color.colorAccentPhosphoricGreen, R.color.colorAccentPhosphoricGreen));
        blackThemes.put(8, new ThemeEntry(R.style.AppTheme_Black_Blue, R.style.AppTheme_Black_Blue_NoActionBar, R.style.AppTheme_Black_Blue_AlertDialog, R.color.colorAccentBlueTheme, R.color.colorAccentBlueTheme));
        blackThemes.put(9, new ThemeEntry(R.style.AppTheme_Black_Green, R.style.AppTheme_Black_Green_NoActionBar, R.style.AppTheme_Black_Green_AlertDialog, R.color.colorAccentGreenTheme, R.color.colorAccentGreenTheme));
        blackThemes.put(10, new ThemeEntry(R.style.AppTheme_Black_Orange, R.style.AppTheme_Black_Orange_NoActionBar, R.style.AppTheme_Black_Orange_AlertDialog, R.color.colorAccentOrangeTheme, R.color.colorAccentOrangeTheme));
        blackThemes.put(11, new ThemeEntry(R.style.AppTheme_Black_Red, R.style.AppTheme_Black_Red_NoActionBar, R.style.AppTheme_Black_Red_AlertDialog, R.color.colorAccentRedTheme, R.color.colorAccentRedTheme));
        blackThemes.put(4, new ThemeEntry(R.style.AppTheme_Black_Cyan, R.style.AppTheme_Black_Cyan_NoActionBar, R.style.AppTheme_Black_Cyan_AlertDialog, R.color.colorAccentCyan, R.color.colorAccentCyan));
        blackThemes.put(6, new ThemeEntry(R.style.AppTheme_Black_Purple, R.style.AppTheme_Black_Purple_NoActionBar, R.style.AppTheme_Black_Purple_AlertDialog, R.color.colorAccentPurpleTheme, R.color.colorAccentPurpleTheme));
        blackThemes.put(12, new ThemeEntry(R.style.AppTheme_Black_CoralPink, R.style.AppTheme_Black_CoralPink_NoActionBar, R.style.AppTheme_Black_CoralPink_AlertDialog, R.color.colorAccentCoralPink, R.color.colorAccentCoralPink));
        blackThemes.put(14, new ThemeEntry(R.style.AppTheme_Black_Brown, R.style.AppTheme_Black_Brown_NoActionBar, R.style.AppTheme_Black_Brown_AlertDialog, R.color.colorAccentBrown, R.color.colorAccentBrown));
        blackThemes.put(13, new ThemeEntry(R.style.AppTheme_Black_Pink2, R.style.AppTheme_Black_Pink2_NoActionBar, R.style.AppTheme_Black_Pink2_AlertDialog, R.color.colorAccentPink2, R.color.colorAccentPink2));
        blackThemes.put(1, new ThemeEntry(R.style.AppTheme_Black_DarkGreen, R.style.AppTheme_Black_DarkGreen_NoActionBar, R.style.AppTheme_Black_DarkGreen_AlertDialog, R.color.colorAccentDarkGreen, R.color.colorAccentDarkGreen));
        blackThemes.put(5, new ThemeEntry(R.style.AppTheme_Black_Gold, R.style.AppTheme_Black_Gold_NoActionBar, R.style.AppTheme_Black_Gold_AlertDialog, R.color.colorAccentGold, R.color.colorAccentGold));
        blackThemes.put(3, new ThemeEntry(R.style.AppTheme_Black_White, R.style.AppTheme_Black_White_NoActionBar, R.style.AppTheme_Black_White_AlertDialog, R.color.colorAccentBlackWhiteTheme, R.color.colorPrimaryBlackWhiteTheme));

        // Steel teal is the only mode with id 15, which uses its base style and is also its
        // default. After switching from steel teal with theme 15 to any other mode, the lookup
        // falls back to that mode's default.
        steelTealThemes.put(15, new ThemeEntry(R.style.BaseAppTheme_SteelTeal, R.style.BaseAppTheme_SteelTeal_NoActionBar, R.style.AppTheme_SteelTeal_AlertDialog, R.color.steelTealTheme_colorAccent, R.color.steelTealTheme_colorAccent));
        steelTealThemes.put(7, new ThemeEntry(R.style.AppTheme_SteelTeal_Pink, R.style.AppTheme_SteelTeal_Pink_NoActionBar, R.style.AppTheme_SteelTeal_Pink_AlertDialog, R.color.colorAccentPink, R.color.colorAccentPink));
        steelTealThemes.put(2, new ThemeEntry(R.style.AppTheme_SteelTeal_PhosphoricGreen, R.style.AppTheme_SteelTeal_PhosphoricGreen_NoActionBar, R.style.AppTheme_SteelTeal_PhosphoricGreen_AlertDialog, R.color.colorAccentPhosphoricGreen, R.color.colorAccentPhosphoricGreen));
        steelTealThemes.put(8, new ThemeEntry(R.style.AppTheme_SteelTeal_Blue, R.style.AppTheme_SteelTeal_Blue_NoActionBar, R.style.AppTheme_SteelTeal_Blue_AlertDialog, R.color.colorAccentBlueTheme, R.color.colorAccentBlueTheme));
        steelTealThemes.put(9, new ThemeEntry(R.style.AppTheme_SteelTeal_Green, R.style.AppTheme_SteelTeal_Green_NoActionBar, R.style.AppTheme_SteelTeal_Green_AlertDialog, R.color.colorAccentGreenTheme, R.color.colorAccentGreenTheme));
        steelTealThemes.put(10, new ThemeEntry(R.style.AppTheme_SteelTeal_Orange, R.style.AppTheme_SteelTeal_Orange_NoActionBar, R.style.AppTheme_SteelTeal_Orange_AlertDialog, R.color.colorAccentOrangeTheme, R.color.colorAccentOrangeTheme));
        steelTealThemes.put(11, new ThemeEntry(R.style.AppTheme_SteelTeal_Red, R.style.AppTheme_SteelTeal_Red_NoActionBar, R.style.AppTheme_SteelTeal_Red_AlertDialog, R.color.colorAccentRedTheme, R.color.colorAccentRedTheme));
        steelTealThemes.put(4, new ThemeEntry(R.style.AppTheme_SteelTeal_Cyan, R.style.AppTheme_SteelTeal_Cyan_NoActionBar, R.style.AppTheme_SteelTeal_Cyan_AlertDialog, R.color.colorAccentCyan, R.color.colorAccentCyan));
        steelTealThemes.put(6, new ThemeEntry(R.style.AppTheme_SteelTeal_Purple, R.style.AppTheme_SteelTeal_Purple_NoActionBar, R.style.AppTheme_SteelTeal_Purple_AlertDialog, R.color.colorAccentPurpleTheme, R.color.colorAccentPurpleTheme));
        steelTealThemes.put(12, new ThemeEntry(R.style.AppTheme_SteelTeal_CoralPink, R.style.AppTheme_SteelTeal_CoralPink_NoActionBar, R.style.AppTheme_SteelTeal_CoralPink_AlertDialog, R.color.colorAccentCoralPink, R.color.colorAccentCoralPink));
        steelTealThemes.put(14, new ThemeEntry(R.style.AppTheme_SteelTeal_Brown, R.style.AppTheme_SteelTeal_Brown_NoActionBar, R.style.AppTheme_SteelTeal_Brown_AlertDialog, R.color.colorAccentBrown, R.color.colorAccentBrown));
        steelTealThemes.put(13, new ThemeEntry(R.style.AppTheme_SteelTeal_Pink2, R.style.AppTheme_SteelTeal_Pink2_NoActionBar, R.style.AppTheme_SteelTeal_Pink2_AlertDialog, R.color.colorAccentPink2, R.color.colorAccentPink2));
        steelTealThemes.put(1, new ThemeEntry(R.style.AppTheme_SteelTeal_DarkGreen, R.style.AppTheme_SteelTeal_DarkGreen_NoActionBar, R.style.AppTheme_SteelTeal_DarkGreen_AlertDialog, R.color.colorAccentDarkGreen, R.color.colorAccentDarkGreen));
        steelTealThemes.put(5, new ThemeEntry(R.style.AppTheme_SteelTeal_Gold, R.style.AppTheme_SteelTeal_Gold_NoActionBar, R.style.AppTheme_SteelTeal_Gold_AlertDialog, R.color.colorAccentGold, R.color.colorAccentGold));
        steelTealThemes.put(3, new ThemeEntry(R.style.AppTheme_SteelTeal_White, R.style.AppTheme_SteelTeal_White_NoActionBar, R.style.AppTheme_SteelTeal_White_AlertDialog, R.color.colorAccentBlackWhiteTheme, R.color.colorPrimaryBlackWhiteTheme));

        // These mode keys must match the cases in getDefaultTheme and the fallback value 4 used in
        // getThemeEntry and getSavedThemeMode.
        themeTable.put(1, darkThemes);
        themeTable.put(2, lightThemes);
        themeTable.put(3, blackThemes);
        themeTable.put(4, steelTealThemes);

    }

    /**
     * Android's setTheme only affects views created after the call, so this has to run before the
     * activity inflates its layout.
     */
    public static void applyTheme(Activity activity){
        activity.setTheme(getTheme(activity));
    }

    public static void applyNoActionBarTheme(Activity activity){
        activity.setTheme(getNoActionBarTheme(activity));
    }

    /**
     * Returns a style resource id for dialogs. As with the other getters, the lookup can save mode
     * 4 when the saved mode is unknown.
     */
    public static int getAlertDialogTheme(Context context){
        int themeId = getSavedTheme(context);
        int modeId = getSavedThemeMode(context);
        ThemeEntry entry = getThemeEntry(context, modeId, themeId);
        return entry.alertDialogTheme;
    }

    /**
     * Reads the saved mode rather than taking one as a parameter. For example, mode 2 gives 5 and
     * mode 4 gives 15. Any other mode gives 0, which is not a key in any map; getThemeEntry avoids
     * that case by saving mode 4 before calling here.
     */
    public static int getDefaultTheme(Context context){
        int mode = getSavedThemeMode(context);
        switch (mode){
            case 4:
                return 15;
            case 2:
                return 5;
            case 1:
                return 3;
            case 3:
                return 3;
        }
        return 0;
    }

    /**
     * Every shown caller passes the saved mode. getDefaultTheme reads that same saved mode itself,
     * so the default it returns belongs to the map being searched. The result is non-null as long
     * as each mode map keeps its default id.
     */
    private static ThemeEntry getThemeEntry(Context context, int mode, int themeId){
        if(!themeTable.containsKey(mode)){
            // Unknown mode: reset to steel teal and fall back to its default theme
            mode = 4;
            // The mode is saved before getDefaultTheme runs because that method reads the saved
            // mode. SharedPreferences apply() updates the in-memory values at once, so the call
            // sees 4 and returns 15 rather than 0. This save also sets
            // MainActivity.restartOnResume.
            saveThemeMode(context, mode);
            themeId = getDefaultTheme(context);
        } else {
            if(!themeTable.get(mode).containsKey(themeId)){
                // Example: saved mode 2 with saved theme 3 has no light entry, so themeId becomes
                // 5. The replacement is not saved, so the same fallback runs again on every lookup
                // until a valid theme is stored.
                themeId = getDefaultTheme(context);
            }
        }
        return themeTable.get(mode).get(themeId);
    }

    /**
     * Reads from the context's current theme, not from the saved preferences. With resolveRefs set
     * to true, references are followed to the final value, so for a color attribute data holds the
     * color itself rather than a reference id.
     */
    public static int getThemeAttributeValue(Context context, int attr){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Style id for activities with an action bar; applyTheme passes it to setTheme.
     */
    public static int getTheme(Context context){
        int themeId = getSavedTheme(context);
        int modeId = getSavedThemeMode(context);
        ThemeEntry entry = getThemeEntry(context, modeId, themeId);
        return entry.theme;
    }

    /**
     * Resolves the accent color resource to an ARGB int through the context's resources, unlike
     * getPrimaryColor.
     */
    public static int getAccentColor(Context context){
        int themeId = getSavedTheme(context);
        int modeId = getSavedThemeMode(context);
        ThemeEntry entry = getThemeEntry(context, modeId, themeId);
        return context.getResources().getColor(entry.accentColor);
    }

    // Row 0 holds the accent colors, row 1 the matching theme ids
    public static int[][] getThemeColorPalette(Context context){
        // Reads the mode directly and skips getThemeEntry. An unknown mode therefore yields an
        // empty array and is not reset to 4.
        int modeId = getSavedThemeMode(context);

        if (themeTable.containsKey(modeId)) {

            // Columns line up: colorsPalette[0][j] is the resolved accent color of the theme whose
            // id is colorsPalette[1][j]. Column order follows HashMap key iteration, not the order
            // the entries were added. Steel teal gives 15 columns, dark and black give 14, and
            // light gives 13.
            int[][] colorsPalette = new int[2][themeTable.get(modeId).size()];

            int j = 0;
            for (Integer i : themeTable.get(modeId).keySet()) {
                colorsPalette[0][j] = context.getResources().getColor(themeTable.get(modeId).get(i).accentColor);
                colorsPalette[1][j] = i;
                j++;
            }

            return colorsPalette;
        }else return new int[0][0];
    }

    /**
     * Returns the color resource id itself, not a resolved color. A caller that needs the ARGB
     * value must resolve it, as getAccentColor does.
     */
    public static int getPrimaryColor(Context context){
        int themeId = getSavedTheme(context);
        int modeId = getSavedThemeMode(context);
        ThemeEntry entry = getThemeEntry(context, modeId, themeId);
        return entry.primaryColor;
    }

    /**
     * Same lookup as getTheme but picks the no-action-bar style; applyNoActionBarTheme passes it
     * to setTheme.
     */
    public static int getNoActionBarTheme(Context context){
        int themeId = getSavedTheme(context);
        int modeId = getSavedThemeMode(context);
        ThemeEntry entry = getThemeEntry(context, modeId, themeId);
        return entry.noActionBarTheme;
    }

    /**
     * Only mode 2 counts as light. When nothing is saved the mode reads as 4, so this returns
     * false.
     */
    public static boolean isLightMode(Context context){
        return getSavedThemeMode(context) == 2;
    }

    /**
     * Stores the id without checking it against the table. An id missing from the current mode is
     * replaced at every lookup in getThemeEntry. apply() writes to disk in the background, but
     * later reads in the same process see the new value at once.
     */
    public static void saveTheme(Context context, int themeId){
        context.getSharedPreferences("Themes", Context.MODE_PRIVATE).edit().putInt("APP_THEME", themeId).apply();
        // Raises MainActivity's static restartOnResume flag on every save, even when the stored
        // value is unchanged.
        MainActivity.restartOnResume = true;
    }

    /**
     * Also unchecked: a mode outside 1 to 4 stays saved until the next getThemeEntry call saves 4
     * in its place. Until then, getThemeColorPalette returns an empty array and getDefaultTheme
     * returns 0.
     */
    public static void saveThemeMode(Context context, int modeId){
        context.getSharedPreferences("Themes", Context.MODE_PRIVATE).edit().putInt("APP_THEME_MOD", modeId).apply();
        MainActivity.restartOnResume = true;
    }

    public static int getSavedTheme(Context context){
        // The fallback argument is evaluated on every call, even when a theme is saved, so each
        // read also reads the mode. With no preferences stored at all, the mode reads as 4 and the
        // theme reads as 15.
        return context.getSharedPreferences("Themes", Context.MODE_PRIVATE).getInt("APP_THEME", getDefaultTheme(context));
    }

    public static int getSavedThemeMode(Context context){
        // Mode 4 is the fallback when nothing is stored, the same mode getThemeEntry saves when it
        // meets an unknown one.
        return context.getSharedPreferences("Themes", Context.MODE_PRIVATE).getInt("APP_THEME_MOD", 4);
    }

}

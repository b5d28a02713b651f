package pages;

import androidx.fragment.app.Fragment;

/**
 * A library tab: its title and the fragment it shows.
 */
public class TabPage {
    private final String title;
    private final Fragment fragment;

    /**
     * The caller creates the fragment, and the page keeps it from then on.
     */
    public TabPage(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}

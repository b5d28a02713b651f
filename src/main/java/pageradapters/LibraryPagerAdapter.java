/*
 * Feeds a ViewPager2 from the list of TabPage entries given at construction. The page count is the
 * list size, and each position returns the fragment stored in the TabPage at that index.
 */
package pageradapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import pages.TabPage;

/**
 * Pages of the library tabs, one fragment per TabPage.
 */
public class LibraryPagerAdapter extends FragmentStateAdapter {
    private final List<TabPage> pages;

    public LibraryPagerAdapter(@NonNull FragmentActivity activity, List<TabPage> pages) {
        super(activity);
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the fragment instance the TabPage already holds rather than building a new one.
        return pages.get(position).getFragment();
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}

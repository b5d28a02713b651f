/*
 * Supplies a fixed set of fragment pages with their tab titles to a ViewPager, in the order
 * addFragment was called. setTabTitles later renames the first two tabs and asks the pager to
 * refresh.
 */
package app.download.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept as parallel lists: index n of titles is the title of fragment n, which addFragment
     * keeps true by appending to both together.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    /**
     * Needs at least two pages added first; with fewer, List.set throws IndexOutOfBoundsException.
     */
    public void setTabTitles(String downloadTab, String completedTab) {
        this.titles.set(0, downloadTab);
        this.titles.set(1, completedTab);
        notifyDataSetChanged();
    }

}

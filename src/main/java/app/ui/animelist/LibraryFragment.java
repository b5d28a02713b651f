/*
 * Hosts the user's library as six swipeable tabs: favorite anime, favorite characters, watching,
 * on hold, completed and recently viewed. onCreateView sets the activity title and inflates the
 * layout. It builds the page list once and hands it to a LibraryPagerAdapter on the ViewPager2. A
 * TabLayoutMediator then links the TabLayout and labels each tab from its page title.
 */
package app.ui.animelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.List;

import app.characters.ui.FavoriteCharactersFragment;
import pageradapters.LibraryPagerAdapter;
import pages.TabPage;

public class LibraryFragment extends Fragment
{
    private static final String TAG = LibraryFragment.class.getSimpleName();
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    /**
     * Kept in the fragment across view recreation, so the child fragments are built only on the
     * first onCreateView.
     */
    private final List<TabPage> pages = new ArrayList<>();

    public static LibraryFragment newInstance()
    {
        return new LibraryFragment();
    }

    /**
     * Called by the mediator for each tab; position indexes pages in the order they are added
     * below.
     */
    private void configureTab(@NonNull final TabLayout.Tab tab, int position)
    {
        tab.setText(pages.get(position).getTitle());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        requireActivity().setTitle(getString(R.string.my_library));
        View root = inflater.inflate(R.layout.fragment_library, container, false);
        viewPager = root.findViewById(R.id.fragment_library_viewPager);
        tabLayout = root.findViewById(R.id.fragment_library_tabLayout);

        if (pages.size() < 1) {
            // hideTitle makes the favorites page report no title of its own, since its label comes
            // from this tab.
            pages.add(new TabPage(getString(R.string.favorite), FavoriteFragment.newInstance().hideTitle()));
            pages.add(new TabPage(getString(R.string.my_favorite_characters), FavoriteCharactersFragment.newInstance()));
            pages.add(new TabPage(getString(R.string.currently_watching), new WatchingListFragment()));
            pages.add(new TabPage(getString(R.string.on_hold), new OnHoldListFragment()));
            pages.add(new TabPage(getString(R.string.animes_completed), new CompletedListFragment()));
            pages.add(new TabPage(getString(R.string.last_views), new RecentlyViewedFragment()));
        }

        final LibraryPagerAdapter adapter = new LibraryPagerAdapter(requireActivity(), pages);
        final TabLayoutMediator mediator;

        viewPager.setAdapter(adapter);
        // The mediator asks configureTab for each position once attached, so the pages must be in
        // the adapter before attach runs.
        mediator = new TabLayoutMediator(tabLayout, viewPager, this::configureTab);
        mediator.attach();

        return root;
    }
}

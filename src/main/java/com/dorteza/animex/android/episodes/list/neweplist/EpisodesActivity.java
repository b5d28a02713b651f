/*
 * Hosts an anime details fragment and an episodes list fragment in one container, switched by a
 * bottom navigation bar, while the comments item opens a separate activity carrying this
 * activity's extras. The fragments list keeps details at position 0 and episodes at 1.
 * showFragment adds a fragment once, tagged with its hash code, and afterwards only shows or hides
 * it. onSaveInstanceState stores each added fragment under that tag along with the visible
 * position, and onCreate rebuilds the list from them, creating whichever of the two is missing.
 */
package com.dorteza.animex.android.episodes.list.neweplist;

import app.details.AnimeDetailsFragment;
import app.episodes.EpisodesListFragment;
import app.anime.AnimeItem;
import app.theme.ToastHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.comments.CommentsActivity;

import java.util.ArrayList;
import java.util.List;

public class EpisodesActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener {

    private BottomNavigationView bottomNavigation;
    private AnimeItem animeArgs;
    /**
     * Starts at -1 so the first selection never counts as a repeat; taps store a menu item id
     * here, while a restore stores a list position.
     */
    private int currentFragmentIndex = -1;
    /**
     * Position 0 holds the details fragment and position 1 the episodes list; navigation and the
     * restore code rely on this order.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * Adds the fragment on first use, then hides every other added fragment in the same
     * transaction so one is visible at a time; fragments are told apart by hash code, the same
     * value used as the tag.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.activity_episodes_host_fragmentHost,
                    fragment,
                    String.valueOf(fragment.hashCode()));
        }

        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).isAdded()) {
                if (fragment.hashCode() != fragments.get(i).hashCode()) {
                    transaction.hide(fragments.get(i));
                }
            }
        }
        transaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Re-tapping the current tab does nothing, but the comments item is exempt so it always
        // opens.
        if ((item.getItemId() != R.id.bottom_bar_episodes_activity2_actionComments)
                && (item.getItemId() == currentFragmentIndex)) {
            return false;
        }
        currentFragmentIndex = item.getItemId();
        if (item.getItemId() == R.id.bottom_bar_episodes_activity2_actionComments) {
            openActivity(new Intent(EpisodesActivity.this, CommentsActivity.class)
                    .putExtras(getIntent()));
            // Returning false keeps the bar on the current tab while comments opens in its own
            // activity; since the comments id is now stored, the next tab tap is not treated as a
            // repeat.
            return false;
        } else if (item.getItemId() == R.id.bottom_bar_episodes_activity2_actionEpisodes) {
            showFragment(fragments.get(1));
        } else if (item.getItemId() == R.id.bottom_bar_episodes_activity2_actionAnimeDetails) {
            showFragment(fragments.get(0));
        } else {
            // Unknown items are refused without changing the shown fragment.
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes_host);
        bottomNavigation = findViewById(R.id.activity_episodes_host_BottomNavigationView);
        bottomNavigation.setOnItemSelectedListener(this);
        animeArgs = AnimeItem.fromIntent(getIntent());
        // Without anime data neither fragment can be built, so the activity closes.
        if (animeArgs == null) {
            ToastHelper.error(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }
        setTitle(animeArgs.getTitle());

        if (savedInstanceState != null) {
            // These tags were written by onSaveInstanceState, and each is looked up in the saved
            // fragment manager state.
            String[] fragmentTags = savedInstanceState.getStringArray("FRAGMENTS_TAGS");
            if (fragmentTags != null) {
                for (String fragmentTag : fragmentTags) {
                    fragments.add(getSupportFragmentManager().getFragment(savedInstanceState, fragmentTag));
                }
            }
        }
        if (fragments.size() > 0) {
            boolean isAnimeDetailsFragmentAvailable = false;
            boolean isEpisodesListFragmentAvailable = false;
            for (Fragment fragment : fragments) {
                if (fragment instanceof AnimeDetailsFragment) {
                    isAnimeDetailsFragmentAvailable = true;
                } else if (fragment instanceof EpisodesListFragment) {
                    isEpisodesListFragmentAvailable = true;
                }
            }
            // Missing fragments are inserted at fixed positions to keep the order: if only the
            // episodes list came back, details goes in at 0 and the list moves to 1.
            if (!isAnimeDetailsFragmentAvailable) {
                fragments.add(0, AnimeDetailsFragment.newInstance(animeArgs));
            }
            if (!isEpisodesListFragmentAvailable) {
                fragments.add(1, EpisodesListFragment.newInstance(animeArgs));
            }
        } else {
            fragments.add(AnimeDetailsFragment.newInstance(animeArgs));
            fragments.add(EpisodesListFragment.newInstance(animeArgs));
        }
        if (savedInstanceState != null) {
            try {
                currentFragmentIndex = savedInstanceState.getInt("current_fragment", 0);
                // Falls back to position 0, the details fragment, when no visible fragment was
                // saved.
                showFragment(fragments.get(currentFragmentIndex));
            } catch (NullPointerException nullPointerException) {
                showFragment(fragments.get(0));
            }
        } else {
            // Selecting the details item shows its fragment and keeps the bar in step with it.
            bottomNavigation.setSelectedItemId(R.id.bottom_bar_episodes_activity2_actionAnimeDetails);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        List<String> fragmentsTags = new ArrayList<>();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment.isAdded()) {
                // Only the visible fragment writes its position, so the key is absent when none
                // was visible.
                if (fragment.isVisible()) {
                    outState.putInt("current_fragment", i);
                }
                // The tag matches the one showFragment used when adding, which lets onCreate find
                // each fragment again.
                fragmentsTags.add(String.valueOf(fragment.hashCode()));
                getSupportFragmentManager().putFragment(outState,
                        String.valueOf(fragment.hashCode()), fragment);
            }
        }
        outState.putStringArray("FRAGMENTS_TAGS", fragmentsTags.toArray(new String[]{}));
    }
}

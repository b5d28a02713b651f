/*
 * Hosts one fragment per launch in a container built in code. onCreate gives a FrameLayout the
 * content_main id and picks the fragment through createFragment from the "fragment" extra. It then
 * copies the remaining extras into the fragment's arguments and commits a replace. A name that
 * matches no fragment closes the screen.
 */
package com.dorteza.animex.android.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.dorteza.animex.android.R;

import app.characters.ui.CharactersListFragment;
import app.characters.ui.FavoriteCharactersFragment;
import app.ui.animelist.FavoriteFragment;
import app.ui.fragments.EpisodesScheduleFragment;
import app.ui.fragments.NewsListFragment;
import app.ui.fragments.OrderAnimeFragment;
import base.BaseActivity;

/**
 * Shows the fragment named (by simple class name) in the "fragment" extra; the other extras
 * (uid, username...) become the fragment's arguments. Most fragments set the title themselves.
 */
public class FragmentsLoaderActivity extends BaseActivity {

    /**
     * Compares the name with each fragment's simple class name, so a null or unknown name gives
     * null. Only the favorite characters branch sets the activity title here.
     */
    private Fragment createFragment(String name) {
        if (EpisodesScheduleFragment.class.getSimpleName().equals(name)) return new EpisodesScheduleFragment();
        if (CharactersListFragment.class.getSimpleName().equals(name)) return new CharactersListFragment();
        if (OrderAnimeFragment.class.getSimpleName().equals(name)) return new OrderAnimeFragment();
        if (NewsListFragment.class.getSimpleName().equals(name)) return new NewsListFragment();
        if (FavoriteFragment.class.getSimpleName().equals(name)) return new FavoriteFragment();
        if (FavoriteCharactersFragment.class.getSimpleName().equals(name)) {
            setTitle(R.string.my_favorite_characters);
            return FavoriteCharactersFragment.newInstance();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fixed id lets the fragment manager find the container again when it restores
        // fragments after recreation.
        container.setId(R.id.content_main);
        setContentView(container);
        // After recreation the fragment manager has already restored the fragment, so adding a new
        // one here would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = createFragment(getIntent().getStringExtra("fragment"));
        if (fragment == null) {
            finish();
            return;
        }
        // The extras are copied so that removing the selector key leaves the intent unchanged;
        // with no extras the fragment still gets an empty Bundle.
        Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        arguments.remove("fragment");
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commit();
    }
}

/*
 * Hosts a FavoriteFragment built from the "uid" extra in an otherwise empty container. Any
 * exception while building or committing the fragment is swallowed, which leaves the screen empty.
 */
package com.dorteza.animex.android.profile.myanimelist;

import android.os.Bundle;

import com.dorteza.animex.android.R;

import app.ui.animelist.FavoriteFragment;

import base.BaseActivity;

public class FavoriteListActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // Back closes the activity at once instead of popping the transaction added to the back
        // stack in onCreate.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        try {
            String userId = getIntent().getStringExtra("uid");
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.empty_container, FavoriteFragment.newInstance(userId))
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ignored) { }
    }
}

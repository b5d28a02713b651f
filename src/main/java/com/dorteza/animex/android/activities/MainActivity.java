/*
 * Main screen: a toolbar with a custom title and profile button above a bottom navigation bar that
 * swaps four fragments in one container. onCreate restores state, applies the theme and layout,
 * may show the instructions dialog, selects the first tab and schedules background work; the
 * network and subscription tasks wait 5 seconds on uiHandler. From onCreate until onDestroy the
 * activity listens to SessionManager and redraws the profile icon whenever the session changes.
 * Two static flags let other code ask for a full restart or a profile refresh on the next
 * onResume.
 */
package com.dorteza.animex.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ads.AdManager;

import app.anime.api.FcmTopicManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.workers.SyncUserProfileWorker;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.dorteza.animex.android.scheduled_tasks.AutoSubscribeToAimeTopicsWorker;

import de.hdodenhof.circleimageview.CircleImageView;

import app.ui.fragments.MoreFragment;
import app.ui.fragments.NewestEpisodesFragment;

import app.ui.animelist.LibraryFragment;

import app.notifications.NotificationSubscriptions;

import app.auth.session.SessionListener;
import app.auth.session.SessionManager;

import app.settings.ui.SettingsFragment;

import app.theme.TaskStore;
import app.res.ApiConfig;
import app.theme.CrashHandler;
import app.theme.DeveloperMessageManager;
import app.theme.ThemeManager;
import app.theme.ToastHelper;

import androidx.work.Operation;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements SessionListener
{

    /**
     * Static, so any code can set it; onResume then relaunches the activity and clears the flag
     * again.
     */
    public static boolean restartOnResume = false;
    /**
     * Unlike restartOnResume, onResume never clears this, so once it is set every resume refreshes
     * the icon.
     */
    public static boolean refreshProfileOnResume = false;
    private static final String TAG = "MainActivity";
    /**
     * True for 2000 ms after the first back press; a second press within that window finishes the
     * activity.
     */
    boolean backPressedOnce = false;
    private boolean notificationsEnabled;
    private BottomNavigationView bottomNavigation;
    private CircleImageView profileIcon;
    private TextView titleView;
    /**
     * -1 matches no menu id, so the first selection always builds a fragment.
     */
    private int selectedNavItemId = -1;
    private final Handler uiHandler = new Handler();

    private void resetBackPressed()
    {
        backPressedOnce = false;
    }

    private static void dismissDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    private void openProfile(View v)
    {
        // Opens the profile only when requireLogin returns true.
        if (SessionManager.getInstance().requireLogin())
        {
            startActivity(new Intent(this, ProfileActivity.class));
        }

    }

    private boolean onNavItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Reselecting the current tab keeps its fragment instead of creating a new one.
        if (selectedNavItemId == id)
        {
            return false;
        }

        Fragment fragment = null;

        if (id == R.id.main_bottom_bar_itemHome)
        {
            fragment = new NewestEpisodesFragment();
        } else if (id == R.id.main_bottom_bar_itemMore)
        {
            fragment = new MoreFragment();
        } else if (id == R.id.main_bottom_bar_itemMyLibrary)
        {
            fragment = LibraryFragment.newInstance();
        } else if (id == R.id.main_bottom_bar_itemSettings)
        {
            fragment = new SettingsFragment();
        }

        if (fragment != null)
        {

            selectedNavItemId = id;
            showFragment(fragment);
            return true;
        }
        return false;
    }

    /**
     * Runs 5 seconds after onCreate. Topic subscriptions happen only when the config enables
     * notifications, and the token refresh only for a logged-in user and only when TaskStore
     * allows it for "update_token" with a 5-minute window.
     */
    private void runStartupTasks()
    {
        AutoSubscribeToAimeTopicsWorker.schedule(this);

        if (notificationsEnabled)
        {
            FcmTopicManager.getInstance(this).subscribeToTopic("news");
            FcmTopicManager.getInstance(this).subscribeToTopic("dev_msg");
            NotificationSubscriptions.getInstance(this).subscribe("news");
        }

        if (SessionManager.getInstance().isLoggedIn())
        {
            if (TaskStore.tryRunAfterMinutes(this, "update_token", null, 5))
            {
                FcmTopicManager.getInstance(this).refreshToken();
            }
        }
    }

    private void onProfileSynced(Operation.State state)
    {
        refreshProfileIcon();
    }

    private void showFragment(Fragment fragment)
    {
        // Each tab switch replaces the content and is added to the back stack.
        getSupportFragmentManager() //
                .beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void refreshProfileIcon()
    {
        boolean hasProfile = false;
        final SessionManager sessionManager = SessionManager.getInstance();

        if (sessionManager.isLoggedIn())
        {
            final String imageUrl = sessionManager.getImageUrl();
            // A logged-in user without an image URL falls through to the placeholder below.
            hasProfile = imageUrl != null;
            if (hasProfile)
            {
                // Gated by TaskStore.tryRunOnce under "user.profile.icon.reset", so Picasso's
                // cached image for this URL is dropped only when that call allows it, forcing a
                // fresh load.
                if (TaskStore.tryRunOnce(this, "user.profile.icon.reset", null))
                {
                    Picasso.get().invalidate(imageUrl);
                    Log.i(TAG, "setProfile: Reset profile icon cache");
                }
                Picasso.get().load(imageUrl) //
                        .placeholder(R.drawable.ic_user_white) //
                        .error(R.drawable.ic_user_white) //
                        .into(profileIcon);
            }
        }
        if (!hasProfile)
        {
            profileIcon.setImageResource(R.drawable.ic_user_white);
        }
    }

    @Override
    public void onSessionChanged()
    {
        refreshProfileIcon();
    }

    @Override
    public void onBackPressed()
    {
        if (backPressedOnce)
        {
            finish();
        } else
        {
            backPressedOnce = true;
            ToastHelper.makeToast(this, getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT).show();

            // Posted to uiHandler to clear the flag after 2 seconds.
            uiHandler.postDelayed(this::resetBackPressed, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // With no saved state, state passed in the "saved_state" extra is used instead; it must be
        // in place before super.onCreate so that fragments are restored from it.
        if (savedInstanceState == null)
        {
            savedInstanceState = getIntent().getBundleExtra("saved_state");
        }

        super.onCreate(savedInstanceState);

        notificationsEnabled = ApiConfig.getInstance(this).isNotificationsEnabled();

        // Replaces the process-wide handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // The theme has to be applied before setContentView inflates the layout.
        ThemeManager.applyNoActionBarTheme(this);

        setContentView(R.layout.activity_main);

        // Binding code
        final Toolbar toolbar = findViewById(R.id.custom_toolbar);
        setSupportActionBar(toolbar);

        titleView = toolbar.findViewById(R.id.custom_toolbar_title);
        titleView.setText(toolbar.getTitle());

        // consumeFlag decides whether the instructions dialog appears; back presses and outside
        // touches cannot dismiss it, only its close button can.
        if (TaskStore.consumeFlag(this, "instructions"))
        {
            final Dialog dialog = new Dialog(this, ThemeManager.getAlertDialogTheme(this));
            dialog.setContentView(R.layout.dialog_instructions);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.findViewById(R.id.dialog_startup_info_btnClose) //
                    .setOnClickListener(v -> dismissDialog(dialog, v));
            dialog.show();
        }

        profileIcon = findViewById(R.id.profile_item_btn);
        refreshProfileIcon();

        profileIcon.setOnClickListener(this::openProfile);

        bottomNavigation = findViewById(R.id.activity_main_bottomBar);
        // The listener is set before setSelectedItemId below, so that call goes through
        // onNavItemSelected and shows the first fragment.
        bottomNavigation.setOnItemSelectedListener(this::onNavItemSelected);

        if (getIntent().hasExtra("restart_fragment"))
        {
            bottomNavigation.setSelectedItemId(R.id.main_bottom_bar_itemSettings);
        } else
        {
            bottomNavigation.setSelectedItemId(R.id.main_bottom_bar_itemHome);
        }

        uiHandler.postDelayed(this::runStartupTasks, 5000);

        // Cleared so that a restart requested before this launch does not trigger another one on
        // the first onResume.
        restartOnResume = false;
        AdManager.initialize(this);

        SessionManager.getInstance().addSessionListener(this);

        // The profile sync runs when TaskStore allows it for "update_session" with 180 minutes;
        // its result redraws the icon.
        if (TaskStore.tryRunAfterMinutes(this, "update_session", null, 180))
        {
            SyncUserProfileWorker.enqueueAndObserve(this, this, this::onProfileSynced);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SessionManager.getInstance().removeSessionListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (restartOnResume)
        {
            // Starts a fresh copy with CLEAR_TOP and NEW_TASK, finishes this one and fades between
            // the two.
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            restartOnResume = false;
        }
        if (refreshProfileOnResume)
        {
            refreshProfileIcon();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DeveloperMessageManager.create(this);
    }

    /**
     * Also copies the title to the custom toolbar view; titleView stays null until onCreate
     * assigns it.
     */
    @Override
    public void setTitle(int id)
    {
        super.setTitle(id);
        titleView.setText(getTitle());
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        titleView.setText(title);
    }
}

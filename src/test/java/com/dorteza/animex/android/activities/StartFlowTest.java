/*
 * Drives the app's start path under Robolectric against a StubServer that is started before each
 * test and stopped after it. The tests cover the splash screen's checks, its handoff to
 * MainActivity or to a screen named in the start intent, the main screen's tabs, the developer
 * message and back handling, and FragmentsLoaderActivity. The static helpers are also used by
 * StartApp and AuthFlowTest. prepare must run before any screen is built: it sets the static
 * ApiConfig URLs and resets SplashScreen.retryCount and the app's singletons, all of which persist
 * between tests in one process. waitFor runs the main looper between checks, so callbacks posted
 * to the main thread get executed while it polls.
 */
package com.dorteza.animex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.auth.session.SessionManager;
import app.downloadtask.ServerLinkStore;
import app.theme.FavoriteManager;
import app.res.ApiConfig;
import app.theme.DeveloperMessageManager;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import app.ui.animelist.FavoriteFragment;
import app.ui.fragments.MoreFragment;
import app.ui.fragments.NewestEpisodesFragment;
import stubserver.StubServer;

/** The start path: Application, splash checks against the stand-in server, main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Set up fresh for each test by setUp and stopped by tearDown.
     */
    private StubServer server;

    /** Points the app at the server; WorkManager and Picasso as their (unmerged) library manifests would set them up. */
    public static void prepare(StubServer server) {
        // The ApiConfig fields are static, so every screen built after this in the same process
        // talks to this server until prepare runs again.
        ApiConfig.baseUrl = server.baseUrl();
        ApiConfig.characterApiUrl = server.characterApiBaseUrl();
        ApiConfig.resolverScriptUrl = server.baseUrl() + "/resolver.js";
        // The test WorkManager is bound to the application of the current test, which changes from
        // one test to the next.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Firebase comes up from the app's google-services resources, as on a device, on this test's app
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        // Existing FirebaseApp instances are cleared first so that the init provider can
        // initialize again on the new application.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        // retryCount is static on SplashScreen, so a count left over from an earlier test would
        // otherwise carry into this one.
        SplashScreen.retryCount = 0;
        // replies still on their way to an earlier test's screens are dropped, as on leaving them
        app.network.RequestManager.getInstance(RuntimeEnvironment.getApplication()).getQueue().cancelAll(r -> true);
        // the app's singletons keep the first test's Application; one process has only one
        forgetInstances(SessionManager.class, ServerLinkStore.class, FavoriteManager.class);
        // Initialization happens only after the instance has been cleared, so the session binds to
        // this test's application.
        SessionManager.initialize(RuntimeEnvironment.getApplication());
    }

    /** Drops each class's static {@code instance}, so the next getInstance builds it on this test's app. */
    public static void forgetInstances(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                // Each class given must declare a field named exactly "instance". Otherwise
                // getDeclaredField throws and the whole call fails.
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                // The null receiver works only because the field is static; the null value is what
                // empties it.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError so that callers fail the test without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        server = StubServer.start(0);
        prepare(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the condition about every 10 ms for up to 15 seconds, idling the main looper between
     * checks, and fails with "timed out" if it is still false. A condition that is already true
     * returns at once, without idling the looper.
     */
    public static void waitFor(BooleanSupplier done) {
        // 15_000_000_000 ns is 15 seconds, measured with the monotonic nanoTime so that wall-clock
        // changes don't affect the deadline.
        long deadline = System.nanoTime() + 15_000_000_000L;
        boolean ok;
        // Assigning inside the loop test keeps the last result, so ok reflects the final check
        // even when the loop ends because the deadline passed.
        while (!(ok = done.getAsBoolean()) && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        assertTrue("timed out", ok);
    }

    /**
     * Returns the view itself if it is a RecyclerView, otherwise the first one found depth first
     * in child order, or null if there is none.
     */
    public static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** Runs the splash screen until it starts the next screen, and returns that intent. */
    public static Intent splashUntilNext(Intent start) {
        // setup takes the splash screen through create, start and resume before the wait for its
        // next screen begins.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, start).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is
        // stored in a one-slot array that the lambda can write to.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // By the time the splash screen has started its successor it must also have finished
        // itself.
        assertTrue(splash.isFinishing());
        return next[0];
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void startsOnHomeTabWithNewestEpisodesAndSwitchesTabs() {
        Intent next = splashUntilNext(new Intent());
        // With no extras in the start intent, the splash screen hands off to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(home instanceof NewestEpisodesFragment);
        // findList is checked for null first so that the poll doesn't throw before the fragment's
        // list exists.
        waitFor(() -> findList(home.requireView()) != null && findList(home.requireView()).getAdapter().getItemCount() > 1);

        BottomNavigationView nav = main.findViewById(R.id.activity_main_bottomBar);
        nav.setSelectedItemId(R.id.main_bottom_bar_itemMore);
        // Fragment transactions commit later on the main thread, so the looper is idled before the
        // content container is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment more = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(more instanceof MoreFragment);
        // reselecting the tab keeps the same fragment
        nav.setSelectedItemId(R.id.main_bottom_bar_itemMore);
        shadowOf(Looper.getMainLooper()).idle();
        // Reference equality shows that reselecting replaced nothing.
        assertTrue(more == main.getSupportFragmentManager().findFragmentById(R.id.content_main));

        // the More menu's last item opens the news list through the loader
        RecyclerView.Adapter menu = findList(more.requireView()).getAdapter();
        // The last position is bound into a holder of view type 0, and clicking that holder's view
        // is what starts the loader screen.
        RecyclerView.ViewHolder last = menu.createViewHolder(findList(more.requireView()), 0);
        menu.bindViewHolder(last, menu.getItemCount() - 1);
        last.itemView.performClick();
        // The click starts the screen directly, so its intent is read without waiting.
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentsLoaderActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("NewsListFragment", news.getStringExtra("fragment"));
    }

    @Test
    public void mainScreenShowsTheDeveloperMessageOnceOpensSignInAndLeavesOnSecondBack() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The dialog's title and encoded content go in as a JSON string stored under dev_msg, not
        // as a nested object.
        DeveloperMessageManager.setMessage(app, new JSONObject().put("dev_msg", new JSONObject()
                .put("dev_msg_dialogTitle", "Notice").put("dev_msg_htmlEncodedContent", "PGI+SGk8L2I+").toString()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Showing the dialog removes JSON_DATA from the DEVELOPER_MESSAGES preferences, which is
        // what keeps the message from appearing again.
        assertNull(app.getSharedPreferences("DEVELOPER_MESSAGES", 0).getString("JSON_DATA", null));

        main.findViewById(R.id.profile_item_btn).performClick();
        // The sign-in intent is read from the application's shadow rather than the activity's.
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The first back press leaves the activity running, and only the second finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverDownShowsErrorThenRetryGoesOn() {
        // The API is pointed at an address the test expects nothing to answer on, so the splash
        // checks fail and the retry button appears.
        ApiConfig.baseUrl = "http://127.0.0.1:1";
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        View retry = splash.findViewById(R.id.activity_splash_screen_btn);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(((android.widget.TextView) splash.findViewById(R.id.activity_splash_screen_textStatus)).getText().length() > 0);

        // The server URL is restored before the click so that the retry succeeds and moves on.
        ApiConfig.baseUrl = server.baseUrl();
        retry.performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void decliningAnOfferedUpdateEndsOnTheSplashWithTheServersRefusal() {
        // Setting version_code to 999 in the server's data makes the splash screen offer an
        // update, which is the dialog waited for below.
        server.data.getAsJsonObject("version").addProperty("version_code", 999);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button declines the update, the retry button and the status text are
        // all that remain.
        waitFor(() -> splash.findViewById(R.id.activity_splash_screen_btn).getVisibility() == View.VISIBLE);
        assertEquals("this version is no longer supported, please update the app",
                ((android.widget.TextView) splash.findViewById(R.id.activity_splash_screen_textStatus)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void afterThreeCrashRestartsTheSplashShowsTheErrorInsteadOfGoingOn() {
        // The extras match those CrashHandler puts on its third restart intent, with an attempt
        // count of 3.
        Intent restart = new Intent().putExtra("RESTART_APPLICATION_MESSAGE", "restarting")
                .putExtra("RESTART_APPLICATION_ATTEMPTS", 3).putExtra("ERROR_MESSAGE", "boom");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, restart).setup().get();
        // The error shows after a single looper idle, without waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("boom", ((android.widget.TextView) splash.findViewById(R.id.activity_splash_screen_textStatus)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.activity_splash_screen_btn).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void actionClickHandsOffWithAllExtras() {
        // action_click names the target screen by its full class name, and the other extras are
        // passed on with it.
        Intent start = new Intent()
                .putExtra("action_click", FragmentsLoaderActivity.class.getName())
                .putExtra("fragment", "NewsListFragment");
        Intent next = splashUntilNext(start);
        assertEquals(FragmentsLoaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NewsListFragment", next.getStringExtra("fragment"));
        // a name that is no screen of this app opens the main screen
        for (String other : new String[]{"java.lang.String", "com.canhub.cropper.CropImageActivity"})
            assertEquals(MainActivity.class.getName(), splashUntilNext(new Intent().putExtra("action_click", other)).getComponent().getClassName());
    }

    @Test
    public void loaderShowsTheNamedFragmentWithTheOtherExtrasAsArguments() {
        // The fragment extra chooses the fragment, and uid is expected to come through as one of
        // its arguments.
        Intent start = new Intent().putExtra("fragment", "FavoriteFragment").putExtra("uid", "demo-user");
        FragmentsLoaderActivity loader = Robolectric.buildActivity(FragmentsLoaderActivity.class, start).setup().get();
        Fragment shown = loader.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(shown instanceof FavoriteFragment);
        assertEquals("demo-user", shown.getArguments().getString("uid"));
    }
}

package com.dorteza.animex.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.anime.ApiResult;
import app.anime.api.AnimeApiClient;
import app.auth.session.LoginMethod;
import app.auth.session.ProfileUpdater;
import app.auth.session.SessionManager;
import app.callbacks.LoginCallback;
import app.res.ApiConfig;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.auth.workers.SyncUserProfileWorker;
import com.dorteza.animex.android.profile.ProfileActivity;
import stubserver.StubServer;

/** Sign-up, sign-in, profile, rename, icon, logout and profile sync against the stand-in server and Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthFlowTest {
    private static StubServer server;
    private Context context;
    private SessionManager session;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        ApiConfig.baseUrl = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        Field f = SessionManager.class.getDeclaredField("instance"); // one session per test application
        f.setAccessible(true);
        f.set(null, null);
        session = SessionManager.initialize(context);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // Picasso.get() takes its context from it
    }

    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String unique(String s) {
        return s + System.nanoTime();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int layoutId) {
        return ((TextInputLayout) a.findViewById(layoutId)).getError();
    }

    private LoginActivity signUp(String name, String email, String password, String confirm) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.btnSwitchToSignup).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.signupForm).getVisibility());
        type(a, R.id.signupTextInputEditTextName, name);
        type(a, R.id.signupTextInputEditTextEmail, email);
        type(a, R.id.signupTextInputEditTextPassword, password);
        type(a, R.id.signupTextInputEditTextConfirmPassword, confirm);
        a.findViewById(R.id.btnSignup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.signInTextInputEditTextEmail, email);
        type(a, R.id.signInTextInputEditTextPassword, password);
        a.findViewById(R.id.btnSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Registers a user on the server as the login screen does, and returns its uid. */
    private String register(String name) {
        String uid = unique("uid-");
        AtomicReference<String> done = new AtomicReference<>();
        new AnimeApiClient.UserApi(context).registerUser(uid, name, name + "@example.com", "", LoginMethod.FIREBASE.providerName,
                new LoginCallback() {
                    public void onSuccess(String message, String username, String iconUrl) { done.set(username); }
                    public void onError(String error) { throw new AssertionError(error); }
                });
        waitFor(() -> done.get() != null);
        return uid;
    }

    @Test
    public void signUpThenSignInRegistersTheUserAndSavesTheSession() throws Exception {
        String email = unique("new") + "@example.com";
        signUp("Newcomer", email, "secret1", "secret1");
        waitFor(session::isLoggedIn);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, session.getId());
        assertEquals("Newcomer", session.getName());
        assertEquals(email, session.getEmail());
        JSONObject user = get("/v4/user/" + uid).getJSONObject("data");
        assertEquals("Newcomer", user.getString("username"));
        assertEquals(session.getImageUrl(), user.getString("icon"));

        session.clearSession();
        signIn(email, "secret1");
        waitFor(session::isLoggedIn);
        assertEquals(uid, session.getId());
        assertEquals("Newcomer", session.getName());
        assertEquals(email, session.getEmail());
    }

    @Test
    public void wrongPasswordExistingEmailAndShortNameShowTheirErrors() {
        String email = unique("taken") + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");

        LoginActivity a = signIn(email, "wrong-password");
        assertEquals(a.getString(R.string.error_password_is_incorrect), String.valueOf(error(a, R.id.signInTextInputLayoutPassword)));

        a = signUp("Someone", email, "secret1", "secret1");
        assertEquals(a.getString(R.string.error_user_exists), String.valueOf(error(a, R.id.signupTextInputLayoutEmail)));

        a = signUp("ab", unique("short") + "@example.com", "secret1", "secret1");
        assertEquals(a.getString(R.string.error_username_is_short), String.valueOf(error(a, R.id.signupTextInputLayoutName)));
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void profileLoadsRenameAndIconShowInTheNextLoadAndLogoutClearsTheSession() throws Exception {
        String uid = register("Viewer");
        session.saveSession(LoginMethod.FIREBASE, uid, "Viewer", "viewer@example.com", null, null, null, -1);

        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView name = p.findViewById(R.id.activity_profile_usernameTV);
        waitFor(() -> p.findViewById(R.id.activity_profile_mainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Viewer", name.getText().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.activity_profile_btnLogout).getVisibility());

        // Rename through the edit dialog.
        p.findViewById(R.id.activity_profile_iconEditUsername).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = findEditText(edit.getWindow().getDecorView());
        field.setText("Renamed");
        edit.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> "Renamed".equals(session.getName()));
        assertEquals("Renamed", name.getText().toString());

        // Icon upload, as the crop result hands it over.
        File png = new File(context.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        AtomicReference<ApiResult> uploaded = new AtomicReference<>();
        new ProfileUpdater(context).uploadProfileIcon(Uri.fromFile(png), uploaded::set);
        waitFor(() -> uploaded.get() != null);
        assertTrue(uploaded.get().getMessage(), uploaded.get().isSuccess());

        JSONObject profile = get("/v4/user/profile/" + uid).getJSONObject("data");
        assertEquals("Renamed", profile.getString("username"));
        assertEquals(session.getImageUrl(), profile.getString("icon"));
        assertTrue(profile.getString("icon").contains("/media/user/" + uid + "/icon.jpg"));
        ProfileActivity next = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> next.findViewById(R.id.activity_profile_mainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Renamed", ((TextView) next.findViewById(R.id.activity_profile_usernameTV)).getText().toString());

        // Logout: confirm, the session is cleared and the login screen opens.
        next.findViewById(R.id.activity_profile_btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> !session.isLoggedIn());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void syncWorkerCopiesTheServersNameAndIcon() throws Exception {
        String uid = register("ServerName");
        session.saveSession(LoginMethod.FIREBASE, uid, "OldName", "x@example.com", "old-icon", null, null, -1);
        ListenableWorker.Result r = TestWorkerBuilder.from(context, SyncUserProfileWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
        assertEquals(ListenableWorker.Result.success(), r);
        waitFor(() -> "ServerName".equals(session.getName()));
        assertEquals(get("/v4/user/" + uid).getJSONObject("data").getString("icon"), session.getImageUrl());
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}

/*
 * Covers sign-up, sign-in and their errors, the profile screens, renaming, icon and header upload,
 * logout, the Google result, password reset, the side-menu header and the profile sync worker. All
 * tests run against one StubServer for the whole class and FirebaseAuth on the Robolectric
 * application. Before each test, StartFlowTest.prepare points the API at the server and rebuilds
 * the session singleton, and only then is SessionManager read. Results are checked on two sides:
 * what SessionManager holds, and what the server returns for the user through plain HTTP GETs.
 * Because users registered by one test stay on the server and in FirebaseAuth, emails and uids are
 * made unique with a nanoTime suffix.
 */
package com.dorteza.animex.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import app.anime.api.AnimeApiClient;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.callbacks.LoginCallback;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.auth.workers.SyncUserProfileWorker;
import com.dorteza.animex.android.profile.ProfileActivity;
import com.dorteza.animex.android.activities.FragmentsLoaderActivity;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.fragments.ProfileSideMenuFragment;
import com.dorteza.animex.android.profile.EditProfileActivity;
import com.dorteza.animex.android.profile.useranimelist.CompletedListActivity;
import com.dorteza.animex.android.profile.useranimelist.CurrentlyWatchingListActivity;
import com.dorteza.animex.android.profile.useranimelist.OnHoldListActivity;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Sign-up, sign-in, profile, rename, icon, logout and profile sync against the stand-in server and Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthFlowTest {
    private static StubServer server;
    private Context context;
    /**
     * Reassigned in setUp after prepare, because prepare drops the singleton; a reference kept
     * from an earlier test would point at the old instance.
     */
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
        StartFlowTest.prepare(server);
        context = RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance();
    }

    /**
     * Sends a GET to the server's base URL plus the path and parses the whole body as UTF-8 JSON.
     * An error status makes getInputStream throw, which fails the test.
     */
    private static JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Appends System.nanoTime() so that names stay distinct across tests sharing the same server
     * and FirebaseAuth users; for example, "uid-" becomes "uid-" followed by a long number.
     */
    private static String unique(String s) {
        return s + System.nanoTime();
    }

    /**
     * Sets the field's text directly, without simulating keystrokes.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the layout's error text, which is null when there is none. Callers wrap it in
     * String.valueOf, so a missing error compares as "null" and the assertion fails clearly.
     */
    private static CharSequence error(Activity a, int layoutId) {
        return ((TextInputLayout) a.findViewById(layoutId)).getError();
    }

    /**
     * Opens a new login screen, switches to the sign-up form, fills all four fields and submits.
     * One looper idle follows the click, so callers that expect success still waitFor the session.
     */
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

    /**
     * Unlike signUp, no switch is needed, because the sign-in form is the one filled on a new
     * login screen.
     */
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
        // The email is built from the name, so two registrations with the same name share an
        // email, while their uids stay unique.
        new AnimeApiClient.UserApi(context).registerUser(uid, name, name + "@example.com", "", LoginMethod.FIREBASE.providerName,
                new LoginCallback() {
                    public void onSuccess(String message, String username, String iconUrl) { done.set(username); }
                    public void onError(String error) { throw new AssertionError(error); }
                });
        // registerUser completes asynchronously, so the helper waits for the callback before
        // returning the uid.
        waitFor(() -> done.get() != null);
        return uid;
    }

    @Test
    public void signUpThenSignInRegistersTheUserAndSavesTheSession() throws Exception {
        String email = unique("new") + "@example.com";
        signUp("Newcomer", email, "secret1", "secret1");
        waitFor(session::isLoggedIn);
        // The uid that FirebaseAuth gave the new user must also be the session's id and the
        // server's key for the user.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, session.getId());
        assertEquals("Newcomer", session.getName());
        assertEquals(email, session.getEmail());
        JSONObject user = get("/v4/user/" + uid).getJSONObject("data");
        assertEquals("Newcomer", user.getString("username"));
        // The icon held in the session must match the one the server stored at registration.
        assertEquals(session.getImageUrl(), user.getString("icon"));

        // Clearing the session first shows that the second sign-in restores id, name and email by
        // itself.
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
        // The account is created straight in FirebaseAuth, so the address is already known for
        // both the password check and the sign-up email check.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");

        LoginActivity a = signIn(email, "wrong-password");
        assertEquals(a.getString(R.string.error_password_is_incorrect), String.valueOf(error(a, R.id.signInTextInputLayoutPassword)));

        // Signing up with that same email puts the user-exists error on the email field.
        a = signUp("Someone", email, "secret1", "secret1");
        assertEquals(a.getString(R.string.error_user_exists), String.valueOf(error(a, R.id.signupTextInputLayoutEmail)));

        // A two-letter name like "ab" is rejected with the short-name error.
        a = signUp("ab", unique("short") + "@example.com", "secret1", "secret1");
        assertEquals(a.getString(R.string.error_username_is_short), String.valueOf(error(a, R.id.signupTextInputLayoutName)));
        a.findViewById(R.id.btnBackToLogin).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.signInForm).getVisibility());

        // An unknown email gets its error on the email field, not the password field, and no
        // session is created by any attempt.
        a = signIn(unique("unknown") + "@example.com", "secret1");
        assertEquals(a.getString(R.string.no_user_registered_with_this_email_address), String.valueOf(error(a, R.id.signInTextInputLayoutEmail)));
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void profileLoadsRenameAndIconShowInTheNextLoadAndLogoutClearsTheSession() throws Exception {
        String uid = register("Viewer");
        // The session is saved by hand for the registered uid, so the profile opens as the
        // signed-in user's own.
        session.saveSession(LoginMethod.FIREBASE, uid, "Viewer", "viewer@example.com", null, null, null, -1);

        // With no uid extra, the profile screen shows the session user's own profile, including
        // owner controls such as logout.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView name = p.findViewById(R.id.activity_profile_usernameTV);
        // The main container becomes visible once the profile has loaded, so the test waits for
        // it.
        waitFor(() -> p.findViewById(R.id.activity_profile_mainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Viewer", name.getText().toString());
        assertEquals(View.VISIBLE, p.findViewById(R.id.activity_profile_btnLogout).getVisibility());

        // Rename through the edit dialog.
        p.findViewById(R.id.activity_profile_iconEditUsername).performClick();
        // The dialog's input field is found by searching its view tree rather than by an id.
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = findEditText(edit.getWindow().getDecorView());
        field.setText("Renamed");
        edit.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The rename is complete when the session holds the new name; the label has changed by
        // then too.
        waitFor(() -> "Renamed".equals(session.getName()));
        assertEquals("Renamed", name.getText().toString());

        // Change icon: the crop screen opens, and its result is handed back as the cropper library does.
        File png = new File(context.getCacheDir(), "icon.png");
        // A real 8x8 PNG is written so that the upload has a decodable image file.
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        p.findViewById(R.id.activity_profile_editProfileIcon).performClick();
        Intent crop = shadowOf(p).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Both URIs point at the PNG and both rects cover its full 8x8 area, so the whole image
        // counts as the cropped result.
        shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(Uri.fromFile(png), Uri.fromFile(png), null, new float[8], new Rect(0, 0, 8, 8), 0, new Rect(0, 0, 8, 8), 1)));
        String oldIcon = session.getImageUrl();
        // The wait ends when the session holds an icon URL that differs from the one read just
        // before it.
        waitFor(() -> session.getImageUrl() != null && !session.getImageUrl().equals(oldIcon));

        JSONObject profile = get("/v4/user/profile/" + uid).getJSONObject("data");
        assertEquals("Renamed", profile.getString("username"));
        assertEquals(session.getImageUrl(), profile.getString("icon"));
        // The server stores the icon under the user's media path as icon.jpg, even though a PNG
        // was sent.
        assertTrue(profile.getString("icon").contains("/media/user/" + uid + "/icon.jpg"));
        // A new profile screen shows that the rename was loaded back from the server, not just
        // left on the old label.
        ProfileActivity next = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> next.findViewById(R.id.activity_profile_mainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Renamed", ((TextView) next.findViewById(R.id.activity_profile_usernameTV)).getText().toString());

        // Logout: confirm, the session is cleared and the login screen opens.
        next.findViewById(R.id.activity_profile_btnLogout).performClick();
        // Logging out needs the confirm button of the dialog that opens.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> !session.isLoggedIn());
        // The login screen's intent is read from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void syncWorkerCopiesTheServersNameAndIcon() throws Exception {
        String uid = register("ServerName");
        // The session is seeded with a stale name and icon so that the worker's copy from the
        // server can be seen.
        session.saveSession(LoginMethod.FIREBASE, uid, "OldName", "x@example.com", "old-icon", null, null, -1);
        // doWork is called directly with a single-thread executor, and no WorkManager scheduling
        // is involved.
        ListenableWorker.Result r = TestWorkerBuilder.from(context, SyncUserProfileWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
        assertEquals(ListenableWorker.Result.success(), r);
        // The new name may reach the session after doWork returns, so the test waits for it.
        waitFor(() -> "ServerName".equals(session.getName()));
        assertEquals(get("/v4/user/" + uid).getJSONObject("data").getString("icon"), session.getImageUrl());
    }

    /**
     * Reads the text of the last child of the latest toast's view, so it expects that view to be a
     * ViewGroup.
     */
    private static String toastText() {
        android.view.ViewGroup toast = (android.view.ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void googleSignInResultRegistersTheUserWhileMyAnimeListAndDiscordShowAnError() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The MyAnimeList and Discord buttons only show a toast naming the service and leave the
        // user signed out.
        a.findViewById(R.id.btnSignInWithMAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastText().contains("MyAnimeList"));
        a.findViewById(R.id.btnSignInWithDiscord).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastText().contains("Discord"));
        assertFalse(session.isLoggedIn());

        a.findViewById(R.id.btnSignInWithGoogle).performClick();
        // The Google button starts a sign-in screen, whose result is then delivered by hand.
        Intent signIn = shadowOf(a).getNextStartedActivity();
        String id = unique("g-");
        // The account comes from zab with a JSON text that carries the generated id in two fields
        // and a far-off expiration time.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + id + "\",\"email\":\"gina@example.com\",\"displayName\":\"Gina\","
                + "\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[]}");
        // The account is passed back under the "googleSignInAccount" extra with RESULT_OK.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        waitFor(session::isLoggedIn);
        assertEquals(id, session.getId());
        assertEquals("Gina", session.getName());
        assertEquals("gina@example.com", session.getEmail());
        assertEquals("Gina", get("/v4/user/" + id).getJSONObject("data").getString("username"));
        // Idling one second of looper time runs the delayed close that follows the success
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the screen closes after the success message
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetEmailForAKnownAddressOnly() {
        String email = unique("forgot") + "@example.com";
        // The known address is registered in FirebaseAuth before the reset dialog opens.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.btnForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textInputEditTextEmail)).setText(unique("nobody") + "@example.com");
        // An unknown address puts the no-user error on the dialog's own email layout and keeps the
        // dialog open.
        dialog.findViewById(R.id.btnResetPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.no_user_registered_with_this_email_address),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.textInputLayoutEmail)).getError()));

        ((EditText) dialog.findViewById(R.id.textInputEditTextEmail)).setText(email);
        // A known address closes the dialog and shows the reset-sent toast.
        dialog.findViewById(R.id.btnResetPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(a.getString(R.string.reset_email_sent), toastText());
    }

    @Test
    public void anotherUsersProfileHasNoOwnerControlsAndItsButtonsOpenThatUsersLists() {
        // Two users are registered, the session belongs to the second, and the profile is opened
        // with the first one's uid.
        String other = register("Stranger");
        session.saveSession(LoginMethod.FIREBASE, register("Viewer"), "Viewer", "v@example.com", null, null, null, -1);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("uid", other)).setup().get();
        waitFor(() -> p.findViewById(R.id.activity_profile_mainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Stranger", ((TextView) p.findViewById(R.id.activity_profile_usernameTV)).getText().toString());
        // Each control passes if it is not VISIBLE, so GONE and INVISIBLE both count.
        for (int owner : new int[]{R.id.activity_profile_btnLogout, R.id.activity_profile_editProfileIcon, R.id.activity_profile_iconEditUsername,
                R.id.activity_profile_emailTV, R.id.activity_profile_iconVerified, R.id.activity_profile_crownIcon}) // and the badges the user lacks
            assertTrue(p.findViewById(owner).getVisibility() != View.VISIBLE);

        // Each row lists a button id, the screen it must start and the expected fragment extra.
        // Where no fragment is expected the row holds null, which matches getStringExtra returning
        // null when the extra is absent.
        Object[][] buttons = {{R.id.activity_profile_btnCompleted, CompletedListActivity.class, null},
                {R.id.activity_profile_btnOnHold, OnHoldListActivity.class, null},
                {R.id.activity_profile_btnWatching, CurrentlyWatchingListActivity.class, null},
                {R.id.activity_profile_btnFavorite, FragmentsLoaderActivity.class, "FavoriteFragment"},
                {R.id.activity_profile_btnFavoriteCharacters, FragmentsLoaderActivity.class, "FavoriteCharactersFragment"}};
        for (Object[] b : buttons) {
            p.findViewById((Integer) b[0]).performClick();
            Intent i = shadowOf(p).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), i.getComponent().getClassName());
            // Every button passes on the viewed user's uid and name, not the session's.
            assertEquals(other, i.getStringExtra("uid"));
            assertEquals("Stranger", i.getStringExtra("username"));
            assertEquals(b[2], i.getStringExtra("fragment"));
        }
    }

    @Test
    public void editProfileAndTheSideMenuHeaderWorkWhenStarted() {
        // The screen is started with header_url and uid extras, and only its title is checked
        // here.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(context, EditProfileActivity.class).putExtra("header_url", "non").putExtra("uid", "u1")).setup().get();
        assertEquals(edit.getString(R.string.edit_profile), String.valueOf(edit.getTitle()));

        // Signed out, the header shows the login text, and tapping it opens the login screen.
        FirebaseAuth.getInstance().signOut();
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        ProfileSideMenuFragment header = new ProfileSideMenuFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, header).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = header.requireView().findViewById(R.id.username);
        assertEquals(host.getString(R.string.login), name.getText().toString());
        name.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        String email = unique("side") + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        // After creating a user in FirebaseAuth, one looper idle is enough for the existing header
        // to show that user's email.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(email, ((TextView) header.requireView().findViewById(R.id.user_email)).getText().toString());
        assertEquals("", name.getText().toString()); // no display name yet: not the dead login link
        // The profile icon opens ProfileActivity with the current FirebaseAuth user's uid.
        header.requireView().findViewById(R.id.profile_icon).performClick();
        Intent profile = shadowOf(host).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), profile.getStringExtra("uid"));
    }

    @Test
    public void editProfileAddPhotoUploadsTheCroppedHeaderAndACancelledCropUploadsNothing() throws Exception {
        // The user is registered first so that the server has a record whose header_image can be
        // checked.
        String uid = register("Header");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(context, EditProfileActivity.class).putExtra("header_url", "non").putExtra("uid", uid)).setup().get();
        android.widget.ImageView header = edit.findViewById(R.id.activity_edit_profile_header_image);
        // The add-photo control is taken as the second child of the header image's parent, so this
        // depends on that layout order.
        View addPhoto = ((android.view.ViewGroup) header.getParent()).getChildAt(1);
        addPhoto.performClick();
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // A cancelled crop comes back with null data, shows no dialog and leaves header_image null
        // on the server.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(get("/v4/user/" + uid).getJSONObject("data").isNull("header_image"));

        File png = new File(context.getCacheDir(), "header.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        addPhoto.performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(Uri.fromFile(png), Uri.fromFile(png), null, new float[8], new Rect(0, 0, 8, 8), 0, new Rect(0, 0, 8, 8), 1)));
        // The wait ends when the header view holds a BitmapDrawable, showing that the cropped
        // image was applied.
        waitFor(() -> header.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The server stores the header under the user's media path as header.jpg.
        assertTrue(get("/v4/user/" + uid).getJSONObject("data").getString("header_image").contains("/media/user/" + uid + "/header.jpg"));
        assertEquals(edit.getString(R.string.update_successful),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
    }

    /**
     * Returns the view itself if it is an EditText, otherwise the first one found depth first in
     * child order, or null if there is none.
     */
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

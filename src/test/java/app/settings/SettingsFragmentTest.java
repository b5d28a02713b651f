/*
 * Hosts SettingsFragment in a bare BaseActivity, added synchronously to android.R.id.content,
 * against a StubServer prepared by StartFlowTest. Each test taps or toggles the fragment's views.
 * It then reads the state those actions change: ThemeManager, DeviceUtils,
 * NotificationSubscriptions, HistoryStorage, ServerLinkStore and HeaderHelper, or the next
 * activity Intent Robolectric recorded. click idles the main looper after each tap so posted work
 * has run before the asserts. Steps that go over the network are polled with StartFlowTest.waitFor
 * instead; these are the server-side episode marks and the proxy test.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.PrivacyView;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.thebluealliance.spectrum.SpectrumDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.Proxy;
import java.net.ServerSocket;

import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.downloadtask.ServerLinkStore;
import app.notifications.NotificationSubscriptions;
import app.res.ApiConfig;
import app.settings.ui.SettingsFragment;
import app.theme.DeviceUtils;
import app.theme.HeaderHelper;
import app.theme.HistoryStorage;
import app.theme.ThemeManager;
import base.BaseActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsFragmentTest {
    private StubServer server;
    private BaseActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        StartFlowTest.prepare(server);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        fragment = new SettingsFragment();
        // commitNow attaches the fragment and builds its view before setUp returns, so requireView
        // works from the first line of every test.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
        // Idling right after the tap runs work the click handler posts, such as dialog display or
        // deletions, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.view.View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private String serverMarks() {
        // Reads the server's episode record for iron-garden as demo-user over a plain URL
        // connection, bypassing the app's request code. An IOException returns "", which matches
        // neither is_done pattern, so the polling caller simply tries again.
        try (java.io.InputStream in = new java.net.URL(server.baseUrl() + "/v4/episodes/iron-garden?uid=demo-user").openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private void assertRestartedOnSettingsTab() {
        // getNextStartedActivity removes the Intent it returns, so a later call inspects a newer
        // start rather than the same one again.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("restart_fragment", false));
    }

    @Test
    public void themeModeAndAccentColourAreSavedAndRestartMainActivity() {
        click(R.id.activity_Settings_enableDarkMode_Button);
        assertEquals(1, ThemeManager.getSavedThemeMode(activity));
        assertTrue(MainActivity.restartOnResume);
        assertRestartedOnSettingsTab();

        click(R.id.activity_Settings_btnChangeThemeColor);
        // The swatch tapped is palette[0][1], but the saved theme expected is palette[1][1]. So
        // the stored value comes from the second row at the same column, not from the tapped
        // colour itself.
        int[][] palette = ThemeManager.getThemeColorPalette(activity);
        AlertDialog dialog = null;
        // The colour picker is a dialog fragment found among the parent manager's fragments. If
        // none is present, dialog stays null and the next line throws.
        for (Fragment f : fragment.getParentFragmentManager().getFragments())
            if (f instanceof SpectrumDialog) dialog = (AlertDialog) ((SpectrumDialog) f).getDialog();
        // each swatch carries its colour as its tag
        dialog.getWindow().getDecorView().findViewWithTag(palette[0][1]).performClick();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(palette[1][1], ThemeManager.getSavedTheme(activity));
        assertRestartedOnSettingsTab();
    }

    @Test
    public void viewTypeRadioStoresTheTypeTheListsRead() {
        // The linear item stores layout type 2 and the grid item stores 1; the assertions tie each
        // item to its stored number.
        click(R.id.activity_settings_linear_view_type_item);
        assertEquals(2, DeviceUtils.getLayoutType(activity));
        click(R.id.activity_settings_grid_type_view_item);
        assertEquals(1, DeviceUtils.getLayoutType(activity));
        assertTrue(MainActivity.restartOnResume);
    }

    @Test
    public void newsSwitchSubscribesToTheTopicAndBack() {
        CompoundButton news = fragment.requireView().findViewById(R.id.activity_settings_receive_notifications_for_news);
        // the switch reaches Firebase Messaging before the local record (it threw while Firebase was not set up)
        news.setChecked(true);
        // Toggling the switch must update the local subscription record for the "news" topic each
        // way.
        assertTrue(NotificationSubscriptions.getInstance(activity).isSubscribed("news"));
        news.setChecked(false);
        assertFalse(NotificationSubscriptions.getInstance(activity).isSubscribed("news"));
    }

    @Test
    public void generalItemsClearHistoryAndTheMarksOfGuestsAndSignedInUsers() {
        // An entry is added first so that clearing it can be observed, and a SUCCESS dialog must
        // follow.
        HistoryStorage.getInstance(activity).add("one-piece");
        click(R.id.activity_settings_delete_last_views);
        assertTrue(HistoryStorage.getInstance(activity).getKeys().isEmpty());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());

        ServerLinkStore.getInstance(activity).addEntry("one-piece", "3");
        assertTrue(ServerLinkStore.getInstance(activity).containsEntry("one-piece", "3"));
        click(R.id.activity_settings_remove_completed_mark_of_episodes);
        // The removal is confirmed in the confirmation dialog, and idling runs the deletion before
        // the store is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ServerLinkStore.getInstance(activity).containsEntry("one-piece", "3"));

        // a signed-in user's marks are removed on the server
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, "demo-user", "DemoUser", "demo@example.com", null, "t", "r", 0);
        // With a session saved, adding a local entry also sends the mark to the server, and the
        // poll below waits until the server reports is_done true.
        ServerLinkStore.getInstance(activity).addEntry("iron-garden", "2");
        StartFlowTest.waitFor(() -> serverMarks().contains("\"is_done\":true"));
        click(R.id.activity_settings_remove_completed_mark_of_episodes);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // The poll ends only when the server's reply has at least one false mark and no true mark
        // left, so a partly applied removal keeps it waiting.
        StartFlowTest.waitFor(() -> serverMarks().contains("\"is_done\":false") && !serverMarks().contains("\"is_done\":true"));
    }

    @Test
    public void playerAndDownloaderDefaultsNeedTheAppInstalledAndAutoMarkingSwitches() {
        // MX Player is not installed: its store page opens and the switch goes back off
        CompoundButton mx = view(R.id.activity_settings_use_mx_player_app_as_a_default_player);
        // With no matching package installed, checking the player switch must start the store-page
        // Intent, turn the switch back off and leave the default unset.
        mx.setChecked(true);
        assertEquals("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(mx.isChecked());
        assertFalse(DeviceUtils.isMxPlayerDefault(activity));

        // ADM is installed (a launcher activity in its process): the switch makes it the default
        ResolveInfo adm = new ResolveInfo();
        adm.activityInfo = new ActivityInfo();
        adm.activityInfo.packageName = adm.activityInfo.processName = "com.dv.adm";
        adm.activityInfo.name = "com.dv.adm.Main";
        adm.activityInfo.applicationInfo = new ApplicationInfo();
        adm.activityInfo.applicationInfo.packageName = adm.activityInfo.applicationInfo.processName = "com.dv.adm";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), adm);
        ((CompoundButton) view(R.id.activity_settings_use_adm_app_as_a_default_app_to_download)).setChecked(true);
        assertTrue(DeviceUtils.isAdmDefault(activity));

        ((CompoundButton) view(R.id.activity_settings_auto_episodes_marking)).setChecked(false);
        // Turning auto-marking off is stored at once, with no dialog or confirmation step.
        assertFalse(DeviceUtils.isAutoMarkingEnabled(activity));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinksAndThePrivacyPolicy() {
        // Only the ending after the colon is checked, so the label text before it may change
        // without failing the test.
        assertTrue(((TextView) view(R.id.activity_settings_version_app)).getText().toString().endsWith(":1.4.4"));
        click(R.id.activity_settings_twitter);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://twitter.com/example_studio", link.getDataString());
        click(R.id.activity_settings_privacyPolicy);
        // The privacy item must open PrivacyView rather than an external link.
        assertEquals(PrivacyView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private SweetAlertDialog toggleProxyAndWait(CompoundButton proxySwitch) {
        // The dialog is captured right after the switch turns on, then polled until it leaves
        // PROGRESS_TYPE, meaning the proxy test has finished with either result. Callers assert
        // which result it was.
        proxySwitch.setChecked(true);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        StartFlowTest.waitFor(() -> dialog.getAlertType() != SweetAlertDialog.PROGRESS_TYPE);
        return dialog;
    }

    @Test
    public void proxySwitchSavesTheServersProxyAndTestsIt() {
        // proxyTestUrl is a static setting, so pointing it at a path the server answers decides
        // the test's outcome.
        ApiConfig.proxyTestUrl = server.baseUrl() + "/v4/app/version";
        CompoundButton proxySwitch = fragment.requireView().findViewById(R.id.activity_settings_enableProxy);
        SweetAlertDialog dialog = toggleProxyAndWait(proxySwitch);
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog.getAlertType());
        assertTrue(proxySwitch.isChecked());
        assertTrue(HeaderHelper.isProxyEnabled(activity));
        // the stub server hands out a DIRECT proxy
        assertEquals(Proxy.NO_PROXY, HeaderHelper.getProxy(activity));
    }

    @Test
    public void failedProxyTestUnchecksTheSwitch() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port of a just-closed socket refuses the connection. The proxy test therefore
            // fails, which must leave the dialog as ERROR_TYPE, the switch off and the proxy
            // disabled.
            ApiConfig.proxyTestUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        CompoundButton proxySwitch = fragment.requireView().findViewById(R.id.activity_settings_enableProxy);
        SweetAlertDialog dialog = toggleProxyAndWait(proxySwitch);
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlertType());
        assertFalse(proxySwitch.isChecked());
        assertFalse(HeaderHelper.isProxyEnabled(activity));
    }
}

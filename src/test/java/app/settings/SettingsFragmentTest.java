package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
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
import java.util.function.BooleanSupplier;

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
        ApiConfig.baseUrl = server.baseUrl();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SessionManager.initialize(activity.getApplicationContext());
        fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }

    private void assertRestartedOnSettingsTab() {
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
        int[][] palette = ThemeManager.getThemeColorPalette(activity);
        AlertDialog dialog = null;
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
        click(R.id.activity_settings_linear_view_type_item);
        assertEquals(2, DeviceUtils.getLayoutType(activity));
        click(R.id.activity_settings_grid_type_view_item);
        assertEquals(1, DeviceUtils.getLayoutType(activity));
        assertTrue(MainActivity.restartOnResume);
    }

    @Test
    public void newsSwitchSubscribesToTheTopicAndBack() {
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity.getApplicationContext(), new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("test").setProjectId("test").setGcmSenderId("1").build());
        }
        CompoundButton news = fragment.requireView().findViewById(R.id.activity_settings_receive_notifications_for_news);
        news.setChecked(true);
        assertTrue(NotificationSubscriptions.getInstance(activity).isSubscribed("news"));
        // Firebase queues the topic operation in its own preferences before it reaches the server
        Context firebase = FirebaseApp.getInstance().getApplicationContext();
        await(() -> firebase.getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").contains("S!news"));
        assertTrue(firebase.getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").contains("S!news"));
        news.setChecked(false);
        assertFalse(NotificationSubscriptions.getInstance(activity).isSubscribed("news"));
    }

    @Test
    public void generalItemsClearHistoryAndAGuestsMarks() {
        HistoryStorage.getInstance(activity).add("one-piece");
        click(R.id.activity_settings_delete_last_views);
        assertTrue(HistoryStorage.getInstance(activity).getKeys().isEmpty());
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());

        ServerLinkStore.getInstance(activity).addEntry("one-piece", "3");
        assertTrue(ServerLinkStore.getInstance(activity).containsEntry("one-piece", "3"));
        click(R.id.activity_settings_remove_completed_mark_of_episodes);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ServerLinkStore.getInstance(activity).containsEntry("one-piece", "3"));
    }

    private SweetAlertDialog toggleProxyAndWait(CompoundButton proxySwitch) {
        proxySwitch.setChecked(true);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        await(() -> dialog.getAlertType() != SweetAlertDialog.PROGRESS_TYPE);
        return dialog;
    }

    @Test
    public void proxySwitchSavesTheServersProxyAndTestsIt() {
        ApiConfig.proxyTestUrl = server.baseUrl() + "/v4/check-access";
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
            ApiConfig.proxyTestUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        CompoundButton proxySwitch = fragment.requireView().findViewById(R.id.activity_settings_enableProxy);
        SweetAlertDialog dialog = toggleProxyAndWait(proxySwitch);
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlertType());
        assertFalse(proxySwitch.isChecked());
        assertFalse(HeaderHelper.isProxyEnabled(activity));
    }
}

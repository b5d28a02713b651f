/*
 * Drives the proxy switch on the settings screen. Turning it on stores the enabled flag and
 * fetches proxy type, host and port from the API, with a cancellable progress dialog. The result
 * is saved through HeaderHelper and then checked with a GET to a test URL sent through that proxy.
 * Every path ends in the same dialog, which becomes an error or success message. On failure or
 * cancel the switch is set back off, and that fires the toggle listener again so the disabled flag
 * is stored too.
 */
package app.settings;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.UI.SwitchX;

import app.network.JsonRequest;
import app.res.ApiConfig;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.settings.ui.SettingsFragment;
import app.ui.dialog.LoadingDialog;
import app.theme.HeaderHelper;


import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class ProxySettingsSection {

    private final SwitchX proxySwitch;
    private final Context context;
    /**
     * Replaced on every fetch and read by the fetch, test and cancel callbacks, which check for
     * null before touching it.
     */
    private LoadingDialog progressDialog;
    private SettingsFragment fragment;

    /**
     * The switch is set from the stored flag before the listener is attached, so the initial state
     * does not trigger a fetch.
     */
    private ProxySettingsSection(@NonNull SettingsFragment fragment, @NonNull View rootView) {
        this.context = fragment.requireActivity();
        this.fragment = fragment;
        proxySwitch = rootView.findViewById(R.id.activity_settings_enableProxy);
        proxySwitch.setChecked(HeaderHelper.isProxyEnabled(fragment.requireActivity()));
        proxySwitch.setOnCheckedChangeListener((view, isChecked) -> onProxyToggled(fragment, view, isChecked));
    }

    /**
     * The request is built before the dialog so the cancel button's lambda can refer to it; the
     * dialog is shown before send, so a quick response always finds progressDialog set.
     */
    private void fetchProxySettings() {
        Log.i("Settings.ProxySection", "getProxySettingsFromServer");

        final JsonRequest request = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v4/proxy-settings", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Proxy.Type type;

                try {
                    // The match is case-sensitive and anything other than SOCKS or DIRECT becomes
                    // HTTP; for example "socks" or a missing-value string yields Proxy.Type.HTTP.
                    switch (response.getString("type")) {
                        case "SOCKS":
                            type = Proxy.Type.SOCKS;
                            break;

                        case "DIRECT":
                            type = Proxy.Type.DIRECT;
                            break;

                        case "HTTP":
                        default:
                            type = Proxy.Type.HTTP;
                            break;
                    }

                    Log.i("Settings.ProxySection", "onSuccess: save proxy settings");

                    // Saved before testing because testProxy reads the proxy back from
                    // HeaderHelper rather than taking it as an argument.
                    HeaderHelper.saveProxy(context, type, response.getString("host"), response.getInt("port"));

                    testProxy();
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (progressDialog != null) {
                        progressDialog.setTitleText(context.getString(R.string.error_happened));
                        progressDialog.setContentText(context.getString(R.string.failed_in_reading_data));
                        progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }

                    // Unchecking fires onProxyToggled with false, which stores the proxy as
                    // disabled; the host and port saved earlier, if any, remain stored.
                    proxySwitch.setChecked(false);
                }
            }

            @Override
            public void onErrorMessage(String errorMessage) {
                Log.e("Settings.ProxySection", "onFailed: " + errorMessage);

                if (progressDialog != null) {
                    // A null message falls back to the generic error title; the switch is reset
                    // only when a dialog exists.
                    progressDialog.setTitleText(errorMessage == null ? context.getString(R.string.error_happened) : errorMessage);
                    progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);

                    proxySwitch.setChecked(false);
                }

            }
        });

        this.progressDialog = LoadingDialog.showLoading(context, SweetAlertDialog.PROGRESS_TYPE);
        this.progressDialog.setTitleText(context.getString(R.string.connecting));
        this.progressDialog.showCancelButton(true);
        this.progressDialog.setCancelButton(context.getString(R.string.cancel),
                (dialog) -> cancelFetch(request, dialog));

        this.progressDialog.show();

        request.send();
    }

    /**
     * Cancels only a request still in flight, then closes the dialog; unchecking the switch stores
     * the disabled flag through the listener.
     */
    private void cancelFetch(JsonRequest request, SweetAlertDialog dialog) {
        if (request.isRunning()) {
            request.cancel();
        }

        dialog.dismiss();

        proxySwitch.setChecked(false);
    }

    /**
     * The flag is stored on every change, but only turning the switch on starts a fetch; turning
     * it off does nothing else.
     */
    private void onProxyToggled(SettingsFragment fragment, CompoundButton buttonView, boolean isChecked) {
        HeaderHelper.setProxyEnabled(fragment.requireActivity(), isChecked);

        if (isChecked) {
            fetchProxySettings();
        }
    }

    /**
     * Ignores the dialog argument and dismisses the current progressDialog field.
     */
    private void dismissDialog(SweetAlertDialog dialog) {
        progressDialog.dismiss();
    }

    /**
     * Turns the dialog into a success message and swaps the cancel action for an OK button that
     * just closes it; the switch stays on.
     */
    private void onTestSuccess(String response) {
        Log.i("Settings.ProxySection", "testProxy: Success");

        if (progressDialog != null) {
            progressDialog.setTitleText(context.getString(R.string.the_connection_was_successful));
            progressDialog.setCancelButton(context.getString(R.string.ok), this::dismissDialog);
            progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }
    }

    private void onTestFailure(VolleyError error) {
        if (progressDialog != null) {
            progressDialog.setTitleText(context.getString(R.string.connection_failed));
            progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);

            proxySwitch.setChecked(false);
        }
    }

    @NonNull
    public static ProxySettingsSection create(@NonNull SettingsFragment fragment, @NonNull View rootView) {
        return new ProxySettingsSection(fragment, rootView);
    }

    /**
     * Builds a new Volley queue for each test whose stack opens connections through the saved
     * proxy, so the test response shows whether that proxy can reach ApiConfig.proxyTestUrl.
     */
    private void testProxy() {
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, ApiConfig.proxyTestUrl,
                this::onTestSuccess, this::onTestFailure);

        // Add the request to a queue that connects through the saved proxy.

        Volley.newRequestQueue(context, new ProxyUrlStack(HeaderHelper.getProxy(context))).add(stringRequest);
    }

    /**
     * Overrides only how connections are opened: with a proxy the URL is opened through it, and
     * with null the default connection is used.
     */
    private static final class ProxyUrlStack extends HurlStack {

        private final Proxy proxy;

        public ProxyUrlStack(Proxy proxy) {
            this.proxy = proxy;
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            return (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
        }
    }
}

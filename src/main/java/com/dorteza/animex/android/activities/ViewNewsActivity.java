/*
 * Shows a news article in a WebView by filling an HTML template asset with a title, a publish date
 * and a body. The article comes either straight from intent extras or, given only an ID, from a
 * JSON request whose "data" object supplies the same three fields. Both paths meet in
 * buildNewsHtml and loadDataWithBaseURL. While the request runs, a loading dialog is shown; its
 * dismissal cancels the request and closes the screen, so the success path clears that listener
 * before dismissing. Without usable extras the activity shows an error toast and finishes.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorteza.animex.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.AdManager;
import cn.pedant.SweetAlert.SweetAlertDialog;
import base.BaseActivity;
import app.res.ApiConfig;
import app.ui.dialog.LoadingDialog;
import app.network.JsonRequest;
import app.theme.ToastHelper;

public class ViewNewsActivity extends BaseActivity {
    private WebView webView;
    /**
     * Assigned on the ID path only, just after the dismiss listener that reads it is attached, so
     * onLoadingDismissed finds it set.
     */
    private JsonRequest newsRequest;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_news);
        webView = findViewById(R.id.activity_view_news_web_view);

        WebSettings settings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is turned on so scripts in the loaded template and body can run; the lint
        // warning for this is suppressed on the method.
        settings.setJavaScriptEnabled(true);

        Intent intent = getIntent();
        // All three extras must be present to render without a network call; a partial set falls
        // through to the ID check.
        if (intent.hasExtra("TITLE") && intent.hasExtra("PUBLISH_DATE") && intent.hasExtra("HTML_CONTENT_BODY")) {
            String title = intent.getStringExtra("TITLE");
            String publishDate = intent.getStringExtra("PUBLISH_DATE");
            String htmlContentBody = intent.getStringExtra("HTML_CONTENT_BODY");

            String html = buildNewsHtml(title, publishDate, htmlContentBody);

            // A null base URL and null history URL load the string as a standalone page decoded as
            // UTF-8.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else if (intent.hasExtra("ID")) {
            LoadingDialog loadingDialog = LoadingDialog.showLoading(this, SweetAlertDialog.PROGRESS_TYPE);
            loadingDialog.setTitleText(getString(R.string.loading));
            loadingDialog.setOnDismissListener((this::onLoadingDismissed));
            loadingDialog.show();
            // getIntExtra falls back to -1 when the extra holds no int, and that value still goes
            // into the path; for example, ID 42 requests baseUrl + "/v4/news/42".
            newsRequest = JsonRequest.createSimple(this, ApiConfig.baseUrl + "/v4/news/" + intent.getIntExtra("ID", -1), new JsonRequest.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject json = response.getJSONObject("data");
                        if (json == null) {
                            loadingDialog.dismissWithAnimation();
                            ToastHelper.info(getApplicationContext(), "No response!").show();
                            finish();
                            return;
                        }
                        String title = json.getString("title");
                        String publishDate = json.getString("publish_date");
                        String htmlContentBody = json.getString("htmlContentBody");

                        String html = buildNewsHtml(title, publishDate, htmlContentBody);
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        // The dismiss listener would cancel the request and finish the activity,
                        // so it is cleared first to keep the screen open after a successful load.
                        loadingDialog.setOnDismissListener(null);
                        loadingDialog.dismissWithAnimation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse failure the same dialog becomes an error dialog showing the
                        // error string with the literal 601 appended; its close button finishes
                        // the activity.
                        loadingDialog.setTitleText("").setContentText(getString(R.string.error_happened) + ", 601")
                                .setConfirmButton(getString(R.string.close), this::dismissAndFinishWithError)
                                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }
                }

                @Override
                public void onErrorMessage(String message) {
                    Log.e("ViewNewsActivity", "onFailed: " + message);
                    loadingDialog.setTitleText("")
                            .setContentText(message)
                            .setConfirmButton(getString(R.string.close), this::dismissAndFinish)
                            .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                }

                private void dismissAndFinish(SweetAlertDialog dialog) {
                    dialog.dismissWithAnimation();
                    finish();
                }

                private void dismissAndFinishWithError(SweetAlertDialog dialog) {
                    dialog.dismissWithAnimation();
                    finish();
                }
            });
            newsRequest.send();
        } else {
            ToastHelper.error(this, "Empty body!").show();
            finish();
        }
    }

    /**
     * Any dismissal of the loading dialog while this listener is attached cancels the pending
     * request and closes the screen.
     */
    private void onLoadingDismissed(DialogInterface dialog) {
        newsRequest.cancel();
        finish();
    }

    /**
     * Reads the News.html asset line by line, then replaces the %PUBLISH_DATE%, %NEWS_HTML% and
     * %TITLE% markers. readLine drops line breaks, so the lines are joined with nothing between
     * them. The date and title are HTML-escaped, while the body is inserted as markup. If the
     * asset can't be read, a toast is shown and whatever was read so far, possibly nothing, is
     * still filled and returned.
     */
    private String buildNewsHtml(String title, String publishDate, String htmlContentBody) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("News.html")));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            Log.e("ViewNewsActivity", "htmlContent: ", e);
            ToastHelper.error(this.getApplicationContext(), getString(R.string.error_happened)).show();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("ViewNewsActivity", "htmlContent: ", e);
                    ToastHelper.error(this.getApplicationContext(), getString(R.string.error_happened)).show();
                }
            }
        }
        return content.toString()
                .replace("%PUBLISH_DATE%", TextUtils.htmlEncode(publishDate))
                .replace("%NEWS_HTML%", htmlContentBody)
                .replace("%TITLE%", TextUtils.htmlEncode(title));
    }

    @Override
    public void onBackPressed() {
        // An ad still on screen is hidden before the inherited back handling runs.
        if (AdManager.isShowing()) {
            AdManager.hide();
        }
        super.onBackPressed();
    }
}

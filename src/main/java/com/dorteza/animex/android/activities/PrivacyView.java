/*
 * Shows the privacy policy in a WebView with JavaScript on and zoom off, with a progress indicator
 * and percent label over it while pages load. The inner PrivacyWebViewClient shows or hides that
 * overlay as pages start and finish, closes the screen on a load error, and hands any link outside
 * the app's own site to another app. onDestroy empties the WebView and destroys it.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.ToastHelper;

import base.BaseActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.dorteza.animex.android.R;

public class PrivacyView extends BaseActivity
{
    private final String url = "https://app.example/PrivacyPolicy.html";
    private WebView webView;
    private SpinKitView loadingIndicator;
    private TextView progressText;
    private LinearLayout progressContainer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_view);
        webView = findViewById(R.id.activity_privacy_policy_webview);
        loadingIndicator = findViewById(R.id.activity_privacy_policy_progress_bar);
        progressText = findViewById(R.id.activity_privacy_policy_progress_text);
        progressContainer = findViewById(R.id.activity_privacy_policy_progress_container);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrivacyWebViewClient());
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        // WebChromeClient reports progress from 0 to 100; for example, 42 shows "42%".
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                loadingIndicator.setProgress(newProgress);
                progressText.setText(String.format("%s%s", newProgress, "%"));
            }
        });
        webView.loadUrl("https://app.example/PrivacyPolicy.html");
    }

    @Override
    protected void onDestroy()
    {
        // Loading a blank page, clearing the cache and form data, and destroying the view all run
        // before super.onDestroy, while the WebView is still usable.
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        webView.clearFormData();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * An inner class, so it can reach the activity's progress views and finish().
     */
    private class PrivacyWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // The visibility checks mean repeated start or finish calls change nothing.
            if (progressContainer.getVisibility() == View.VISIBLE)
            {
                progressContainer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            if (progressContainer.getVisibility() == View.INVISIBLE)
            {
                progressContainer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Any load error shows its description as a toast and closes the screen.
            ToastHelper.error(getApplicationContext(), description).show();
            finish();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            String addedUrl = request.getUrl().toString();
            // A URL whose text contains the site's base address loads inside the WebView (false).
            // Anything else goes to an ACTION_VIEW intent, and returning true stops the WebView
            // from loading it.
            if (addedUrl.contains("https://app.example"))
            {
                return false;
            }
            try
            {
                // Errors are caught here, e.g. when no app can open the link, as in the older
                // string overload below.
                webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(addedUrl)));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * The older string overload applies the same rule for platforms that call this form.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String addedUrl)
        {
            if (addedUrl.contains("https://app.example"))
            {
                return false;
            }
            try
            {
                webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(addedUrl)));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }

    }

}

/*
 * Loads the common-questions web page into a WebView with JavaScript on and the theme's background
 * colour behind it.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import api.NetworkChecker;

import base.BaseActivity;

import com.dorteza.animex.android.R;

import app.theme.ThemeManager;
import app.theme.ToastHelper;

public class CommonQuestions extends BaseActivity
{
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_questions);
        setTitle(getString(R.string.common_questions));

        // When offline, it shows an error toast and finishes before touching the WebView, so no
        // page load is attempted.
        if (NetworkChecker.isOffline(this))
        {
            ToastHelper.makeErrorToast(this, getString(R.string.no_internet_connection)).show();
            finish();
            return;
        }

        WebView webView = findViewById(R.id.common_questions_web_view);

        WebSettings webSettings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());

        webSettings.setJavaScriptEnabled(true);
        // Paints the WebView with the theme's background attribute, so the WebView's own default
        // background does not show before the page draws.
        webView.setBackgroundColor(ThemeManager.getThemeAttributeValue(this, R.attr.background_color));
        webView.loadUrl("https://app.example/CommonQuestions.php");
    }
}

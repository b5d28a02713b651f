/*
 * Sets up a WebView with JavaScript on, scripts allowed to open windows without a user gesture,
 * and both scroll bars hidden. It logs the source it was built for, each page start and each load
 * error. Page finish and request interception keep their default behaviour.
 */
package com.dorteza.animex.android.episodes.list.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("ViewConstructor")
class BackgroundWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public BackgroundWebView(Context context, String source) {
        super(context);
        Log.w("BackgroundWebView", "Source: " + source);
        this.setWebChromeClient(new WebChromeClient());
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself, so only http and
                // https links navigate. Other schemes, such as intent links, are dropped, while a
                // null URL returns false and loads as usual.
                return url != null && !url.startsWith("http://") && !url.startsWith("https://");
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("BackgroundWebView", "Load url: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The description is read only on API 23 (M) and later, and null is logged on
                // older versions.
                Log.e("BackgroundWebView", "onReceivedError: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getDescription() : null));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
        });
    }
}

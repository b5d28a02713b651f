/*
 * Shows the URL passed in the launching intent in a full-screen WebView, and stacks further web
 * views as tabs when pages open new windows. onCreate reads the URL and an optional
 * WebViewSettings, then builds, attaches and loads the main tab. PlayerChromeClient turns window
 * requests into new tabs or unseen background views, and feeds progress, titles and icons to the
 * UI. PlayerWebViewClient drives the progress overlay, swaps hosts once on a load error and
 * answers ad requests with empty responses. The tabs list is shared with the WebTabAdapter, and
 * each selection made here deselects every other tab.
 */
package com.dorteza.animex.android.episodes.list.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.watch.WebTabAdapter;

import adblock.AdBlocker;

import com.github.ybq.android.spinkit.SpinKitView;
import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.List;

import models.Tab;

import responses.BlankResponse;

import webview.WebViewSettings;

import app.theme.ThemeManager;
import app.theme.ToastHelper;

public class EmbedPlayer extends AppCompatActivity {
    /**
     * The URL is read as a string and the settings as a Serializable. Without the URL the activity
     * shows an error toast and finishes.
     */
    public static String EXTRA_KEY_URL = "url";
    public static String EXTRA_KEY_WEB_VIEW_SETTINGS = "WEB_VIEW_SETTINGS";

    private SpinKitView progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;
    private FrameLayout webViewContainer;
    private RecyclerView tabsRecyclerView;
    private WebTabAdapter adapter;
    /**
     * Shared with the adapter, which reads and edits it. After the main tab is removed, removeTab
     * falls back to index 0.
     */
    private final List<Tab> tabs = new ArrayList<>();

    /**
     * Counts load errors across all tabs for the activity's whole life. The first error triggers a
     * host swap and the second closes the player.
     */
    private int errorCount = 0;
    /**
     * The overlay reacts to page start and finish only for this exact string.
     */
    private String url;
    /**
     * Replaced by a default instance when the intent carries none, so later reads see a non-null
     * value.
     */
    private WebViewSettings webViewSettings;

    /**
     * A selected tab deselects all others, which can change several rows, so the whole list is
     * redrawn. An unselected tab only inserts its row at the end. The strip appears at two tabs,
     * for example the main tab plus one popup, and is not hidden here.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void addTab(Tab tab) {
        tabs.add(tab);
        if (tab.isSelected()) {
            for (Tab other : tabs) {
                if (!tab.equals(other)) {
                    if (other.isSelected()) {
                        other.setSelected(false);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemInserted(tabs.size() - 1);
        }
        if (tabs.size() > 1) {
            tabsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a full-size view bound to a PlayerChromeClient for this tab, so title and icon
     * updates reach that tab's row. Multiple-window support must be on for onCreateWindow to fire.
     * The caller must still store the view on the tab and add it to the container.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(Tab tab) {
        WebView webView = new WebView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(webViewSettings.canOpenWindowsAutomatically);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebChromeClient(new PlayerChromeClient(tab));
        webView.setWebViewClient(new PlayerWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        return webView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or the notification shade, and the non-sticky immersive
        // flags clear once the bars come back, so they are set again each time.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    /**
     * Only switches between VISIBLE and INVISIBLE, and returns early when the overlay is already
     * in the requested state. A GONE container is left alone by both branches. When both
     * onPageFinished and onProgressChanged hide it, the second call does nothing.
     */
    private void setProgressVisible(boolean visible) {
        int visibility;
        if (visible) {
            if (progressContainer.getVisibility() != View.INVISIBLE) return;
            visibility = View.VISIBLE;
        } else {
            if (progressContainer.getVisibility() != View.VISIBLE) return;
            visibility = View.INVISIBLE;
        }
        progressContainer.setVisibility(visibility);
    }

    /**
     * Navigates to about:blank first, then replaces the content with the message page using a null
     * base URL. A null view is ignored.
     */
    public void loadErrorPage(WebView webView, String url, String errorMessage) {
        if (webView != null) {
            String htmlData = "<html><body><br/>" +
                    "<div align=\"center\" >" +
                    "<h2>Oops!</h2>" +
                    "<p> " + errorMessage + "</p>" + "\n" +
                    "</div>" +
                    "</body>";
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
            webView.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        Log.e("WV.EmbedPlayer", "onBackPressed: webViewSettings.canGoBack->" + webViewSettings.canGoBack);
        // Back steps through the main tab's history when it has any and the settings allow it.
        // Popup tabs never go back here, and otherwise the default handling runs.
        boolean back = true;
        for (Tab t : tabs) {
            if (t.isMainTab()) {
                if (t.getWebView().canGoBack() && webViewSettings.canGoBack) {
                    t.getWebView().goBack();
                    back = false;
                    Log.e("WV.EmbedPlayer", "onBackPressed: go back");
                    break;
                }
            }
        }
        if (back) {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_web_view);
        progressBar = findViewById(R.id.activity_webview_progress_bar);
        progressText = findViewById(R.id.activity_webview_progress_text);
        progressContainer = findViewById(R.id.activity_webview_progress_container);
        webViewContainer = findViewById(R.id.activity_webview_wvContainer);
        tabsRecyclerView = findViewById(R.id.activity_webview_tabsRecyclerView);
        adapter = new WebTabAdapter(tabs) {
            // Tears the tab's view down after the adapter's own removal: detach, empty, blank,
            // destroy, so the view is unusable afterwards. The size checks below read the list as
            // super.removeTab leaves it.
            @Override
            protected void removeTab(Tab tab) {
                super.removeTab(tab);
                webViewContainer.removeView(tab.getWebView());
                tab.getWebView().removeAllViews();
                tab.getWebView().clearHistory();
                tab.getWebView().loadUrl("about:blank");
                tab.getWebView().destroy();
                // closing the main tab or the last tab closes the player
                if (!tab.isMainTab() && tabs.size() != 0) {
                    if (tabs.size() <= 1)
                        tabsRecyclerView.setVisibility(View.GONE);
                } else {
                    finish();
                }
                // When the closed tab was the selected one, selection passes to the first tab
                // still in the list.
                if (tab.isSelected() && tabs.size() > 0) {
                    selectTab(tabs.get(0));
                }
            }

            // Switching tabs works by raising the chosen view above the others in the FrameLayout.
            // The other views stay loaded underneath.
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void selectTab(Tab tab) {
                super.selectTab(tab);
                tab.setSelected(true);
                for (Tab t : tabs) {
                    if (!t.equals(tab))
                        if (t.isSelected())
                            t.setSelected(false);
                }
                adapter.notifyDataSetChanged();
                tab.getWebView().bringToFront();
            }
        };
        tabsRecyclerView.setAdapter(adapter);
        // A missing extra and a null one both fall through to the default settings below.
        if (getIntent().hasExtra(EXTRA_KEY_WEB_VIEW_SETTINGS))
            webViewSettings = (WebViewSettings) getIntent().getSerializableExtra(EXTRA_KEY_WEB_VIEW_SETTINGS);

        if (webViewSettings == null)
            webViewSettings = new WebViewSettings();


        if (getIntent().hasExtra(EXTRA_KEY_URL)) {
            url = getIntent().getStringExtra(EXTRA_KEY_URL);
            // The main tab is marked selected before addTab, so addTab redraws the whole list, and
            // loading starts only once the view is attached. It is the only tab whose history Back
            // walks and whose closing ends the player.
            Tab mainTab = new Tab();
            mainTab.setWebView(createWebView(mainTab));
            mainTab.setMainTab(true);
            // Cookies are accepted globally, but third-party cookies are enabled only for the main
            // view; popup views get no such call here.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mainTab.getWebView(), true);
            webViewContainer.addView(mainTab.getWebView());
            // The blocker is attached only to the main view. Popup views still have ad requests
            // blanked by PlayerWebViewClient.
            if (webViewSettings.blockAds) {
                Log.i("WV.EmbedPlayer", "Block ads");
                new AdBlocker.Builder(this).attach(mainTab.getWebView());
            }
            mainTab.setUrl(url);
            mainTab.setSelected(true);
            addTab(mainTab);
            mainTab.getWebView().loadUrl(url);
        } else {
            ToastHelper.error(this, getString(R.string.error_happened_on_sending_url)).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches every view first, then blanks, clears and destroys each tab's view, as when a
        // single tab is removed.
        webViewContainer.removeAllViews();
        for (Tab t : tabs) {
            t.getWebView().loadUrl("about:blank");
            t.getWebView().clearHistory();
            t.getWebView().removeAllViews();
            t.getWebView().destroy();
        }
        super.onDestroy();
    }

    public class PlayerWebViewClient extends WebViewClient {
        PlayerWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The exact match means redirects, swapped-host reloads and popup pages never show or
            // hide the overlay through these two callbacks.
            if (EmbedPlayer.this.url.equals(url))
                setProgressVisible(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (EmbedPlayer.this.url.equals(url))
                setProgressVisible(true);
        }

        /**
         * Each failure first shows the error page in the failing view. On the first error, the
         * activity's URL, not failingUrl, has its host swapped between the two listed hosts and is
         * reloaded in that view. An unlisted host, or a second error anywhere, shows a toast and
         * closes the player.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadErrorPage(view, failingUrl, description);
            errorCount++;
            if (errorCount >= 2) {
                ToastHelper.error(getApplicationContext(), description).show();
                finish();
                return;
            }
            // retry once on the alternate domain
            String newUrl;
            if (url.contains("fembed.com")) {
                newUrl = url.replace("fembed.com", "femax20.com");
            } else if (url.contains("femax20.com")) {
                newUrl = url.replace("femax20.com", "fembed.com");
            } else {
                Log.e("WebView", "onReceivedError: " + description);
                ToastHelper.error(getApplicationContext(), description).show();
                finish();
                return;
            }
            view.loadUrl(newUrl);
        }

        /**
         * Runs for each resource request, off the UI thread. With blocking on, a request that
         * AdBlocker flags gets an empty response instead of a network load.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (webViewSettings.blockAds)
                if (AdBlocker.isAd(view, url))
                    return BlankResponse.create();
            return super.shouldInterceptRequest(view, url);
        }
    }

    public class PlayerChromeClient extends WebChromeClient {

        private final Tab tab;

        public PlayerChromeClient(Tab tab) {
            this.tab = tab;
        }

        /**
         * Returning false refuses the window, and the opener gets no new view.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            if (!webViewSettings.canOpenWindowsAutomatically) {
                Log.e("WV.EmbedPlayer", "onCreateWindow: Cannot create new window, webViewSettings.canOpenWindowsAutomatically is false");
                return false;
            }
            if (webViewSettings.openWindowsInBackground) {
                // Background mode hands over a BackgroundWebView on the application context that
                // is kept out of the layout and the tab list, so its page loads unseen.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(new BackgroundWebView(getApplicationContext(), view.getUrl()));
            } else {
                Log.w("WV.EmbedPlayer", "onCreateWindow: " + view.getUrl());
                // Foreground mode opens a selected tab that records the opener's current URL. Its
                // view goes on top of the container, so it shows at once.
                Tab popupTab = new Tab();
                popupTab.setUrl(view.getUrl());
                popupTab.setSelected(true);
                WebView popupWebView = createWebView(popupTab);
                popupTab.setWebView(popupWebView);
                webViewContainer.addView(popupWebView);
                addTab(popupTab);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
            }
            // Delivers the view placed in the transport to the opener, which then loads the new
            // window's content into it.
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * All tabs feed the one shared overlay. A progress of 42 shows as "42%", and 100 hides it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            String progress = String.format("%s%s", newProgress, "%");
            progressText.setText(progress);
            if (newProgress >= 100)
                setProgressVisible(false);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            // Redraws only this tab's row, found by its position in the shared list.
            tab.setIcon(icon);
            adapter.notifyItemChanged(tabs.indexOf(tab));
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            tab.setTitle(title);
            adapter.notifyItemChanged(tabs.indexOf(tab));
        }
    }
}

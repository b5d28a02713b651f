package models;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

/**
 * One tab of the embed player: its WebView, page URL, title and icon, and whether it is the main
 * tab (the first page) or the selected one.
 */
public class Tab {
    private WebView webView;
    private boolean mainTab;
    private boolean selected;
    private String url;
    private String title;
    private Bitmap icon;

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public boolean isMainTab() {
        return mainTab;
    }

    public void setMainTab(boolean mainTab) {
        this.mainTab = mainTab;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /** The site icon of the tab's page, until the page sends its own. */
    public String getIconUrl() {
        Uri uri = url == null ? null : Uri.parse(url);
        // Null when there is no URL or it has no host, such as about:blank or a relative path.
        if (uri == null || uri.getHost() == null) return null;
        // Keeps only the scheme and host, so port and path are dropped. The icon is always looked
        // for at the site root.
        return uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
    }
}

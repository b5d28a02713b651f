/*
 * Holds on/off options for a web view. Defaults are set on the fields, and a JSON object can
 * override them. Being Serializable lets the whole object be stored or passed along.
 */
package webview;

import java.io.Serializable;

import org.json.JSONObject;

public class WebViewSettings implements Serializable {
	public boolean blockAds = true;
	public boolean canOpenWindowsAutomatically = true;
	public boolean canGoBack = false;
	public boolean openWindowsInBackground = true;

	public WebViewSettings() {

	}

	public WebViewSettings(JSONObject jo) {
		// A missing key keeps the default. Here the default true is written out, while the other
		// keys fall back to the field's current value.
		canOpenWindowsAutomatically = jo.optBoolean("can_open_windows_automatically", true);
		blockAds = jo.optBoolean("block_ads", blockAds);
		canGoBack = jo.optBoolean("can_go_back", canGoBack);
		openWindowsInBackground = jo.optBoolean("open_windows_in_background", openWindowsInBackground);
	}

	@Override
	public String toString() {
		return "WebViewSettings{" + "blockAds=" + blockAds + ", canOpenWindowsAutomatically="
				+ canOpenWindowsAutomatically + ", canGoBack=" + canGoBack + ", openWindowsInBackground="
				+ openWindowsInBackground + '}';
	}
}

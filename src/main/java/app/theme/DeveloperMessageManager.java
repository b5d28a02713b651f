/*
 * Carries a server-sent message from a network response to a dialog shown later. setMessage checks
 * the response, unwraps a nested "dev_msg" string when present, and stores the JSON and its
 * message code in private preferences. create builds a manager whose constructor reads that JSON
 * back, shows it once as a dialog and deletes it. The dialog shows a page or Base64-encoded HTML
 * in a WebView with progress and download handling, or else the decoded HTML as text with an
 * optional image; the WebView is destroyed on dismiss. DeveloperMessage maps the JSON keys and
 * turns blank or "null" strings into null.
 */
package app.theme;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.URLUtil;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperMessageManager {

    private static final String TAG = "i";
    private final Context context;

    /**
     * Construction has the side effect of showing a stored message at most once. The key is
     * removed whether or not the JSON parsed or a dialog appeared, so a malformed message is
     * dropped rather than retried on every create.
     */
    private DeveloperMessageManager(Context context) {
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE);

        if (prefs.getString("JSON_DATA", null) != null) {
            try {
                showDialog(new Gson().fromJson(prefs.getString("JSON_DATA", "{}"), DeveloperMessage.class));
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            prefs.edit().remove("JSON_DATA").apply();
        }
    }

    /**
     * Content fields arrive Base64-encoded; the decoded bytes become text in the platform default
     * charset.
     */
    private String decodeBase64(String encodedData) {
        byte[] data = Base64.decode(encodedData, Base64.DEFAULT);
        return new String(data);
    }

    /**
     * Returns the code saved by the last setMessage, or -1 if nothing was saved or the response
     * had no dev_msg_code.
     */
    public static int getDevMessageCode(Context context) {
        return context.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE).getInt("DEV_MSG_CODE", -1);
    }

    public static DeveloperMessageManager create(Context context) {
        return new DeveloperMessageManager(context);
    }

    /**
     * A "dev_msg" key counts as a message on its own; otherwise the response must carry HTML
     * content or a web view URL. Any exception, such as from a null response, yields false.
     */
    public static boolean hasMessage(JSONObject response) {
        try {
            if (response.has("dev_msg")) {
                return true;
            }

            DeveloperMessage model = new Gson().fromJson(response.toString(), DeveloperMessage.class);

            return model.getHtmlContent() != null || model.getWebViewUrl() != null;

        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Its parameter list matches WebView's download listener, so showDialog can pass it as a
     * method reference. The file name is guessed from the URL, content disposition and MIME type.
     * The file is saved to the public Downloads folder with a notification that stays after
     * completion.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        //set the title of the notification
        request.setTitle(fileName);
        //set the description of the notification
        request.setDescription(context.getString(R.string.downloading) + " " + fileName);
        // keep the notification visible while downloading and after completion
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // set the location to save file
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setMimeType(mimeType);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                context.startActivity(intent);

            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * webView is null when the message was shown as text, so there is nothing to release.
     */
    private static void destroyWebView(WebView webView, DialogInterface dialog) {
        if (webView != null) {
            webView.destroy();
            Log.i(TAG, "showDialog: destroy webView");
        }
    }

    /**
     * Dismissing runs the dismiss listener set in showDialog, which destroys the WebView.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    public static void setMessage(Context context, JSONObject response) {
        if (!hasMessage(response)) {
            Log.i(TAG, "setMessage: No developer message are set!!");
            return;
        }

        // The nested message is a JSON string, not an object. If it fails to parse, the outer
        // response is stored as is.
        if (response.has("dev_msg")) {
            try {
                response = new JSONObject(response.getString("dev_msg"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE);
        // Only one JSON_DATA entry exists, so storing overwrites any earlier message that has not
        // been shown yet.
        prefs.edit()
                .putString("JSON_DATA", response.toString())
                .putInt("DEV_MSG_CODE", response.optInt("dev_msg_code", -1))
                .apply();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showDialog(DeveloperMessage dataModel) {
        // Null input, or a model with neither HTML nor a URL, returns before any dialog is built.
        if (dataModel == null) {
            Log.e(TAG, "dataModel is null");
            return;
        }

        if (dataModel.getHtmlContent() == null && dataModel.getWebViewUrl() == null) {
            Log.e(TAG, "No html content or URL to load in web view");
            return;
        }

        Dialog dialog = new Dialog(context, ThemeManager.getAlertDialogTheme(context));
        dialog.setContentView(R.layout.dialog_dev_msg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // verticalMargin is a fraction of the screen height: 20dp of it.
        dialog.getWindow().getAttributes().verticalMargin = 20 * context.getResources().getDisplayMetrics().density
                / context.getResources().getDisplayMetrics().heightPixels;
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if (dataModel.getTitle() != null) {
            TextView textView = dialog.findViewById(R.id.dialog_dev_msg_tvTitle);
            textView.setText(dataModel.getTitle());
            textView.setVisibility(View.VISIBLE);
        }

        WebView webView = null;

        // The loadInWebView flag chooses the branch, and each branch makes only its own views of
        // the shared layout visible.
        if (dataModel.isLoadInWebView()) {

            webView = dialog.findViewById(R.id.dialog_dev_msg_webView);
            ProgressBar progressBar = dialog.findViewById(R.id.dialog_dev_msg_webViewProgress);

            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);

            // The progress bar is shown at each page start and hidden at each finish, so it
            // reappears when a link inside the dialog loads a new page.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);

                    progressBar.setProgress(newProgress);

                    // The bar is hidden as soon as progress reports complete, independently of
                    // onPageFinished.
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            webView.setDownloadListener(this::startDownload);


            // A URL wins over HTML when both are set. HTML is decoded and loaded without a base
            // URL.
            if (dataModel.getWebViewUrl() != null) {
                webView.loadUrl(dataModel.getWebViewUrl());

            } else if (dataModel.getHtmlContent() != null) {
                webView.loadDataWithBaseURL(null, decodeBase64(dataModel.getHtmlContent()), "text/html", "UTF-8", null);

            } else {
                Log.e(TAG, "No sources to load data in webview!");
            }
        } else {

            TextView textView = dialog.findViewById(R.id.dialog_dev_msg_tvMessage);
            ScrollView scrollView = dialog.findViewById(R.id.dialog_dev_msg_scrollViewContainer);

            scrollView.setVisibility(View.VISIBLE);

            // Picasso loads the image asynchronously into the view made visible just above.
            if (dataModel.getImageUrl() != null) {
                Log.i(TAG, "Load image");

                ImageView imageView = dialog.findViewById(R.id.dialog_dev_msg_image);
                imageView.setVisibility(View.VISIBLE);

                Picasso.get().load(dataModel.getImageUrl()).into(imageView);
            }

            if (dataModel.getHtmlContent() != null) {
                textView.setText(Html.fromHtml(decodeBase64(dataModel.getHtmlContent())));
            } else {
                Log.e(TAG, "No data to show!");
            }

            // LinkMovementMethod lets links in the rendered HTML be tapped.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The lambda needs an effectively final copy because webView is reassigned above.
        WebView finalWebView = webView;
        dialog.setOnDismissListener(dialogInterface -> destroyWebView(finalWebView, dialogInterface));

        dialog.findViewById(R.id.dialog_dev_msg_btnClose).setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.show();
    }

    /**
     * Gson fills these fields from the JSON keys named in the annotations. Missing keys leave the
     * strings null and loadInWebView false.
     */
    static final class DeveloperMessage {
        @SerializedName("dev_msg_dialogTitle")
        private String title;

        @SerializedName("dev_msg_htmlEncodedContent")
        private String htmlContent;

        @SerializedName("dev_msg_img_url")
        private String imageUrl;

        @SerializedName("dev_msg_webview_url")
        private String webViewUrl;

        @SerializedName("dev_msg_load_content_in_webview")
        private boolean loadInWebView;

        /**
         * Empty strings and the literal text "null" are treated as absent, so callers only need a
         * null check. getHtmlContent and getImageUrl apply the same rule, while getWebViewUrl
         * returns its field unchanged.
         */
        public String getTitle() {
            if (title != null) {
                if (title.isEmpty()) {
                    return null;
                } else if (title.equals("null")) {
                    return null;
                }
            }
            return title;
        }

        public String getHtmlContent() {
            if (htmlContent != null) {
                if (htmlContent.isEmpty()) {
                    return null;
                } else if (htmlContent.equals("null")) {
                    return null;
                }
            }
            return htmlContent;
        }

        public String getImageUrl() {
            if (imageUrl != null) {
                if (imageUrl.isEmpty()) {
                    return null;
                } else if (imageUrl.equals("null")) {
                    return null;
                }
            }
            return imageUrl;
        }

        public String getWebViewUrl() {
            return webViewUrl;
        }

        public boolean isLoadInWebView() {
            return loadInWebView;
        }

        @Override
        public String toString() {
            return "DataModel{" +
                    "dev_msg_dialogTitle='" + title + '\'' +
                    ", dev_msg_htmlEncodedContent='" + htmlContent + '\'' +
                    ", dev_msg_img_url='" + imageUrl + '\'' +
                    ", dev_msg_webview_url='" + webViewUrl + '\'' +
                    ", dev_msg_load_content_in_webview='" + loadInWebView + '\'' +
                    '}';
        }
    }
}

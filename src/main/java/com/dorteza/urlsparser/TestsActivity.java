/*
 * Manual test screen for UrlParser. Each button sends one or more fixed embed URLs to a single
 * shared parser, and results come back through the UrlParserListener callbacks, which append to an
 * output TextView. The parser and resultText are set up in onCreate. Output from several clicks
 * piles up in the same text, in whatever order the callbacks fire. Parsed links appear as tappable
 * HTML links followed by their labels.
 */
package com.dorteza.urlsparser;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import com.dorteza.animex.android.R;
import com.dorteza.urlsparser.model.ParsedUrl;

import java.util.ArrayList;

public class TestsActivity extends AppCompatActivity implements UrlParser.UrlParserListener {

    private static final String TAG = TestsActivity.class.getSimpleName();

    private static void openPstream(UrlParser urlParser, View v) {
        urlParser.parse("https://www.pstream.net/e/YzPZ3y40omdBQMK");
    }

    int streamlareClickCount = 0;

    /**
     * Four URLs are parsed in one click, so up to four sets of callbacks append to the output.
     */
    private void openStreamlare(UrlParser urlParser, View v) {
        urlParser.parse("https://streamlare.com/e/7GWaolE5reOldPVQ");
        urlParser.parse("https://streamlare.com/e/b8K02DPwvEnygB1d");
        urlParser.parse("https://slmaxed.com/e/b8K02DPwvEnygB1d");
        urlParser.parse("https://slwatch.co/e/KGQ7Znvmo5LldVxp");
        streamlareClickCount++;
    }

    private static void openSbfull(UrlParser urlParser, View v) {
        urlParser.parse("https://sbfull.com/embed/ozqs970nj6q4.html");
    }

    int embedoClickCount = 0;

    private void openEmbedo(UrlParser urlParser, View v) {
        // The first click parses the first URL and every later click the second, since the counter
        // only grows: a count of 0 picks the first, and 1, 2 and so on pick the second.
        final String url = embedoClickCount == 0 ? "https://embedo.co/e/3efacqxc9n8h" : "https://embedo.co/e/3efacqxc9n34h";
        urlParser.parse(url);
        embedoClickCount++;
    }

    private static void openZillastream(UrlParser urlParser, View v) {
        urlParser.parse("https://zillastream.com/e/qkgq1uy6u3o7");
    }

    private static void openSibnet(UrlParser urlParser, View v) {
        urlParser.parse("https://video.sibnet.ru/shell.php?videoid=4985938");
    }

    private static void openSupervideo(UrlParser urlParser, View v) {
        urlParser.parse("https://supervideo.tv/e/pdyab7q2d7w2");
    }

    private static void openEmbedgram(UrlParser urlParser, View v) {
        urlParser.parse("https://embedgram.com/v/62124op286p68");
        urlParser.parse("https://embedgram.com/v/624q8n9161s84");
    }

    private static void openVoe(UrlParser urlParser, View v) {
        urlParser.parse("https://voeunblock2.com/e/bi55wp383le6");
        urlParser.parse("https://voe.sx/e/bi55wp383le6");
    }

    private static void openStreamz(UrlParser urlParser, View v) {
        urlParser.parse("https://streamzz.to/fdGJtZHppeGhnZTR3V1dX");
        urlParser.parse("https://streamz.ws/fdGJtZHppeGhnZTR3V1dX");
    }

    private static void openOdysee(UrlParser urlParser, View v) {
        String url = "https://odysee.com/$/embed/anna/25c2aaf6518eecbc165dba5666af6324e2de6d30?r=8wf1sWsPoKWTzVXfC6R5Gj9jLp7nvPKi";
        urlParser.parse(url);
    }

    private static void openDrivejwplayer(UrlParser urlParser, View v) {
        String url = "https://drivejwplayer.xyz/embed/d77ee0f1-c793-4c7e-be3b-31c10b26f314";
        urlParser.parse(url);
    }

    private static void openSruby(UrlParser urlParser, View v) {
        String url = "https://sruby.xyz/embed-sagom59ylft1.html?key=19y1dn3qhlxj9x85zz";
        urlParser.parse(url);
    }

    private static void openLinkbox(UrlParser urlParser, View v) {
        String url = "https://www.linkbox.to/a/f/eFMUHNa";
        urlParser.parse(url);
    }

    /**
     * Assigned in onCreate before any click handler can reach the parser; the callbacks write to
     * it without a null check.
     */
    TextView resultText;

    @Override
    public void onFailed() {
        // Failures and HTTP errors are appended below earlier output rather than replacing it.
        resultText.append("\n");
        Log.e(TAG, "onError: Something went wrong");
        resultText.append("\n\n Error!");
    }

    @Override
    public void onParsed(ArrayList<ParsedUrl> parsedUrl, boolean multipleQuality) {
        Log.d(TAG, "onTaskCompleted: " + new Gson().toJson(parsedUrl));
        if (parsedUrl != null) {
            for (ParsedUrl result : parsedUrl) {
                resultText.append("\n\n");
                // Each result is shown as an anchor built with Html.fromHtml, and the
                // LinkMovementMethod set in onCreate makes it tappable.
                resultText.append(Html.fromHtml("<a href=\"" + result.getUrl() + "\">" + result.getUrl() + "</a>"));
                resultText.append(" -> ");
                resultText.append("" + result.getLabel());
                resultText.append("\n\n");

                // Any result URL containing "hls" is also opened at once in an external video
                // player, with one activity start for each such result.
                if (result.getUrl().contains("hls")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(result.getUrl()), "video/*");
                    // When the result has headers, a fixed User-Agent pair is sent as the
                    // "headers" extra rather than the result's own headers.
                    if (result.getHeaders() != null) {
                        intent.putExtra("headers", new String[]{"User-Agent",
                                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.99 Safari/537.36"});
                    }
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onHttpError(int code) {
        resultText.append("\n");
        Log.e(TAG, "onError: httpResponseCode=" + code);
        resultText.append("\n\n Error! httpResponseCode=" + code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tests);
        // Exceptions during setup, such as a missing view id, are shown in a cancelable dialog
        // instead of ending the activity; setContentView above is outside the try.
        try {
            // The second argument is null here, and this one parser instance is captured by every
            // click lambda below.
            UrlParser urlParser = new UrlParser(this, null);
            urlParser.setListener(this);

            resultText = findViewById(R.id.output);
            // Needed so the HTML links appended in onParsed respond to taps.
            resultText.setMovementMethod(LinkMovementMethod.getInstance());

            findViewById(R.id.pstream).setOnClickListener(v -> openPstream(urlParser, v));
            findViewById(R.id.streamlare).setOnClickListener(v -> openStreamlare(urlParser, v));
            findViewById(R.id.supervideo).setOnClickListener(v -> openSupervideo(urlParser, v));
            findViewById(R.id.embedgram).setOnClickListener(v -> openEmbedgram(urlParser, v));
            findViewById(R.id.voe).setOnClickListener(v -> openVoe(urlParser, v));
            findViewById(R.id.streamz).setOnClickListener(v -> openStreamz(urlParser, v));
            findViewById(R.id.odysee).setOnClickListener(v -> openOdysee(urlParser, v));
            findViewById(R.id.drivejwplayer).setOnClickListener(v -> openDrivejwplayer(urlParser, v));
            findViewById(R.id.sruby).setOnClickListener(v -> openSruby(urlParser, v));
            findViewById(R.id.linkbox).setOnClickListener(v -> openLinkbox(urlParser, v));
            findViewById(R.id.sbfull).setOnClickListener(v -> openSbfull(urlParser, v));
            findViewById(R.id.embedo).setOnClickListener(v -> openEmbedo(urlParser, v));
            findViewById(R.id.zillastream).setOnClickListener(v -> openZillastream(urlParser, v));
            findViewById(R.id.sibnet).setOnClickListener(v -> openSibnet(urlParser, v));

        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(this)
                    .setTitle("Crash")
                    .setMessage(e.toString())
                    .setCancelable(true)
                    .show();
        }
    }
}

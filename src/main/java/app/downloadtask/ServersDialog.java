/*
 * Dialog anchored to the bottom of the screen that lists an episode's playable servers. load
 * either shows servers already on the Episode or sends the play request; the request's
 * ServerLinksCallback and FallbackLinkResolver later call showServers, hideProgress and dismiss,
 * and any dismissal cancels that request. Picking a server dismisses the dialog and forwards the
 * action and link to the ServerPickListener. The next and back buttons route to onNextRequested
 * and onBackRequested.
 */
package app.downloadtask;

import app.episodes.Episode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.watch.ServersAdapter;

import com.dorteza.animex.android.R;

import app.listeners.ServerPickListener;

import app.links.LinkInfo;
import app.links.ServerEntry;

import app.res.ApiConfig;

import app.network.JsonRequest;

import app.theme.ThemeManager;

import app.actions.PlaybackAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ServersDialog extends Dialog {

    private final TextView episodeNumber;
    private final ProgressBar progressBar;
    private final ServersAdapter serversAdapter;
    /**
     * Package-visible so the callback and resolver can show toasts and read strings through it.
     */
    final Activity activity;
    /**
     * Set only when load sends a request, and kept so that a dismissal can cancel it.
     */
    private JsonRequest request;

    public ServersDialog(Activity context,int episodeIndex,int episodesCount,ServerPickListener listener) {
        super(context, ThemeManager.getAlertDialogTheme(context));
        setContentView(R.layout.dialog_servers);
        activity = context;

        progressBar = findViewById(R.id.dialog_servers_progressBar);
        episodeNumber = findViewById(R.id.dialog_servers_episodeNumber);
        ImageButton next = findViewById(R.id.dialog_servers_btnNext);
        ImageButton back = findViewById(R.id.dialog_servers_btnBack);
        RecyclerView serversList = findViewById(R.id.dialog_servers_recyclerView);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        //去掉所有的背景
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //对话框中容器的样式
        getWindow().getAttributes()
                .windowAnimations = R.style.ServersDialogAnimation;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;

        //使其占据屏幕中的 60%
        Display defaultDisplay = context.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        defaultDisplay.getSize(outSize);
        int screenHeight = outSize.y;
        int screenWidth = outSize.x;
        // Integer division runs first, so a 1920-pixel-high screen gives 1920 / 100 = 19, times 60
        // = 1140 pixels rather than 1152.
        getWindow().getAttributes().height = screenHeight / 100 * 60;
        getWindow().getAttributes().width = screenWidth;

        // Every dismissal, including those from a pick or an error, cancels the pending request if
        // one was sent.
        setOnDismissListener(this::cancelRequest);

        serversList.setLayoutManager(new LinearLayoutManager(context));

        serversAdapter = new ServersAdapter(context, (action, info) -> onServerPicked(listener,action,info));

        serversList.setAdapter(serversAdapter);

        //监听并设置事件监听器
        next.setOnClickListener(this::onNextClicked);
        back.setOnClickListener(this::onBackClicked);

        // For example, with 5 episodes index 0 hides only back and index 4 hides only next; with a
        // single episode both are hidden.
        if (episodesCount < 2) {
            //如果只有一集，则没有上一集或下一集
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        } else {
            /*
            判断是否已到达列表第一集或最后一集
            */
            if (episodeIndex - 1 < 0)
                back.setVisibility(View.INVISIBLE);
            else if (episodeIndex + 1 >= episodesCount)
                next.setVisibility(View.INVISIBLE);
        }
    }

    final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void cancelRequest(DialogInterface dialog) {
        if (this.request != null) this.request.cancel();
    }

    private void onServerPicked(ServerPickListener listener, PlaybackAction action, LinkInfo info) {
        // Dismissing first also cancels any request still loading servers, before the pick is
        // forwarded.
        dismiss();
        listener.onPlaybackAction(action, info);
    }

    private void onNextClicked(View view) {
        onNextRequested();
    }

    private void onBackClicked(View view) {
        onBackRequested();
    }

    public ServersDialog load(String animeKey,Episode episode) {
        if (episode == null) {
            hideProgress();
            Log.e("ServersDialog","load: episodeModel is null!");
            return this;
        } else {
            // Servers already on the episode skip the network; a request is sent only when the
            // episode has none.
            if (episode.getServers().size() > 0) {
                hideProgress();
                showServers(episode.getServers());
            } else {
                String episodeSlug = episode.number;
                // The number is URL-encoded for the path, so "12 v2" becomes "12+v2". If encoding
                // throws, the raw number is used.
                try {
                    episodeSlug = URLEncoder.encode(episodeSlug, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String url = String.format("%s/v4/episodes/%s/play/%s", ApiConfig.baseUrl,animeKey,episodeSlug);

                this.request = JsonRequest.createSimple(activity,
                        url,
                        new ServerLinksCallback(this,episode));

                this.request.send();
            }
        }
        return this;
    }

    protected void onNextRequested() {
        throw null;
    }

    protected void onBackRequested() {
        throw null;
    }

    /**
     * Builds the header from the episode number and full title, using an empty string when the
     * title is null.
     */
    public ServersDialog showEpisodeTitle(Episode episode) {
        this.episodeNumber.setText(
                String.format(
                        Locale.getDefault(),
                        "الحلقة %s %s",
                        episode.number,
                        episode.fullTitle == null ?
                                "" : episode.fullTitle
                )
        );

        return this;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void showServers(ArrayList<ServerEntry> servers) {
        // Sorts the passed list in place by ServerEntry's natural order, hands it to the adapter,
        // and then redraws the whole list.
        Collections.sort(servers);
        this.serversAdapter.setServers(servers);
        this.serversAdapter.notifyDataSetChanged();
    }
}

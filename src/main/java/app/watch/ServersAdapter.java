/*
 * Shows one card per server entry; tapping a card slides open quality chips built from its links,
 * and tapping a chip hides the chips and slides open a strip of play and download buttons whose
 * clicks go to a ServerPickListener with a PlaybackAction and the chosen LinkInfo. Expand and
 * collapse animate the view's layout height with a ValueAnimator, and the expand animators are
 * built per bind by one-shot pre-draw listeners that measure each hidden layout. The single button
 * strip is shared by all of a server's qualities, so its visibility follows the last link and its
 * click targets follow the last chip tapped.
 */
package app.watch;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import com.google.android.flexbox.FlexboxLayout;
import com.dorteza.animex.android.R;

import app.listeners.ServerPickListener;
import app.links.LinkInfo;
import app.links.ServerEntry;
import app.actions.PlaybackAction;

import java.util.ArrayList;
import java.util.Locale;

import stream.custombutton.CustomButton;

public class ServersAdapter extends RecyclerView.Adapter<ServersAdapter.ServerViewHolder> {

    private final Activity activity;
    private final ServerPickListener listener;
    private ArrayList<ServerEntry> servers;
    /**
     * Quality dot colors, indexed by colorIndex minus one: 1 is red, 2 white, 3 yellow, 4 green.
     */
    private final int[] qualityColors;

    public ServersAdapter(Activity activity, ServerPickListener listener) {
        this.activity = activity;
        this.listener = listener;
        qualityColors = new int[] {
                Color.RED, Color.WHITE,
                Color.YELLOW, Color.GREEN
        };
    }


    /**
     * Each frame writes the animated value into the view's layout height, so the view grows or
     * shrinks from from to to pixels.
     */
    private ValueAnimator createHeightAnimator(int from, int to, View v) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.addUpdateListener(valueAnimator -> setAnimatedHeight(v, valueAnimator));
        return anim;
    }

    /**
     * Shrinks from the current height to zero and only then sets GONE; the layout height stays 0
     * until expand animates it back up.
     */
    private void collapse(View v) {
        ValueAnimator anim = createHeightAnimator(v.getHeight(), 0, v);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        anim.start();
    }

    /**
     * Visibility is set first so the animation is drawn; the animator comes from the pre-draw
     * listeners in onBindViewHolder, so it exists only after the row's first draw, and it runs
     * from 0 to the measured height.
     */
    private void expand(View v, ValueAnimator anim) {
        v.setVisibility(View.VISIBLE);
        anim.start();
    }


    /**
     * Each of the five play handlers forwards one PlaybackAction with the link bound in
     * onQualityClick; the listener decides what the action does.
     */
    private void onWatchClick(LinkInfo linkInfo, View v) {
        listener.onPlaybackAction(PlaybackAction.ACTION_WATCHING, linkInfo);
    }

    private void onWatchMxPlayerClick(LinkInfo linkInfo, View v) {
        listener.onPlaybackAction(PlaybackAction.ACTION_WATCHING_ON_MX_PLAYER, linkInfo);
    }

    private void onDownloadClick(LinkInfo linkInfo, View v) {
        listener.onPlaybackAction(PlaybackAction.ACTION_DOWNLOAD, linkInfo);
    }

    private void onDownloadAdmClick(LinkInfo linkInfo, View v) {
        listener.onPlaybackAction(PlaybackAction.ACTION_DOWNLOAD_WITH_ADM, linkInfo);
    }

    private void onOthersClick(LinkInfo linkInfo, View v) {
        listener.onPlaybackAction(PlaybackAction.ACTION_OTHERS, linkInfo);
    }

    /**
     * Hides the chips at once, without animation, opens the button strip and rebinds all five
     * buttons to this link, replacing handlers from any chip tapped before.
     */
    private void onQualityClick(ServerViewHolder holder, LinkInfo linkInfo, View v) {
        holder.qualitiesLayout.setVisibility(View.GONE);
        expand(holder.playOptions, holder.playOptionsAnimator);
        holder.watchButton.setOnClickListener(view -> onWatchClick(linkInfo, view));
        holder.mxPlayerButton.setOnClickListener(view -> onWatchMxPlayerClick(linkInfo, view));
        holder.downloadButton.setOnClickListener(view -> onDownloadClick(linkInfo, view));
        holder.admButton.setOnClickListener(view -> onDownloadAdmClick(linkInfo, view));
        holder.othersButton.setOnClickListener(view -> onOthersClick(linkInfo, view));
    }

    /**
     * If the strip is open it collapses and the chips stay hidden, so the next tap reopens the
     * chips; otherwise the chips toggle open or closed. A chips layout that is INVISIBLE matches
     * no branch and the tap does nothing.
     */
    private void onServerClick(ServerViewHolder holder, View v) {
        if (holder.playOptions.getVisibility() == View.VISIBLE) {
            collapse(holder.playOptions);
        }
        else if (holder.qualitiesLayout.getVisibility() == View.GONE) {
            expand(holder.qualitiesLayout, holder.qualitiesAnimator);
        }
        else if (holder.qualitiesLayout.getVisibility() == View.VISIBLE) {
            collapse(holder.qualitiesLayout);
        }
    }

    private static void setAnimatedHeight(View v, ValueAnimator valueAnimator) {
        int height = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // Reassigning the params is what makes the view request a layout at the new height.
        layoutParams.height = height;
        v.setLayoutParams(layoutParams);
    }

    /**
     * Only stores the list; the adapter is not notified, so rows change only on a later notify
     * call or a fresh layout.
     */
    public void setServers(ArrayList<ServerEntry> servers) {
        this.servers = servers;
    }

    @Override
    public int getItemCount() {
        return servers != null ? servers.size() : 0;
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_server, parent, false));
    }

    /**
     * A new drawable is built on each bind, with the corner radius from a dimension resource and
     * the fill from the theme's secondary card color.
     */
    public GradientDrawable createRoundedBackground() {
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.RECTANGLE);
        int cornerRadius = (int) activity.getResources().getDimension(R.dimen.episode_server_item_radius);
        backgroundShape.setCornerRadius(cornerRadius);
        int fillColor = ThemeManager.getThemeAttributeValue(activity, R.attr.secondary_card_background_color);
        backgroundShape.setColor(fillColor);
        return backgroundShape;
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        ServerEntry server = servers.get(position);

        // Written only when both are present, e.g. tag "HD" and name "Alpha" give "[HD] Alpha".
        if (server.sourceTag != null && server.name != null) {
            holder.serverName.setText(String.format(Locale.getDefault(), "[%s] %s", server.sourceTag, server.name));
        }
        holder.highestQuality.setText(server.getHighestQuality() != null ? server.getHighestQuality() : "");
        if (server.links != null) {
            // Clearing first keeps a recycled holder from showing the previous server's chips.
            holder.qualitiesLayout.removeAllViews();
            for (LinkInfo linkInfo : server.links) {
                // Inflated without a parent, so the layout's own root params are not applied and
                // explicit wrap-content params with pixel margins are set below.
                View qualityItemLayout = LayoutInflater.from(holder.itemView.getContext())
                        .inflate(R.layout.row_item_quality, null);
                CustomButton qualityButton = qualityItemLayout.findViewById(R.id.row_item_quality_customButton);
                qualityButton.setText(linkInfo.getLabel());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins(9, 4, 9, 4);
                qualityItemLayout.setLayoutParams(layoutParams);
                qualityItemLayout.setOnClickListener(view -> onQualityClick(holder, linkInfo, view));
                holder.qualitiesLayout.addView(qualityItemLayout);
                // Every pass overwrites the shared strip, so the last link decides it: direct
                // shows only watch, external shows MX Player plus watch when available, any other
                // shows all five. For links [external, direct] only the watch button stays
                // visible.
                if (linkInfo.isDirect()) {
                    holder.admButton.setVisibility(View.GONE);
                    holder.othersButton.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.mxPlayerButton.setVisibility(View.GONE);
                }
                else if (linkInfo.isExternal()) {
                    holder.admButton.setVisibility(View.GONE);
                    holder.othersButton.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.mxPlayerButton.setVisibility(View.VISIBLE);
                    holder.watchButton.setVisibility(linkInfo.isAvailable() ? View.VISIBLE : View.GONE);
                    // the watch button visibility is already decided for external links
                    continue;
                }
                else {
                    holder.admButton.setVisibility(View.VISIBLE);
                    holder.othersButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.mxPlayerButton.setVisibility(View.VISIBLE);
                }
                holder.watchButton.setVisibility(View.VISIBLE);
            }
        }
        // colorIndex is 1-based; -1 means no quality sign
        if (server.colorIndex > 0 && server.colorIndex - 1 < qualityColors.length) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setColor(qualityColors[server.colorIndex - 1]);
            holder.qualitySign.setBackground(gradientDrawable);
        }
        else {
            holder.qualitySign.setBackgroundColor(Color.TRANSPARENT);
        }

        // Measure the hidden layout once so its expand animator knows the full height
        holder.qualitiesLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the measuring run once per bind instead of
                // before every frame.
                holder.qualitiesLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                // Hiding here, just before the first draw, keeps the chips collapsed on screen.
                holder.qualitiesLayout.setVisibility(View.GONE);

                // Unspecified specs let the layout measure its natural content size free of the
                // parent's limits, which is the height the expand animation ends at.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                holder.qualitiesLayout.measure(widthSpec, heightSpec);
                holder.qualitiesAnimator = createHeightAnimator(0, holder.qualitiesLayout.getMeasuredHeight(), holder.qualitiesLayout);

                // Returning true lets the current draw pass go ahead.
                return true;
            }
        });
        // Same one-shot measuring for the button strip, producing the animator expand uses after a
        // chip is tapped.
        holder.playOptions.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                holder.playOptions.getViewTreeObserver().removeOnPreDrawListener(this);
                holder.playOptions.setVisibility(View.GONE);

                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                holder.playOptions.measure(widthSpec, heightSpec);
                holder.playOptionsAnimator = createHeightAnimator(0, holder.playOptions.getMeasuredHeight(), holder.playOptions);

                return true;
            }
        });
        holder.itemView.setOnClickListener(view -> onServerClick(holder, view));
        holder.contentLayout.setBackground(createRoundedBackground());
    }

    /**
     * Subviews are found once per holder; the two animators are set by the pre-draw listeners and
     * replaced on each bind.
     */
    public static class ServerViewHolder extends RecyclerView.ViewHolder {
        public final TextView serverName;
        public final TextView highestQuality;
        public final View qualitySign;
        public final FlexboxLayout qualitiesLayout;
        public final TextView othersButton;
        public final LinearLayout playOptions;
        public final ImageButton downloadButton;
        public final ImageButton admButton;
        public final ImageButton watchButton;
        public final ImageButton mxPlayerButton;
        public final LinearLayout contentLayout;
        public ValueAnimator qualitiesAnimator;
        public ValueAnimator playOptionsAnimator;

        public ServerViewHolder(View root) {
            super(root);
            contentLayout = root.findViewById(R.id.row_item_server_contentLayout);
            serverName = root.findViewById(R.id.row_item_server_textServer);
            highestQuality = root.findViewById(R.id.row_item_server_highestQuality);
            qualitySign = root.findViewById(R.id.row_item_server_serverQualitySign);
            qualitiesLayout = root.findViewById(R.id.row_item_server_qualitiesLayout);
            playOptions = root.findViewById(R.id.row_item_server_playOptions);
            othersButton = root.findViewById(R.id.row_item_server_btnOthers);
            downloadButton = root.findViewById(R.id.row_item_server_btnDownload);
            admButton = root.findViewById(R.id.row_item_server_btnAdm);
            watchButton = root.findViewById(R.id.row_item_server_btnWatch);
            mxPlayerButton = root.findViewById(R.id.row_item_server_btnMxPlayer);
        }
    }
}

/*
 * Binds one comment row's child views and switches that row between a normal comment and a
 * "removed by admin" placeholder. The constructor looks each child view up once. Binding code then
 * calls showRemoved to collapse the controls, or showControls to bring them back. Holders are
 * recycled between rows, so whichever method runs last decides which controls a reused row shows.
 */
package app.comments;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.UI.BabushkaText;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {


    /**
     * Public so the binding code can fill text, counts and listeners directly without going
     * through accessors.
     */
    public TextView username, dislikesCount, likesCount, repliesCount;
    public BabushkaText commentText;
    public TextView publishDate;
    public CircleImageView userIcon;
    public ImageView verifiedIcon, diamondIcon, crownIcon;
    public ShineButton likeButton;
    public ShineButton dislikeButton;
    public Button repliesButton;
    public ImageButton replyButton;
    public ImageButton menuButton;


    /**
     * Resolves every child view once per holder, so repeated binds reuse these references instead
     * of searching the view tree; an id absent from the inflated layout leaves its field null.
     */
    public CommentViewHolder(View itemView) {
        super(itemView);
        userIcon = itemView.findViewById(R.id.row_comment_user_icon);
        username = itemView.findViewById(R.id.row_comment_username);
        verifiedIcon = itemView.findViewById(R.id.row_comment_icon_verified_account);
        crownIcon = itemView.findViewById(R.id.row_comment_crownIcon);
        diamondIcon = itemView.findViewById(R.id.row_comment_diamondIcon);
        commentText = itemView.findViewById(R.id.row_comment_the_comment);
        publishDate = itemView.findViewById(R.id.row_comment_text_publish_date);
        repliesButton = itemView.findViewById(R.id.row_comment_btn_show_replies);
        repliesCount = itemView.findViewById(R.id.row_comment_replies_count);
        replyButton = itemView.findViewById(R.id.row_comment_reply);

        likeButton = itemView.findViewById(R.id.row_comment_btn_like);
        dislikeButton = itemView.findViewById(R.id.row_comment_btn_dislike);
        likesCount = itemView.findViewById(R.id.row_comment_text_likes);
        dislikesCount = itemView.findViewById(R.id.row_comment_text_dislike);
        menuButton = itemView.findViewById(R.id.row_comment_btn_menu);
    }


    /**
     * Restores only views that are GONE, so a view another caller set to INVISIBLE keeps that
     * state; text and text colour are not touched, so a row last shown as removed still needs its
     * text and colour set by the binder.
     */
    public void showControls(boolean isSubReply) {

        if (publishDate.getVisibility() == View.GONE)
            publishDate.setVisibility(View.VISIBLE);

        if (likeButton.getVisibility() == View.GONE)
            likeButton.setVisibility(View.VISIBLE);
        if (dislikeButton.getVisibility() == View.GONE)
            dislikeButton.setVisibility(View.VISIBLE);
        if (menuButton.getVisibility() == View.GONE)
            menuButton.setVisibility(View.VISIBLE);
        if (likesCount.getVisibility() == View.GONE)
            likesCount.setVisibility(View.VISIBLE);
        if (dislikesCount.getVisibility() == View.GONE)
            dislikesCount.setVisibility(View.VISIBLE);
        if (replyButton.getVisibility() == View.GONE)
            replyButton.setVisibility(View.VISIBLE);

        // A sub-reply never gets the show-replies button turned on here. Nothing in this method
        // hides it either: a recycled holder that already shows the button keeps it visible when
        // rebound with isSubReply true.
        if (repliesButton.getVisibility() == View.GONE && !isSubReply)
            repliesButton.setVisibility(View.VISIBLE);

        if (repliesCount.getVisibility() == View.GONE)
            repliesCount.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the body with the localized removal notice in red and sets every control to GONE,
     * so the collapsed row takes no space; showControls reverses the visibility part.
     */
    public void showRemoved() {
        commentText.setText(commentText.getContext().getString(R.string.comment_removed_by_admin));
        commentText.setTextColor(Color.RED);

        publishDate.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        likesCount.setVisibility(View.GONE);
        dislikesCount.setVisibility(View.GONE);
        replyButton.setVisibility(View.GONE);

        repliesButton.setVisibility(View.GONE);
        repliesCount.setVisibility(View.GONE);
    }
}

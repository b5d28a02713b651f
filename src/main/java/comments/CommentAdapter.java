/*
 * Shows a list of comments and replies in a RecyclerView, using one row layout for comments and a
 * progress-bar layout for a loading placeholder row. Binding fills each row from its Comment and
 * wires buttons that change the Comment object in place, then rebind that row with
 * notifyItemChanged. Likes and dislikes are counted locally and kept mutually exclusive; both need
 * a logged-in UserSession, otherwise the login screen opens. setLoading appends or removes a
 * placeholder item whose getPosition value is LOADING, and getItemViewType uses that same value to
 * pick the layout.
 */
package comments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.UI.BabushkaText;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.profile.ProfileActivity;

import app.comments.CommentViewHolder;
import menus.CommentMenu;
import menus.ReportMenu;
import app.comment.Comment;
import app.comment.Reply;
import app.anime.api.UserSession;
import app.theme.AppUtils;
import app.theme.ThemeManager;
import app.theme.ToastHelper;

import java.util.ArrayList;
import java.util.Objects;

public class CommentAdapter<T extends Comment> extends RecyclerView.Adapter<CommentViewHolder> {

    /**
     * Marker stored in an item's getPosition value; it is both the view type of the loading row
     * and how onBindViewHolder and setLoading recognise that row.
     */
    private static final int LOADING = 203;

    /**
     * Read for the signed-in uid in showCommentMenu and for the login check before a like or
     * dislike.
     */
    private final UserSession session;

    private Activity activity;
    /**
     * Held by reference, not copied, so the adds and removes done here also change the list the
     * caller passed in.
     */
    private ArrayList<T> comments;

    /**
     * Only setLoading uses it, to post the insert and remove notifications to the view's queue.
     */
    private RecyclerView recyclerView;

    public CommentAdapter(Activity activity, RecyclerView recyclerView, ArrayList<T> comments) {
        this.activity = activity;
        this.comments = comments;
        this.recyclerView = recyclerView;
        session = UserSession.getInstance(activity);
    }

    /**
     * Opens ProfileActivity with the given uid passed as the "uid" extra.
     */
    private void openProfile(String uid) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Item ids are just positions, so an item's id changes whenever it moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The view type is whatever the item's getPosition returns; onCreateViewHolder treats only
     * LOADING specially, and every other value gets the comment row layout.
     */
    @Override
    public int getItemViewType(int position) {
        return comments.get(position).getPosition();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == LOADING) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar, parent, false);
            return new CommentViewHolder(itemView);
        }

        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_comment, parent, false);
        return new CommentViewHolder(itemView);
    }

    /**
     * Guests, and anyone viewing someone else's comment, get the ReportMenu; the comment's author
     * gets CommentMenu, which also receives the position and this adapter.
     */
    private void showCommentMenu(@NonNull View anchor, T comment, int position) {

        if (session.getUid() == null || !comment.getUid().equals(session.getUid()))
            new ReportMenu(activity, anchor, comment)
                    .show();
        else
            new CommentMenu(activity, anchor, comment, position, this)
                    .show();

    }

    /**
     * Tapping a spoiler warning clears the spoil flag and rebinds the row, so the next
     * onBindViewHolder takes the else branch and shows the body.
     */
    private void hideSpoiler(T comment, CommentViewHolder holder, int position, View view) {
        comment.setSpoil(false);
        holder.commentText.setOnClickListener(null);
        notifyItemChanged(position);
    }

    public void onItemChanged(T item, int position) {
        throw null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        T comment = comments.get(position);
        // Loading rows use the progress-bar layout, so binding stops before touching any comment
        // views.
        if (comment.getPosition() == LOADING) return;

        holder.verifiedIcon.setVisibility(comment.isVerified() ? View.VISIBLE : View.GONE);
        holder.crownIcon.setVisibility(comment.isSupporter() ? View.VISIBLE : View.GONE);
        holder.diamondIcon.setVisibility(comment.isUploader() ? View.VISIBLE : View.GONE);

        (comment.getProfileIcon() != null ? Picasso.get()
                .load(comment.getProfileIcon())
                .error(R.drawable.ic_profile) :
                Picasso.get().load(R.drawable.ic_profile))
                .into(holder.userIcon);

        if (comment.getUsername() != null && holder.username != null)
            holder.username.setText(comment.getUsername());

        // Removed comments show the removed state and skip the rest, so their counts, date and
        // button listeners are not set on this binding.
        if (!comment.isVisible()) {
            holder.showRemoved();
            return;
        }
        holder.showControls(true);

        if (comment.isSpoil()) {

            holder.commentText
                    .setText(activity.getString(R.string.the_comment_contains_spoil_message));
            holder.commentText
                    .setTextColor(Color.RED);

            // The listener captures the bind-time position, which is the row hideSpoiler rebinds.
            holder.commentText
                    .setOnClickListener(view -> hideSpoiler(comment, holder, position, view));

        } else {
            // Holders are recycled, so a spoiler listener from an earlier binding is cleared here
            // and the text is rebuilt from empty segments.
            holder.commentText.setOnClickListener(null);
            holder.commentText
                    .clearSegments();

            // A comment starts with a highlighted "@mentionedUsername " mention before its body.
            if (comment instanceof Reply && ((Reply) comment).getMentionedUsername() != null)
                holder.commentText
                        .addSegment(new BabushkaText.Segment.SegmentBuilder(
                                String.format("@%s ", ((Reply) comment).getMentionedUsername()))
                                .setTextColor(activity.getResources().getColor(R.color.mentioned_text_color))
                                .build());

            holder.commentText
                    .addSegment(new BabushkaText.Segment.SegmentBuilder(comment.getBody())
                            .setTextColor(ThemeManager
                                    .getThemeAttributeValue(activity, R.attr.text_color))
                            .build());
            holder.commentText
                    .applyText();
        }

        // A missing date shows an empty string; otherwise getTimeAgoText also receives whether the
        // date text contains "GMT".
        holder.publishDate.setText(comment.getDate() != null ?
                AppUtils.getTimeAgoText(activity, comment.getDate(), comment.getDate().contains("GMT")) : "");

        holder.likesCount.setText(String.valueOf(comment.getLikes()));
        holder.dislikesCount.setText(String.valueOf(comment.getDislikes()));

        holder.likeButton.setChecked(comment.isUserLiked());
        holder.dislikeButton.setChecked(comment.isUserDisliked());

        holder.menuButton.setOnClickListener(view -> {
            showCommentMenu(view, comment, position);
        });

        // Each toggle updates the Comment itself and then rebinds the row, so the buttons and
        // counts are redrawn from the Comment's new state.
        holder.likeButton.setOnCheckStateChangeListener((view, isChecked) -> {
            toggleLike(comment, holder, position, comment.isUserLiked());
        });

        holder.dislikeButton.setOnClickListener(view -> {
            toggleDislike(comment, holder, position, comment.isUserDisliked());
        });

        holder.replyButton.setOnClickListener(view -> {
            onReply(comment);
        });

        holder.repliesButton.setOnClickListener(view -> onOpenReplies(comment, position));

        holder.repliesCount.setText(String.valueOf(comment.getRepliesCount()));

        if (comment.getRepliesCount() != 0)
            holder.repliesButton.setVisibility(View.VISIBLE);
        else
            holder.repliesButton.setVisibility(View.GONE);


        holder.userIcon.setOnClickListener(view -> openProfile(comment.getUid()));
        holder.username.setOnClickListener(view -> openProfile(comment.getUid()));

    }

    /**
     * Removes by equals and refreshes every row, which also rebinds the positions captured by each
     * row's listeners.
     */
    public void removeComment(T comment) {
        comments.remove(comment);
        notifyDataSetChanged();
    }

    /**
     * Flips the current user's dislike and keeps it exclusive with a like. For example, with 4
     * likes, 2 dislikes and the user liking: dislikes becomes 3, the like is dropped to give 3
     * likes, then userDisliked becomes true. Guests instead get a toast, the login screen and an
     * unchecked dislike button.
     */
    protected void toggleDislike(T comment, CommentViewHolder holder, int position, boolean isDislike) {

        if (!session.isLoggedIn()) {
            // show error msg
            ToastHelper.makeText(activity, activity.getString(R.string
                            .you_have_to_login_first),
                    Toast.LENGTH_LONG).show();

            activity.startActivity(new Intent(activity, LoginActivity.class));
            holder.dislikeButton.setChecked(false);
            return;
        }

        int dislikes = comment.getDislikes();

        // The count is adjusted before the flag is flipped, so isUserDisliked still holds the old
        // state here and in the check below.
        comment.setDislikes(comment.isUserDisliked() ?
                dislikes - 1 : dislikes + 1);

        if (!comment.isUserDisliked() && comment.isUserLiked()) {
            comment.setUserLiked(false);
            comment.setLikes(comment.getLikes() - 1);
        }
        comment.setUserDisliked(!comment.isUserDisliked());
        notifyItemChanged(position);
    }

    /**
     * Mirror of toggleDislike. With 5 likes and the user already liking, likes becomes 4 and
     * userLiked false; with the user disliking instead, likes becomes 6, dislikes drops by one and
     * the dislike is cleared.
     */
    protected void toggleLike(T comment, CommentViewHolder holder, int position, boolean isLiked) {

        if (!session.isLoggedIn()) {
            // show error msg
            ToastHelper.makeText(activity, activity.getString(R.string
                            .you_have_to_login_first),
                    Toast.LENGTH_LONG).show();

            activity.startActivity(new Intent(activity, LoginActivity.class));
            // Resets the button, since no like was recorded.
            holder.likeButton.setChecked(false);
            return;
        }

        int likes = comment.getLikes();

        comment.setLikes(comment.isUserLiked() ?
                likes - 1 : likes + 1);

        if (!comment.isUserLiked() && comment.isUserDisliked()) {
            comment.setUserDisliked(false);
            comment.setDislikes(comment.getDislikes() - 1);
        }
        comment.setUserLiked(!comment.isUserLiked());

        notifyItemChanged(position);
    }

    protected void onReply(T comment) {
        // On the comments list, replying to a comment opens its replies screen.
        onOpenReplies(comment, comments.indexOf(comment));
    }

    /**
     * Does nothing in this class; both onReply and the replies button route here.
     */
    protected void onOpenReplies(T comment, int position) {
    }

    /**
     * Adds or removes the loading row at the end of the list.
     *
     * @param isLoading to set the State of loading
     */
    public void setLoading(boolean isLoading) throws NullPointerException {
        // An empty list never gets a loading row.
        if (comments.size() < 1)
            return;

        Objects.requireNonNull(recyclerView, "RecyclerView is null!! should set it in constructor.");

        if (isLoading) {
            // The placeholder is a blank Reply marked LOADING and appended as the last item.
            comments.add((T) new Reply().setPosition(LOADING));
            // The insert notification is posted to the RecyclerView's queue rather than sent
            // during this call.
            recyclerView.post(this::showLoader);
        } else {
            // Only a trailing LOADING item is removed; if the last item is a real comment nothing
            // changes, so a repeated false call has no effect.
            if (comments.get(comments.size() - 1).getPosition() != LOADING)
                return;
            // remove the loading item at the last index
            comments.remove(comments.size() - 1);
            recyclerView.post(this::hideLoader);
        }

    }

    /**
     * Runs after the append, so the last index is the loader's position.
     */
    private void showLoader() {
        notifyItemInserted(comments.size() - 1);
    }

    /**
     * Runs after the removal, so the new size equals the removed index; for example 10 comments
     * plus the loader is 11 items, and after removal size 10 is where the loader was.
     */
    private void hideLoader() {
        notifyItemRemoved(comments.size());
    }


}

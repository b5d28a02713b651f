/*
 * Shows one comment with a paged list of its replies, and lets the signed-in user post, edit, like
 * and dislike replies and rate the comment itself. onCreate binds the views and fills the header
 * through loadComment. It then builds a ReplyService for the comment id and a CommentAdapter over
 * the shared replies list, and starts the first page load. loadListener receives every page,
 * updating the list, the loading flags and the empty or retry views, and scrolling to the last row
 * requests the next page. btnSend posts a new reply or updates the one picked for editing. Comment
 * changes are written into the launching intent and returned with RESULT_OK.
 */
package com.dorteza.animex.android.comments;

import menus.ReportMenu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.anime.api.UserSession;
import app.comment.Comment;
import app.comment.Reply;
import app.comments.CommentViewHolder;
import app.comments2.CommentService;
import app.comments2.ReplyService;
import app.theme.AppUtils;
import app.theme.ToastHelper;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.auth.ui.LoginActivity;

import comments.CommentAdapter;

import keyboard.KeyboardObserver;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

import base.BaseActivity;

import app.anime.ApiResult;

import org.json.JSONObject;

import app.comments.listeners.RepliesListener;

/**
 * Two modes come from the intent: a normal launch carries the comment as extras, while a launch
 * with reply_notification carries it as JSON and may name one reply to move to the top.
 */
public class RepliesActivity extends BaseActivity {

    /**
     * Set from the loaded comment and, in notification mode, overwritten from the comment_id
     * extra; onCreate finishes the activity when it ends up as -1.
     */
    private int commentId;
    private TextView noRepliesText;
    private ProgressBar progressBar;
    private TextView cancelEditButton;
    private CheckBox spoilCheckBox;
    private EditText replyEditText;
    private ImageButton retryButton;
    private ProgressBar sendProgressBar;
    private ImageButton sendButton;
    private ReplyService replyService;
    private RecyclerView recyclerView;
    private UserSession userSession;
    private CommentAdapter adapter;
    /**
     * The adapter is given this same list instance, so it is only changed in place: pages are
     * appended, a posted reply goes in at index 0, and btnRetry clears it.
     */
    private final ArrayList<Reply> replies = new ArrayList<>();
    /**
     * While non-null, btnSend updates this reply instead of posting a new one.
     */
    private Reply selectedReply;
    /**
     * Adapter position of the reply being edited, or -1 when not editing; onReplyEdited uses it to
     * patch the row.
     */
    private int editingPosition = -1;
    /**
     * When replyToUserId is set, a new reply is sent to that user instead of the comment author,
     * and replyToUsername is stored on the local copy of the reply.
     */
    private String replyToUserId, replyToUsername;
    /**
     * Stays null when loadComment fails, and btnSend then does nothing.
     */
    private Comment comment = null;
    private boolean isNotification = false;
    /**
     * Reply named by the notification; each loaded page moves it to the top of the list.
     */
    private int notificationReplyId = -1;
    /**
     * isLoading starts true because onCreate starts the first load at once; it keeps the scroll
     * listener from asking for a second page meanwhile. reachedEnd stops paging after an empty or
     * final page.
     */
    private boolean isLoading = true, reachedEnd = false;
    /**
     * True while a send waits for the reload that btnSend started through btnRetry; that load's
     * callback then calls btnSend again.
     */
    private boolean sendAfterLoad = false;

    /**
     * Header views for the parent comment, bound in onCreate from the row_comment ids and filled
     * by loadComment.
     */
    public CircleImageView userIcon;
    public TextView usernameText;
    public TextView commentText;
    public TextView publishDateText;
    public TextView replyToText;
    public TextView repliesCountText;
    public ImageButton replyButton;
    public ShineButton likeButton;
    public ShineButton dislikeButton;
    public TextView likesText;
    public TextView dislikesText;
    public ImageView verifiedIcon;
    public ImageView crownIcon;
    public ImageView diamondIcon;
    public ImageButton menuButton;

    /**
     * Single listener for every ReplyService load: the first page, later pages and retries all
     * report here.
     */
    final private RepliesListener loadListener = new RepliesListener() {
        @Override
        public void onError(String error) {
            isLoading = false;
            // A null message falls back to the generic loading error text.
            if (error == null) error = getString(R.string.error_on_loading);
            ToastHelper.error(getApplicationContext(), error).show();
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            // The retry button is shown only when nothing is loaded; if earlier pages exist, the
            // error is just a toast and the list stays usable.
            if (retryButton.getVisibility() == View.VISIBLE && replies.size() > 0) {
                retryButton.setVisibility(View.GONE);
            } else if (replies.size() == 0) {
                retryButton.setVisibility(View.VISIBLE);
            }
            // Clears the loading state that loadMoreReplies set on the adapter.
            adapter.setLoading(false);
            // A send waiting on this load is dropped, and the send controls that btnSend hid or
            // disabled are restored so the user can try again.
            sendAfterLoad = false;
            if (sendProgressBar.getVisibility() == View.VISIBLE
                    || sendButton.getVisibility() == View.GONE
                    || !replyEditText.isEnabled()) {
                sendProgressBar.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                replyEditText.setEnabled(true);
            }
        }

        @Override
        public void onEmpty() {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            if (retryButton.getVisibility() == View.VISIBLE) {
                retryButton.setVisibility(View.GONE);
            }
            isLoading = false;
            reachedEnd = true;
            noRepliesText.setVisibility(View.VISIBLE);
            // The reload started by btnSend has finished, so the waiting send runs now against a
            // fresh state.
            if (sendAfterLoad) {
                sendAfterLoad = false;
                btnSend(null);
            }
        }

        @Override
        public void onEndReached() {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            adapter.setLoading(false);
            isLoading = false;
            reachedEnd = true;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onRepliesLoaded(ArrayList<Reply> newReplies) {
            isLoading = false;
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            adapter.setLoading(false);
            replies.addAll(newReplies);
            // Scans the whole list after every page, so the notified reply reaches the top
            // whichever page brings it; for example, a match at index 3 trades places with index
            // 0, and a match already at 0 swaps with itself.
            if (isNotification && notificationReplyId != -1) {
                for (int i = 0; i < replies.size(); i++) {
                    if (replies.get(i).getReplyId() == notificationReplyId) {
                        Collections.swap(replies, i, 0);
                    }
                }
            }
            // A full refresh is used because both the append and the swap can move rows.
            adapter.notifyDataSetChanged();
            // Same hand-off as in onEmpty: a pending send waits for a fresh load to finish before
            // it posts. A post already on its way is not sent again.
            if (sendAfterLoad) {
                sendAfterLoad = false;
                btnSend(null);
            }
        }
    };

    /**
     * Fills the header from the intent extras: a JSON string under main_comment_object in
     * notification mode, otherwise the Comment built from the bundle. Any exception, such as a
     * missing JSON field, ends in the catch block, which hides the actions and shows a red error
     * text.
     */
    private void loadComment() {
        try {
            Bundle bundle = new Bundle();
            // Works on a copy of the extras in a new Bundle.
            bundle.putAll(getIntent().getExtras());
            if (isNotification && bundle.containsKey("main_comment_object")) {
                String jsonString = bundle.getString("main_comment_object");
                // The literal text "null" counts as absent, which leaves comment null and leads to
                // the "No data!" exception.
                if (jsonString != null && !jsonString.equals("null")) {
                    JSONObject object = new JSONObject(jsonString);
                    comment = new Comment(
                            object.getJSONObject("user").getString("uid"),
                            object.getJSONObject("user").getString("username"),
                            object.getJSONObject("user").getString("profile_icon"),
                            object.getJSONObject("user").getBoolean("verified"),
                            object.getJSONObject("user").optBoolean("supporter", false),
                            object.getJSONObject("user").optBoolean("uploader", false),
                            object.getInt("comment_id"),
                            object.getString("body"),
                            object.getString("date"),
                            object.getBoolean("spoil"),
                            object.getBoolean("active"),
                            object.getInt("likes"),
                            object.getInt("dislikes"),
                            object.getBoolean("user_liked"),
                            object.getBoolean("user_disliked"),
                            object.getInt("replies_count")
                    );
                }
            } else {
                comment = new Comment(bundle);
            }
            if (comment != null) {
                commentId = comment.getCommentId();
            } else {
                // Thrown so that a missing comment takes the same fallback path as a parse
                // failure.
                throw new Exception("No data!");
            }

            // Created once here and captured by both rating listeners below.
            CommentService commentService = new CommentService(getApplicationContext());

            // The icon is requested only when a URL exists; Picasso shows ic_profile if the load
            // fails.
            if (comment.getProfileIcon() != null)
                Picasso.get()
                        .load(comment.getProfileIcon())
                        .error(R.drawable.ic_profile)
                        .into(userIcon);
            // The last argument passes whether the date text contains GMT.
            if (comment.getDate() != null)
                publishDateText.setText(
                        AppUtils.getTimeAgoText(getApplicationContext(), comment.getDate(),
                                comment.getDate() != null && comment.getDate().contains("GMT")
                        )
                );
            usernameText.setText(comment.getUsername());
            commentText.setText(comment.getBody());
            repliesCountText.setText(String.valueOf(comment.getRepliesCount()));
            likesText.setText(String.valueOf(comment.getLikes()));
            dislikesText.setText(String.valueOf(comment.getDislikes()));
            verifiedIcon.setVisibility(comment.isVerified() ? View.VISIBLE : View.INVISIBLE);
            crownIcon.setVisibility(comment.isSupporter() ? View.VISIBLE : View.GONE);
            diamondIcon.setVisibility(comment.isUploader() ? View.VISIBLE : View.GONE);
            likeButton.setChecked(comment.isUserLiked());
            dislikeButton.setChecked(comment.isUserDisliked());

            // Like reacts to check-state changes and dislike to clicks; both handlers get the
            // service created above.
            likeButton.setOnCheckStateChangeListener((view, liked) -> onLikeClicked(commentService, view, liked));
            dislikeButton.setOnClickListener(v -> onDislikeClicked(commentService, v));

            // Compared only when a uid exists; logged-out users still see the menu, but
            // onMenuClicked ignores their taps.
            if (userSession.getUid() != null && comment.getUid().equals(userSession.getUid())) {
                // The user's own comment has no report/block menu
                menuButton.setVisibility(View.INVISIBLE);
            }
            menuButton.setOnClickListener(this::onMenuClicked);
        } catch (Exception e) {
            e.printStackTrace();

            // Controls that need a valid comment are hidden, so none of the handlers can run with
            // comment null.
            publishDateText.setVisibility(View.GONE);
            likeButton.setVisibility(View.GONE);
            dislikeButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            likesText.setVisibility(View.GONE);
            dislikesText.setVisibility(View.GONE);
            repliesCountText.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);

            commentText.setText(getString(R.string.failed_load_the_comment));
            commentText.setTextColor(Color.RED);
        }
    }

    /**
     * Callback of postReply. The send controls are restored first whatever the result; on failure
     * the typed text stays so the user can resend.
     */
    private void onReplyPosted(String body, String date, ApiResult result, int id, boolean verified, boolean supporter, boolean uploader) {
        sendProgressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        replyEditText.setEnabled(true);
        if (result.isSuccess()) {
            replyEditText.setText("");
            // The new reply is shown locally at the top, using the session user's name and icon,
            // the id and badge flags the server returned, the spoiler box as it is now and the
            // current reply-to name.
            replies.add(0, new Reply(
                    userSession.getUid(),
                    userSession.getName(),
                    userSession.getImageUrl(),
                    verified,
                    supporter,
                    uploader,
                    id,
                    body,
                    date,
                    replyToUsername,
                    spoilCheckBox.isChecked(),
                    true, 0, 0,
                    false, false
            ));

            adapter.notifyDataSetChanged();

            if (noRepliesText.getVisibility() == View.VISIBLE)
                noRepliesText.setVisibility(View.GONE);

            replyToText.setVisibility(View.GONE); // Hide reply-to text
            replyToUserId = null; // Set reply to null
            replyToUsername = null; // Set reply to null
            // The shown count becomes the size of the local list.
            comment.setRepliesCount(replies.size());
            repliesCountText.setText(String.valueOf(comment.getRepliesCount()));
            // The launching intent now carries the updated comment, so the caller receives the new
            // count with RESULT_OK.
            Intent i = getIntent();
            i.putExtras(comment.toIntent());
            setResult(RESULT_OK, i);
        } else {
            ToastHelper.error(getApplicationContext(), result.getMessage()).show();
        }
    }

    /**
     * Callback of updateReply. On success the edited row is patched in place and edit mode ends;
     * on failure edit mode stays so the same reply can be sent again.
     */
    private void onReplyEdited(String body, ApiResult result, int id, boolean verified, boolean supporter, boolean uploader) {
        sendProgressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        replyEditText.setEnabled(true);
        if (result.isSuccess()) {
            replyEditText.setText("");

            if (editingPosition != -1) {
                // setSpoil returns the reply, which lets setBody be chained.
                replies.get(editingPosition).setSpoil(spoilCheckBox.isChecked()).setBody(body);
                adapter.notifyItemChanged(editingPosition);
            }

            selectedReply = null;
            editingPosition = -1;
            cancelEditButton.setVisibility(View.GONE);
        } else {
            ToastHelper.error(getApplicationContext(), result.getMessage()).show();
        }
    }

    /**
     * Runs after the server answers; the counts were already changed in onLikeClicked. Only a
     * successful result returns the updated comment to the caller, and any result is logged.
     */
    private void onLikeResult(ApiResult result) {
        boolean isLiked = comment.isUserLiked();
        Log.d("Comments.likes", "isUser_liked:" + isLiked + "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage());
        if (result.isSuccess()) {
            Intent i = getIntent();
            i.putExtras(comment.toIntent());
            setResult(RESULT_OK, i);
        }
    }

    /**
     * Logged-out users are sent to login and the button is unchecked. Otherwise counts and flags
     * change at once, and the server is told the new liked state.
     */
    private void onLikeClicked(CommentService commentService, View view, boolean liked) {
        if (!userSession.isLoggedIn()) {
            ToastHelper.makeText(this, getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            likeButton.setChecked(false);
            return;
        }
        // Uses the flag before it flips. Example: likes 5, dislikes 2, user had disliked: likes
        // becomes 6, the dislike is cleared so dislikes becomes 1, and liked becomes true.
        comment.setLikes(comment.isUserLiked() ? comment.getLikes() - 1 : comment.getLikes() + 1);
        if (!comment.isUserLiked() && comment.isUserDisliked()) {
            comment.setUserDisliked(false);
            comment.setDislikes(comment.getDislikes() - 1);
        }
        comment.setUserLiked(!comment.isUserLiked());
        likesText.setText(String.valueOf(comment.getLikes()));
        dislikesText.setText(String.valueOf(comment.getDislikes()));
        likeButton.setChecked(comment.isUserLiked());
        dislikeButton.setChecked(comment.isUserDisliked());
        commentService.likeComment(comment.getCommentId(), userSession.getUid(), comment.isUserLiked(), this::onLikeResult);
    }

    /**
     * Same as onLikeResult for dislikes: success returns the updated comment, and the result is
     * logged either way.
     */
    private void onDislikeResult(ApiResult result) {
        boolean isDisliked = comment.isUserDisliked();
        Log.d("Comments.dislikes", "isUser_disliked:" + isDisliked + "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage());
        if (result.isSuccess()) {
            Intent i = getIntent();
            i.putExtras(comment.toIntent());
            setResult(RESULT_OK, i);
        }
    }

    /**
     * Mirror of onLikeClicked: a new dislike removes an existing like and lowers likes by one
     * before the flag flips.
     */
    private void onDislikeClicked(CommentService commentService, View view) {
        if (!userSession.isLoggedIn()) {
            ToastHelper.makeText(this, getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            dislikeButton.setChecked(false);
            return;
        }
        comment.setDislikes(comment.isUserDisliked() ? comment.getDislikes() - 1 : comment.getDislikes() + 1);
        if (!comment.isUserDisliked() && comment.isUserLiked()) {
            comment.setUserLiked(false);
            comment.setLikes(comment.getLikes() - 1);
        }
        comment.setUserDisliked(!comment.isUserDisliked());
        likesText.setText(String.valueOf(comment.getLikes()));
        dislikesText.setText(String.valueOf(comment.getDislikes()));
        likeButton.setChecked(comment.isUserLiked());
        dislikeButton.setChecked(comment.isUserDisliked());
        commentService.dislikeComment(comment.getCommentId(), userSession.getUid(), comment.isUserDisliked(), this::onDislikeResult);
    }

    /**
     * The guard repeats the ownership check because the menu button is hidden rather than
     * disabled, and logged-out users keep it.
     */
    private void onMenuClicked(View v) {
        if (userSession.getUid() == null || comment.getUid().equals(userSession.getUid()))
            return;
        new ReportMenu(this, v, comment).show();
    }

    /**
     * Shows or hides the spoiler checkbox and its label together; KeyboardObserver drives it from
     * onCreate.
     */
    private void setSpoilVisible(boolean visible) {
        spoilCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.activity_replies_containsSpoil_textView).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // A notification launch may have nothing behind it, so back opens MainActivity and closes
        // this screen.
        if (isNotification) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ignored while a send is in progress, so the pending onReplyEdited still finds
     * editingPosition and the edit state intact.
     */
    private void onCancelEdit(View view) {
        if (sendProgressBar.getVisibility() == View.VISIBLE)
            return;
        editingPosition = -1;
        selectedReply = null;
        replyEditText.setText("");
        cancelEditButton.setVisibility(View.GONE);
        AppUtils.hideKeyboard(this, replyEditText);
    }

    /**
     * Tapping the reply-to label clears the target, so the next post goes to the comment author.
     */
    private void onReplyToCancel(View view) {
        replyToUserId = null;
        replyToText.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replies);

        userIcon = findViewById(R.id.row_comment_user_icon);
        usernameText = findViewById(R.id.row_comment_username);
        commentText = findViewById(R.id.row_comment_the_comment);
        publishDateText = findViewById(R.id.row_comment_text_publish_date);
        repliesCountText = findViewById(R.id.row_comment_replies_count);
        replyButton = findViewById(R.id.row_comment_reply);
        likeButton = findViewById(R.id.row_comment_btn_like);
        dislikeButton = findViewById(R.id.row_comment_btn_dislike);
        likesText = findViewById(R.id.row_comment_text_likes);
        dislikesText = findViewById(R.id.row_comment_text_dislike);
        verifiedIcon = findViewById(R.id.row_comment_icon_verified_account);
        menuButton = findViewById(R.id.row_comment_btn_menu);
        crownIcon = findViewById(R.id.row_comment_crownIcon);
        diamondIcon = findViewById(R.id.row_comment_diamondIcon);

        progressBar = findViewById(R.id.activity_replies_progressBar);
        noRepliesText = findViewById(R.id.activity_replies_noReplies_TextView);
        recyclerView = findViewById(R.id.activity_replies_recycler_view);
        cancelEditButton = findViewById(R.id.activity_replies_cancelEditCommentReply);
        spoilCheckBox = findViewById(R.id.activity_replies_containsSpoil_checkbox);
        replyEditText = findViewById(R.id.activity_replies_replyCommentBox_editText);
        retryButton = findViewById(R.id.activity_replies_btnRetry);
        sendProgressBar = findViewById(R.id.activity_replies_progressBar_AddReply);
        sendButton = findViewById(R.id.activity_replies_btnSend);
        replyToText = findViewById(R.id.activity_replies_replyTo);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        isNotification = getIntent().hasExtra("reply_notification");
        userSession = UserSession.getInstance(this);

        loadComment();

        if (isNotification) {
            // The extras are read through String.valueOf, so both numeric and text values parse; a
            // non-numeric value throws NumberFormatException.
            commentId = getIntent().hasExtra("comment_id") ? Integer.parseInt(String.valueOf(getIntent().getExtras().get("comment_id"))) : -1;
            notificationReplyId = getIntent().hasExtra("reply_id") ? Integer.parseInt(String.valueOf(getIntent().getExtras().get("reply_id"))) : -1;
        }
        // For example, a notification intent without comment_id reaches here, and the screen
        // closes before any service is built.
        if (commentId == -1) {
            ToastHelper.error(this, getString(R.string.error_happened)).show();
            finish();
            return;
        }
        // The service is bound to this comment and to the uid known at start; btnSend refreshes
        // the uid before sending.
        replyService = new ReplyService(this, commentId, userSession.getUid());
        // The adapter subclass adds server calls and screen updates to the adapter's row actions.
        adapter = new CommentAdapter<Reply>(this, recyclerView, this.replies) {

            @Override
            protected void toggleDislike(Reply comment, CommentViewHolder holder, int position, boolean disliked) {
                super.toggleDislike(comment, holder, position, disliked);
                if (userSession.isLoggedIn()) replyService.dislikeReply(
                        comment.getReplyId(),
                        userSession.getUid(),
                        !disliked,
                        result -> logReplyDislike(disliked, result));
            }

            @Override
            protected void toggleLike(Reply comment, CommentViewHolder holder, int position, boolean liked) {
                super.toggleLike(comment, holder, position, liked);
                if (userSession.isLoggedIn()) replyService.likeReply(
                        comment.getReplyId(),
                        userSession.getUid(),
                        !liked,
                        result -> logReplyLike(liked, result)
                );
            }

            @Override
            public void removeComment(Reply comment) {
                super.removeComment(comment);
                if (replies.size() < 1)
                    noRepliesText.setVisibility(View.VISIBLE);
                repliesCountText.setText(String.valueOf(replies.size()));
            }

            private void logReplyLike(boolean liked, ApiResult result) {
                Log.d("Reply.likes", "isUser_liked:" + !liked + "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage());
            }

            private void logReplyDislike(boolean disliked, ApiResult result) {
                Log.d("Reply.dislikes", "isUser_disliked:" + !disliked + "\nsuccess:" + result.isSuccess() + "\n message:" + result.getMessage());
            }

            @Override
            protected void onReply(Reply comment) {
                super.onReply(comment);
                replyToText.setVisibility(View.VISIBLE);
                replyToText.setText(String.format("%s %s", getString(R.string.reply_to), comment.getUsername()));
                replyToUserId = comment.getUid();
                replyToUsername = comment.getUsername();
                AppUtils.showKeyboard(RepliesActivity.this, replyEditText);
            }

            @Override
            public void onItemChanged(Reply item, int position) {
                selectedReply = item;
                editingPosition = position;
                replyEditText.setText(item.getBody());
                spoilCheckBox.setChecked(item.isSpoil());
                AppUtils.showKeyboard(RepliesActivity.this, replyEditText);
                cancelEditButton.setVisibility(View.VISIBLE);
            }
        };
        recyclerView.setAdapter(adapter);
        // The listener is set before the first loadReplies so its result reaches loadListener;
        // paging starts at offset 0.
        replyService.setStartFrom(0);
        replyService.setListener(loadListener);
        replyService.loadReplies();

        //Keyboard observer
        KeyboardObserver.observe(this, this::setSpoilVisible);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Adding 1 turns the last visible position into a count. Example: 20 items with
                // position 19 visible gives 20 equal to 20, so the next page is requested from
                // offset 20.
                int totalItemCount = layoutManager.getItemCount(),
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition() + 1;
                if (!isLoading && !reachedEnd && totalItemCount == lastVisibleItem) {
                    loadMoreReplies(totalItemCount);
                }
            }
        });

        cancelEditButton.setOnClickListener(this::onCancelEdit);
        replyToText.setOnClickListener(this::onReplyToCancel);
    }

    /**
     * The offset is the item count the layout manager reports, and the loading flags block a
     * second request until a callback clears them.
     */
    private void loadMoreReplies(int loadedCount) {
        isLoading = true;
        adapter.setLoading(true);
        replyService.setStartFrom(loadedCount);
        replyService.loadReplies();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void btnRetry(View view) {
        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }
        replies.clear();
        reachedEnd = false;
        isLoading = true;
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        noRepliesText.setVisibility(View.GONE);
        replyService.setStartFrom(0);
        replyService.loadReplies();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void btnSend(View view) {
        if (comment == null) return;
        if (userSession.isLoggedIn()) {
            // Refreshes the uid in case the user logged in after the service was created.
            replyService.setUid(userSession.getUid());
            sendButton.setVisibility(View.GONE);
            sendProgressBar.setVisibility(View.VISIBLE);
            replyEditText.setEnabled(false);
            // A visible retry button means the list failed to load; the send resumes from onEmpty
            // or onRepliesLoaded once the reload succeeds, or is dropped in onError.
            if (retryButton.getVisibility() == View.VISIBLE) {
                sendAfterLoad = true;
                btnRetry(null);
            } else {
                final String body = replyEditText.getText().toString().trim();
                // Blank or whitespace-only input sends nothing and just restores the controls.
                if (body.isEmpty()) {
                    sendProgressBar.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    replyEditText.setEnabled(true);
                } else {
                    // The same timestamp goes to the server and onto the local reply.
                    final String date = AppUtils.getCurrentTimestamp(true);
                    if (selectedReply != null)
                        replyService.updateReply(
                                selectedReply.getReplyId(),
                                body, date,
                                spoilCheckBox.isChecked(),
                                (result, id, verified, supporter, uploader) -> onReplyEdited(body, result, id, verified, supporter, uploader)
                        );
                    else
                        replyService.postReply(
                                body,
                                replyToUserId != null ? replyToUserId : comment.getUid(),
                                date,
                                spoilCheckBox.isChecked(),
                                ((result, id, verified, supporter, uploader) -> onReplyPosted(body, date, result, id, verified, supporter, uploader))
                        );
                }
            }
        } else {
            // Logged-out users are sent to login only when they typed something.
            final String text = replyEditText.getText().toString().trim();

            if (!text.isEmpty()) {
                ToastHelper.makeText(this, getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();

                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isLoading && replyService != null)
            replyService.cancel();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}

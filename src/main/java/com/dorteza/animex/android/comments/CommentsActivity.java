/*
 * Lists the comments of one anime episode, loads more pages on scroll, and lets a logged-in user
 * post, edit, like, dislike and open replies. onCreate reads the anime key and episode from the
 * intent, configures a CommentService and starts the first load. Results come back through
 * loadListener, which hides the progress views and appends to the comments list that backs
 * CommentAdapter. The loading and endReached flags gate further loads: retry, swipe reload and
 * sort changes restart at offset 0, while scrolling continues at the current count. btnSend posts
 * or updates through the same service, and when the first load has failed it reloads first and
 * resumes from the load callback.
 */
package com.dorteza.animex.android.comments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.anime.api.UserSession;
import app.anime.AnimeItem;
import app.comment.Comment;
import app.comments.CommentViewHolder;
import app.comments2.CommentService;
import app.theme.AppUtils;
import app.theme.ToastHelper;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;

import java.util.ArrayList;
import java.util.Objects;

import keyboard.KeyboardObserver;

import comments.CommentAdapter;

import app.comments.listeners.CommentsListener;

import app.anime.ApiResult;

import base.BaseActivity;

public class CommentsActivity extends BaseActivity {

    private CheckBox spoilerCheckBox;
    private EditText commentInput;
    private ImageButton sendButton;
    private CommentAdapter commentAdapter;
    private ArrayList<Comment> comments = new ArrayList<>();
    private RecyclerView commentsRecyclerView;
    private TextView noCommentsView;
    private ProgressBar loadingProgress,sendProgress;
    private ImageButton retryButton;
    private UserSession session;
    /**
     * Both come from the launching intent and are passed to the service in onCreate.
     */
    private String animeId, episodeNumber;
    private CommentService commentsLoader;
    /**
     * loading starts true because onCreate begins a load at once; while it is true, sending, swipe
     * reload and pagination are refused. endReached stops pagination after an empty or final page.
     */
    private boolean loading = true, endReached = false;
    private TextView cancelEditView;
    /**
     * While non-null, btnSend updates this comment instead of posting a new one.
     */
    private Comment editingComment;
    private int editPosition = -1;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * One of "top", "desc" or "asc", as set from the menu; reloadComments reapplies it.
     */
    private String sortOrder = "top";
    /**
     * True while a send waits for the reload that btnSend started through btnRetry; that load's
     * callback then calls btnSend again.
     */
    private boolean sendAfterLoad = false;

    /**
     * Receives every load result from commentsLoader, whether it was started by onCreate, retry,
     * swipe, sort or pagination.
     */
    private final CommentsListener loadListener = new CommentsListener() {

        @Override
        public void onError(String message) {
            loading = false;
            ToastHelper.error(getApplicationContext(), message == null ? getString(R.string.error_on_loading) : message).show();
            if (loadingProgress.getVisibility() == View.VISIBLE) loadingProgress.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            // The retry button stays only when nothing is listed; with rows still shown, the error
            // toast is enough.
            if (retryButton.getVisibility() == View.VISIBLE && comments.size() > 0) {
                retryButton.setVisibility(View.GONE); // there are still some comments
            } else if (comments.size() == 0) {
                retryButton.setVisibility(View.VISIBLE);
            }
            commentAdapter.setLoading(false);
            // A send that waited on this load cannot go ahead, so the send controls that btnSend
            // disabled are restored.
            sendAfterLoad = false;
            if (sendProgress.getVisibility() == View.VISIBLE || sendButton.getVisibility() == View.GONE || !commentInput.isEnabled()) {
                sendProgress.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                commentInput.setEnabled(true);
            }
        }

        @Override
        public void onEmpty() {
            if (loadingProgress.getVisibility() == View.VISIBLE) loadingProgress.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (retryButton.getVisibility() == View.VISIBLE) retryButton.setVisibility(View.GONE);
            loading = false;
            endReached = true;
            noCommentsView.setVisibility(View.VISIBLE);
            if (sendAfterLoad) {
                sendAfterLoad = false;
                btnSend(null);
            }
        }

        @Override
        public void onEndReached() {
            if (loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            commentAdapter.setLoading(false);
            loading = false;
            endReached = true;
        }

        @Override
        public void onCommentsLoaded(ArrayList<Comment> newComments) {
            loading = false;
            if (loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.GONE);
            }
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            commentAdapter.setLoading(false);
            // Pages are appended in arrival order, so a fresh load relies on its caller having
            // cleared the list first.
            comments.addAll(newComments);
            commentAdapter.notifyDataSetChanged();
            // btnSend triggered this reload, so the pending send is resumed here. A post already
            // on its way is not sent again.
            if (sendAfterLoad) {
                sendAfterLoad = false;
                btnSend(null);
            }
        }
    };

    /**
     * Resets the list and restarts from offset 0 under the new order, showing the full-screen
     * progress bar.
     */
    private void applySort(String order) {
        // A page still loading for the old order is dropped, so it is not appended to the new one.
        commentsLoader.cancel();
        sortOrder = order;
        if (retryButton.getVisibility() == View.VISIBLE)
            retryButton.setVisibility(View.GONE);
        comments.clear();
        endReached = false;
        loading = true;
        commentAdapter.notifyDataSetChanged();
        loadingProgress.setVisibility(View.VISIBLE);
        noCommentsView.setVisibility(View.GONE);
        commentsLoader.setSort(order);
        commentsLoader.setOffset(0);
        commentsLoader.load();
    }

    /**
     * The send controls are restored on success and failure alike. A posted comment is put at the
     * top whatever the current sort order is.
     */
    private void onCommentPosted(ApiResult result, Comment commentResponse) {
        sendProgress.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        commentInput.setEnabled(true);
        if (result.isSuccess()) {
            commentInput.setText("");
            comments.add(0, commentResponse);
            commentAdapter.notifyDataSetChanged();
            if (noCommentsView.getVisibility() == View.VISIBLE) {
                noCommentsView.setVisibility(View.GONE);
            }
        } else {
            ToastHelper.error(getApplicationContext(), result.getMessage()).show();
        }
    }

    private void onCommentEdited(String editedBody, ApiResult result, Comment commentResponse) {
        sendProgress.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        commentInput.setEnabled(true);
        if (result.isSuccess()) {
            commentInput.setText("");
            // The list may have been reloaded or re-sorted since the edit began, so the row is
            // found again by the comment's id.
            editPosition = -1;
            // If several rows share the id, the last match is used. If none matches, for example
            // because the row was removed, only edit mode is cleared.
            for (int i = 0; i < comments.size(); i++)
                if (comments.get(i).getCommentId() == editingComment.getCommentId()) editPosition = i;
            if (editPosition != -1) {
                // The local row takes the body that was sent and the checkbox state, not fields
                // from the server response.
                comments.get(editPosition).setSpoil(spoilerCheckBox.isChecked()).setBody(editedBody);
                commentAdapter.notifyItemChanged(editPosition);
            }
            editingComment = null;
            editPosition = -1;
            cancelEditView.setVisibility(View.GONE);
        } else {
            ToastHelper.error(getApplicationContext(), result.getMessage()).show();
        }
    }

    /**
     * The checkbox and its label are shown and hidden together; KeyboardObserver calls this when
     * the keyboard appears or hides.
     */
    private void setSpoilerVisible(boolean visible) {
        spoilerCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.comments_activity_contains_spoil_text_view).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onCancelEdit(View v) {
        // Ignored while a send is running, so editingComment stays set until onCommentEdited has
        // used it.
        if (sendProgress.getVisibility() == View.VISIBLE)
            return;
        editPosition = -1;
        editingComment = null;
        commentInput.setText("");
        cancelEditView.setVisibility(View.GONE);
        AppUtils.hideKeyboard(this, commentInput);
    }

    /**
     * Started by pull-to-refresh, so the swipe spinner serves as the progress view. If a load is
     * already running, it only stops that spinner.
     */
    private void reloadComments() {
        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (retryButton.getVisibility() == View.VISIBLE)
            retryButton.setVisibility(View.GONE);
        comments.clear();
        endReached = false;
        loading = true;
        commentAdapter.notifyDataSetChanged();
        noCommentsView.setVisibility(View.GONE);
        commentsLoader.setSort(sortOrder);
        commentsLoader.setOffset(0);
        commentsLoader.load();
    }

    /**
     * The offset equals the rows already shown; with 20 comments listed, the service is asked for
     * comments starting at 20. The adapter shows its loading row meanwhile.
     */
    private void loadNextPage(int currentCommentsCount) {
        loading = true;
        commentAdapter.setLoading(true);
        commentsLoader.setOffset(currentCommentsCount);
        commentsLoader.load();
    }

    /**
     * Unlike applySort and reloadComments, this does not set the sort, so the service keeps the
     * order it last had.
     */
    public void btnRetry(View v) {
        if (retryButton.getVisibility() == View.VISIBLE)
            retryButton.setVisibility(View.GONE);
        comments.clear();
        endReached = false;
        loading = true;
        commentAdapter.notifyDataSetChanged();
        loadingProgress.setVisibility(View.VISIBLE);
        noCommentsView.setVisibility(View.GONE);
        commentsLoader.setOffset(0);
        commentsLoader.load();
    }

    public void btnSend(View v) {
        // Blocked while any load runs, because a retry-triggered reload must finish before the
        // send can resume.
        if (loading) {
            ToastHelper.warning(this, getString(R.string.please_wait_for_the_download)).show();
            return;
        }
        if (session.isLoggedIn()) {
            sendButton.setVisibility(View.GONE);
            sendProgress.setVisibility(View.VISIBLE);
            commentInput.setEnabled(false); // Disable the input edit text
            // The first load failed, so the comments are reloaded first; onCommentsLoaded or
            // onEmpty calls this again, while onError drops the pending send.
            if (retryButton.getVisibility() == View.VISIBLE) {
                sendAfterLoad = true;
                btnRetry(null);
                return;
            }

            String comment = commentInput.getText().toString().trim();
            // Blank text undoes the disabled state set above and sends nothing.
            if (comment.isEmpty()) {
                sendProgress.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                commentInput.setEnabled(true); // Enable the input edit text
                return;
            }

            String uid = session.getUid();
            String currentTime = AppUtils.getCurrentTimestamp(true);
            // Posting or updating depends on whether onItemChanged put the screen into edit mode.
            if (editingComment == null) {
                commentsLoader.postComment(uid, episodeNumber, comment, currentTime, spoilerCheckBox.isChecked(), (result, postedComment) -> onCommentPosted(result, postedComment));
            } else {
                commentsLoader.updateComment(editingComment.getCommentId(), comment, currentTime, spoilerCheckBox.isChecked(), (result, editedComment) -> onCommentEdited(comment, result, editedComment));
            }

        } else if (!commentInput.getText().toString().trim().isEmpty()){
            ToastHelper.info(this, getString(R.string.you_have_to_login_first), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21) { // RepliesActivity result
            if (resultCode == Activity.RESULT_OK) {
                int updatedIndex = -1;
                // The position is the one onOpenReplies put in the request intent.
                if (data != null && (updatedIndex = data.getIntExtra("position", -1)) != -1) {
                    // The list may have been reloaded and shortened meanwhile, so an out-of-range
                    // index is ignored.
                    if (updatedIndex < comments.size()) {
                        try {
                            comments.set(updatedIndex, new Comment(Objects.requireNonNull(data.getExtras())));
                            commentAdapter.notifyItemChanged(updatedIndex);
                        } catch (NullPointerException e) {
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        commentsRecyclerView = findViewById(R.id.comments_recycler_view);
        commentInput = findViewById(R.id.comments_activity_edit_text_comment);
        loadingProgress = findViewById(R.id.activity_comments_progressBar_loadingComments);
        sendProgress = findViewById(R.id.activity_comments_progressBar_AddComment);
        spoilerCheckBox = findViewById(R.id.comments_activity_contains_spoil_checkbox);
        noCommentsView = findViewById(R.id.activity_comments_noComments_TextView);
        cancelEditView = findViewById(R.id.activity_comments_cancelEditComment);
        retryButton = findViewById(R.id.activity_comments_btnRetry);
        sendButton = findViewById(R.id.comments_activity_btnSend);
        swipeRefresh = findViewById(R.id.activity_comments_swipeRefreshLayout);

        // Setup recyclerview
        LinearLayoutManager layoutManager = new LinearLayoutManager(CommentsActivity.this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        commentsRecyclerView.setLayoutManager(layoutManager);
        // An exception while reading the intent is logged and toasted, and setup continues.
        try {
            Intent commentsIntent = getIntent();
            AnimeItem item = AnimeItem.fromIntent(commentsIntent);
            animeId = item.getPrimaryKey();
            episodeNumber = commentsIntent.getStringExtra("episodeNumber");
            // A missing anime key ends the screen before any service is created.
            if (animeId == null || animeId.isEmpty()) {
                ToastHelper.error(this, getString(R.string.error_happened)).show();
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.error(this, "Error in passing data").show();
        }

        session = UserSession.getInstance(this);

        // setup loader
        commentsLoader = new CommentService(this);

        // Setup comments adapter and set it to the recyclerview
        commentAdapter = new CommentAdapter<Comment>(this, commentsRecyclerView, comments) {
            @Override
            protected void toggleDislike(Comment comment, CommentViewHolder holder, int position, boolean disliked) {
                super.toggleDislike(comment, holder, position, disliked);
                // The loader is told the new state (!disliked) after the adapter has already
                // updated the view.
                if (session.isLoggedIn()) commentsLoader.dislikeComment(comment.getCommentId(), session.getUid(), !disliked, (result) -> logDislikeResult(disliked,result));
            }

            @Override
            protected void toggleLike(Comment comment, CommentViewHolder holder, int position, boolean liked) {
                super.toggleLike(comment, holder, position, liked);
                // Same pattern as toggleDislike: the request carries the new liked state and runs
                // only for a logged-in user.
                if (session.isLoggedIn()) commentsLoader.likeComment(comment.getCommentId(), session.getUid(), !liked, (result) -> logLikeResult(liked,result));
            }

            @Override
            protected void onOpenReplies(Comment comment, int position) {
                try {
                    Intent i = new Intent(CommentsActivity.this, RepliesActivity.class);
                    i.putExtra("position", position);
                    i.putExtras(comment.toIntent());
                    startActivityForResult(i, 21);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void removeComment(Comment comment) {
                // Shows the empty-list text once the last comment is removed.
                super.removeComment(comment);
                if (comments.size() < 1) noCommentsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onItemChanged(Comment comment, int position) {
                editingComment = comment;
                editPosition = position;
                commentInput.setText(comment.getBody());
                spoilerCheckBox.setChecked(comment.isSpoil());
                AppUtils.showKeyboard(CommentsActivity.this, commentInput);
                cancelEditView.setVisibility(View.VISIBLE);
            }

            private void logLikeResult(boolean liked, ApiResult result) {
                // !liked is logged because it is the state that was sent.
                Log.d("Comments.likes","isUser_liked:"+!liked+"\nsuccess:"+result.isSuccess()+"\n message:"+result.getMessage());
            }

            private void logDislikeResult(boolean disliked, ApiResult result) {
                Log.d("Comments.dislikes","isUser_disliked:"+!disliked+"\nsuccess:"+result.isSuccess()+"\n message:"+result.getMessage());
            }
        };

        // Assign the adapter to the recyclerview
        commentsRecyclerView.setAdapter(commentAdapter);

        // load comments
        commentsLoader.setUid(session.getUid());
        commentsLoader.setPrimaryKey(animeId);
        commentsLoader.setEpisodeNumber(episodeNumber);

        // start loading
        commentsLoader.setOffset(0);
        // The listener is set before load so the first result reaches loadListener.
        commentsLoader.setListener(loadListener);
        commentsLoader.load();

        // If the keyboard is shown, ask whether the comment contains a spoiler
        KeyboardObserver.observe(this, this::setSpoilerVisible);

        // apply pagination
        commentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = layoutManager.getItemCount();
                // Adding 1 turns the last visible position into a count; with 20 rows and row 19
                // visible, both values are 20 and the next page is requested.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition() + 1;
                if (!CommentsActivity.this.loading && (!CommentsActivity.this.endReached)) {
                    // Pagination starts only past 10 rows, so a short first page never triggers a
                    // follow-up load.
                    if (totalItemCount > 10 && totalItemCount == lastVisibleItem) {
                        loadNextPage(totalItemCount);
                    }
                }
            }
        });

        cancelEditView.setOnClickListener((v) -> onCancelEdit(v));
        swipeRefresh.setOnRefreshListener(() -> reloadComments());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_comments, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentsLoader != null) commentsLoader.cancel();
    }

    /**
     * Maps the sort entries to "top", "desc" and "asc"; home finishes the screen, and other ids
     * are consumed without any change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String order;
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_comments_action_sort_top) {
            order = "top";
        } else if (id == R.id.menu_comments_action_sort_newest) {
            order = "desc";
        } else if (id == R.id.menu_comments_action_sort_oldest) {
            order = "asc";
        } else {
            return true;
        }
        applySort(order);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}

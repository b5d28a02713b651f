package menus;

import android.app.Activity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dorteza.animex.android.R;

import app.anime.ApiResult;
import app.comment.Comment;
import app.comment.Reply;
import app.comments2.CommentService;
import app.comments2.ReplyService;
import app.theme.ToastHelper;
import comments.CommentAdapter;

/**
 * Menu on the user's own comment or reply: Edit hands it to the adapter's onItemChanged, Delete
 * removes it on the server and then from the list.
 */
public class CommentMenu extends PopupMenu {

    /**
     * Item ids; any click other than EDIT is handled as delete.
     */
    private static final int EDIT = 1, DELETE = 2;

    private final Activity activity;
    private final Comment comment;
    private final CommentAdapter adapter;

    public CommentMenu(Activity activity, View anchor, Comment comment, int position, CommentAdapter adapter) {
        super(activity, anchor);
        this.activity = activity;
        this.comment = comment;
        this.adapter = adapter;
        getMenu().add(0, EDIT, 0, R.string.edit);
        getMenu().add(0, DELETE, 1, R.string.delete);
        setOnMenuItemClickListener(item -> {
            // Edit makes no server call; the adapter decides what editing does.
            if (item.getItemId() == EDIT) adapter.onItemChanged(comment, position);
            else delete();
            return true;
        });
    }

    private void delete() {
        // A reply is identified by its own id (getReplyId), a comment by its comment id.
        if (comment instanceof Reply)
            ReplyService.create(activity).deleteReply(((Reply) comment).getReplyId(), this::onDeleted);
        else
            CommentService.create(activity).deleteComment(comment.getCommentId(), this::onDeleted);
    }

    private void onDeleted(ApiResult result) {
        // The comment leaves the list only on success; the server's message is shown either way.
        if (result.isSuccess()) adapter.removeComment(comment);
        ToastHelper.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
    }
}

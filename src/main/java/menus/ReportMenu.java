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

/**
 * Menu on someone else's comment or reply with one item, Report, which sends the report and
 * shows the server's message.
 */
public class ReportMenu extends PopupMenu {

    private final Activity activity;
    private final Comment comment;

    public ReportMenu(Activity activity, View anchor, Comment comment) {
        super(activity, anchor);
        this.activity = activity;
        this.comment = comment;
        // The single item has no id, so any click on this menu sends a report.
        getMenu().add(R.string.report);
        setOnMenuItemClickListener(item -> {
            report();
            return true;
        });
    }

    private void report() {
        // A reply is identified by its own id (getReplyId), a comment by its comment id.
        if (comment instanceof Reply)
            ReplyService.create(activity).reportReply(((Reply) comment).getReplyId(), this::onResult);
        else
            CommentService.create(activity).reportComment(comment.getCommentId(), this::onResult);
    }

    /**
     * Only the message is shown; success or failure changes nothing in the list.
     */
    private void onResult(ApiResult result) {
        ToastHelper.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
    }
}

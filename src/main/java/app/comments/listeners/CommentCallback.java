package app.comments.listeners;

import app.anime.ApiResult;
import app.comment.Comment;

/** The result of posting or editing a comment, with the comment as the server stored it. */
public interface CommentCallback {
    void onResult(ApiResult result, Comment comment);
}

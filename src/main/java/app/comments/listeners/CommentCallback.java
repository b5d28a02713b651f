package app.comments.listeners;

import app.anime.ApiResult;
import app.comment.Comment;

/**
 * Result of posting or editing a comment; the comment is null unless a post succeeded.
 */
public interface CommentCallback {
    /**
     * Check result before using comment, which may be null.
     */
    void onResult(ApiResult result, Comment comment);
}

package app.comments.listeners;

import java.util.ArrayList;

import app.comment.Comment;

/**
 * Results of CommentService.load: a page of comments, an empty first page, an empty later page,
 * or an error message.
 */
public interface CommentsListener {
    void onCommentsLoaded(ArrayList<Comment> comments);

    /**
     * Lets a screen tell "no comments at all" apart from "no more comments".
     */
    void onEmpty();

    void onEndReached();

    void onError(String message);
}

package app.comments.listeners;

import java.util.ArrayList;

import app.comment.Comment;

/** Receives a page of comments. */
public interface CommentsListener {
    void onCommentsLoaded(ArrayList<Comment> comments);

    /** The first page is empty. */
    void onEmpty();

    /** A later page is empty. */
    void onEndReached();

    void onError(String message);
}

package app.comments.listeners;

import java.util.ArrayList;

import app.comment.Reply;

/** Receives a page of replies. */
public interface RepliesListener {
    void onRepliesLoaded(ArrayList<Reply> replies);

    /** The first page is empty. */
    void onEmpty();

    /** A later page is empty. */
    void onEndReached();

    void onError(String message);
}

package app.comments.listeners;

import java.util.ArrayList;

import app.comment.Reply;

/**
 * Results of ReplyService.loadReplies: a page of replies, an empty first page, an empty later
 * page, or an error message.
 */
public interface RepliesListener {
    void onRepliesLoaded(ArrayList<Reply> replies);

    /**
     * Lets a screen tell "no replies at all" apart from "no more replies".
     */
    void onEmpty();

    void onEndReached();

    void onError(String message);
}

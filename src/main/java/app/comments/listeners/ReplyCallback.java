package app.comments.listeners;

import app.anime.ApiResult;

/**
 * Result of posting or editing a reply: its id (-1 on a failed post) and the author's flags.
 */
public interface ReplyCallback {
    /**
     * Check result before trusting replyId, since a failed post reports -1.
     */
    void onResult(ApiResult result, int replyId, boolean verified, boolean supporter, boolean uploader);
}

package app.comments.listeners;

import app.anime.ApiResult;

/** The result of posting or editing a reply, with its id and the author's badges. */
public interface ReplyCallback {
    void onResult(ApiResult result, int replyId, boolean verified, boolean supporter, boolean uploader);
}

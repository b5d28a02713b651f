/*
 * Wraps the /v4/comments/replies API endpoint. Like the comment service, each method sends one
 * JsonRequest tagged by an "action" query parameter and maps success, transport failure and API
 * error to a callback. The parent comment id and the uid come from the three-argument constructor,
 * and setUid, setStartFrom and setListener fill the rest of the state that loadReplies() reads.
 * postReply uses that stored uid and commentId, while like, dislike, report, delete and update
 * take their ids as arguments. Only loadReplies() keeps its request in a field for cancel().
 */
package app.comments2;

import android.content.Context;

import com.android.volley.Request;
import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.Objects;

import app.anime.api.UserSession;
import app.callbacks.ActionCallback;
import app.comment.Reply;
import app.comments.listeners.RepliesListener;
import app.comments.listeners.ReplyCallback;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.anime.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyService {

    private final Context context;
    /**
     * Only loadReplies() assigns this field. reportReply declares a local variable of the same
     * name, so cancel() never touches a report.
     */
    private JsonRequest request;
    private RepliesListener listener;
    /**
     * Only the three-argument constructor sets this field. Instances from create() keep 0 and send
     * comment_id 0.
     */
    private int commentId;
    /**
     * Serves as the author in postReply and as the uid query parameter in loadReplies, so setUid
     * changes both.
     */
    private String uid;
    private int startFrom;

    public ReplyService(Context context) {
        this.context = context;
    }

    public ReplyService(Context context, int commentId, String uid) {
        this.context = context;
        this.commentId = commentId;
        this.uid = uid;
    }

    public static ReplyService create(Context context) {
        return new ReplyService(context);
    }

    // The reply is sent as the uid and under the comment given to the constructor.
    public void postReply(String body, String uidReplyTo, String date, boolean isSpoil, ReplyCallback callback) {
        JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject commentReplyJson = response.getJSONObject("comment_reply");
                    // The message and flags are read from the nested comment_reply object, not the
                    // top level. The caller receives the new reply id and flags rather than a
                    // parsed Reply.
                    callback.onResult(new ApiResult(true, commentReplyJson.optString("message")) , commentReplyJson.getInt("reply_id") , commentReplyJson.getBoolean("verified") , commentReplyJson.optBoolean("supporter", false) , commentReplyJson.optBoolean("uploader" , false));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Every failure path passes -1 and three false flags. Here that happens when
                    // comment_reply, reply_id or verified is missing.
                    callback.onResult(new ApiResult(false, context.getString(R.string.failed_in_reading_data)) ,-1 , false, false, false);
                }
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage()) , -1 , false, false, false);
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message) , -1 ,  false, false, false);
            }
        }).addQueryParam("action", "insert")
                .addBodyParam("uid", uid)
                .addBodyParam("uid_reply_to", uidReplyTo)
                .addBodyParam("body", body)
                .addBodyParam("date", date)
                .addBodyParam("spoil", isSpoil)
                .addBodyParam("comment_id", commentId)
                .send();
    }

    public void cancel() {
        // request stays null until loadReplies() has run, so an earlier cancel() does nothing.
        if (request != null) request.cancel();
    }

    public void deleteReply(int replyId, ActionCallback callback) {
        // With DELETE, the action and the reply id are query parameters, and no body is added.
        JsonRequest.createWithMethod(context, Request.Method.DELETE, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(true, response.optString("message")));
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onResult(new ApiResult(false, e.getMessage()));
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message));
            }
        }).addQueryParam("action", "delete_reply")
                .addQueryParam("reply_id", replyId)
                .send();
    }

    /**
     * The uid argument shadows the field. The vote is sent for the caller's uid, not the one
     * stored for posting.
     */
    public void dislikeReply(int replyId, String uid, boolean isUserDisliked, ActionCallback callback) {
        JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(true, response.optString("message")));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage()));
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message));
            }


        }).addQueryParam("action", "dislikes")
                .addBodyParam("reply_id", replyId)
                .addBodyParam("uid", uid)
                .addBodyParam("is_user_disliked", isUserDisliked)
                .send();
    }

    /**
     * Mirrors dislikeReply with the likes action and the is_user_liked flag.
     */
    public void likeReply(int replyId, String uid, boolean isUserLiked, ActionCallback callback) {
        JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(true, response.optString("message")));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage()));
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message));
            }

        }).addQueryParam("action", "likes")
                .addBodyParam("reply_id", replyId)
                .addBodyParam("uid", uid)
                .addBodyParam("is_user_liked", isUserLiked)
                .send();
    }

    public void reportReply(int replyId, ActionCallback callback) {
        JsonRequest request = JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(true, response.optString("message")));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage()));
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message));
            }


        }).addQueryParam("action", "report")
                .addBodyParam("reply_id", replyId);
        UserSession session = UserSession.getInstance(context);
        // reported_by is added only for a logged-in session. Otherwise the report carries just the
        // reply id.
        if (session.isLoggedIn()) request.addBodyParam("reported_by", session.getUid());
        request.send();
    }

    public void loadReplies() throws NullPointerException {
        // Throws a NullPointerException before any request is built, so no network call starts
        // without a listener.
        Objects.requireNonNull(listener, "onRequestRepliesListener is null !");

        request = JsonRequest.createWithMethod(context, Request.Method.GET, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject dataJson = response.getJSONObject("data");
                    // Replies are nested as data.replies, unlike the top-level data array the
                    // comment listing reads.
                    JSONArray repliesArray = dataJson.getJSONArray("replies");

                    // For example, setStartFrom(10) with no replies calls onEndReached, while a
                    // start of 0 with none calls onEmpty.
                    if (startFrom > 0 && repliesArray.length() < 1) {
                        listener.onEndReached();
                        return;
                    }
                    if (repliesArray.length() < 1) {
                        listener.onEmpty();
                        return;
                    }

                    ArrayList<Reply> replies = new ArrayList<>();

                    for (int x = 0; x < repliesArray.length(); x++) {
                        JSONObject jsonObject = repliesArray.getJSONObject(x);
                        JSONObject userJson = jsonObject.getJSONObject("user");
                        // optBoolean without a default gives false for a missing supporter or
                        // uploader, and mentioned is optional. Every other key is required, so one
                        // bad reply sends the whole page to onError.
                        Reply reply = new Reply(userJson.getString("uid"), userJson.getString("username"), userJson.getString("profile_icon"), userJson.getBoolean("verified"), userJson.optBoolean("supporter"), userJson.optBoolean("uploader"), jsonObject.getInt("reply_id"), jsonObject.getString("body"), jsonObject.getString("date"), jsonObject.optString("mentioned"), jsonObject.getBoolean("spoil"), jsonObject.getBoolean("active"), jsonObject.getInt("likes"), jsonObject.getInt("dislikes"), jsonObject.getBoolean("user_liked"), jsonObject.getBoolean("user_disliked"));
                        replies.add(reply);
                    }
                    listener.onRepliesLoaded(replies);

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(context.getString(R.string.failed_in_reading_data));
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onError(e.getMessage());
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                listener.onError(message);
            }


        }).addQueryParam("action", "get")
                .addQueryParam("comment_id", commentId)
                .addQueryParam("start_from", startFrom);
        // uid is left out of the query while it is null.
        if (uid != null) request.addQueryParam("uid", uid);
        request.send();
    }

    public void setListener(RepliesListener listener) {
        this.listener = listener;
    }

    /**
     * loadReplies() never advances this value. The caller sets the next start between pages.
     */
    public void setStartFrom(int startFrom) {
        this.startFrom = startFrom;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void updateReply(int replyId, String body, String date, boolean isSpoil, ReplyCallback callback) {
        // The date argument is sent as updated_at, and body and spoil replace the stored values.
        JsonRequest.createWithMethod(context, Request.Method.PUT, ApiConfig.baseUrl + "/v4/comments/replies", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Every outcome echoes the given replyId with false for verified, supporter and
                // uploader. Nothing but the message is read from the response.
                callback.onResult(new ApiResult(true, response.optString("message")) , replyId, false, false, false);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage()) , replyId, false, false, false);
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message) , replyId, false, false, false);
            }


        }).addQueryParam("action", "update_reply")
                .addQueryParam("reply_id", replyId)
                .addBodyParam("body", body)
                .addBodyParam("updated_at", date)
                .addBodyParam("spoil", isSpoil)
                .send();
    }
}

/*
 * Wraps the /v4/comments/ API endpoint. Each action method builds one JsonRequest tagged with an
 * "action" query parameter, sends it, and turns success, transport failure and API error into an
 * ApiResult for a callback passed with that call. Listing is stateful: setPrimaryKey,
 * setEpisodeNumber, setSort, setOffset, setUid and setListener fill fields that load() reads when
 * it builds its request, so they must be called first. postComment also reads the stored
 * primaryKey. Only load() keeps its request in a field, and cancel() acts on that one.
 */
package app.comments2;

import android.content.Context;

import com.android.volley.Request;
import com.dorteza.animex.android.R;

import java.util.ArrayList;

import app.anime.api.UserSession;
import app.comment.Comment;
import app.comments.listeners.CommentCallback;
import app.comments.listeners.CommentsListener;
import app.callbacks.ActionCallback;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.anime.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentService {

    private final Context context;
    /**
     * Only load() assigns this field. Every other method keeps its request local, so cancel() can
     * only stop the most recent page load.
     */
    private JsonRequest request;
    private String primaryKey;
    private String episodeNumber;
    /**
     * Sent as the order query parameter. It stays "top" until setSort replaces it.
     */
    private String order = "top";
    private CommentsListener listener;
    private String uid;
    /**
     * Sent as start_from. It starts at 0, and load() treats 0 as the first page when it chooses
     * between onEmpty and onEndReached.
     */
    private int startFrom;


    public CommentService(Context context) {
        this.context = context;
    }

    public static CommentService create(Context context) {
        return new CommentService(context);
    }

    // The comment is attached to the primary key set through setPrimaryKey.
    public void postComment(String uid, String episodeNumber, String body, String date, boolean isSpoil, CommentCallback callback) {
       // The uid and episodeNumber parameters shadow the fields of the same name. This post
       // therefore uses the arguments, not values stored through setUid or setEpisodeNumber.
       JsonRequest jsonRequest =  JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {
           @Override
           public void onSuccess(JSONObject response) {
               try {

                   JSONObject commentJson = response.getJSONObject("comment");
                   JSONObject userJson = commentJson.getJSONObject("user");
                   // The author uid, name and image of the returned Comment come from the local
                   // UserSession, not from the uid argument. The response's user object only
                   // supplies the verified, supporter and uploader flags.
                   UserSession session = UserSession.getInstance(context);
                   Comment comment = new Comment(session.getUid(), session.getName() , session.getImageUrl() , userJson.getBoolean("verified") , userJson.optBoolean("supporter" , false), userJson.optBoolean("uploader" , false), commentJson.getInt("comment_id"), commentJson.getString("body"), commentJson.getString("date"), commentJson.getBoolean("spoil"), commentJson.getBoolean("active"), commentJson.getInt("likes"), commentJson.getInt("dislikes"), commentJson.getBoolean("user_liked"), commentJson.getBoolean("user_disliked"), commentJson.getInt("replies_count"));
                   // The message is read from the top level of the response, not from the nested
                   // comment object.
                   callback.onResult(new ApiResult(true, response.optString("message")) , comment);
               } catch (JSONException e) {
                   e.printStackTrace();
                   // A missing required key in comment or user lands here. The caller then gets a
                   // failure with a localized message and a null comment, even though the request
                   // reached onSuccess.
                   callback.onResult(new ApiResult(false, context.getString(R.string.failed_in_reading_data)) , null);
               }
           }

           @Override
           public void onFailure(Exception e) {
               e.printStackTrace();
               callback.onResult(new ApiResult(false, e.getMessage()) , null);
           }

           @Override
           public void onApiError(JSONObject response, String message) {
               callback.onResult(new ApiResult(false, message) , null);
           }
       }).addQueryParam("action", "insert")
                .addBodyParam("uid", uid)
                .addBodyParam("primary_key", primaryKey)
                .addBodyParam("body", body)
                .addBodyParam("date", date)
                .addBodyParam("spoil", isSpoil);
       // episode_number is added only for a non-null argument. For a null argument the body
       // carries no such field at all.
       if (episodeNumber != null) jsonRequest.addBodyParam("episode_number", episodeNumber);
       jsonRequest.send();
    }

    public void cancel() {
        // request is null until load() has run once, so calling cancel() before any load does
        // nothing.
        if (request != null) request.cancel();
    }

    public void deleteComment(int commentId, ActionCallback callback) {
        // With DELETE, the action and the comment id both travel as query parameters, and no body
        // parameters are added.
        JsonRequest.createWithMethod(context, Request.Method.DELETE, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {        @Override
        public void onSuccess(JSONObject response) {
            callback.onResult(new ApiResult(true, response.optString("message")));
        }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                callback.onResult(new ApiResult(false,e.getMessage()));
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message));
            }


        }).addQueryParam("action", "delete_comment")
                .addQueryParam("comment_id", commentId)
                .send();
    }

    /**
     * isDislikeClicked is forwarded as is_user_disliked. The callback receives only the outcome
     * and the server message, not updated counts.
     */
    public void dislikeComment(int commentId, String uid, boolean isDislikeClicked, ActionCallback callback) {
        JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {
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
                .addBodyParam("comment_id", commentId)
                .addBodyParam("uid", uid)
                .addBodyParam("is_user_disliked", isDislikeClicked)
                .send();
    }

    /**
     * Mirrors dislikeComment with the likes action and the is_user_liked flag. The caller must
     * keep its own counts in step.
     */
    public void likeComment(int commentId, String uid, boolean isLikeClicked, ActionCallback callback) {
        JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(true, response.optString("message") ));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage() ));
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false , message));
            }


        }).addQueryParam("action", "likes")
                .addBodyParam("comment_id", commentId)
                .addBodyParam("uid", uid)
                .addBodyParam("is_user_liked", isLikeClicked)
                .send();

    }

    public void reportComment(int commentId, ActionCallback callback) {

       // This local variable shadows the field of the same name, so cancel() never reaches a
       // report request.
       JsonRequest request = JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {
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
                .addBodyParam("comment_id", commentId);
        UserSession session = UserSession.getInstance(context);
        // reported_by is added only when a user is logged in. Otherwise the report is sent with
        // just the comment id.
        if (session.isLoggedIn()) request.addBodyParam("reported_by", session.getUid());
        request.send();
    }


    public void load() {
        // The request is built from whatever the setters left in the fields. setListener must have
        // been called first, because every response path calls listener without a null check.
        request = JsonRequest.createWithMethod(context, Request.Method.GET, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("data");
                    // A non-zero offset with no rows means earlier pages held everything. For
                    // example, setOffset(20) followed by an empty data array calls onEndReached,
                    // while offset 0 with the same array calls onEmpty.
                    if (startFrom > 0 && array.length() < 1) {
                        listener.onEndReached();
                        return;
                    }
                    if (array.length() < 1) {
                        listener.onEmpty();
                        return;
                    }
                    ArrayList<Comment> comments = new ArrayList<>();

                    // One malformed entry throws and sends the whole page to onError, so no
                    // partial list is delivered.
                    for (int x = 0; x < array.length(); x++) {
                        JSONObject jsonObject = array.getJSONObject(x);
                        JSONObject userJson = jsonObject.getJSONObject("user");
                        // supporter and uploader fall back to false when absent. Every other key
                        // is required.
                        Comment comment = new Comment(userJson.getString("uid"), userJson.getString("username"), userJson.getString("profile_icon"), userJson.getBoolean("verified") , userJson.optBoolean("supporter" , false), userJson.optBoolean("uploader" , false), jsonObject.getInt("comment_id"), jsonObject.getString("body"), jsonObject.getString("date"), jsonObject.getBoolean("spoil"), jsonObject.getBoolean("active"), jsonObject.getInt("likes"), jsonObject.getInt("dislikes"), jsonObject.getBoolean("user_liked"), jsonObject.getBoolean("user_disliked"), jsonObject.getInt("replies_count"));
                        comments.add(comment);
                    }
                    listener.onCommentsLoaded(comments);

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
                .addQueryParam("primary_key", primaryKey)
                .addQueryParam("order", order)
                .addQueryParam("start_from", startFrom);
        // episode_number and uid are optional query parameters and are left out while their fields
        // are null.
        if (episodeNumber != null) request.addQueryParam("episode_number", episodeNumber);
        if (uid != null) this.request.addQueryParam("uid", uid);
        request.send();
    }

    public void setEpisodeNumber(String episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setListener(CommentsListener listener) {
        this.listener = listener;
    }

    public void setSort(String order) {
        this.order = order;
    }

    /**
     * load() never advances this value. The caller must set the next offset between pages.
     */
    public void setOffset(int startFrom) {
        this.startFrom = startFrom;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void updateComment(int commentId, String body, String date, boolean isSpoil, CommentCallback callback) {
        // The date argument is sent as updated_at, whereas postComment sends its date as date.
        JsonRequest.createWithMethod(context, Request.Method.PUT, ApiConfig.baseUrl + "/v4/comments/", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success reports only the server message. Every path passes a null Comment, so
                // the caller has to apply the new body and spoil flag to its own copy.
                callback.onResult(new ApiResult(true, response.optString("message")) , null);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onResult(new ApiResult(false, e.getMessage()) , null);
            }

            @Override
            public void onApiError(JSONObject response, String message) {
                callback.onResult(new ApiResult(false, message) , null);
            }

        }).addQueryParam("action", "update_comment")
                .addQueryParam("comment_id", commentId)
                .addBodyParam("body", body)
                .addBodyParam("updated_at", date)
                .addBodyParam("spoil", isSpoil)
                .send();
    }
}

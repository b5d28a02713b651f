/*
 * Uploads a profile icon or header image. The picked Uri is decoded, re-encoded as a Base64 JPEG,
 * and posted with the uid to an endpoint URL chosen by the caller. For the two URL templates here,
 * the {uid} placeholder is replaced with the user id, and the server's status code decides which
 * UploadCallback method runs.
 */
package app.anime.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.Request;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.network.JsonRequest;
import app.res.ApiConfig;

import app.callbacks.UploadCallback;

import org.json.JSONObject;

public class ProfileImageUploader {

    /**
     * Decodes the whole image in memory and re-encodes it as JPEG at quality 100; a Uri that
     * cannot be decoded throws FileNotFoundException, as a missing one does.
     */
    private static String encodeBitmapBase64(Context context, Uri uri) throws FileNotFoundException {
        Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        if (bitmap == null) throw new FileNotFoundException("Not an image: " + uri);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(),
                Base64.DEFAULT);
    }

    /**
     * Templates with a {uid} placeholder. uploadProfileImage substitutes the placeholder only when
     * given one of these exact strings.
     */
    public static final String profileIconUrl = ApiConfig.baseUrl + "/v4/user/{uid}/update-profile-icon";
    public static final String profileHeaderUrl = ApiConfig.baseUrl + "/v4/user/{uid}/update-profile-header-image";

    public static void uploadProfileImage(Context context,
                                          String api,
                                          String userId,
                                          Uri imageUri,
                                          final UploadCallback callback) {

        // An unreadable or non-image Uri ends the upload with onFailed(null) before any request is
        // built.
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("image", encodeBitmapBase64(context, imageUri));
            params.put("uid", userId);
        } catch (FileNotFoundException ignored) {
            callback.onFailed(null);
            return;
        }
        // Any other api value is used unchanged as the target URL.
        if (api.equals(ProfileImageUploader.profileHeaderUrl)
                || api.equals(ProfileImageUploader.profileIconUrl)) {
            api = api.replace("{uid}", userId);
        }
        JsonRequest requestBuilder =
                JsonRequest.createWithParams(context, Request.Method.POST, api, null, params, new JsonRequest.JsonCallback() {

                    @Override
                    public void onErrorMessage(String message) {
                        callback.onFailed(message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Status 701 passes on the returned url, and 702 and 703 have their
                            // own callbacks. Anything else, including a missing status that optInt
                            // reads as 0, ends in onFailed(null).
                            int code = response.optInt("status");
                            String imageUrl = response.optString("url");

                            switch (code) {
                                case 701:
                                    callback.onUploaded(Uri.parse(imageUrl));
                                    break;
                                case 702:
                                    callback.onStatus702();
                                    break;
                                case 703:
                                    callback.onStatus703();
                                    break;
                                default:
                                    callback.onFailed(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onFailed("Failed in reading response");
                        }
                    }
                });
        // Timeout of four minutes, 240000 ms.
        requestBuilder
                .setTimeout((int) TimeUnit.MINUTES.toMillis(4))
                .send();

    }
}

/*
 * Changes the user's profile remotely and mirrors successful changes into the SessionManager
 * preferences. Results go back through ActionCallback as an ApiResult. The name and icon paths
 * call the callback on both success and failure. updateDisplayName touches only the Firebase
 * profile and reports by logging.
 */
package app.auth.session;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.dorteza.animex.android.R;

import app.anime.api.AnimeApiClient;
import app.anime.api.ProfileImageUploader;
import app.callbacks.ActionCallback;
import app.callbacks.UploadCallback;
import app.anime.ApiResult;

public class ProfileUpdater {
  private static final String TAG = "ProfileUpdater";
  private final Context context;

  public ProfileUpdater(Context context) {
    this.context = context;
  }

  /**
   * Completion handler for the Firebase profile update, which only logs success or failure.
   */
  private static void onDisplayNameUpdated(Task task) {
    if (task.isSuccessful()) {
      Log.i(TAG, "updateFirebaseDisplayName: Display name has been updated successfully");
    } else {
      Log.e(TAG, "updateFirebaseDisplayName: Failed to update display name");
    }
  }

  /**
   * Saves the new name locally only on success, so after a failure the session keeps the old name;
   * the callback runs in both cases.
   */
  private static void notifyUpdateResult(SessionManager sessionManager, String name, ActionCallback callback, ApiResult apiResult) {
    if (apiResult.isSuccess()) {
      sessionManager.setName(name);
    }

    callback.onResult(apiResult);
  }

  public void updateDisplayName(String displayName) {
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    // With no signed-in Firebase user the update is skipped, and only a log records it.
    if (firebaseUser == null) {
      Log.e(TAG, "updateFirebaseDisplayName: firebaseUser=null");
      return;
    }

    UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
      .setDisplayName(displayName)
      .build();

    firebaseUser.updateProfile(profileUpdate)
      .addOnCompleteListener(task -> onDisplayNameUpdated(task));
  }

  public void updateName(String name, ActionCallback callback) {
    SessionManager sessionManager = SessionManager.getInstance();
    var usernameUpdater = new AnimeApiClient.UserApi.UsernameUpdater(context);
    // Uses the stored session id, which is null when no session has been saved.
    usernameUpdater.updateUsername(sessionManager.getId(), name, apiResult -> notifyUpdateResult(sessionManager, name, callback, apiResult));
  }

  public void uploadProfileIcon(Uri imageUri, ActionCallback callback) {
    SessionManager sessionManager = SessionManager.getInstance();
    // getInstance throws NullPointerException if SessionManager was never initialized.
    ProfileImageUploader.uploadProfileImage(this.context, ProfileImageUploader.profileIconUrl, sessionManager.getId(), imageUri, new UploadCallback() {
      @Override
      public void onUploaded(Uri imageUri) {
        // The uploaded Uri is stored as the session image URL and also returned as the success
        // message.
        sessionManager.setImageUrl(imageUri.toString());
        callback.onResult(new ApiResult(true, imageUri.toString()));
      }

      @Override
      public void onFailed(String errorMsg) {
        callback.onResult(new ApiResult(false, errorMsg));
      }

      @Override
      public void onStatus702() {
        // Both special status codes go through onFailed with a localized message, so callers see a
        // single failure path.
        onFailed(context.getString(R.string.failed_on_upload_user_profile_icon));
      }

      @Override
      public void onStatus703() {
        onFailed(context.getString(R.string.error_updating_profile));
      }
    });
  }
}

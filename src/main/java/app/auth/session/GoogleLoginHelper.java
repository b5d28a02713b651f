/*
 * Runs Google sign-in from an activity and registers the resulting account with the app's user
 * API. launchSignIn starts the Google sign-in screen through a launcher registered at
 * construction. The result returns to handleSignInResult, which reads the account and calls
 * registerUser. On server success it saves the session through SessionManager. Every path,
 * including a Google API error, sets hasError and errorMessage and then posts to loginStatus, so
 * observers read those two fields for the outcome.
 */
package app.auth.session;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.dorteza.animex.android.R;

import app.anime.api.AnimeApiClient;
import app.callbacks.LoginCallback;
import androidx.activity.result.contract.ActivityResultContracts;

public class GoogleLoginHelper {
  private static final String TAG = "GoogleLoginHelper";
  private final Context context;
  private final ActivityResultLauncher<Intent> signInLauncher;
  private final MutableLiveData<Boolean> loginStatus = new MutableLiveData<>();
  public String errorMessage;
  public boolean hasError;

  /**
   * AndroidX only allows registerForActivityResult before the activity is started, so construct
   * this helper while the activity is being created.
   */
  public GoogleLoginHelper(AppCompatActivity activity) {
    this.context = activity;
    this.signInLauncher = activity.registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      createResultCallback());
  }

  private void handleSignInResult(ActivityResult result) {
    // Throws ApiException through getResult when sign-in failed or was cancelled, which sends
    // control to the catch block.
    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
    try {
      GoogleSignInAccount account = task.getResult(ApiException.class);
      task.getResult();

      new AnimeApiClient.UserApi(context)
        .registerUser(account.getId(), account.getDisplayName(), account.getEmail(),
          account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "", LoginMethod.GOOGLE.providerName,
          new LoginCallback() {
            @Override
            public void onError(String message) {
              hasError = true;
              // A null server message falls back to a localized generic login error.
              errorMessage = (message == null)
                ? context.getString(R.string.error_on_login)
                : message;

              // postValue delivers on the main thread later, so the fields above are already set
              // when observers run.
              loginStatus.postValue(false);
            }

            @Override
            public void onSuccess(String infoMessage, String userName, String imageUrl) {
              hasError = false;
              errorMessage = (infoMessage == null)
                ? context.getString(R.string.login_successful)
                : infoMessage;

              String id = account.getId();
              String email = account.getEmail();

              // Stores the name and image returned by the server rather than the Google account's,
              // with no tokens and an expiration of -1.
              SessionManager
                .getInstance()
                .saveSession(LoginMethod.GOOGLE,
                  id,
                  userName, email,
                  imageUrl,
                  null, null, -1);

              loginStatus.postValue(false);
            }
          });
    } catch (ApiException e) {
      // Cancellation only adds an extra log line and is still reported as an error below.
      if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
        Log.e(TAG, "Dialog dismissed");
      }

      Log.e(TAG, "ActivityResult: ", e);
      Log.e(TAG, "ActivityResult: Status code=" + e.getStatusCode());
      // The status code is formatted into the localized message, so the user sees which failure
      // occurred.
      errorMessage = context.getString(R.string.login_failed_with_error_code, e.getStatusCode());
      hasError = true;
      loginStatus.postValue(false);
    }

  }

  /**
   * Routes every activity result to handleSignInResult.
   */
  public ActivityResultCallback<ActivityResult> createResultCallback() {
    return result -> handleSignInResult(result);
  }

  public Intent createSignInIntent() {
    // Default sign-in plus requestEmail, so the account's email can be sent to registerUser.
    GoogleSignInOptions gso = new GoogleSignInOptions
      .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .build();
    return GoogleSignIn.getClient(context, gso).getSignInIntent();
  }

  public MutableLiveData<Boolean> getLoginStatus() {
    return loginStatus;
  }

  public void launchSignIn() {
    signInLauncher.launch(createSignInIntent());
  }

}

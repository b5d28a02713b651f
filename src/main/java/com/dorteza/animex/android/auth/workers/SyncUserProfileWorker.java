/*
 * Fetches the signed-in user's profile in the background and copies its username and icon into the
 * shared SessionManager. Callers queue it through enqueueAndObserve, which builds a one-time
 * request and ties an observer to a lifecycle owner. WorkManager later runs doWork, which reads
 * the session id and sends a GET for that user. The session is changed only from the success
 * callback.
 */
package com.dorteza.animex.android.auth.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.res.ApiConfig;
import app.network.JsonRequest;
import app.auth.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncUserProfileWorker extends Worker {
    private static final String TAG = "SyncUserProfileWorker";
    public SyncUserProfileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The observer receives the state of the enqueue Operation itself (in progress, success or
     * failure of queuing), not the outcome of doWork or of the network call. It stops receiving
     * once the owner is destroyed.
     */
    public static void enqueueAndObserve(LifecycleOwner owner, Context context, Observer<Operation.State> observer) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SyncUserProfileWorker.class).build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(workRequest).getState().observe(owner, observer);
    }

    @NonNull
    @Override
    public Result doWork() {
        SessionManager sessionManager = SessionManager.getInstance();
        String id = sessionManager.getId();
        JsonRequest request = JsonRequest.createSimple(getApplicationContext(),
                ApiConfig.baseUrl + "/v4/user/" + id, new JsonRequest.JsonCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            JSONObject jData = result.getJSONObject("data");
                            String username = jData.getString("username");
                            String photoUrl = jData.getString("icon");
                            // setName returns an object on which setImageUrl is called, so both
                            // values land in the same session instance.
                            SessionManager.getInstance()
                                    .setName(username)
                                    .setImageUrl(photoUrl);
                            Log.d(TAG, "onSuccess: session updated");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.send();
        // Success is returned whatever the callbacks see. A failed fetch, or a missing data,
        // username or icon key, is only printed, and WorkManager does not retry a successful
        // result.
        return Result.success();
    }
}

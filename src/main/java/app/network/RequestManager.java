/*
 * Lazily creates a single Volley request queue from the application context and hands it out;
 * JsonRequest sends through enqueue and reaches its cache through getQueue. getInstance is
 * synchronized so concurrent first calls build one queue, and the context of later calls is
 * ignored.
 */
package app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** Holds the app's one Volley request queue. */
public class RequestManager {

    private static RequestManager instance;
    private final RequestQueue queue;

    private RequestManager(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) instance = new RequestManager(context);
        return instance;
    }

    public <T> Request<T> enqueue(Request<T> request) {
        return queue.add(request);
    }

    public <T> Request<T> add(Request<T> request) {
        return enqueue(request);
    }

    public RequestQueue getQueue() {
        return queue;
    }
}

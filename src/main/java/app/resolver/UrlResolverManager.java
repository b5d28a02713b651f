/*
 * Turns a page URL into playable stream entries by running a downloaded JavaScript script with
 * Rhino. The singleton's constructor downloads the script when needed and caches it in preferences
 * together with the address it came from. resolve then calls the script's getRequestInfo to learn
 * which request to make. It sends that request through HttpClient while collecting the values
 * saved per host, and passes the response to the script's parse function. Each parsed entry
 * becomes a UrlResolverModel carrying the last saved cookie and an optional User-Agent header,
 * delivered through ResolveCallback.
 */
package app.resolver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.res.ApiConfig;

import http.Key;
import http.ListCallback;
import http.RequestBuilder;
import http.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import networking.HttpClient;
import errors.HttpException;
import listeners.ResponseCallback;

public class UrlResolverManager {

    /**
     * Script address; if it is still null at construction it is taken from ApiConfig, so a value
     * set before the first getInstance call is the one used.
     */
    public static String jsCodeUrl;

    private static final String TAG = "UrlResolverManager";

    private static UrlResolverManager instance;
    /**
     * Last value list saved by a request's cookie store, joined with "; ". It is shared by all
     * resolve calls on this instance, so each new save overwrites it.
     */
    private String cookie;
    private final Context context;

    /**
     * Downloads only when no script is cached or the cached one came from a different address;
     * otherwise the cached copy is used with no network call. The download is asynchronous, so
     * resolve calls made before it completes see the old script or none.
     */
    private UrlResolverManager(Context context) {
        this.context = context;
        this.cookie = null;
        HttpClient.init(this.context);
        if (jsCodeUrl == null) jsCodeUrl = ApiConfig.resolverScriptUrl;

        if (getCachedScript() == null || isScriptOutdated()) {
            if (jsCodeUrl == null) {
                Log.e(TAG, "URLResolverManager: URL_JAVASCRIPT_CODE=null");
            } else {
                Log.i(TAG, "Load Java Script from server.");
                Log.i(TAG, "URL_JAVASCRIPT_CODE-> " + jsCodeUrl);
                HttpClient.get(jsCodeUrl)
                        .buildRequest()
                        .callback(new ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                cacheScript(response);
                            }

                            @Override
                            public void onError(HttpException e) {
                                e.printStackTrace();
                                // the next getInstance builds a manager that downloads the script again
                                instance = null;
                            }
                        });
            }
        }
    }

    /**
     * Evaluates the whole script in a fresh scope on every call and invokes the named top-level
     * function with args. It returns null if that name is not a function or if anything throws, so
     * callers cannot tell a missing function from a script error.
     */
    private Object runScript(String rawJsCode, String functionName, Object[] args) {
        try {
            org.mozilla.javascript.Context jsContext = org.mozilla.javascript.Context.enter();
            // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
            // Android cannot load at run time.
            jsContext.setOptimizationLevel(-1);
            // initSafeStandardObjects gives the script the standard JavaScript objects without the
            // Java package bridges, so it cannot reach Java classes by name.
            Scriptable scope = jsContext.initSafeStandardObjects();
            jsContext.evaluateString(scope, rawJsCode, "JavaScript", 1, null);
            Object function = scope.get(functionName, scope);
            if (!(function instanceof Function)) {
                return null;
            }
            return ((Function) function).call(jsContext, scope, scope, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // exit runs on the early return and on errors too, balancing the enter made on this
            // thread.
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Results of resolve; onSuccess only ever receives a non-empty list, and an empty parse result
     * is reported through onError.
     */
    public interface ResolveCallback {
        void onError(String message);
        void onSuccess(ArrayList<UrlResolverModel> list);
    }


    /**
     * Synchronized so that concurrent first calls build one manager. The first caller's context is
     * kept for the life of the instance, until a failed download resets it to null.
     */
    public static synchronized UrlResolverManager getInstance(Context context) {
        if (instance == null) {
            instance = new UrlResolverManager(context);
        }
        return instance;
    }

    private String getCachedScript() {
        return PrefsHolder
                .create(context)
                .getPrefs()
                .getString("js", null);
    }

    /**
     * True when no source address was stored or the stored one differs from jsCodeUrl; with no
     * current address, a cached script counts as current because there is nothing to download.
     */
    private boolean isScriptOutdated() {
        String cachedScriptUrl = PrefsHolder
                .create(context)
                .getPrefs()
                .getString("url", null);
        if (cachedScriptUrl == null) {
            return true;
        }
        if (jsCodeUrl == null) {
            return false;
        }
        return !jsCodeUrl.equals(cachedScriptUrl);
    }

    /**
     * Stores the script and its source address in one edit so the pair stays consistent for
     * isScriptOutdated; apply writes asynchronously.
     */
    private void cacheScript(String script) {
        PrefsHolder
                .create(context)
                .getPrefs()
                .edit()
                .putString("js", script)
                .putString("url", jsCodeUrl)
                .apply();
    }


    /**
     * getRequestInfo must return JSON text with a required url, an optional method (default GET),
     * user_agent, and a post_data object. callback is null-checked only in the two early returns;
     * every later path calls it directly.
     */
    public void resolve(String url, ResolveCallback callback) {
        try {
            String script = getCachedScript();
            if (script == null) {
                Log.e(TAG, "fetchServer: JavaScript code is null");
                if (callback != null) {
                    callback.onError("JS Code is null!");
                }
                return;
            }
            Object result = runScript(script, "getRequestInfo", new Object[]{url});
            if (result == null) {
                Log.e(TAG, "fetchServer: Error, No data available to fetch server, " + url);
                //error.
                if (callback != null) {
                    callback.onError("Error, No data available to fetch server, " + url);
                }
                return;
            }
            Log.i(TAG, "fetchServer: jsonFetchInfo-> " + result);
            // The cast expects the script to return a JavaScript string; any other type, or
            // invalid JSON, throws here and is reported by the outer catch.
            JSONObject jsonFetchInfo = new JSONObject((String) result);
            String targetUrl = jsonFetchInfo.getString("url");
            String method = jsonFetchInfo.optString("method", "GET");
            String userAgent = jsonFetchInfo.optString("user_agent");
            JSONObject postData = jsonFetchInfo.optJSONObject("post_data");
            // An absent or non-object post_data becomes an empty JSON body.
            JSONObject data = (postData == null) ? new JSONObject() : postData;
            // keeps received values per host and remembers the last ones as the cookie
            ListCallback cookieStore = new ListCallback() {
                private final HashMap<String, List<Value>> cache = new HashMap<>();

                @Override
                public void save(Key key, List<Value> list) {
                    // Each save replaces the shared cookie with this list, so when several hosts
                    // save values the cookie holds only the last list saved.
                    cookie = TextUtils.join("; ", list);
                    cache.put(key.getName(), list);
                }

                @Override
                public List<Value> load(Key key) {
                    // A host with nothing saved yields a new empty list rather than null.
                    List<Value> values = this.cache.get(key.getName());
                    if (values == null) {
                        return new ArrayList<>();
                    }
                    return values;
                }
            };

            ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // The script is evaluated again, this time given the original url and the
                        // raw response body; its result must be JSON array text of objects with a
                        // url and an optional quality.
                        Object parseResult = runScript(script, "parse", new Object[]{url, response});
                        if (parseResult == null) {
                            throw new NullPointerException("JS parse function return null");
                        }
                        // One header map is built per response and shared by every model in the
                        // list.
                        HashMap<String, String> headers = new HashMap<>();
                        if (!userAgent.isEmpty()) {
                            headers.put("User-Agent", userAgent);
                        }
                        JSONArray jsonArray = new JSONArray(String.valueOf(parseResult));
                        ArrayList<UrlResolverModel> resultList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject urlJson = jsonArray.getJSONObject(i);
                            UrlResolverModel model = new UrlResolverModel();
                            model.setUrl(urlJson.getString("url"));
                            model.setQuality(urlJson.optString("quality"));
                            // cookie is read at parse time, so if this request saved nothing it
                            // still holds the value from an earlier resolve.
                            model.setCookie(cookie);
                            model.setHeaders(headers);
                            resultList.add(model);
                        }
                        if (resultList.size() > 0) {
                            callback.onSuccess(resultList);
                        } else {
                            callback.onError("No URLs found");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(HttpException e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            };
            // The same cookie store is attached to whichever of the four request variants below is
            // sent.
            RequestBuilder.Builder configBuilder = new RequestBuilder.Builder().setListener(cookieStore);
            // Matching ignores letter case, and any method other than post is sent as GET.
            if (method.equalsIgnoreCase("post")) {
                // The branches differ only in whether userAgent is set; an empty user_agent leaves
                // it unset.
                if (userAgent.isEmpty()) {
                    //no user Agent
                    HttpClient
                            .post(targetUrl)
                            .body(data)
                            .config(configBuilder.build())
                            .build()
                            .callback(responseCallback);
                } else {
                    HttpClient
                            .post(targetUrl)
                            .body(data)
                            .config(configBuilder.build())
                            .userAgent(userAgent)
                            .build()
                            .callback(responseCallback);
                }
            } else {
                if (userAgent.isEmpty()) {
                    HttpClient.get(targetUrl)
                            .config(configBuilder.build())
                            .buildRequest()
                            .callback(responseCallback);
                } else {
                    HttpClient.get(targetUrl)
                            .config(configBuilder.build())
                            .userAgent(userAgent)
                            .buildRequest()
                            .callback(responseCallback);
                }
            }
        } catch (ExceptionInInitializerError | NoClassDefFoundError | Exception exception) {
            // The linkage errors are caught as well, so a Rhino class that fails to load is
            // reported through callback instead of propagating; callback must be non-null here.
            exception.printStackTrace();
            callback.onError(exception.getMessage());
        }
    }
}

// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Fetch), which no package registry
// serves. A small download manager: real HTTP downloads with OkHttp on background threads, at most
// "concurrent limit" at once, resumed with a Range request when the target file is partly there,
// Wi-Fi-only requests held until Wi-Fi is up, events and callbacks on the main thread. The list of
// downloads lives in memory, shared by all instances of one namespace, and is kept in a small JSON
// file in the app's files dir so it survives a restart of the process.
package com.tonyodev.fetch2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Fetch {

    /** Entry point, as in Fetch.Impl.getInstance(configuration). */
    public static final class Impl {
        private Impl() {
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(Engine.forConfiguration(configuration));
        }
    }

    private final Engine engine;
    final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean closed;

    private Fetch(Engine engine) {
        this.engine = engine;
        engine.attach(this);
    }

    public boolean isClosed() { return closed; }

    /** Releases this instance; the last one of a namespace to close stops its running downloads (they stay queued). */
    public void close() {
        if (closed) return;
        closed = true;
        listeners.clear();
        engine.detach(this);
    }

    // ---- listeners

    public Fetch addListener(FetchListener listener) {
        if (!closed && listener != null) listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    /** A copy of the listeners added to this instance. */
    public Set<FetchListener> getListenerSet() {
        return new CopyOnWriteArraySet<>(listeners);
    }

    // ---- enqueue / update

    public Fetch enqueue(Request request, Func<Request> onEnqueued, Func<Error> onError) {
        if (closed) {
            engine.callback(onError, Error.FETCH_INSTANCE_IS_CLOSED);
            return this;
        }
        synchronized (engine) {
            Error error = engine.enqueue(request);
            if (error == Error.NONE) engine.callback(onEnqueued, request);
            else engine.callback(onError, error);
            engine.changed();
        }
        return this;
    }

    /** Enqueues each request; the callback gets every request with its error (Error.NONE when queued). */
    public Fetch enqueue(List<? extends Request> requests, Func<List<Pair<Request, Error>>> onResult) {
        List<Pair<Request, Error>> results = new ArrayList<>();
        synchronized (engine) {
            for (Request request : requests)
                results.add(new Pair<>(request, closed ? Error.FETCH_INSTANCE_IS_CLOSED : engine.enqueue(request)));
            engine.changed();
        }
        engine.callback(onResult, results);
        return this;
    }

    /**
     * Replaces the request of download {@code id} with {@code request} (new url, headers, extras...).
     * The download keeps its status and progress but takes the new request's id.
     */
    public Fetch updateRequest(int id, Request request, boolean notifyListeners, Func<Download> onUpdated, Func<Error> onError) {
        if (closed) {
            engine.callback(onError, Error.FETCH_INSTANCE_IS_CLOSED);
            return this;
        }
        synchronized (engine) {
            Download old = engine.downloads.get(id);
            if (old == null) {
                engine.callback(onError, Error.DOWNLOAD_NOT_FOUND);
                return this;
            }
            engine.stop(id, Stop.REQUEUE);
            engine.downloads.remove(id);
            Download updated = old.copy();
            updated.apply(request);
            if (updated.status == Status.DOWNLOADING) updated.status = Status.QUEUED;
            engine.downloads.put(updated.id, updated);
            // notifyListeners is ignored here, so listeners get no event for the update. Fetch2
            // notifies the attached listeners of the download's status when that flag is true.
            engine.callback(onUpdated, updated.copy());
            engine.changed();
        }
        return this;
    }

    // ---- actions: single id, all

    public Fetch pause(int id) { return act(d -> d.id == id, Act.PAUSE); }
    public Fetch resume(int id) { return act(d -> d.id == id, Act.RESUME); }
    public Fetch retry(int id) { return act(d -> d.id == id, Act.RETRY); }
    public Fetch cancel(int id) { return act(d -> d.id == id, Act.CANCEL); }
    public Fetch cancelAll() { return act(d -> true, Act.CANCEL); }

    /** Forgets the download and deletes its file. */
    public Fetch delete(int id) { return act(d -> d.id == id, Act.DELETE); }
    public Fetch deleteAllWithStatus(Status status) { return act(d -> d.status == status, Act.DELETE); }

    private Fetch act(Predicate<Download> which, Act act) {
        // A closed instance silently ignores the action and returns itself. Fetch2 instead throws
        // a FetchException when a closed instance is used.
        if (!closed) engine.act(which, act);
        return this;
    }

    /** Stops starting and running downloads (running ones go back to the queue). */
    public Fetch freeze() {
        if (!closed) engine.freeze();
        return this;
    }

    /** Applies at once: more downloads start, or the newest running ones go back to the queue. */
    public Fetch setDownloadConcurrentLimit(int limit) {
        if (!closed) engine.setLimit(limit);
        return this;
    }

    // ---- queries (answers on the main thread)

    public Fetch getDownloads(Func<? super List<Download>> callback) {
        return query(d -> true, callback);
    }

    public Fetch getDownloadsWithStatus(Status status, Func<? super List<Download>> callback) {
        return query(d -> d.status == status, callback);
    }

    /** Whether a download is queued or running (or only added, when includeAddedDownloads). */
    public Fetch hasActiveDownloads(boolean includeAddedDownloads, Func<Boolean> callback) {
        boolean active = !engine.snapshot(d -> d.status == Status.QUEUED || d.status == Status.DOWNLOADING
                || (includeAddedDownloads && d.status == Status.ADDED)).isEmpty();
        engine.callback(callback, active);
        return this;
    }

    private Fetch query(Predicate<Download> which, Func<? super List<Download>> callback) {
        List<Download> list = engine.snapshot(which);
        engine.main.post(() -> callback.call(list));
        return this;
    }

    // =====================================================================================
    // The engine of one namespace

    private enum Act { PAUSE, RESUME, RETRY, CANCEL, DELETE }

    /** Why a running download was stopped. */
    private enum Stop { PAUSE, CANCEL, DELETE, REQUEUE }

    private static final class Engine {
        private static final Map<String, Engine> ENGINES = new HashMap<>();
        private static final String TAG = "Fetch";
        private static final Pattern CONTENT_RANGE_TOTAL = Pattern.compile("/\\s*(\\d+)\\s*$");

        final String namespace;
        final Handler main = new Handler(Looper.getMainLooper());
        final LinkedHashMap<Integer, Download> downloads = new LinkedHashMap<>();
        private final Map<Integer, Worker> running = new HashMap<>();
        private final List<Fetch> handles = new CopyOnWriteArrayList<>();
        private final Context context;
        private final File store;
        private final Gson gson = new Gson();
        private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fetch-download");
            t.setDaemon(true);
            return t;
        });
        private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "fetch-timer");
            t.setDaemon(true);
            return t;
        });
        private final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        private int limit;
        private boolean frozen;
        private boolean recheckScheduled;

        static synchronized Engine forConfiguration(FetchConfiguration c) {
            Engine engine = ENGINES.get(c.namespace);
            if (engine == null) {
                engine = new Engine(c);
                ENGINES.put(c.namespace, engine);
            }
            synchronized (engine) {
                engine.limit = c.concurrentLimit;
                engine.frozen = false;
            }
            return engine;
        }

        private Engine(FetchConfiguration c) {
            namespace = c.namespace;
            context = c.appContext;
            store = new File(context.getFilesDir(), "fetch2-" + namespace.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
            load();
        }

        synchronized void attach(Fetch handle) {
            handles.add(handle);
            schedule();
        }

        synchronized void detach(Fetch handle) {
            handles.remove(handle);
            if (handles.isEmpty()) {
                requeueRunning(Integer.MAX_VALUE);
                save();
            }
        }

        // ---- events

        void emit(Consumer<FetchListener> event) {
            main.post(() -> {
                for (Fetch handle : handles)
                    if (!handle.closed)
                        for (FetchListener listener : handle.listeners) event.accept(listener);
            });
        }

        <T> void callback(Func<T> func, T value) {
            if (func != null) main.post(() -> func.call(value));
        }

        synchronized List<Download> snapshot(Predicate<Download> which) {
            List<Download> list = new ArrayList<>();
            for (Download d : downloads.values()) if (which.test(d)) list.add(d.copy());
            return list;
        }

        /** After any change: save the list and start what may start. */
        synchronized void changed() {
            save();
            schedule();
        }

        // ---- operations (callers hold the lock or take it here)

        /** Adds one request; Error.NONE when it was queued. */
        synchronized Error enqueue(Request request) {
            Download existing = downloads.get(request.getId());
            if (existing != null) {
                existing.apply(request);
                boolean done = existing.status == Status.COMPLETED && fileSize(existing.file) == existing.total;
                if (!done && existing.status != Status.QUEUED && existing.status != Status.DOWNLOADING) {
                    existing.status = request.getDownloadOnEnqueue() ? Status.QUEUED : Status.ADDED;
                    existing.error = Error.NONE;
                    existing.autoRetryAttempts = 0;
                    Download snap = existing.copy();
                    if (snap.status == Status.QUEUED) emit(l -> l.onQueued(snap, false));
                }
                return Error.NONE;
            }
            Download d = new Download(namespace, request);
            d.status = request.getDownloadOnEnqueue() ? Status.QUEUED : Status.ADDED;
            downloads.put(d.id, d);
            Download snap = d.copy();
            emit(l -> l.onAdded(snap));
            if (snap.status == Status.QUEUED) emit(l -> l.onQueued(snap, false));
            return Error.NONE;
        }

        synchronized void act(Predicate<Download> which, Act act) {
            for (Download d : new ArrayList<>(downloads.values())) {
                if (!which.test(d)) continue;
                Status s = d.status;
                switch (act) {
                    case PAUSE:
                        if (s != Status.QUEUED && s != Status.DOWNLOADING && s != Status.ADDED) continue;
                        stop(d.id, Stop.PAUSE);
                        d.status = Status.PAUSED;
                        Download paused = d.copy();
                        emit(l -> l.onPaused(paused));
                        break;
                    case RESUME:
                        if (s != Status.PAUSED && s != Status.ADDED) continue;
                        d.status = Status.QUEUED;
                        Download resumed = d.copy();
                        emit(l -> l.onResumed(resumed));
                        break;
                    case RETRY:
                        if (s != Status.FAILED && s != Status.CANCELLED) continue;
                        d.status = Status.QUEUED;
                        d.error = Error.NONE;
                        d.autoRetryAttempts = 0;
                        Download queued = d.copy();
                        emit(l -> l.onQueued(queued, false));
                        break;
                    case CANCEL:
                        if (s == Status.COMPLETED || s == Status.CANCELLED) continue;
                        stop(d.id, Stop.CANCEL);
                        d.status = Status.CANCELLED;
                        Download cancelled = d.copy();
                        emit(l -> l.onCancelled(cancelled));
                        break;
                    case DELETE:
                        boolean wasRunning = stop(d.id, Stop.DELETE);
                        downloads.remove(d.id);
                        if (!wasRunning) deleteFile(d.file);
                        d.status = Status.DELETED;
                        Download gone = d.copy();
                        emit(l -> l.onDeleted(gone));
                        break;
                }
            }
            changed();
        }

        synchronized void freeze() {
            frozen = true;
            requeueRunning(Integer.MAX_VALUE);
            changed();
        }

        synchronized void setLimit(int newLimit) {
            limit = Math.max(0, newLimit);
            int excess = running.size() - limit;
            if (excess > 0) requeueRunning(excess);
            changed();
        }

        /** Puts up to {@code count} running downloads (newest first) back in the queue. */
        private void requeueRunning(int count) {
            List<Worker> list = new ArrayList<>(running.values());
            list.sort(Comparator.comparingLong((Worker w) -> w.startedAt).reversed());
            for (Worker w : list) {
                if (count-- <= 0) break;
                if (w.stop != null) continue;
                w.stop(Stop.REQUEUE);
                Download d = downloads.get(w.id);
                if (d != null && d.status == Status.DOWNLOADING) {
                    d.status = Status.QUEUED;
                    Download snap = d.copy();
                    emit(l -> l.onQueued(snap, false));
                }
            }
        }

        /** Stops the worker of download id, if any; true when one was running. */
        boolean stop(int id, Stop why) {
            Worker w = running.get(id);
            if (w == null) return false;
            w.stop(why);
            return true;
        }

        // ---- scheduling

        private synchronized void schedule() {
            if (frozen || handles.isEmpty()) return;
            List<Download> queued = new ArrayList<>();
            for (Download d : downloads.values()) if (d.status == Status.QUEUED) queued.add(d);
            queued.sort(Comparator.comparing((Download d) -> d.priority).reversed().thenComparingLong(d -> d.created));
            boolean waiting = false;
            for (Download d : queued) {
                if (running.size() >= limit) break;
                if (running.containsKey(d.id)) continue;
                if (!networkAvailable(d)) {
                    waiting = true;
                    if (!d.waitingNetwork) {
                        d.waitingNetwork = true;
                        Download snap = d.copy();
                        // Waiting for the network is reported only through onWaitingNetwork, and
                        // every onQueued in this stub passes waitingOnNetwork as false. Fetch2
                        // uses that flag to mark a download that is queued while it waits for a
                        // suitable network.
                        emit(l -> l.onWaitingNetwork(snap));
                    }
                    continue;
                }
                d.waitingNetwork = false;
                d.status = Status.DOWNLOADING;
                d.error = Error.NONE;
                Worker w = new Worker(d.id, d.file);
                running.put(d.id, w);
                workers.execute(w);
            }
            if (waiting && !recheckScheduled) {
                recheckScheduled = true;
                timer.schedule(() -> {
                    synchronized (Engine.this) {
                        recheckScheduled = false;
                        schedule();
                    }
                }, 3, TimeUnit.SECONDS);
            }
        }

        private boolean networkAvailable(Download d) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return true;
                Network network = cm.getActiveNetwork();
                if (network == null) return d.networkType == NetworkType.ALL;
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                return d.networkType != NetworkType.WIFI_ONLY || caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            } catch (SecurityException e) {
                // No ACCESS_NETWORK_STATE: let the download try.
                return true;
            }
        }

        // ---- files

        long fileSize(String file) {
            Uri uri = Download.toUri(file);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                    return fd == null ? 0 : Math.max(0, fd.getStatSize());
                } catch (Exception e) {
                    return 0;
                }
            }
            File f = new File(uri.getPath());
            return f.isFile() ? f.length() : 0;
        }

        OutputStream openOutput(String file, boolean append) throws IOException {
            Uri uri = Download.toUri(file);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                OutputStream out = context.getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
                if (out == null) throw new FileNotFoundException("Cannot open " + uri);
                return out;
            }
            File f = new File(uri.getPath());
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new FileNotFoundException("Cannot create " + parent);
            return new FileOutputStream(f, append);
        }

        void deleteFile(String file) {
            Uri uri = Download.toUri(file);
            try {
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    if (!DocumentsContract.isDocumentUri(context, uri)
                            || !DocumentsContract.deleteDocument(context.getContentResolver(), uri))
                        context.getContentResolver().delete(uri, null, null);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    new File(uri.getPath()).delete();
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot delete " + file, e);
            }
        }

        // ---- persistence

        private void load() {
            if (!store.isFile()) return;
            try {
                String json = new String(java.nio.file.Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
                List<Download> list = gson.fromJson(json, new TypeToken<List<Download>>() { }.getType());
                if (list == null) return;
                for (Download d : list) {
                    if (d.status == Status.DOWNLOADING) d.status = Status.QUEUED;
                    if (d.error == null) d.error = Error.NONE;
                    if (d.headers == null) d.headers = new HashMap<>();
                    downloads.put(d.id, d);
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot read " + store, e);
            }
        }

        private void save() {
            String json = gson.toJson(new ArrayList<>(downloads.values()));
            timer.execute(() -> {
                File tmp = new File(store.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.w(TAG, "Cannot write " + store, e);
                    return;
                }
                if (!tmp.renameTo(store)) Log.w(TAG, "Cannot replace " + store);
            });
        }

        // ---- one running download

        private final class Worker implements Runnable {
            final int id;
            final String file;
            final long startedAt = System.nanoTime();
            volatile Stop stop;
            private volatile Call call;

            Worker(int id, String file) {
                this.id = id;
                this.file = file;
            }

            void stop(Stop why) {
                if (stop == null) stop = why;
                Call c = call;
                if (c != null) c.cancel();
            }

            @Override
            public void run() {
                String url;
                Map<String, String> headers;
                synchronized (Engine.this) {
                    Download d = downloads.get(id);
                    if (stop != null || d == null || d.status != Status.DOWNLOADING) {
                        finish();
                        return;
                    }
                    url = d.url;
                    headers = new HashMap<>(d.headers);
                }
                Response response = null;
                OutputStream out = null;
                try {
                    long from = fileSize(file);
                    response = open(url, headers, from);
                    if (response.code() == 416 && from > 0) {
                        long full = contentRangeTotal(response.header("Content-Range"));
                        response.close();
                        if (full == from) {
                            complete(from);
                            return;
                        }
                        from = 0;
                        response = open(url, headers, 0);
                    }
                    int code = response.code();
                    if (code == 404) {
                        fail(Error.HTTP_NOT_FOUND, new IOException("HTTP 404 for " + url));
                        return;
                    }
                    if (code < 200 || code >= 300) {
                        fail(Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + code + " for " + url));
                        return;
                    }
                    ResponseBody body = response.body();
                    long length = body == null ? -1 : body.contentLength();
                    boolean append = code == 206 && from > 0;
                    long downloaded = append ? from : 0;
                    long total = append ? contentRangeTotal(response.header("Content-Range")) : length;
                    if (append && total < 0 && length >= 0) total = from + length;
                    try {
                        out = openOutput(file, append);
                    } catch (SecurityException e) {
                        fail(Error.WRITE_PERMISSION_DENIED, e);
                        return;
                    } catch (IOException e) {
                        fail(Error.FILE_NOT_CREATED, e);
                        return;
                    }
                    if (!started(downloaded, total)) return;
                    if (body == null) {
                        fail(Error.EMPTY_RESPONSE_FROM_SERVER, new IOException("No body"));
                        return;
                    }
                    long interval = 1000;
                    long lastTime = System.currentTimeMillis();
                    long lastBytes = downloaded;
                    byte[] buffer = new byte[64 * 1024];
                    InputStream in = body.byteStream();
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (stop != null) return;
                        out.write(buffer, 0, n);
                        downloaded += n;
                        long now = System.currentTimeMillis();
                        if (now - lastTime >= interval) {
                            long speed = (downloaded - lastBytes) * 1000 / Math.max(1, now - lastTime);
                            long eta = total > 0 && speed > 0 ? (total - downloaded) * 1000 / speed : -1;
                            progress(downloaded, total, eta, speed);
                            lastTime = now;
                            lastBytes = downloaded;
                        }
                    }
                    out.flush();
                    if (downloaded == 0 && total != 0) {
                        fail(Error.EMPTY_RESPONSE_FROM_SERVER, new IOException("Empty response for " + url));
                    } else if (total > 0 && downloaded < total) {
                        fail(Error.UNKNOWN_IO_ERROR, new IOException("Connection closed at " + downloaded + " of " + total));
                    } else {
                        complete(downloaded);
                    }
                } catch (IOException | RuntimeException e) {
                    if (stop == null) fail(classify(e), e);
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (IOException ignored) {
                    }
                    if (response != null) response.close();
                    finish();
                }
            }

            private Response open(String url, Map<String, String> headers, long from) throws IOException {
                okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
                boolean agent = false;
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() == null || h.getValue() == null) continue;
                    b.header(h.getKey(), h.getValue());
                    agent |= h.getKey().equalsIgnoreCase("User-Agent");
                }
                if (!agent) b.header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                if (from > 0) b.header("Range", "bytes=" + from + "-");
                Call c = client.newCall(b.build());
                call = c;
                if (stop != null) c.cancel();
                return c.execute();
            }

            private long contentRangeTotal(String contentRange) {
                if (contentRange == null) return -1;
                Matcher m = CONTENT_RANGE_TOTAL.matcher(contentRange);
                return m.find() ? Long.parseLong(m.group(1)) : -1;
            }

            private Error classify(Exception e) {
                if (e instanceof SocketTimeoutException
                        || (e instanceof InterruptedIOException && "timeout".equals(e.getMessage())))
                    return Error.CONNECTION_TIMED_OUT;
                if (e instanceof UnknownHostException) return Error.UNKNOWN_HOST;
                if (e instanceof ConnectException) return Error.NO_NETWORK_CONNECTION;
                if (e instanceof SecurityException) return Error.WRITE_PERMISSION_DENIED;
                String message = String.valueOf(e.getMessage());
                if (message.contains("ENOSPC") || message.contains("No space left")) return Error.NO_STORAGE_SPACE;
                return e instanceof IOException ? Error.UNKNOWN_IO_ERROR : Error.UNKNOWN;
            }

            /** The download row, if this worker still owns it. */
            private Download mine() {
                Download d = downloads.get(id);
                return stop == null && running.get(id) == this && d != null && d.status == Status.DOWNLOADING ? d : null;
            }

            private boolean started(long downloaded, long total) {
                synchronized (Engine.this) {
                    Download d = mine();
                    if (d == null) return false;
                    d.downloaded = downloaded;
                    d.total = total;
                    Download snap = d.copy();
                    // Each download is reported as one block that carries no byte ranges. Fetch2's
                    // parallel downloader can split a file into several blocks, each with its own
                    // start, end and progress.
                    List<DownloadBlock> blocks = Collections.singletonList(new Block());
                    emit(l -> l.onStarted(snap, blocks, 1));
                    save();
                    return true;
                }
            }

            private void progress(long downloaded, long total, long eta, long speed) {
                synchronized (Engine.this) {
                    Download d = mine();
                    if (d == null) return;
                    d.downloaded = downloaded;
                    d.total = total;
                    Download snap = d.copy();
                    Block block = new Block();
                    emit(l -> {
                        l.onDownloadBlockUpdated(snap, block, 1);
                        l.onProgress(snap, eta, speed);
                    });
                }
            }

            private void complete(long size) {
                synchronized (Engine.this) {
                    Download d = mine();
                    if (d == null) return;
                    d.downloaded = size;
                    d.total = size;
                    d.status = Status.COMPLETED;
                    Download snap = d.copy();
                    emit(l -> l.onCompleted(snap));
                }
            }

            private void fail(Error error, Throwable t) {
                synchronized (Engine.this) {
                    Download d = mine();
                    if (d == null) return;
                    if (d.autoRetryAttempts < d.autoRetryMaxAttempts) {
                        d.autoRetryAttempts++;
                        d.status = Status.QUEUED;
                        Download snap = d.copy();
                        emit(l -> l.onQueued(snap, false));
                        return;
                    }
                    d.status = Status.FAILED;
                    d.error = error.with(t);
                    Download snap = d.copy();
                    emit(l -> l.onError(snap, error, t));
                }
            }

            private void finish() {
                synchronized (Engine.this) {
                    if (running.get(id) == this) running.remove(id);
                    // A delete while running leaves the file to the worker, which may still hold it open.
                    if (stop == Stop.DELETE) deleteFile(file);
                    changed();
                }
            }
        }

        /** The single block of a download. */
        private static final class Block implements DownloadBlock {
        }
    }
}

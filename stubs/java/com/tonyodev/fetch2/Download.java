// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Download): the state of one
// download. Fetch hands out copies, so a Download never changes after a listener receives it.
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetch2 declares Download as an interface; this stub makes it a concrete class.
 */
public class Download implements Cloneable {
    int id;
    String namespace;
    String url;
    String file;
    int group;
    Priority priority = Priority.NORMAL;
    Map<String, String> headers = new HashMap<>();
    NetworkType networkType = NetworkType.ALL;
    String tag;
    long identifier;
    EnqueueAction enqueueAction = EnqueueAction.UPDATE_ACCORDINGLY;
    boolean downloadOnEnqueue = true;
    Extras extras = Extras.getEmptyExtras();
    int autoRetryMaxAttempts;
    int autoRetryAttempts;
    Status status = Status.NONE;
    Error error = Error.NONE;
    long downloaded;
    long total = -1;
    long created;
    transient boolean waitingNetwork;

    Download() {
    }

    Download(String namespace, Request request) {
        this.namespace = namespace;
        this.created = System.currentTimeMillis();
        apply(request);
    }

    /** Takes the url, file, id and every setting of the request; keeps the progress. */
    void apply(Request r) {
        id = r.getId();
        url = r.getUrl();
        file = r.getFile();
        group = r.getGroupId();
        priority = r.getPriority();
        headers = new HashMap<>(r.getHeaders());
        networkType = r.getNetworkType();
        tag = r.getTag();
        identifier = r.getIdentifier();
        enqueueAction = r.getEnqueueAction();
        downloadOnEnqueue = r.getDownloadOnEnqueue();
        extras = r.getExtras();
        autoRetryMaxAttempts = r.getAutoRetryMaxAttempts();
    }

    static Uri toUri(String file) {
        if (file.startsWith("content://") || file.startsWith("file://")) return Uri.parse(file);
        return Uri.fromFile(new File(file));
    }

    /**
     * Fetch2's Download also exposes url, namespace, priority, headers and request; this stub has
     * no getters for them.
     */
    public int getId() { return id; }
    /** The file path, or the content:// Uri string when the target is a document. */
    public String getFile() { return file; }
    public int getGroup() { return group; }
    public NetworkType getNetworkType() { return networkType; }
    public String getTag() { return tag; }
    public long getIdentifier() { return identifier; }
    public EnqueueAction getEnqueueAction() { return enqueueAction; }
    public boolean getDownloadOnEnqueue() { return downloadOnEnqueue; }
    public Extras getExtras() { return extras; }
    public int getAutoRetryMaxAttempts() { return autoRetryMaxAttempts; }
    public Status getStatus() { return status; }
    public Error getError() { return error; }
    public long getDownloaded() { return downloaded; }
    /** The file size in bytes, or -1 while unknown. */
    public long getTotal() { return total; }
    /** When the download was first enqueued (ms since the epoch). */
    public long getCreated() { return created; }

    /** 0-100, or -1 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) return 100;
        if (total <= 0) return -1;
        return (int) Math.min(100, downloaded * 100 / total);
    }

    public Download copy() {
        try {
            Download d = (Download) super.clone();
            d.headers = new HashMap<>(headers);
            return d;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "Download{id=" + id + ", namespace=" + namespace + ", url=" + url + ", file=" + file
                + ", status=" + status + ", error=" + error + ", downloaded=" + downloaded + ", total=" + total
                + ", group=" + group + ", priority=" + priority + ", networkType=" + networkType
                + ", extras=" + extras + ", created=" + created + "}";
    }
}

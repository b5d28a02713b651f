// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Request): what to download
// (url) to where (a file path, or a file:// or content:// Uri) and how. The id is derived from
// the url and the file, so the same pair always gives the same download id.
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private final String url;
    private final String file;
    private final int id;
    private final Map<String, String> headers = new HashMap<>();
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;
    private Extras extras = Extras.getEmptyExtras();
    private int groupId;
    private long identifier;
    private String tag;
    private EnqueueAction enqueueAction = EnqueueAction.UPDATE_ACCORDINGLY;
    private boolean downloadOnEnqueue = true;
    private int autoRetryMaxAttempts;

    public Request(String url, String file) {
        if (url == null || file == null) throw new IllegalArgumentException("url and file must not be null");
        this.url = url;
        this.file = file;
        this.id = createId(url, file);
    }

    /** A file:// Uri (or one without scheme) is stored as its path; any other Uri as its string. */
    public Request(String url, Uri fileUri) {
        this(url, fileUri.getScheme() == null || "file".equals(fileUri.getScheme()) ? fileUri.getPath() : fileUri.toString());
    }

    static int createId(String url, String file) {
        return (url.hashCode() * 31 + file.hashCode()) & Integer.MAX_VALUE;
    }

    public int getId() { return id; }
    public String getUrl() { return url; }
    public String getFile() { return file; }

    public void addHeader(String key, String value) { headers.put(key, value); }
    public Map<String, String> getHeaders() { return headers; }

    public Priority getPriority() { return priority; }
    public void setPriority(Priority priority) { this.priority = priority == null ? Priority.NORMAL : priority; }

    public NetworkType getNetworkType() { return networkType; }
    public void setNetworkType(NetworkType networkType) { this.networkType = networkType == null ? NetworkType.ALL : networkType; }

    public Extras getExtras() { return extras; }
    public void setExtras(Extras extras) { this.extras = extras == null ? Extras.getEmptyExtras() : extras; }

    public int getGroupId() { return groupId; }
    public void setGroupId(int groupId) { this.groupId = groupId; }

    public long getIdentifier() { return identifier; }
    public void setIdentifier(long identifier) { this.identifier = identifier; }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public EnqueueAction getEnqueueAction() { return enqueueAction; }
    public void setEnqueueAction(EnqueueAction action) { this.enqueueAction = action == null ? EnqueueAction.UPDATE_ACCORDINGLY : action; }

    public boolean getDownloadOnEnqueue() { return downloadOnEnqueue; }
    public void setDownloadOnEnqueue(boolean downloadOnEnqueue) { this.downloadOnEnqueue = downloadOnEnqueue; }

    public int getAutoRetryMaxAttempts() { return autoRetryMaxAttempts; }
    /**
     * A negative count becomes 0 here, while Fetch2 throws an IllegalArgumentException instead.
     */
    public void setAutoRetryMaxAttempts(int attempts) { this.autoRetryMaxAttempts = Math.max(0, attempts); }
}

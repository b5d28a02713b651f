package app.downloadgroup;

import app.download3.DownloadGroupHelper;

/** Told when a group download has queued all its episodes or failed. */
public interface DownloadListener {
    /**
     * Called once for either outcome. The helper tells which one it was.
     */
    void onFinished(DownloadGroupHelper helper);
}

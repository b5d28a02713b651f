package actions;

/** What a row of the download list asks its host to do with a download id. */
public interface DownloadActions {
    /**
     * Each call carries the id of the row's download. An implementation may ignore an action it
     * does not offer.
     */
    void pause(int downloadId);

    void resume(int downloadId);

    void retry(int downloadId);

    void cancel(int downloadId);

    void delete(int downloadId);
}

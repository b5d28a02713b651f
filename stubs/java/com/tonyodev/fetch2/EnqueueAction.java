// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.EnqueueAction): what enqueue does
// when a download with the same id (same url and file) is already known.
package com.tonyodev.fetch2;

public enum EnqueueAction {
    /** Drop the known download and start the new request from the beginning. */
    REPLACE_EXISTING,
    /** Treated like UPDATE_ACCORDINGLY. */
    INCREMENT_FILE_NAME,
    /** Fail with Error.REQUEST_ALREADY_EXIST. */
    DO_NOT_ENQUEUE_IF_EXISTING,
    /** Take the new request's headers and extras and queue the known download again. */
    UPDATE_ACCORDINGLY
}

// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.EnqueueAction): what enqueue does
// when a download with the same id (same url and file) is already known.
package com.tonyodev.fetch2;

/**
 * Fetch2 has several more actions; this stub knows only this one.
 */
public enum EnqueueAction {
    /** Take the new request's headers and extras and queue the known download again. */
    UPDATE_ACCORDINGLY
}

// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Error): why a download or an
// operation failed. getThrowable() gives the cause last seen for that kind of error.
package com.tonyodev.fetch2;

/**
 * Unlike Fetch2's Error, these constants carry no int value.
 */
public enum Error {
    NONE,
    UNKNOWN,
    /** The connection or a read timed out. */
    CONNECTION_TIMED_OUT,
    /** The server answered with an HTTP status other than 2xx, 404 and 416. */
    REQUEST_NOT_SUCCESSFUL,
    /** The server answered 404. */
    HTTP_NOT_FOUND,
    NO_NETWORK_CONNECTION,
    UNKNOWN_HOST,
    /** The server sent no bytes. */
    EMPTY_RESPONSE_FROM_SERVER,
    /** The target file could not be created or opened for writing. */
    FILE_NOT_CREATED,
    WRITE_PERMISSION_DENIED,
    NO_STORAGE_SPACE,
    /** The connection broke while reading or writing. */
    UNKNOWN_IO_ERROR,
    DOWNLOAD_NOT_FOUND,
    FETCH_INSTANCE_IS_CLOSED;

    private volatile transient Throwable throwable;

    public Throwable getThrowable() {
        return throwable;
    }

    Error with(Throwable t) {
        throwable = t;
        return this;
    }
}

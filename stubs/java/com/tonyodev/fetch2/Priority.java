// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Priority): queued downloads with a
// higher priority start first.
package com.tonyodev.fetch2;

public enum Priority {
    /**
     * Fetch2 also has LOW.
     */
    NORMAL, HIGH
}

// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core.Func), which no package
// registry serves: a one-method result callback, always called on the main thread.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}

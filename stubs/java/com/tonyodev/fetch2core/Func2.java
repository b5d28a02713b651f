// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core.Func2): like Func, but the
// result may be null (for example a download that does not exist).
package com.tonyodev.fetch2core;

public interface Func2<R> {
    void call(R result);
}

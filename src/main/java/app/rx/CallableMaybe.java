/*
 * Adapts a Callable into a j_2 source that can also be called directly. On each g, the observer
 * first receives a fresh d_2.b() handle, and the callable runs only while that handle's g() is
 * false. A non-null result goes to onSuccess, a null one to onComplete, and a thrown error to
 * a(ex).
 */
package app.rx;

import java.util.concurrent.Callable;

import le.j_2;
import le.k_2;

import app.disposables.d_2;

public final class CallableMaybe<T> extends j_2<T> implements Callable<T> {

    final Callable<? extends T> callable;

    public CallableMaybe(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    public T call() throws Exception {
        return callable.call();
    }

    @Override
    protected void g(k_2<? super T> observer) {
        oe.c_2 d = d_2.b();
        observer.b(d);
        if (d.g()) {
            return;
        }

        T v;

        try {
            v = callable.call();
        } catch (Throwable ex) {
            pe.b_2.b(ex);
            // An error caught after the handle's g() turned true goes to ff.a_2.o instead of the
            // observer.
            if (!d.g()) {
                observer.a(ex);
            } else {
                ff.a_2.o(ex);
            }
            return;
        }

        if (!d.g()) {
            if (v == null) {
                observer.onComplete();
            } else {
                observer.onSuccess(v);
            }
        }
    }
}

/*
 * Runs the stored action once per subscription, after the observer has received a disposable from
 * d_2.b().
 */
package ve;

import app.disposables.d_2;

public final class a_2 extends le.b_2 {

    final qe.a_2 a;

    public a_2(qe.a_2 action) {
        this.a = action;
    }

    @Override
    protected void e(le.c_2 observer) {
        oe.c_2 disposable = d_2.b();
        observer.b(disposable);
        try {
            a.run();
        } catch (Throwable e) {
            pe.b_2.b(e);
            // The error reaches observer.a only while disposable.g() is false, otherwise it goes
            // to ff.a_2.o.
            if (!disposable.g()) {
                observer.a(e);
            } else {
                ff.a_2.o(e);
            }
            return;
        }
        if (!disposable.g()) {
            observer.onComplete();
        }
    }
}

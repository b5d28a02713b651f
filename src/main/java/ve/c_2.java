/*
 * Subscribes to a source through a scheduler. Each subscription wraps the observer in the inner
 * a_2, passes that wrapper to the observer, then hands it as a Runnable to b.b and keeps the
 * returned handle in the wrapper's field c. When the scheduled run fires, the source is subscribed
 * with the wrapper, whose a and onComplete calls pass straight to the downstream observer.
 */
package ve;

import java.util.concurrent.atomic.AtomicReference;

import le.d_2;
import le.p_2;

import re.e_2;

public final class c_2 extends le.b_2 {

    final d_2 a;

    final p_2 b;

    public c_2(d_2 source, p_2 scheduler) {
        this.a = source;
        this.b = scheduler;
    }

    @Override
    protected void e(le.c_2 observer) {
        a_2 parent = new a_2(observer, a);
        observer.b(parent);
        oe.c_2 scheduled = b.b(parent);
        parent.c.a(scheduled);
    }

    static final class a_2 extends AtomicReference<oe.c_2>
            implements le.c_2, oe.c_2, Runnable {

        final le.c_2 b;

        final d_2 d;

        final e_2 c;

        a_2(le.c_2 downstream, d_2 task) {
            this.b = downstream;
            this.d = task;
            this.c = new e_2();
        }

        @Override
        public void a(Throwable e) {
            b.a(e);
        }

        @Override
        public void b(oe.c_2 disposable) {
            re.b_2.h(this, disposable);
        }

        @Override
        public void d() {
            // Calls re.b_2.a on this wrapper and then d() on c, where the handle returned by b.b
            // was stored.
            re.b_2.a(this);
            c.d();
        }

        @Override
        public boolean g() {
            return re.b_2.b(get());
        }

        @Override
        public void onComplete() {
            b.onComplete();
        }

        @Override
        public void run() {
            d.a(this);
        }
    }
}

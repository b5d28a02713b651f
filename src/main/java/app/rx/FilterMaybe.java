/*
 * Filters the single value of a u_2 source by a predicate. g subscribes a FilterObserver to the
 * source. That observer passes errors straight down and tests a success value. A true result
 * forwards the value, and a false result turns into onComplete. The observer is also the oe.c_2
 * handed downstream, so d() and g() from below reach the stored upstream handle.
 */
package app.rx;

import le.j_2;
import le.k_2;
import le.s_2;
import le.u_2;

import qe.g_2;

public final class FilterMaybe<T> extends j_2<T> {

    final u_2<T> source;

    final g_2<? super T> predicate;

    public FilterMaybe(u_2<T> source, g_2<? super T> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    protected void g(k_2<? super T> downstream) {
        source.b(new FilterObserver<T>(downstream, predicate));
    }

    static final class FilterObserver<T> implements s_2<T>, oe.c_2 {

        final k_2<? super T> downstream;

        final g_2<? super T> predicate;

        oe.c_2 upstream;

        FilterObserver(k_2<? super T> downstream, g_2<? super T> predicate) {
            this.downstream = downstream;
            this.predicate = predicate;
        }

        @Override
        public void a(Throwable e) {
            downstream.a(e);
        }

        @Override
        public void b(oe.c_2 d) {
            // The handle is stored and this observer passed downstream only when re.b_2.i accepts
            // the pair of old and new handles.
            if (re.b_2.i(this.upstream, d)) {
                this.upstream = d;

                downstream.b(this);
            }
        }

        @Override
        public void d() {
            oe.c_2 d = upstream;
            // The field is swapped to re.b_2.DISPOSED before the old handle's d() runs, so the old
            // handle is disposed only through the local copy. Both d() and g() need b to have
            // stored a handle first, or upstream is still null.
            upstream = re.b_2.DISPOSED;
            d.d();
        }

        @Override
        public boolean g() {
            return upstream.g();
        }

        @Override
        public void onSuccess(T value) {
            boolean b;
            try {
                // If the predicate throws, the error goes downstream after pe.b_2.b and the value
                // is dropped.
                b = predicate.test(value);
            } catch (Throwable ex) {
                pe.b_2.b(ex);
                downstream.a(ex);
                return;
            }
            // With the predicate x > 0, the value 5 reaches onSuccess(5), while -1 ends as
            // onComplete with no value.
            if (b) {
                downstream.onSuccess(value);
            } else {
                downstream.onComplete();
            }
        }
    }
}

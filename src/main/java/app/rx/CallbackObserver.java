/*
 * Turns three callbacks into a k_2 that is also its own oe.c_2, keeping the upstream handle in the
 * inherited AtomicReference, which starts as null. Each terminal call, whether onSuccess,
 * a(Throwable) or onComplete, first lazySets that reference to re.b_2.DISPOSED and only then runs
 * its callback. So the callback already runs with the handle replaced. A callback that throws is
 * passed through pe.b_2.b and then handed to ff.a_2.o.
 */
package app.rx;

import java.util.concurrent.atomic.AtomicReference;

import le.k_2;

import qe.d_2;

public final class CallbackObserver<T>
extends AtomicReference<oe.c_2>
implements k_2<T>, oe.c_2 {

    final d_2<? super T> onSuccessConsumer;

    final d_2<? super Throwable> onErrorConsumer;

    final qe.a_2 onCompleteAction;

    public CallbackObserver(
            d_2<? super T> onSuccess,
            d_2<? super Throwable> onError,
            qe.a_2 onComplete) {
        this.onSuccessConsumer = onSuccess;
        this.onErrorConsumer = onError;
        this.onCompleteAction = onComplete;
    }

    @Override
    public void a(Throwable e) {
        lazySet(re.b_2.DISPOSED);
        try {
            onErrorConsumer.accept(e);
        } catch (Throwable ex) {
            pe.b_2.b(ex);
            // A failing error consumer reports one pe.a_2 built from both the delivered error e
            // and its own exception ex.
            ff.a_2.o(new pe.a_2(e, ex));
        }
    }

    @Override
    public void b(oe.c_2 d) {
        re.b_2.h(this, d);
    }

    @Override
    public void d() {
        re.b_2.a(this);
    }

    @Override
    public boolean g() {
        return re.b_2.b(get());
    }

    @Override
    public void onComplete() {
        lazySet(re.b_2.DISPOSED);
        try {
            onCompleteAction.run();
        } catch (Throwable ex) {
            pe.b_2.b(ex);
            ff.a_2.o(ex);
        }
    }

    @Override
    public void onSuccess(T value) {
        lazySet(re.b_2.DISPOSED);
        try {
            // Here a failure is reported as ex alone, not combined with the value, unlike the
            // error path.
            onSuccessConsumer.accept(value);
        } catch (Throwable ex) {
            pe.b_2.b(ex);
            ff.a_2.o(ex);
        }
    }
}

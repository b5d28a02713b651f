package app.disposables;

import app.util.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

// Holds a value; dispose() clears it and hands it to accept() exactly once.
abstract class AtomicReferenceDisposable<T> extends AtomicReference<T> implements Disposable {
    
    AtomicReferenceDisposable(T value) {
        super(Preconditions.requireNonNull(value, "value is null")); 
    }

    // Implemented by subclasses to release the stored value on dispose
    protected abstract void accept(T value);

    @Override
    public final void dispose() {
        // The plain read avoids a write once disposed. getAndSet makes sure only one concurrent
        // caller receives the value.
        if (get() != null) {
            T value = getAndSet(null); // Atomically set to null to prevent re-disposal
            if (value != null) {
                accept(value);
            }
        }
    }

    @Override
    public final boolean isDisposed() {
        // Null means disposed. The constructor rejects null, so a new instance never starts out
        // disposed.
        return get() == null;
    }
}

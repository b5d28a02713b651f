/*
 * Collects disposables in a set created on first add, so they can be disposed together or one at a
 * time. A volatile disposed flag is checked once without the lock and again inside it. Once
 * dispose() sets the flag, the container stays disposed, and add then disposes its argument at
 * once and returns false. dispose() and clear() both detach the set under the lock and dispose its
 * members after releasing the lock, but only dispose() sets the flag.
 */
package app.disposables;

import app.exceptions.CompositeException;
import app.exceptions.Exceptions;
import app.helpers.ExceptionHelper;
import app.helpers.OpenHashSet;
import app.internal.DisposableContainer;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class CompositeDisposable implements Disposable, DisposableContainer {

    OpenHashSet<Disposable> resources;
    volatile boolean disposed;

    @Override
    public boolean add(Disposable d) {
        Preconditions.requireNonNull(d, "disposable is null");
        if (!disposed) {
            synchronized (this) {
                // Checked again inside the lock because another thread may dispose the container
                // between the two reads.
                if (!disposed) {
                    OpenHashSet<Disposable> set = resources;
                    if (set == null) {
                        set = new OpenHashSet<>();
                        resources = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed; the rejected resource is disposed
        // here so that it is not left live.
        d.dispose();
        return false;
    }

    @Override
    public boolean remove(Disposable d) {
        // delete only detaches the resource; remove also disposes it, and only when it was found.
        if (delete(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Disposable d) {
        Preconditions.requireNonNull(d, "disposables is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = resources;
            if (set == null || !set.remove(d)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = resources;
            // Detaching the set under the lock means that a dispose racing with a clear cannot
            // dispose the same members twice.
            resources = null;
        }

        disposeResources(set);
    }

    // Disposes all current resources but keeps the container usable.
    public void clear() {
        if (disposed) {
            return;
        }
        OpenHashSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }

            set = resources;
            resources = null;
        }

        disposeResources(set);
    }

    void disposeResources(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        Object[] array = set.keys();
        for (Object o : array) {
            // The instanceof test skips null or non-Disposable entries in the key array.
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // Fatal errors escape at once; others are collected so that the remaining
                    // members are still disposed.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // A single error is rethrown through wrapOrThrow, and two or more are combined: if two
            // of three members throw, one CompositeException carries both.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}

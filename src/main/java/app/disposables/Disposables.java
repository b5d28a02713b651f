package app.disposables;

import app.functions.Action;
import app.internal.EmptyDisposable;
import app.util.Functions;
import app.util.Preconditions;

public final class Disposables {

    /**
     * A new disposable on each call, not yet disposed.
     */
    public static Disposable empty() {
        return fromRunnable(Functions.EMPTY_RUNNABLE);
    }

    /**
     * Always returns the same shared EmptyDisposable instance, which counts as disposed.
     */
    public static Disposable disposed() {
        return EmptyDisposable.INSTANCE;
    }

    /**
     * The action runs at most once, on the first dispose. Null is rejected.
     */
    public static Disposable fromAction(Action run) {
        Preconditions.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }

    public static Disposable fromRunnable(Runnable run) {
        // Null is rejected before wrapping.
        Preconditions.requireNonNull(run, "run is null");
        return new SimpleRunnableDisposable(run);
    }
}

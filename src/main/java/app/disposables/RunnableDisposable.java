/*
 * Runs the wrapped Action on the first dispose only; any failure from the action is passed through
 * wrapOrThrow and rethrown to the caller of dispose.
 */
package app.disposables;

import app.functions.Action;
import app.helpers.ExceptionHelper;

final class RunnableDisposable extends AtomicReferenceDisposable<Action> {

    RunnableDisposable(Action value) {
        super(value);
    }

    @Override
    protected void accept(Action value) {
        try {
            value.run();
        } catch (Throwable e) {
            throw ExceptionHelper.wrapOrThrow(e);
        }
    }
}

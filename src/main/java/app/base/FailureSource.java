/*
 * Base type whose subclasses supply an error through a protected abstract getter.
 */
package app.base;

abstract public class FailureSource {

    protected FailureSource(){}

    abstract protected Throwable getError();
}

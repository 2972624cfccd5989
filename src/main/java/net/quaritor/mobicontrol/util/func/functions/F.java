/*
 * Abstract one-argument function; subclasses implement f to map an A to an R.
 */
package net.quaritor.mobicontrol.util.func.functions;

/**
 * A function of one argument.
 *
 * @param <R> result type
 * @param <A> argument type
 */
public abstract class F<R, A> {

    public abstract R f(A a);
}

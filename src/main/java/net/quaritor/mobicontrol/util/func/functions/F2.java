/*
 * Abstract two-argument function; subclasses implement f to combine an A and a B into an R.
 */
package net.quaritor.mobicontrol.util.func.functions;

/**
 * A function of two arguments.
 *
 * @param <R> result type
 * @param <A> first argument type
 * @param <B> second argument type
 */
public abstract class F2<R, A, B> {

    public abstract R f(A a, B b);
}

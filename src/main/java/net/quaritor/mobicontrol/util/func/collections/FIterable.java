package net.quaritor.mobicontrol.util.func.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.util.func.functions.F;
import net.quaritor.mobicontrol.util.func.functions.F2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decorator for {@link Collection} with functional programming's methods including selection
 * ({@link #filter(F)}), transformation ({@link #map(F)}), reduction ({@link #reduce(Object, F2)})
 * and so on. Received collection is unmodifiable.<br/> This allows chaining functions like:
 * <pre>
 *      FIterable.of(someCollection)
 *                  .map(func1)
 *                  .reduce("", concat);
 * </pre>
 */
public class FIterable<E> implements Iterable<E> {
    private final Collection<E> collection;

    /**
     * Creates new collection decorator from {@code coll}.
     */
    public static <E> FIterable<E> of(@NotNull Collection<E> coll) {
        return new FIterable<E>(coll);
    }

    public static <E> FIterable<E> of(@NotNull E[] arr) {
        return new FIterable<E>(Arrays.asList(arr));
    }

    /**
     * Creates instance of {@link FIterable} from {@code collection}
     *
     * @param collection -- source collection
     */
    FIterable(Collection<E> collection) {
        // This is a read-only view, not a copy. Later changes to the source collection show
        // through, and remove via iterator() throws UnsupportedOperationException.
        this.collection = Collections.unmodifiableCollection(collection);
    }

    /**
     * @return immutable {@link List} with values stored in this one.
     */
    public List<E> toList() {
        // A snapshot copy, so later changes to the source do not affect the returned list.
        List<E> result = new ArrayList<E>(collection.size());
        result.addAll(collection);
        return Collections.unmodifiableList(result);
    }

    /**
     * This E is a separate type parameter that hides the class's E. An array of an unrelated type
     * compiles but fails at runtime with ArrayStoreException.
     */
    public <E> E[] toArray(E[] in) {
        return toList().toArray(in);
    }

    @Override
    public Iterator<E> iterator() {
        return collection.iterator();
    }

    /**
     * Applies {@code function} to each item in {@link FIterable}.
     *
     * @return {@link FIterable} with values have been produced by {@code function}.
     */
    public <R> FIterable<R> map(F<R, E> function) {
        // Eager: function runs once per element, in iteration order, when map is called.
        List<R> result = new ArrayList<R>(collection.size());
        for (E e : collection) {
            result.add(function.f(e));
        }

        return FIterable.of(result);
    }

    /**
     * Provides way to collapse collection.
     *
     * @param acc  -- accumulator
     * @param func -- function, that will be applying to each item and value of accumulator.
     */
    public <R> R reduce(R acc, F2<R, R, E> func) {
        // For an empty collection acc is returned unchanged. Elements are folded left to right, so
        // order-sensitive functions such as concatenation follow iteration order.
        R result = acc;
        for (E e : collection) {
            result = func.f(result, e);
        }
        return result;
    }

    /**
     * Performs filtration over collection.
     *
     * @param testFunction Test function which will be called. If returning {@code true}, object will be added to the resulting collection.
     * @return Decorated collection
     */
    public FIterable<E> filter(F<Boolean, E> testFunction) {

        Collection<E> result = new ArrayList<E>();
        for (E t : collection) {
            // The Boolean result is unboxed, so a predicate returning null throws
            // NullPointerException.
            if (testFunction.f(t)) {
                result.add(t);
            }
        }
        return FIterable.of(result);
    }

    /**
     * Tests all values in a collection
     *
     * @param testFunction
     * @return {@code true} if {@code testFunction} returns {@code true} for <strong>all</strong> elements from this collection
     */
    public boolean all(F<Boolean, E> testFunction) {
        // Returns true for an empty collection, while any returns false.
        for (E t : collection) {
            if (!testFunction.f(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests all values in a collection
     *
     * @param testFunction
     * @return {@code true} if {@code testFunction} returns {@code true} for <strong>any</strong> element from this collection
     */
    public boolean any(F<Boolean, E> testFunction) {
        for (E t : collection) {
            if (testFunction.f(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches for first element satisfied by {@code testFunction} predicate.
     *
     * @param testFunction Predicate
     * @param defaultValue Default value
     * @return First occurrence or {@code defaultValue}.
     */
    @Nullable
    public E findFirst(F<Boolean, E> testFunction, @Nullable E defaultValue) {
        for (E e : collection) {
            if (testFunction.f(e)) {
                return e;
            }
        }
        // A matched element equal to defaultValue cannot be told apart from no match.
        return defaultValue;
    }

    /**
     * Pass each value into {@code function}.
     */
    public void apply(F<Void, E> function) {
        for (E e : collection) {
            function.f(e);
        }
    }

    /**
     * Converts collection to {@link java.util.Set} for speed up {@link Collection#contains(Object)} calls.
     *
     * @return {@link java.util.HashSet} filled with data
     * @see #toList()
     */
    public Set<E> toSet() {
        // Duplicates collapse. A new set is built on every call.
        return new HashSet<E>(collection);
    }
}

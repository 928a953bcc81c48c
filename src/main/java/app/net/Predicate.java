package app.net;

/**
 * A test on one element, used by CollectionUtils.
 */
public interface Predicate<T> {
    boolean apply(T t);
}

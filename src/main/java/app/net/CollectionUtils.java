/*
 * Null-tolerant helpers that walk a collection in iteration order and test each element with a
 * Predicate.
 */
package app.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /**
     * A null source gives a new empty list; matches keep the source order.
     */
    public static <T> List<T> filter(Collection<T> source, Predicate<T> predicate) {
        List<T> subset = new ArrayList<T>();
        if (source != null) {
            for (T t : source) {
                if (predicate.apply(t)) {
                    subset.add(t);
                }
            }
        }
        return subset;
    }

    /**
     * Returns null when the source is null, when nothing matches, or when the first match is
     * itself null.
     */
    public static <T> T findFirst(Collection<T> source, Predicate<T> predicate) {
        if (source != null) {
            for (T t : source) {
                if (predicate.apply(t)) {
                    return t;
                }
            }
        }
        return null;
    }

}

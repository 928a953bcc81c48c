package app.net;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A LinkedHashMap whose values can also be read by position. With accessOrder false the order is
 * the order of insertion.
 */
public class IndexedMap<K, V> extends LinkedHashMap<K, V> {

    public IndexedMap(boolean accessOrder) {
        super(16, 0.75f, accessOrder);
    }

    /**
     * The value at position index of the current order; null when there is none, as when the map
     * was cleared while a reader went through it by position.
     */
    public V valueAt(int index) {
        int i = 0;
        for (V value : values()) {
            if (i++ == index) {
                return value;
            }
        }
        return null;
    }

    public Set<Map.Entry<K, V>> entries() {
        return entrySet();
    }
}

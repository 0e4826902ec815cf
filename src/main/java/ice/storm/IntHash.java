/*
 * Wraps a Hashtable so callers can use int keys. Each key is boxed as an Integer, which compares
 * by value, so a fresh box finds the entry. As with any Hashtable, a null value throws.
 */
package ice.storm;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table keyed by int.
 */
class IntHash {
    private final Hashtable table = new Hashtable();

    Object get(int key) {
        return table.get(new Integer(key));
    }

    Object put(int key, Object value) {
        return table.put(new Integer(key), value);
    }

    Object remove(int key) {
        return table.remove(new Integer(key));
    }

    void clear() {
        table.clear();
    }

    /** The values. */
    Enumeration elements() {
        return table.elements();
    }
}

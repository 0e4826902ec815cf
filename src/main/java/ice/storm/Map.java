/*
 * Keeps one process-wide two-way table between viewport names and int ids, with all methods
 * synchronized on that instance. Ids start at 1 and go up by one per new name, so none is handed
 * out twice. rename moves an id to a new name, so whatever was keyed by that id carries over.
 */
package ice.storm;

import java.util.Hashtable;

/**
 * Gives each viewport name a lasting int id.
 */
class Map {
    private static final Map instance = new Map();

    private final Hashtable ids = new Hashtable();
    private final Hashtable names = new Hashtable();
    private int nextId = 1;

    static Map getInstance() {
        return instance;
    }

    /** The id of name, given on first use. */
    synchronized int getId(String name) {
        Integer id = (Integer)ids.get(name);
        if (id == null) {
            id = new Integer(nextId++);
            ids.put(name, id);
            names.put(id, name);
        }
        return id.intValue();
    }

    synchronized String getName(int id) {
        return (String)names.get(new Integer(id));
    }

    /** Renames a viewport: the id of oldName now stands for newName. */
    synchronized void rename(String oldName, String newName) {
        Integer id = (Integer)ids.remove(oldName);
        // Renaming a name that has no id does nothing.
        if (id != null) {
            ids.put(newName, id);
            names.put(id, newName);
        }
    }
}

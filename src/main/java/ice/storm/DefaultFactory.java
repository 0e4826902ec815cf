/*
 * Reads settings, with system properties taking precedence over the loaded cache. It maps a
 * content type to a pilot class name through keys of the form "ice.storm.pilot." plus the media
 * type, falling back to "ice.storm.pilot.default" and then the HTML pilot. Pilots and the history
 * manager are created by reflection from these names.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of a StormBase, and the parts it makes from them: the pilot for a content type, its
 * flavor and the history manager.
 */
public class DefaultFactory {
    /** Settings, in java.util.Properties form. */
    protected Props cache = new Props();

    /** Properties that SimpleFactory loads with a key prefix argument; only null is passed. */
    protected static class Props extends Properties {
        /**
         * The prefix is ignored; the stream loads as plain properties.
         */
        public synchronized void load(InputStream in, String prefix) throws IOException {
            load(in);
        }
    }

    public DefaultFactory() {
    }

    /** A setting: a system property of the same name wins over the loaded ones. */
    public String getProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value == null) {
            value = cache.getProperty(key);
        }
        return value != null ? value : def;
    }

    /** The pilots' flavor: the package of their component factory. */
    public String getFlavor() {
        return getProperty("ice.storm.flavor", "awt");
    }

    /** Class name of the pilot for contentType, e.g. "text/html; charset=UTF-8". */
    public String getPilotClassName(String contentType) {
        String type = contentType;
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html" and the key
        // "ice.storm.pilot.text/html"; a null content type throws NullPointerException here.
        int semi = type.indexOf(';');
        if (semi >= 0) {
            type = type.substring(0, semi);
        }
        type = type.trim().toLowerCase();
        return getProperty("ice.storm.pilot." + type,
                getProperty("ice.storm.pilot.default", "ice.pilots.html4.ThePilot"));
    }

    /** A new pilot for contentType. */
    public Pilot createPilot(String contentType) throws Exception {
        // Needs a public no-argument constructor; reflection failures and a class that is not a
        // Pilot propagate to the caller.
        return (Pilot)Class.forName(getPilotClassName(contentType)).newInstance();
    }

    /**
     * The history manager named by "ice.storm.historyManager": a HistoryManager class with a
     * public constructor that takes the StormBase.
     */
    public HistoryManager createHistoryManager(StormBase base) {
        String name = getProperty("ice.storm.historyManager", "ice.storm.SimpleHistoryManager");
        try {
            return (HistoryManager)Class.forName(name).getConstructor(new Class[] {StormBase.class})
                    .newInstance(new Object[] {base});
        } catch (Exception e) {
            // A missing class, a missing constructor, a failing constructor, or a class that is
            // not a HistoryManager all end up as this one exception, naming the class.
            throw new IllegalArgumentException("no history manager " + name + ": " + e);
        }
    }
}

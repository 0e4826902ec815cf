/*
 * Builds a StormBase for tests. Its factory's cache names RecordingPilot as the default pilot and,
 * when given, a history manager, and the fixture listens to all of the base's property changes.
 * Each change is stored as "viewport name newValue", with the loader's location added for
 * contentLoading, and is also passed to RecordingPilot.log. Ended loads are counted under the
 * fixture's monitor. load starts a render and waits for the count to rise, and awaitEnds waits
 * with a ten-second limit.
 */
package ice.storm;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A StormBase whose pages are shown by RecordingPilot, with its property events recorded as
 * "viewport name newValue".
 */
class Fixture implements PropertyChangeListener {
    /**
     * Its cache properties are written in the constructor before the StormBase is built from it.
     */
    final DefaultFactory factory = new DefaultFactory();
    final StormBase base;
    final List<String> events = new ArrayList<String>();
    private final File dir;
    /**
     * Count of contentLoading events whose new value is end; read and changed only while holding
     * this fixture's lock.
     */
    private int ends;

    Fixture(File dir, String historyManager) {
        this.dir = dir;
        factory.cache.setProperty("ice.storm.pilot.default", RecordingPilot.class.getName());
        if (historyManager != null) {
            factory.cache.setProperty("ice.storm.historyManager", historyManager);
        }
        base = new StormBase(factory);
        base.addPropertyChangeListener(this);
        // The static log is cleared under its own lock so that each fixture starts with an empty
        // record.
        synchronized (RecordingPilot.log) {
            RecordingPilot.log.clear();
        }
    }

    public void propertyChange(PropertyChangeEvent pce) {
        String event = ((Viewport)pce.getSource()).getName() + " " + pce.getPropertyName() + " "
                + pce.getNewValue();
        if (pce.getPropertyName().equals("contentLoading")) {
            // For contentLoading, the old value is the ContentLoader, and its location is appended
            // after the new value.
            event += " " + ((ContentLoader)pce.getOldValue()).getLocation();
        }
        RecordingPilot.log(event);
        synchronized (this) {
            events.add(event);
            if (pce.getPropertyName().equals("contentLoading") && "end".equals(pce.getNewValue())) {
                ends++;
                // Wakes awaitEnds so it sees the new count at once instead of at its next 100 ms
                // timeout.
                notifyAll();
            }
        }
    }

    /** Writes name.html holding text; returns its URL. */
    String page(String name, String text) throws IOException {
        return file(name + ".html", text);
    }

    /** Writes the file name holding text; returns its URL. */
    String file(String name, String text) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f.toURI().toURL().toExternalForm();
    }

    synchronized int ends() {
        return ends;
    }

    /** Waits until n loads have ended. */
    synchronized void awaitEnds(int n) throws InterruptedException {
        // Sets a deadline ten seconds out. wait(100) releases the lock so propertyChange can
        // count, and it wakes at least every 100 ms to recheck.
        long end = System.currentTimeMillis() + 10000;
        while (ends < n && System.currentTimeMillis() < end) {
            wait(100);
        }
        if (ends < n) {
            // On timeout, the message holds both counts and every recorded event, such as "1 of 2
            // loads ended: [...]".
            throw new AssertionError(ends + " of " + n + " loads ended: " + events);
        }
    }

    /** Loads url into the viewport and waits for the load to end. */
    void load(String url, String viewport) throws InterruptedException {
        // The count is read before renderContent, so a load that ends quickly still counts toward
        // n + 1.
        int n = ends();
        base.renderContent(url, null, viewport);
        awaitEnds(n + 1);
    }

    static void closeAllFrames() {
        // Disposes every Frame in the process, not only those this fixture opened.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            frames[i].dispose();
        }
    }
}

/*
 * Records what a viewport asks of a pilot, for tests that check the order of steps across threads.
 * Every instance appends to one static, shared log. parse reads the whole stream as UTF-8 text and
 * fires the property events the viewport passes on to listeners. awaitLog lets a test block until
 * a load thread reaches a given step.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Panel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A pilot for the tests: logs its calls; parse fires "location", "title" (the page's text) and
 * "statusLine".
 * A page whose text is "wait" parses until a stop is requested.
 */
public class RecordingPilot extends Pilot {
    /** Calls of all instances, in order. */
    static final List<String> log = new ArrayList<String>();

    /**
     * URL of the page last parsed, set by parse and null before it; getCurrentLocationURL returns
     * it.
     */
    URL location;

    static void log(String entry) {
        synchronized (log) {
            log.add(entry);
            // Wakes any awaitLog callers; they also recheck every 100 ms on their own.
            log.notifyAll();
        }
    }

    /** Waits until the log holds entry. */
    static void awaitLog(String entry) throws InterruptedException {
        // Gives up after 10 seconds and fails with the whole log in the message, so a hung load
        // fails the test instead of blocking it.
        long end = System.currentTimeMillis() + 10000;
        synchronized (log) {
            while (!log.contains(entry) && System.currentTimeMillis() < end) {
                log.wait(100);
            }
            if (!log.contains(entry)) {
                throw new AssertionError("no " + entry + " in " + log);
            }
        }
    }

    public void init(PilotContext context, String flavor) {
        super.init(context, flavor);
        log("init " + flavor);
    }

    public void dispose() {
        log("dispose " + getClass().getSimpleName());
        super.dispose();
    }

    public Component createComponent() {
        return new Panel();
    }

    public void clear(String contentType) {
        log("clear " + contentType);
    }

    public void parse(ContentLoader loader) throws IOException {
        InputStream in = loader.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the stream to its end before closing it, so the whole page text is known before
        // any event fires.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        String text = out.toString("UTF-8").trim();
        // Set before the "location" event, so a listener asking for the current location already
        // gets the new page.
        location = loader.getURL();
        log("parse " + text);
        firePropertyChange("location", null, location.toExternalForm());
        if (text.equals("wait")) {
            // Spins until the context asks for a stop, 10 seconds pass, or the thread is
            // interrupted. It then logs whether a stop came, and the remaining events still fire,
            // so a stopped load ends as usual.
            long end = System.currentTimeMillis() + 10000;
            while (!context.isStopRequested() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
            log("stopped " + context.isStopRequested());
        }
        firePropertyChange("title", null, text);
        firePropertyChange("statusLine", null, "shown " + text);
        firePropertyChange("outstandingImages", null, "0");
    }

    public URL getCurrentLocationURL() {
        return location;
    }

    /** A second pilot class, for content types mapped to another pilot. */
    public static class Other extends RecordingPilot {
    }
}

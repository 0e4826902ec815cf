/*
 * Drives a StormBase for the tests: it writes pages into a directory, loads them into named
 * viewports, and waits for loads and layout to finish. Every property event from the base is
 * recorded as text. Each contentLoading end is counted under this object's monitor, so a test
 * thread can block until a given number of loads have ended. It also gives reflective access to a
 * pilot's CSS layout, a loopback HTTP server, Robot key helpers and a way to close every window.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.SimpleFactory;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Frame;
import java.awt.Robot;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The program as the start runs it: a StormBase made from the start's own settings, showing pages
 * in windows. Records the property events as "viewport name newValue".
 */
class Browser implements PropertyChangeListener {
    final StormBase base = new StormBase(new SimpleFactory());
    /**
     * Appended from the event thread under this object's lock, and read through events(part) under
     * the same lock.
     */
    final List<String> events = new ArrayList<String>();
    private final File dir;
    /**
     * The number of contentLoading end events so far, guarded by this.
     */
    private int ends;

    Browser(File dir) {
        this.dir = dir;
        base.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent pce) {
        // Built outside the lock; for example, a load ending in viewport main records "main
        // contentLoading end".
        String event = ((Viewport)pce.getSource()).getName() + " " + pce.getPropertyName() + " "
                + pce.getNewValue();
        synchronized (this) {
            events.add(event);
            if (pce.getPropertyName().equals("contentLoading") && "end".equals(pce.getNewValue())) {
                // notifyAll wakes awaitEnds, which then rechecks the count.
                ends++;
                notifyAll();
            }
        }
    }

    /** Writes the file name holding text; returns its URL. */
    String file(String name, String text) throws IOException {
        File f = new File(dir, name);
        // Creates missing parent folders, for example lib for lib/h.jar.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        // Returns a file: URL; tests strip the scheme to get the path back.
        return f.toURI().toURL().toExternalForm();
    }

    synchronized int ends() {
        return ends;
    }

    /** Waits until n loads have ended. */
    synchronized void awaitEnds(int n) throws InterruptedException {
        // Gives up after 15 seconds and fails with every event recorded so far.
        long end = System.currentTimeMillis() + 15000;
        while (ends < n && System.currentTimeMillis() < end) {
            // Each wait lasts at most 100 ms, so the deadline is rechecked even when no notify
            // comes.
            wait(100);
        }
        if (ends < n) {
            throw new AssertionError(ends + " of " + n + " loads ended: " + events);
        }
    }

    /** Loads url into the viewport, waits for the load to end and the page to be laid out. */
    ThePilot load(String url, String viewport) throws InterruptedException {
        // Counting from the current total means loads that ended earlier do not satisfy the wait:
        // with 3 ended, it waits for the fourth.
        int n = ends();
        base.renderContent(url, null, viewport);
        awaitEnds(n + 1);
        return settle(viewport);
    }

    /** Writes name holding html and loads it into "main". */
    ThePilot open(String name, String html) throws Exception {
        return load(file(name, html), "main");
    }

    /** Waits until the pilot of the viewport has laid its page out; returns the pilot. */
    ThePilot settle(String viewport) throws InterruptedException {
        ThePilot pilot = pilot(viewport);
        CSSLayout layout = layout(pilot);
        long end = System.currentTimeMillis() + 15000;
        // Polls every 50 ms for up to 15 seconds until no layout is pending and a top box exists.
        // On timeout it returns anyway, without failing.
        while (System.currentTimeMillis() < end
               && (layout.hasPendingLayout() || layout.topBox == null)) {
            Thread.sleep(50);
        }
        // A fixed extra pause after layout before callers inspect the pilot.
        Thread.sleep(200);
        return pilot;
    }

    ThePilot pilot(String viewport) {
        Viewport vp = base.findViewportByName(viewport);
        // Null when no viewport has that name or id; the cast assumes the viewport holds the HTML
        // pilot.
        return vp != null ? (ThePilot)vp.getPilot() : null;
    }

    /** The screen layout of a pilot. */
    static CSSLayout layout(ThePilot pilot) {
        try {
            // Reads ThePilot's private cssLayout field by reflection; any failure becomes an
            // AssertionError.
            Field f = ThePilot.class.getDeclaredField("cssLayout");
            f.setAccessible(true);
            return (CSSLayout)f.get(pilot);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Events recorded so far whose text contains part. */
    synchronized List<String> events(String part) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).indexOf(part) >= 0) {
                result.add(events.get(i));
            }
        }
        return result;
    }

    /** A started HTTP server on the loopback address at a free port, handing requests to handler. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** The URL of the server's root, without the final slash. */
    static String base(HttpServer server) {
        // Uses the numeric loopback address that serve binds to, and has no trailing slash so that
        // paths can be appended.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
               + server.getAddress().getPort();
    }

    /** Presses the keys in order, releases them in reverse and waits for their events. */
    static void key(Robot robot, int... codes) {
        for (int i = 0; i < codes.length; i++) {
            robot.keyPress(codes[i]);
        }
        // Releases in reverse order, so for a modifier shortcut the modifier is let go last.
        for (int i = codes.length - 1; i >= 0; i--) {
            robot.keyRelease(codes[i]);
        }
        idle(robot);
    }

    /** Waits until the events the robot made are handled. */
    static void idle(Robot robot) {
        robot.waitForIdle();
        // Waits, pauses 150 ms, then waits again so that events queued during the pause are
        // handled too.
        robot.delay(150);
        robot.waitForIdle();
    }

    static void closeAllFrames() {
        // Disposes every frame in this JVM, not only the ones this browser opened.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            frames[i].dispose();
        }
    }
}

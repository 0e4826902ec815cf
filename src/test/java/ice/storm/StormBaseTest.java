/*
 * Tests the loading path of StormBase through RecordingPilot's shared log and the Fixture's event
 * list. It checks which events a load fires and in what order, when a pilot is reused, replaced or
 * stopped, and how targets resolve to viewports. It also checks what a failed open leaves behind.
 * In a child JVM, it checks that the program's start shows a page in a window whose closing ends
 * the program.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StormBaseTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void closeWindows() {
        Fixture.closeAllFrames();
    }

    /**
     * Copies the log from the first occurrence of entry to its end under the log's lock, since
     * load threads may still append. An entry that is not logged makes indexOf -1, and subList
     * throws.
     */
    private static List<String> logFrom(String entry) {
        synchronized (RecordingPilot.log) {
            return new ArrayList<String>(RecordingPilot.log.subList(RecordingPilot.log.indexOf(entry),
                    RecordingPilot.log.size()));
        }
    }

    @Test
    public void loadTellsOfTheRequestBeforeClearAndReusesThePilot() throws Exception {
        Fixture f = new Fixture(dir.getRoot(), null);
        String a = f.page("a", "A");
        String b = f.page("b", "B");
        f.load(a, "main");
        f.load(b, "main");
        // Only the first load makes the pilot, so init appears once, and the second load logs no
        // init or dispose. Each load's request comes before clear, and the pilot's events, logged
        // as viewport, name and value, all come before that load's end.
        assertEquals(Arrays.asList(
                "main contentLoading request " + a, "init awt", "clear text/html", "parse A",
                "main location " + a, "main title A", "main statusLine shown A",
                "main outstandingImages 0", "main contentLoading end " + a,
                "main contentLoading request " + b, "clear text/html", "parse B",
                "main location " + b, "main title B", "main statusLine shown B",
                "main outstandingImages 0", "main contentLoading end " + b), RecordingPilot.log);
        assertTrue(f.base.findViewportByName("main").getPilot() instanceof RecordingPilot);
    }

    @Test
    public void aTypeOfAnotherPilotReplacesThePilot() throws Exception {
        Fixture f = new Fixture(dir.getRoot(), null);
        // Maps text/plain to the Other class, so the .txt page needs a different pilot than the
        // HTML page before it.
        f.factory.cache.setProperty("ice.storm.pilot.text/plain", RecordingPilot.Other.class.getName());
        f.load(f.page("a", "A"), "main");
        String t = f.file("t.txt", "T");
        f.load(t, "main");
        // The new pilot is initialised before the old one is disposed, and is cleared only after
        // that.
        assertEquals(Arrays.asList("main contentLoading request " + t, "init awt",
                "dispose RecordingPilot", "clear text/plain", "parse T"),
                logFrom("main contentLoading request " + t).subList(0, 5));
        assertTrue(f.base.findViewportByName("main").getPilot() instanceof RecordingPilot.Other);
    }

    @Test
    public void aNewerLoadStopsTheRunningOneAndStartsWhenItHasStopped() throws Exception {
        Fixture f = new Fixture(dir.getRoot(), null);
        String w = f.page("w", "wait");
        String b = f.page("b", "B");
        String c = f.page("c", "C");
        // renderContent returns before the page is parsed, so the test waits until w's parse is
        // spinning.
        f.base.renderContent(w, null, "main");
        RecordingPilot.awaitLog("parse wait");
        // Both are asked for before the running load can end.
        synchronized (f.base.findViewportByName("main")) {
            f.base.renderContent(b, null, "main");
            f.base.renderContent(c, null, "main");
        }
        // Two ends are awaited, w's and c's; b never starts, so it fires no end.
        f.awaitEnds(2);
        // b, asked for while w ran, is dropped for the newer c.
        assertEquals(Arrays.asList("parse wait", "main location " + w, "stopped true", "main title wait",
                "main statusLine shown wait", "main outstandingImages 0", "main contentLoading end " + w,
                "main contentLoading request " + c, "clear text/html", "parse C"),
                logFrom("parse wait").subList(0, 10));
        assertFalse(RecordingPilot.log.contains("parse B"));
    }

    /** Loads url from ctx's viewport into target; returns the viewport that showed it. */
    private static String shownIn(Fixture f, PilotContext ctx, String url, String target) throws Exception {
        // Counts ends before the request so the wait is for this load's end.
        int n = f.ends();
        ctx.renderContent(url, null, target);
        f.awaitEnds(n + 1);
        // The last event reads "<viewport> contentLoading end <url>", so its first word names the
        // viewport that loaded the page. It is read under f's lock because other threads add
        // events.
        synchronized (f) {
            String end = f.events.get(f.events.size() - 1);
            return end.substring(0, end.indexOf(' '));
        }
    }

    @Test
    public void targetsResolveToViewports() throws Exception {
        Fixture f = new Fixture(dir.getRoot(), null);
        String a = f.page("a", "A");
        f.load(a, "main");
        Viewport main = f.base.findViewportByName("main");
        main.addChild(new Viewport("frame"));
        f.load(a, "frame");
        PilotContext ctx = f.base.findViewportByName("frame").getPilot().getPilotContext();
        // A null target and "_self" both mean the context's own viewport.
        assertEquals("frame", shownIn(f, ctx, a, null));
        assertEquals("frame", shownIn(f, ctx, a, "_self"));
        assertEquals("main", shownIn(f, ctx, a, "_parent"));
        // A page loaded into main drops its frames: a new frame for the next target.
        main.addChild(new Viewport("frame"));
        f.load(a, "frame");
        ctx = f.base.findViewportByName("frame").getPilot().getPilotContext();
        // "_top" resolves to main, the viewport with no parent here.
        assertEquals("main", shownIn(f, ctx, a, "_top"));
        String blank = shownIn(f, ctx, a, "_blank");
        // "_blank" makes a new viewport whose name begins with "_blank".
        assertTrue(blank.startsWith("_blank"));
        // An unknown name makes a viewport of that name, and a second load into it reuses that
        // same viewport, as assertSame checks.
        assertEquals("side", shownIn(f, ctx, a, "side"));
        Viewport side = f.base.findViewportByName("side");
        assertEquals("side", shownIn(f, ctx, a, "side"));
        assertSame(side, f.base.findViewportByName("side"));
    }

    @Test
    public void aPageThatCannotBeOpenedEndsWithTheErrorOnTheStatusLine() throws Exception {
        Fixture f = new Fixture(dir.getRoot(), null);
        String missing = new File(dir.getRoot(), "missing.html").getPath();
        f.load(missing, "main");
        // A failed open still ends: its last two events are the status line with the exception,
        // then the end.
        List<String> end = f.events.subList(f.events.size() - 2, f.events.size());
        assertTrue(end.toString(), end.get(0).startsWith("main statusLine java.io.FileNotFoundException"));
        assertEquals("main contentLoading end " + missing, end.get(1));
    }

    @Test
    public void aPageThatCannotBeOpenedLeavesTheShownPageAsItWas() throws Exception {
        Fixture f = new Fixture(dir.getRoot(), null);
        f.load(f.page("a", "A"), "main");
        String missing = new File(dir.getRoot(), "missing.html").getPath();
        f.load(missing, "main");
        List<String> log = logFrom("main contentLoading request " + missing);
        // Only two entries follow the request, the first being the error, so the pilot is never
        // cleared or asked to parse and keeps page A.
        assertEquals(log.toString(), 3, log.size());
        assertTrue(log.get(1).startsWith("main statusLine java.io.FileNotFoundException"));
    }

    /**
     * Starts the program on args[0] and closes its window once the title and the status line tell
     * of the page. Exits 0 only through the window's closing.
     */
    public static class StartAndClose {
        /**
         * Polls up to 1000 times, 10 ms apart, for a single frame titled "A" holding a Label
         * reading "shown A". These are the title and status line that RecordingPilot's parse of
         * the page fires.
         */
        public static void main(String[] args) throws Exception {
            StormBase.main(args);
            for (int i = 0; i < 1000; i++) {
                Frame[] frames = Frame.getFrames();
                if (frames.length == 1 && frames[0].getTitle().equals("A")) {
                    Component[] parts = frames[0].getComponents();
                    for (int j = 0; j < parts.length; j++) {
                        if (parts[j] instanceof Label && ((Label)parts[j]).getText().equals("shown A")) {
                            // Only the window's closing may exit with 0. If the program still runs
                            // 10 seconds later it exits with 4, and with 3 if the window never
                            // appeared.
                            frames[0].dispatchEvent(new WindowEvent(frames[0], WindowEvent.WINDOW_CLOSING));
                            Thread.sleep(10000);
                            System.exit(4);
                        }
                    }
                }
                Thread.sleep(10);
            }
            System.exit(3);
        }
    }

    @Test
    public void theStartShowsThePageInAWindowThatEndsTheProgramWhenClosed() throws Exception {
        // Skipped without a display, because the child opens a real window.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Fixture f = new Fixture(dir.getRoot(), null);
        f.page("a", "A");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child runs on this test's class path, and the system property maps text/html to
        // RecordingPilot, so the start uses the recording pilot. inheritIO sends the child's
        // output to the test's console.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dice.storm.pilot.text/html=" + RecordingPilot.class.getName(),
                StartAndClose.class.getName(), new File(dir.getRoot(), "a.html").getPath())
                .inheritIO().start();
        // waitFor returns false if the child still runs after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}

/*
 * Drives a real Browser window through framesets, targeted links, META refresh and frame-tree
 * history, checking which page each frame shows and where it sits on screen. Each test first calls
 * browser, which skips on a headless display, can pick a history manager through a system
 * property, and writes a.html and x.html into a temporary folder; closeWindows clears the property
 * and closes the windows afterwards. Loads are synchronised by counting: a step reads b.ends()
 * before acting, then awaitEnds waits for that count plus the loads the step starts, so each wait
 * must name exactly that number.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ice.storm.HistoryManager;
import ice.storm.StormBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Framesets, links into frames, META refresh and the history of frame trees, as the start runs them. */
public class FramesTest {
    /**
     * Each test gets its own folder for the pages b.file writes; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by browser; every helper below reads it, so browser must run first in each test.
     */
    private Browser b;
    /**
     * URLs of a.html and x.html as b.file returned them, used for loading and compared with
     * current locations and the status text.
     */
    private String a, x;

    @After
    public void closeWindows() {
        // Cleared because browser sets it per test; a leftover value would give the next test a
        // history manager it did not ask for.
        System.clearProperty("ice.storm.historyManager");
        Browser.closeAllFrames();
    }

    /** A Browser with pages a.html and x.html, keeping history with manager. */
    private void browser(String manager) throws Exception {
        // Frames need real windows, so on a headless display the test is skipped, not failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // With null the start's default history manager is kept.
        if (manager != null) {
            System.setProperty("ice.storm.historyManager", manager);
        }
        b = new Browser(tmp.getRoot());
        a = b.file("a.html", "<p>A");
        x = b.file("x.html", "<p>X");
    }

    /** Loads the frameset page html into main; waits for it and its frames. */
    private void frameset(String html, int frames) throws Exception {
        // The count is read before loading so the wait below counts only this page and its frames.
        int n = b.ends();
        b.base.renderContent(b.file("f.html", html), null, "main");
        // One end for the frameset page plus one per frame, e.g. 1 + 3 = 4 for the nested frameset
        // in the first test.
        b.awaitEnds(n + 1 + frames);
    }

    /** Runs the history manager's goBack on main; waits for loads more loads to end. */
    private HistoryManager back(int loads) throws Exception {
        // Read before goBack so only the loads the step back starts are awaited.
        int n = b.ends();
        b.base.getHistoryManager().goBack("main");
        // loads is 1 when back reloads a single frame, and 3 when a frameset page and its two
        // frames come back.
        b.awaitEnds(n + loads);
        return b.base.getHistoryManager();
    }

    /**
     * Keeps the text after the last slash, e.g. "a.html" from a file URL ending in /a.html; a URL
     * without a slash is returned whole, as lastIndexOf gives -1.
     */
    private String shown(String viewport) {
        String url = b.pilot(viewport).getCurrentLocation();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Where the frame's document view is on the screen. */
    private Rectangle area(String frame) throws Exception {
        // getLocationOnScreen throws unless the component is showing, so the frame's view must
        // already be in a visible window.
        Component view = (Component)Browser.layout(b.settle(frame)).view;
        return new Rectangle(view.getLocationOnScreen(), view.getSize());
    }

    @Test
    public void aFramesetShowsEveryFrameInItsArea() throws Exception {
        browser(null);
        b.file("b.html", "<p>B");
        // Rows 100,* give the top frame 100 pixels and the rest below; the inner cols 30%,70%
        // split that lower row, and the unnamed frame is looked up as _main.2.
        frameset("<frameset rows='100,*'><frame name=top src=a.html>"
                 + "<frameset cols='30%,70%'><frame name=left src=b.html><frame src=x.html></frameset></frameset>", 3);
        assertEquals("a.html", shown("top"));
        assertEquals("b.html", shown("left"));
        assertEquals("x.html", shown("_main.2"));
        Rectangle top = area("top"), left = area("left"), right = area("_main.2");
        assertEquals(100, top.height);
        assertEquals(top.y + 100, left.y);
        assertEquals(left.y, right.y);
        // Integer arithmetic as the layout does it: with a top width of 800, left is 800 * 30 /
        // 100 = 240 wide and right the remaining 560.
        assertEquals(top.width * 30 / 100, left.width);
        assertEquals(left.x + left.width, right.x);
        assertEquals(top.width, left.width + right.width);
    }

    @Test
    public void aClickedLinkLoadsIntoTheFrameItTargetsAndBackBringsTheOldPage() throws Exception {
        browser(null);
        // margin:0 puts the link text at the frame's top-left corner, so the click at offset (10,
        // 8) below lands on it.
        b.file("nav.html", "<body style='margin:0'><a href='x.html' target=right>XXXXXXXX</a>");
        frameset("<title>F</title><frameset cols='50%,50%'><frame name=left src=nav.html><frame name=right src=a.html></frameset>", 2);
        Point p = area("left").getLocation();
        // Counted before the click so that only the load the link starts is awaited.
        int n = b.ends();
        Robot robot = new Robot();
        robot.mouseMove(p.x + 10, p.y + 8);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Only the targeted right frame reloads, so one end is enough.
        b.awaitEnds(n + 1);
        assertEquals("x.html", shown("right"));
        assertEquals("nav.html", shown("left"));
        // The window keeps the frameset's title; its status line tells of the link under the pointer.
        Component window = (Component)Browser.layout(b.pilot("left")).view;
        // Climbs the AWT parents from the frame's view up to its top-level Frame.
        while (!(window instanceof Frame)) {
            window = window.getParent();
        }
        assertEquals("F", ((Frame)window).getTitle());
        assertEquals(x, ((Label)((Frame)window).getComponent(1)).getText());
        // Back reloads just the right frame, hence one load.
        back(1);
        assertEquals("a.html", shown("right"));
    }

    @Test
    public void aLinkTargetsAFrameNamedMainInTheStartsWindow() throws Exception {
        browser(null);
        b.file("nav.html", "<body style='margin:0;background:red'><a href=m2.html target=main>XXXXXXXX</a>");
        b.file("m1.html", "<title>Main 1</title>");
        b.file("m2.html", "<title>Main 2</title><body style='background:lime'>");
        // Starts a separate window through the program's entry point; the frame named main is the
        // one in its frameset, and the window is found below by colour, not through b.
        StormBase.main(new String[] {b.file("f.html", "<title>F</title><frameset rows='100,*'>"
                + "<frame name=nav src=nav.html><frame name=main src=m1.html></frameset>")});
        Frame window = null;
        Robot robot = new Robot();
        // Polls up to 150 times at 100 ms, about 15 seconds, for a window whose component 0 shows
        // the nav frame's red at (5, 50).
        for (int i = 0; i < 150 && window == null; i++) {
            Thread.sleep(100);
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++) {
                // Windows not showing are skipped, since getLocationOnScreen would throw for them.
                Point p = frames[j].isShowing() ? frames[j].getComponent(0).getLocationOnScreen() : null;
                if (p != null && robot.getPixelColor(p.x + 5, p.y + 50).equals(Color.red)) {
                    window = frames[j];
                }
            }
        }
        Point p = window.getComponent(0).getLocationOnScreen();
        // The nav frame has margin:0, so (10, 8) lies on its link text.
        robot.mouseMove(p.x + 10, p.y + 8);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // m2's lime body reads as Color.green, (0, 255, 0), at y 300, which is below the 100-pixel
        // nav row, once the link has loaded into the main frame.
        for (int i = 0; i < 150 && !robot.getPixelColor(p.x + 5, p.y + 300).equals(Color.green); i++) {
            Thread.sleep(100);
        }
        assertEquals(Color.green, robot.getPixelColor(p.x + 5, p.y + 300));
        // The unchanged title and the nav frame still red show that the link replaced only the
        // frame named main, not the window.
        assertEquals("F", window.getTitle());
        assertEquals(Color.red, robot.getPixelColor(p.x + 5, p.y + 50));
    }

    @Test
    public void topAndParentFromInsideAFrameLoadIntoTheWindowAndTheFramesParent() throws Exception {
        browser(null);
        // inner.html is itself a frameset, so the frame tree is main, then outer, then inner.
        b.file("inner.html", "<frameset rows='*'><frame name=inner src=a.html></frameset>");
        // Three frames end: outer with inner.html, side with a.html, and inner with a.html.
        frameset("<frameset cols='*,*'><frame name=outer src=inner.html><frame name=side src=a.html></frameset>", 3);
        int n = b.ends();
        // _parent from inner names outer, the frame holding inner's frameset, so x replaces outer
        // and the frame inner is gone.
        b.pilot("inner").getPilotContext().renderContent(x, null, "_parent");
        b.awaitEnds(n + 1);
        assertEquals("x.html", shown("outer"));
        assertNull(b.base.findViewportByName("inner"));
        assertEquals("a.html", shown("side"));
        // _top from side replaces main's whole content, removing every frame.
        b.pilot("side").getPilotContext().renderContent(x, null, "_top");
        // n was read before the _parent load, so n + 2 counts both loads.
        b.awaitEnds(n + 2);
        assertEquals("x.html", shown("main"));
        assertNull(b.base.findViewportByName("side"));
        // Once the frameset is gone, main's own view is shown again.
        assertTrue(((Component)Browser.layout(b.settle("main")).view).isShowing());
    }

    @Test
    public void simpleHistoryRecordsAFrameLoadingTheUrlThatBackJustBroughtAnotherFrame() throws Exception {
        browser("ice.storm.SimpleHistoryManager");
        String bb = b.file("b.html", "<p>B");
        frameset("<frameset cols='*,*'><frame name=left src=a.html><frame name=right src=b.html></frameset>", 2);
        b.load(x, "right");
        back(1);
        assertEquals("b.html", shown("right"));
        // b.html is the URL back just restored in right; loading it into left must still be
        // recorded for left, so the next back returns left to a.html.
        b.load(bb, "left");
        back(1);
        assertEquals("a.html", shown("left"));
    }

    @Test
    public void aMetaRefreshMovesToItsUrlAfterTheDelay() throws Exception {
        browser(null);
        long start = System.currentTimeMillis();
        b.open("r.html", "<meta http-equiv=refresh content='1; url=x.html'><p>wait");
        // Two ends: r.html itself, then x.html after the refresh.
        b.awaitEnds(2);
        // The content attribute sets a delay of 1 second, so at least 1000 ms pass from before the
        // open.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("x.html", shown("main"));
    }

    @Test
    public void aRefreshWithoutUrlReloadsAndOneUnresolvableOrSupersededLoadsNothing() throws Exception {
        browser(null);
        // Without url the refresh reloads r.html, so the second end leaves the same page.
        b.open("r.html", "<meta http-equiv=refresh content='1'><p>again");
        b.awaitEnds(2);
        assertEquals("r.html", shown("main"));
        int n = b.ends();
        b.open("u.html", "<meta http-equiv=refresh content='0; url=nosuch:x'><p>stay");
        Thread.sleep(1000);
        // nosuch:x cannot be resolved, so a second later only u.html's own load has ended.
        assertEquals(n + 1, b.ends());
        b.open("s.html", "<meta http-equiv=refresh content='1; url=x.html'><p>left");
        // a.html is loaded before s.html's one-second refresh fires; 1800 ms later no further load
        // has ended and main still shows a.html.
        b.load(a, "main");
        n = b.ends();
        Thread.sleep(1800);
        assertEquals(n, b.ends());
        assertEquals("a.html", shown("main"));
    }

    @Test
    public void pseudoHistoryRestoresTheFrameTreeWithScrollPositionsAndFormValues() throws Exception {
        browser(null);
        // A hundred paragraphs make the page tall enough to scroll to y 300.
        StringBuffer tall = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            tall.append("<p>line ").append(i);
        }
        b.file("tall.html", tall.toString());
        b.file("form.html", "<input name=q>");
        frameset("<frameset cols='*,*'><frame name=left src=tall.html><frame src=form.html></frameset>", 2);
        // Scrolls left to 300 before leaving it, so the history entry has a scroll position to
        // restore.
        assertEquals(300, scrolledTo300(b.settle("left"), true));
        b.load(x, "left");
        // The unnamed form frame is reached as _main.1; its typed value must come back after
        // main's frameset is replaced and restored.
        DInputElement q = (DInputElement)b.settle("_main.1").getDocument().getElementsByTagName("input").item(0);
        q.setValue("typed");
        b.load(a, "main");
        // Back restores the frameset page and both its frames, three loads, with left as x.html,
        // its latest state.
        back(3);
        assertEquals("x.html", shown("left"));
        q = (DInputElement)b.settle("_main.1").getDocument().getElementsByTagName("input").item(0);
        assertEquals("typed", q.getValue());
        // A second back only reloads left, to tall.html, and must restore its scroll of 300.
        HistoryManager history = back(1);
        assertEquals("tall.html", shown("left"));
        assertEquals(300, scrolledTo300(b.pilot("left"), false));
        // After the two backs, main's forward history lists a and then the frameset page main now
        // shows.
        assertArrayEquals(new String[] {a, b.pilot("main").getCurrentLocation()}, history.getForwardHistory("main"));
    }

    /** Waits until the pilot's page is scrolled to y 300, scrolling it there when scroll is true; the y. */
    private static int scrolledTo300(ThePilot pilot, boolean scroll) throws InterruptedException {
        // Waits at most 5 seconds; the last y read is returned, so a caller asserting 300 fails
        // with the real value.
        long end = System.currentTimeMillis() + 5000;
        while (pilot.getScrollPosition(new Point()).y != 300 && System.currentTimeMillis() < end) {
            if (scroll) {
                // Re-issued on every 50 ms poll until the position reads 300; with scroll false
                // the loop only waits for a restored position.
                pilot.setScrollPosition(0, 300);
            }
            Thread.sleep(50);
        }
        return pilot.getScrollPosition(new Point()).y;
    }

    @Test
    public void pseudoHistoryFollowsAFrameRenamedByItsPilot() throws Exception {
        browser(null);
        frameset("<frameset cols='*,*'><frame name=left src=a.html><frame src=a.html></frameset>", 2);
        b.load(x, "left");
        // The pilot renames left to nav after x loaded; back must find the entry under the new
        // name and load a.html there.
        b.pilot("left").getPilotContext().setViewportName("nav");
        back(1);
        assertEquals("a.html", shown("nav"));
    }

    @Test
    public void outstandingImagesCountDownToZeroOnceThePageIsReady() throws Exception {
        browser(null);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, 1), "png", new java.io.File(tmp.getRoot(), "i.png"));
        // One image exists and one is missing; main must still report zero outstanding images once
        // both have been settled.
        b.open("i.html", "<img src=i.png><img src=missing.png><p>text");
        awaitZeros(1);
        // A page without images reports zero too, so the count of such events reaches 2.
        b.open("t.html", "<p>no images");
        awaitZeros(2);
    }

    /** Waits until main has told n times that no images are outstanding. */
    private void awaitZeros(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Events are matched by the exact text "main outstandingImages 0"; polls every 50 ms for
        // up to 5 seconds.
        while (b.events("main outstandingImages 0").size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(n, b.events("main outstandingImages 0").size());
    }

    @Test
    public void coordsListReadsPixelsPercentsAndRelativeLengths() {
        CoordsList list = new CoordsList("100, 30%,2*,*");
        // Pixels, percentages and relative * lengths get units 0, 1 and 2; a bare * has value 1,
        // and 2* has value 2.
        assertArrayEquals(new int[] {100, 30, 2, 1}, list.getValues());
        assertArrayEquals(new int[] {0, 1, 2, 2}, list.getUnits());
        list = new CoordsList("0");
        // A lone 0 is read as 100 with unit 1, i.e. 100 percent.
        assertArrayEquals(new int[] {100}, list.getValues());
        assertArrayEquals(new int[] {1}, list.getUnits());
    }
}

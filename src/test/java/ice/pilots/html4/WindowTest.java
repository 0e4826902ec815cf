/*
 * Drives the browser window as a user would, through java.awt.Robot moving the real pointer and
 * pressing real keys. It checks scrolling, selection, zoom, focus, links, image maps and the order
 * of DOM mouse events. open loads a page and registers this test as a capturing listener for five
 * mouse event types, so handleEvent collects "type id" strings in dom. rect turns an element's
 * layout box into screen pixels using the panel's screen origin and the current scroll offset, so
 * points stay right after scrolling. Browser events such as status line and location changes are
 * polled with await. Tests are skipped without a display.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** The window as a user drives it: real mouse and keys through java.awt.Robot. */
public class WindowTest implements EventListener {
    /**
     * A paragraph long enough to wrap over several lines, used to give pages height and text.
     */
    static final String TEXT = "<p>Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do"
            + " eiusmod tempor incididunt ut labore et dolore magna aliqua.</p>";
    /**
     * Left button mask for click and for Robot presses and releases.
     */
    static final int LEFT = InputEvent.BUTTON1_DOWN_MASK;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Browser b;
    private Robot robot;
    private ThePilot pilot;
    /**
     * Mouse events as "type id" in arrival order; handleEvent appends under the list's own lock,
     * and tests read it after idle().
     */
    private final List<String> dom = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        b = new Browser(tmp.getRoot());
        robot = new Robot();
        // A 30 ms pause after each Robot action gives the window time to see each step of a drag.
        robot.setAutoDelay(30);
        // Starts the pointer at one fixed spot so every test begins from the same position.
        robot.mouseMove(1000, 700);
    }

    @After
    public void closeWindows() {
        // theSmoothHandlerScrollsToTheEndToo sets this property; clearing it here keeps it from
        // reaching later tests.
        System.clearProperty("ice.browser.scroll");
        Browser.closeAllFrames();
    }

    public void handleEvent(Event e) {
        // Records the target's id, so a mouseover on the link with id a is stored as "mouseover
        // a".
        String id = ((Element)e.getTarget()).getAttribute("id");
        synchronized (dom) {
            dom.add(e.getType() + " " + id);
        }
    }

    /** Loads html as name into "main" and records its mouse events. */
    private ThePilot open(String name, String html) throws Exception {
        pilot = b.open(name, html);
        String[] types = {"mouseover", "mouseout", "mousedown", "mouseup", "click"};
        for (int i = 0; i < types.length; i++) {
            ((DDocument)pilot.getDocument()).addEventListener(types[i], this, true);
        }
        // Lets the new window finish showing before the test measures anything.
        robot.waitForIdle();
        return pilot;
    }

    private CSSLayout layout() {
        return Browser.layout(pilot);
    }

    private Container docView() {
        return (Container)layout().view;
    }

    private Frame frame() {
        Component c = docView();
        // Climbs from the document view through its parents to the window that holds it.
        while (!(c instanceof Frame)) {
            c = c.getParent();
        }
        return (Frame)c;
    }

    /** The screen rectangle of the box of the element with id. */
    private Rectangle rect(String id) {
        // The box position is in document coordinates. Adding the screen origin of the view's
        // first child and subtracting the scroll offset gives screen pixels: a box at y 500,
        // scrolled 300, under a panel at screen y 100, lands at screen y 300.
        CSSBox box = layout().createBox((DNode)pilot.getDocument().getElementById(id));
        Point p = new Point();
        box.findAbsolutePosition(p);
        Point panel = docView().getComponent(0).getLocationOnScreen();
        Point s = scroll();
        return new Rectangle(panel.x + p.x - s.x, panel.y + p.y - s.y, box.width, box.height);
    }

    private Point at(String id, int dx, int dy) {
        Rectangle r = rect(id);
        return new Point(r.x + dx, r.y + dy);
    }

    private Point mid(String id) {
        Rectangle r = rect(id);
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    private void move(Point p) {
        robot.mouseMove(p.x, p.y);
        idle();
    }

    private void click(Point p, int button) {
        robot.mouseMove(p.x, p.y);
        robot.mousePress(button);
        robot.mouseRelease(button);
        idle();
    }

    private void key(int... codes) {
        Browser.key(robot, codes);
    }

    private void idle() {
        Browser.idle(robot);
    }

    private Point scroll() {
        return pilot.getScrollPosition(new Point());
    }

    private int maxScrollY() {
        // How far the page can scroll: the laid-out height minus the visible height, so 2000 with
        // a 600-pixel view gives 1400.
        return layout().getHeight() - pilot.getViewDimension(new Dimension()).height;
    }

    /** Waits until an event with part is recorded. */
    private void await(String part) throws InterruptedException {
        // Polls up to 100 times every 100 ms, about ten seconds, then fails with every recorded
        // event in the message.
        for (int i = 0; i < 100 && b.events(part).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(part + " in " + b.events, b.events(part).isEmpty());
    }

    private String url(String name) throws Exception {
        // Builds the file URL as written in location and status line events, so those events can
        // be matched exactly.
        return new File(tmp.getRoot(), name).toURI().toURL().toExternalForm();
    }

    private DNode focused() {
        return layout().getFocusManager().getFocusedElement();
    }

    @Test
    public void theStartShowsThePageInItsWindowUnderItsTitle() throws Exception {
        open("p.html", "<title>Red page</title><div id=r style='background:red;height:40px'></div>");
        assertEquals("Red page", frame().getTitle());
        // Samples the screen at the centre of the red div to show the page was really painted.
        assertEquals(Color.red, robot.getPixelColor(mid("r").x, mid("r").y));
    }

    @Test
    public void keysScrollbarAndRightDragScrollWithinTheDocument() throws Exception {
        b.file("two.html", "two");
        open("p.html", "<div style='height:2000px'><p style='margin-top:300px'><a id=a href=two.html>two</a>"
                + TEXT + "</div>");
        // Height of the visible part of the document; Page Down must scroll by exactly this.
        int view = pilot.getViewDimension(new Dimension()).height;
        key(KeyEvent.VK_PAGE_DOWN);
        assertEquals(view, scroll().y);
        key(KeyEvent.VK_DOWN);
        // A down arrow scrolls by 20 pixels.
        assertEquals(view + 20, scroll().y);
        key(KeyEvent.VK_END);
        assertEquals(maxScrollY(), scroll().y);
        key(KeyEvent.VK_DOWN);
        // At the end, a further down arrow leaves the position at the maximum; likewise an up
        // arrow at the top stays at 0.
        assertEquals(maxScrollY(), scroll().y);
        key(KeyEvent.VK_HOME);
        assertEquals(0, scroll().y);
        key(KeyEvent.VK_UP);
        assertEquals(0, scroll().y);

        // The view's second child is used as the vertical scrollbar. Clicking half its width up
        // from its bottom hits the down arrow and scrolls 20 pixels.
        Component bar = docView().getComponent(1);
        Point s = bar.getLocationOnScreen();
        click(new Point(s.x + bar.getWidth() / 2, s.y + bar.getHeight() - bar.getWidth() / 2), LEFT);
        assertEquals(20, scroll().y);

        // A right drag starting on the link, pulled up by 100 pixels, scrolls the document from 20
        // to 120 and must not follow the link.
        Point p = mid("a");
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
        // A small first move starts the drag before the long one.
        move(new Point(p.x + 5, p.y));
        move(new Point(p.x + 5, p.y - 100));
        robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
        idle();
        assertEquals(120, scroll().y);
        // Gives a navigation time to show up; no location event for two.html may have been
        // recorded.
        Thread.sleep(300);
        assertEquals(Arrays.asList(), b.events("location " + url("two.html")));

        // Out-of-range values are clamped: x to 0 and y to maxScrollY.
        pilot.setScrollPosition(-10, 100000);
        idle();
        assertEquals(new Point(0, maxScrollY()), scroll());
    }

    @Test
    public void keysScrollAPageThatHoldsAFormControl() throws Exception {
        // One input plus 120 divs of 40 pixels each makes a page far taller than the view.
        StringBuilder html = new StringBuilder("<form><input name=q></form>");
        for (int i = 0; i < 120; i++) {
            html.append("<div id=d").append(i).append(" style='height:40px'>").append(i).append("</div>");
        }
        open("f.html", html.toString());
        // Clicks into a div, away from the input, so the keys go to the page rather than the text
        // field.
        click(mid("d5"), LEFT);
        int view = pilot.getViewDimension(new Dimension()).height;
        key(KeyEvent.VK_PAGE_DOWN);
        key(KeyEvent.VK_PAGE_DOWN);
        key(KeyEvent.VK_PAGE_DOWN);
        // Three Page Downs scroll exactly three view heights even though the page holds a form
        // control.
        assertEquals(3 * view, scroll().y);
        key(KeyEvent.VK_END);
        assertEquals(maxScrollY(), scroll().y);
        key(KeyEvent.VK_HOME);
        assertEquals(0, scroll().y);
    }

    @Test
    public void theSmoothHandlerScrollsToTheEndToo() throws Exception {
        // Set before open so that the new window uses the smooth handler.
        System.setProperty("ice.browser.scroll", "smooth");
        open("p.html", "<div style='height:700px'></div>");
        key(KeyEvent.VK_END);
        // Smooth scrolling moves in steps, so this polls every 100 ms, for about ten seconds at
        // most, until the end is reached.
        for (int i = 0; i < 100 && scroll().y < maxScrollY(); i++) {
            Thread.sleep(100);
        }
        // A page that could not scroll would make the next check pass with both values at 0.
        assertTrue(maxScrollY() > 0);
        assertEquals(maxScrollY(), scroll().y);
    }

    @Test
    public void aLeftDragSelectsHighlightedTextAndCtrlCCopiesIt() throws Exception {
        open("p.html", "<p><span id=s>First words to select</span> and more words</p>");
        Rectangle r = rect("s");
        // Drags along the span's middle row, from one pixel inside its left edge to one inside its
        // right edge.
        int y = r.y + r.height / 2;
        robot.mouseMove(r.x + 1, y);
        robot.mousePress(LEFT);
        // A small first move starts the drag before the long move to the end.
        move(new Point(r.x + 2, y));
        move(new Point(r.x + r.width - 1, y));
        robot.mouseRelease(LEFT);
        idle();
        assertEquals("First words to select", pilot.getSelectedText().trim());
        // A pixel near the top of the selected span must no longer be the white background,
        // showing the highlight.
        Color c = robot.getPixelColor(r.x + r.width / 2, r.y + 2);
        assertNotEquals(Color.white, c);

        key(KeyEvent.VK_CONTROL, KeyEvent.VK_C);
        // Ctrl+C must put exactly the selected text on the system clipboard as a string.
        Object clip = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(pilot.getSelectedText(), clip);
    }

    @Test
    public void aPageTakenOutAndShownAgainAtOnceKeepsOneLayoutThread() throws Exception {
        open("p.html", TEXT);
        final Container view = docView();
        // Reads the private thread field of the view's first child by reflection, to see which
        // layout thread is running.
        Field f = view.getComponent(0).getClass().getDeclaredField("thread");
        f.setAccessible(true);
        Thread old = (Thread)f.get(view.getComponent(0));
        // Removes and re-adds the view inside one event-queue task, so nothing else on that queue
        // runs between the two.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                Container parent = view.getParent();
                parent.remove(view);
                parent.add(view, BorderLayout.CENTER);
                parent.validate();
            }
        });
        // The old thread must end within a second while the panel's current thread is alive: one
        // running thread, not two or none.
        old.join(1000);
        assertFalse(old.isAlive());
        assertTrue(((Thread)f.get(view.getComponent(0))).isAlive());
    }

    @Test
    public void keypadPlusAndMinusLayThePageOutLargerAndSmaller() throws Exception {
        open("p.html", TEXT + TEXT);
        // Layout height before zooming; keypad plus must make it taller, then two minuses must
        // bring it below the start.
        int height = layout().getHeight();
        key(KeyEvent.VK_ADD);
        b.settle("main");
        assertTrue(layout().getHeight() > height);
        key(KeyEvent.VK_SUBTRACT);
        key(KeyEvent.VK_SUBTRACT);
        b.settle("main");
        assertTrue(layout().getHeight() < height);
    }

    @Test
    public void theStatusLineShowsTheLinkUnderThePointerAndAClickFollowsIt() throws Exception {
        b.file("two.html", "two");
        open("p.html", "<p>Go <a id=a href='two.html'>two</a></p>" + TEXT);
        // Hovering the link shows its URL; moving 20 pixels left, off the link, sets the status
        // line back to empty.
        move(mid("a"));
        move(at("a", -20, 0));
        assertEquals(Arrays.asList("main statusLine " + url("two.html"), "main statusLine "),
                b.events("statusLine"));
        click(mid("a"), LEFT);
        await("main location " + url("two.html"));
        // The link went with its page: the status line no longer shows it.
        List<String> status = b.events("statusLine");
        assertEquals("main statusLine ", status.get(status.size() - 1));
    }

    @Test
    public void aMiddleClickOpensANewWindowAndBaseTargetNamesOne() throws Exception {
        b.file("two.html", "two");
        open("p.html", "<base target=side><p><a id=a href='two.html'>two</a></p>");
        // The middle button opens the link in a new window named _blank1, even though base target
        // names side.
        click(mid("a"), InputEvent.BUTTON2_DOWN_MASK);
        await("_blank1 location " + url("two.html"));
        // Disposes every window except the main one before the left click.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != frame()) {
                frames[i].dispose();
            }
        }
        // A left click follows the base target and loads the link into a window named side.
        click(mid("a"), LEFT);
        await("side location " + url("two.html"));
    }

    @Test
    public void imageMapsFollowTheAreaUnderThePointerAndIsmapAddsThePoint() throws Exception {
        b.file("right.html", "r");
        b.file("is.html", "i");
        // Both images use the same 200 by 100 PNG; only the first one has the map.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("m.png"));
        String page = "<p><img id=m src=m.png width=200 height=100 usemap='#map'>"
                + "<a href=is.html><img id=i src=m.png width=200 height=100 ismap></a></p>"
                + "<map name=map><area id=l shape=rect coords='0,0,99,99' href=left.html>"
                + "<area id=r shape=circle coords='150,50,40' href=right.html>"
                + "<area shape=poly coords='160,0,199,0,199,30' href=poly.html></map>";
        open("p.html", page);
        // In map coordinates, (30,50) is in the left rectangle; (105,5) is in no area; (190,5) is
        // inside the triangle; and (150,60) is within radius 40 of the circle's centre (150,50).
        move(at("m", 30, 50));
        await("main statusLine " + url("left.html"));
        move(at("m", 105, 5));
        move(at("m", 190, 5));
        move(at("m", 150, 60));
        // Each area shows its href and leaving an area clears the status line, so the list
        // alternates between a URL and empty.
        assertEquals(Arrays.asList("main statusLine " + url("left.html"), "main statusLine ",
                "main statusLine " + url("poly.html"), "main statusLine ",
                "main statusLine " + url("right.html")), b.events("statusLine"));
        // The last DOM event is a mouseover of area r, so the area, not the image, is the target.
        assertEquals("mouseover r", dom.get(dom.size() - 1));
        click(at("m", 150, 60), LEFT);
        await("main location " + url("right.html"));

        open("p.html", page);
        // Clicking the ismap image inside a link appends the point within the image, ?30,40, to
        // the link's URL.
        click(at("i", 30, 40), LEFT);
        await("main location " + url("is.html") + "?30,40");
    }

    @Test
    public void tabShiftTabAccesskeyAndSpaceMoveTheFocusAndFollowLinks() throws Exception {
        b.file("three.html", "3");
        open("p.html", "<p><a id=a href=two.html>two</a> <input id=i> "
                + "<a id=k href=three.html accesskey=k>three</a></p>");
        // Tab follows document order, link a then input i; focusing the input also gives keyboard
        // focus to the real TextField.
        key(KeyEvent.VK_TAB);
        assertEquals("a", ((DElement)focused()).getAttribute("id"));
        key(KeyEvent.VK_TAB);
        assertEquals("i", ((DElement)focused()).getAttribute("id"));
        assertTrue(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof TextField);
        // The typed x reaches the input's value.
        key(KeyEvent.VK_X);
        assertEquals("x", ((DInputElement)focused()).getValue());
        key(KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
        assertEquals("a", ((DElement)focused()).getAttribute("id"));
        // Alt+K uses accesskey k to focus link k, and Space then follows the focused link.
        key(KeyEvent.VK_ALT, KeyEvent.VK_K);
        assertEquals("k", ((DElement)focused()).getAttribute("id"));
        key(KeyEvent.VK_SPACE);
        await("main location " + url("three.html"));
    }

    @Test
    public void theFocusStaysWhereItWasWhenAHandlerChangesThePage() throws Exception {
        open("p.html", "<p><a id=a href=two.html>two</a> <input type=button id=b value=B "
                + "onfocus=\"document.title+='f'\"> <a id=c href=three.html>three</a></p>");
        // Two Tabs land on the button, whose onfocus appends f to the title.
        key(KeyEvent.VK_TAB);
        key(KeyEvent.VK_TAB);
        assertEquals("f", frame().getTitle());
        // After the change settles, one more Tab must move from the button to c rather than
        // restart. The title must still be just f, so the button was focused only once.
        b.settle("main");
        key(KeyEvent.VK_TAB);
        assertEquals("c", ((DElement)focused()).getAttribute("id"));
        assertEquals("f", frame().getTitle());
    }

    @Test
    public void tabMarksTheFocusedLinkWithAnOutline() throws Exception {
        open("p.html", "<p><a id=a href=two.html>two</a></p>");
        key(KeyEvent.VK_TAB);
        Rectangle r = rect("a");
        int black = 0;
        // Captures the area around the link, retrying up to 20 times with an idle between tries,
        // until at least 10 pure black pixels are seen; these are taken as the outline.
        for (int i = 0; i < 20 && black < 10; i++, idle()) {
            BufferedImage im = robot.createScreenCapture(new Rectangle(r.x - 3, r.y - 3, r.width + 6, 30));
            black = 0;
            for (int x = 0; x < im.getWidth(); x++) {
                for (int y = 0; y < im.getHeight(); y++) {
                    // Masks off alpha so only the RGB value decides whether a pixel is black.
                    black += (im.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
                }
            }
        }
        assertTrue("outline pixels: " + black, black >= 10);
    }

    @Test
    public void mouseEventsGoToTheElementUnderThePointerInOrder() throws Exception {
        open("p.html", "<p id=p>Some plain text here <a id=a href='#'>link</a></p>");
        // Moves over the paragraph, onto the link and clicks it, then presses on the link and
        // drags back to the paragraph before releasing.
        move(at("p", 5, 5));
        move(mid("a"));
        click(mid("a"), LEFT);
        robot.mousePress(LEFT);
        robot.mouseMove(at("p", 5, 5).x, at("p", 5, 5).y);
        robot.mouseRelease(LEFT);
        idle();
        // mouseup goes to p, where the button was released, and no second click is recorded
        // because press and release were on different elements.
        assertEquals(Arrays.asList("mouseover p", "mouseout p", "mouseover a", "mousedown a",
                "mouseup a", "click a", "mousedown a", "mouseout a", "mouseover p", "mouseup p"), dom);
    }
}

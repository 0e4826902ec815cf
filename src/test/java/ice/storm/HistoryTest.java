/*
 * Runs the same history rules against both managers, whose class names the Parameterized runner
 * passes to the constructor. Each case builds a Fixture in a temporary folder with three pages,
 * loads them into the "main" viewport, and drives goBack, goForward and reload. It then compares
 * what the viewport's pilot shows with the lists the manager keeps. Navigation ends
 * asynchronously, so the helpers count load-end events before a call and wait for exactly one
 * more.
 */
package ice.storm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** The rules of both history managers, kept from the pages that StormBase loads. */
@RunWith(Parameterized.class)
public class HistoryTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each name becomes one run of every test and, through {0}, part of the test names.
        return Arrays.asList(new Object[][] {{"ice.storm.SimpleHistoryManager"}, {"ice.storm.PseudoHistoryManager"}});
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final String manager;
    private Fixture f;
    private HistoryManager history;
    private String a, b, c;

    public HistoryTest(String manager) {
        this.manager = manager;
    }

    @Before
    public void pages() throws Exception {
        f = new Fixture(dir.getRoot(), manager);
        history = f.base.getHistoryManager();
        // Proves the name reached StormBase, so each run really exercises the named class and not
        // a default manager.
        assertEquals(manager, history.getClass().getName());
        a = f.page("a", "A");
        b = f.page("b", "B");
        c = f.page("c", "C");
    }

    @After
    public void closeWindows() {
        Fixture.closeAllFrames();
    }

    private void back() throws InterruptedException {
        // The count is taken before the call, so the wait is for the end this navigation adds and
        // not one left from an earlier load.
        int n = f.ends();
        history.goBack("main");
        f.awaitEnds(n + 1);
    }

    private void forward() throws InterruptedException {
        int n = f.ends();
        history.goForward("main");
        f.awaitEnds(n + 1);
    }

    private String shown() {
        // Reads what the pilot actually shows, which the assertions keep apart from what the
        // manager reports.
        return f.base.findViewportByName("main").getPilot().getCurrentLocation();
    }

    @Test
    public void backAndForwardShowThePagesSeen() throws Exception {
        f.load(a, "main");
        f.load(b, "main");
        f.load(c, "main");
        back();
        assertEquals(b, shown());
        back();
        assertEquals(a, shown());
        assertFalse(history.canGoBack("main"));
        forward();
        assertEquals(b, shown());
        assertEquals(b, history.getCurrentLocation("main"));
        // After loading a, b, c and going back twice then forward once, only a lies behind and
        // only c ahead.
        assertArrayEquals(new String[] {a}, history.getBackHistory("main"));
        assertArrayEquals(new String[] {c}, history.getForwardHistory("main"));
        forward();
        assertEquals(c, shown());
        assertFalse(history.canGoForward("main"));
    }

    @Test
    public void reloadShowsTheCurrentPageAgainAndKeepsTheHistory() throws Exception {
        f.load(a, "main");
        f.load(b, "main");
        int n = f.ends();
        history.reload("main");
        f.awaitEnds(n + 1);
        // Reload ends with a load of b, the current page, and leaves both lists as they were.
        assertEquals("main contentLoading end " + b, f.events.get(f.events.size() - 1));
        assertArrayEquals(new String[] {a}, history.getBackHistory("main"));
        assertFalse(history.canGoForward("main"));
        // A frame's page too.
        f.base.findViewportByName("main").addChild(new Viewport("frame"));
        f.load(c, "frame");
        n = f.ends();
        // The frame is reloaded by its viewport id, not its name.
        history.reload(f.base.findViewportByName("frame").getId());
        f.awaitEnds(n + 1);
        assertEquals("frame contentLoading end " + c, f.events.get(f.events.size() - 1));
    }

    @Test
    public void historyIsCulledToItsSizeLimit() throws Exception {
        // Six loads leave p5 current and p0 to p4 behind; culling to three drops the oldest first,
        // keeping p2, p3 and p4.
        history.backHistorySize = 3;
        String[] p = new String[6];
        for (int i = 0; i < p.length; i++) {
            p[i] = f.page("p" + i, "P" + i);
            f.load(p[i], "main");
        }
        assertArrayEquals(new String[] {p[2], p[3], p[4]}, history.getBackHistory("main"));
    }

    @Test
    public void aNewNavigationClearsTheForwardHistory() throws Exception {
        f.load(a, "main");
        f.load(b, "main");
        back();
        assertTrue(history.canGoForward("main"));
        // Loading c while b is ahead drops b, so the back list is just a and one step back shows
        // a.
        f.load(c, "main");
        assertFalse(history.canGoForward("main"));
        back();
        assertEquals(a, shown());
    }
}

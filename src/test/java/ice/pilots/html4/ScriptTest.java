/*
 * Drives page scripts through a real window. Each test opens a small HTML page in a Browser rooted
 * in a fresh temporary folder and lets a script or handler change the document or its title. It
 * then checks the DOM, the recorded title events, the count of ended loads or the screen. The
 * title is the main channel back from a script, so awaitTitle polls the recorded events for it.
 * Clicks come either from java.awt.Robot moving the real pointer over an element's box, or from
 * DAnchorElement.click. Tests are skipped without a display, and all windows are closed after each
 * one.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Page scripts, run by the start's own settings: the ECMAScript scripter they name. */
public class ScriptTest {
    /**
     * A new folder is created for every test and used as the Browser's root, so files written by
     * one test do not show up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in browser() before each test; every test opens pages and reads recorded events through
     * it.
     */
    private Browser b;

    @Before
    public void browser() {
        // Robot and on-screen windows need a display, so without one the test is skipped rather
        // than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        b = new Browser(tmp.getRoot());
    }

    @After
    public void closeWindows() {
        // JUnit runs this after every test, even a failed one, so the next test starts with no
        // windows left open.
        Browser.closeAllFrames();
    }

    private static DDocument doc(ThePilot pilot) {
        // The cast lets the tests walk DNode children and look up the D-typed element classes.
        return (DDocument)pilot.getDocument();
    }

    /** Waits for the window title to become title. */
    private void awaitTitle(String title) throws InterruptedException {
        // Polls every 50 ms for up to 100 tries, about five seconds, and stops early once an event
        // for exactly this title is recorded; without a match it falls through to the assertion.
        for (int i = 0; i < 100 && b.events("main title " + title).isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<String> titles = b.events("main title");
        // Only the latest title counts: a later title event makes this fail even if the expected
        // one came earlier. The prefix is cut off, so "main title js" compares as "js".
        assertEquals(title, titles.get(titles.size() - 1).substring("main title ".length()));
    }

    /** Clicks the element with the mouse, as a user does. */
    private static void click(ThePilot pilot, String id) throws Exception {
        Rectangle r = new Rectangle();
        // Fills r with the element's box in view coordinates; they are added to the view's screen
        // origin below.
        pilot.getView().findBoundingBox((DNode)doc(pilot).getElementById(id), r);
        Point p = ((Component)Browser.layout(pilot).view).getLocationOnScreen();
        Robot robot = new Robot();
        // Aims 2 pixels in from the left edge at half the height, so even a short one-word link is
        // hit.
        robot.mouseMove(p.x + r.x + 2, p.y + r.y + r.height / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits until the press and release have been processed before the caller checks what the
        // handler did.
        robot.waitForIdle();
    }

    @Test
    public void documentWriteLandsWhereTheScriptStood() throws Exception {
        // The script stands between the texts a and c, so the markup it writes must be parsed in
        // at exactly that point.
        ThePilot pilot = b.open("w.html", "<p id=p>a<script>document.write(\"<b>bold</b>\")</script>c");
        StringBuffer seen = new StringBuffer();
        // Walks the paragraph's children through their next links, listing name:text for each; the
        // SCRIPT element stays in the tree with its source as its text.
        for (DNode n = ((DNode)doc(pilot).getElementById("p")).getFirstDChild(); n != null; n = n.next) {
            seen.append(n.getNodeName()).append(':').append(n.getTextContent()).append(' ');
        }
        assertEquals("#text:a SCRIPT:document.write(\"<b>bold</b>\") B:bold #text:c ", seen.toString());
    }

    @Test
    public void anOnclickHandlerSeesTheEventAndItsFalseKeepsThePage() throws Exception {
        ThePilot pilot = b.open("c.html", "<p><a id=a href=x.html onclick=\"document.title = "
                + "event.type + (event.clientX > 0) + (window.event == event); return false\">link</a>");
        click(pilot, "a");
        awaitTitle("clicktruetrue");
        // Gives a navigation to x.html time to start; the ended-load count must still be 1, the
        // page itself, so return false kept the page.
        Thread.sleep(500);
        assertEquals(1, b.ends());
    }

    @Test
    public void anEventGivenATypeOfItsOwnReadsThatType() throws Exception {
        // initEvent renames the event to mine, and the title shows that both its type and its
        // string form follow the new name.
        ThePilot pilot = b.open("e.html", "<a id=a href=x.html onclick=\"event.initEvent('mine', true, true);"
                + " document.title = event.type + event; return false\">x</a>");
        ((DAnchorElement)doc(pilot).getElementById("a")).click();
        awaitTitle("mine[event mine]");
    }

    @Test
    public void windowOnloadSetBeforeTheBodyReadsBackAndRunsAndBodyOnloadRuns() throws Exception {
        // The handler is assigned in the head before any body exists. early records that reading
        // onload back gives non-null, and by load time the handler can read it and must run with
        // this as the window.
        b.open("w.html", "<head><script>window.onload = function () { document.title = 'w' + early"
                + " + (this == window) }; var early = onload != null</script></head><body>");
        awaitTitle("wtruetrue");
        // A second page in the same window covers the body attribute form, whose handler must also
        // run with this bound to the window.
        b.open("b.html", "<body onload=\"document.title = 'b' + (this == window)\">");
        awaitTitle("btrue");
    }

    @Test
    public void newOptionGoesIntoASelectAndAllTagsCountsParagraphs() throws Exception {
        // The appended new Option('t', 'v') becomes the select's second option, and
        // document.all.tags('p') must count both paragraphs, giving a title of 2.
        ThePilot pilot = b.open("o.html", "<p><select id=s><option>a</select><p><script>"
                + "document.getElementById('s').appendChild(new Option('t', 'v'));"
                + "document.title = document.all.tags('p').length</script>");
        // Index 1 is the appended option, following the original option a.
        DOptionElement option = ((DSelectElement)doc(pilot).getElementById("s")).getDOption(1);
        assertEquals("t v", option.getLabelOrText() + " " + option.getAttribute("value"));
        awaitTitle("2");
    }

    @Test
    public void anAnchorsMembersAreThoseDAnchorElementGives() throws Exception {
        // The title lists the last eight characters of the resolved href, then hostname, pathname
        // and search. The expected value shows those three read as empty strings for this file
        // page. The script then assigns href and search.
        ThePilot pilot = b.open("a.html", "<a id=a href='x.html?q'>x</a><script>var a = document.all.a;"
                + "document.title = [a.href.substring(a.href.length - 8), a.hostname, a.pathname, a.search];"
                + "a.href = 'y.html'; a.search = '?s';</script>");
        awaitTitle("x.html?q,,,");
        assertEquals("y.html", ((DElement)doc(pilot).getElementById("a")).getAttribute(46));
    }

    @Test
    public void aJavascriptLinkRunsInThePage() throws Exception {
        // n is a page global, so the javascript: URL must run in the page's own scope to see it.
        ThePilot pilot = b.open("j.html", "<script>var n = 'js';</script><a id=a href=\"javascript:"
                + "document.title = n\">x</a>");
        ((DAnchorElement)doc(pilot).getElementById("a")).click();
        awaitTitle("js");
    }

    @Test
    public void aChangeAfterLoadIsLaidOutAndPainted() throws Exception {
        // After load, the handler shortens the target paragraph's text and sets its style to red.
        ThePilot pilot = b.open("d.html", "<span id=s onclick=\"var t = document.getElementById('t');"
                + " t.firstChild.nodeValue = 'TEXT2'; t.setAttribute('style', 'color: red')\">x</span>"
                + "<p id=t>STYLED TARGET");
        Rectangle r = new Rectangle();
        DNode t = (DNode)doc(pilot).getElementById("t");
        // Width of the text before the click, kept to compare with the width after it.
        pilot.getView().findBoundingBox(t.getFirstDChild(), r);
        int before = r.width;
        click(pilot, "s");
        // Lets the main window finish the work the click started before measuring again.
        b.settle("main");
        pilot.getView().findBoundingBox(t.getFirstDChild(), r);
        // TEXT2 is shorter than STYLED TARGET, so a fresh layout must give a narrower text box.
        assertTrue(r.width + " of " + before, r.width < before);
        Point p = ((Component)Browser.layout(pilot).view).getLocationOnScreen();
        int red = 0;
        // Samples pixels along the middle row of the text; at least one exactly red pixel shows
        // the new colour was painted, not only set.
        for (int x = r.x; x < r.x + r.width; x++) {
            red += new Robot().getPixelColor(p.x + x, p.y + r.y + r.height / 2).equals(Color.red) ? 1 : 0;
        }
        assertTrue(red > 0);
    }

    // the rules the jobs rest on

    @Test
    public void aHandlerSetByScriptRunsWithTheEventAndOnlyFalseCancels() throws Exception {
        // y.html exists so that link t can really load.
        b.file("y.html", "y");
        // Link a gets its handler from script, and that handler returns false. Link t's onclick
        // returns 0, which is false-like in ECMAScript but not false itself.
        ThePilot pilot = b.open("h.html", "<a id=a href=x.html>x</a><a id=t href=y.html onclick='return 0'>"
                + "y</a><script>var a = document.all.a; a.onclick = function (e) { document.title ="
                + " (this == a) + e.type; return false }</script>");
        ((DAnchorElement)doc(pilot).getElementById("a")).click();
        // The handler ran with this as the element and received the event as its argument e.
        awaitTitle("trueclick");
        ((DAnchorElement)doc(pilot).getElementById("t")).click();
        // Two ended loads, the page and y.html, show that return 0 did not cancel link t.
        b.awaitEnds(2);
        // Only the last six characters are compared, because the location is a full file URL
        // inside the temporary folder.
        assertEquals("y.html", pilot.getCurrentLocation().substring(pilot.getCurrentLocation().length() - 6));
    }

    @Test
    public void aJavascriptRefreshRunsInThePage() throws Exception {
        // A zero-delay refresh to a javascript: URL must run the script in the page and set the
        // title.
        b.open("r.html", "<meta http-equiv=refresh content=\"0; url=javascript:document.title='r'\">");
        awaitTitle("r");
    }

    @Test
    public void onlyTheNamesOfTheScripterRunScripts() throws Exception {
        // Three scripts with language javascript, VBScript and JScript each append one letter. The
        // title jJ shows the VBScript one was skipped and the other two ran in document order.
        b.open("l.html", "<script language=javascript>document.title += 'j';</script><script language="
                + "VBScript>document.title += 'v';</script><script language=JScript>document.title += 'J';</script>");
        awaitTitle("jJ");
    }
}

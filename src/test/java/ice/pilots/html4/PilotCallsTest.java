/*
 * Runs ThePilot's public calls against pages from a local HTTP server, with this class acting as
 * its handler. The calls cover page info and URLs, layout sizes, encodings and charset aliases,
 * persistent event listeners and refresh. start builds a fresh server and Browser for each test
 * and skips the test on a headless machine. stop undoes every change to global state, meaning the
 * system properties, the base font size and the shared encoding table, so the tests do not depend
 * on their order.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** ThePilot's public calls on pages served over HTTP from this machine. */
public class PilotCallsTest implements HttpHandler {
    /**
     * Non-ASCII text that reads back equal only when the page's windows-1251 bytes are decoded as
     * windows-1251.
     */
    private static final String HELLO = "\u041f\u0440\u0438\u0432\u0435\u0442";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private Browser browser;
    /**
     * Filled by the listener in the persistent-listener test, and JUnit's new instance per test
     * gives each test an empty list.
     */
    private final List<String> heard = new ArrayList<String>();

    /** Serves "/TYPE/NAME" as a page in windows-1251 with Content-Type TYPE ("_" for "/"). */
    public void handle(HttpExchange ex) throws IOException {
        // For '/text_html;charset=cyr/c.html' parts is '', 'text_html;charset=cyr' and 'c.html',
        // which gives the Content-Type 'text/html;charset=cyr'.
        String[] parts = ex.getRequestURI().getPath().split("/");
        ex.getResponseHeaders().set("Content-Type", parts[1].replace('_', '/'));
        ex.getResponseHeaders().set("X-Note", "hello");
        // The body is always windows-1251 whatever the header says, so whether HELLO reads back
        // shows which charset the pilot used. The BASE makes every page's base location /sub/.
        byte[] body = ("<title>" + parts[2] + "</title><base href=\"/sub/\"><p>" + HELLO + " "
                       + parts[2]).getBytes("windows-1251");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Before
    public void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        server = Browser.serve(this);
        base = Browser.base(server);
        browser = new Browser(tmp.getRoot());
    }

    @After
    public void stop() {
        // server is null when the assumption in start skipped the test.
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("ice.pilots.html4.baseFontSize");
        System.clearProperty("ice.pilots.html4.imageAnimation");
        FontCache.setBaseFontSize(10);
        // The encoding table is static, so an alias left in it would reach later tests.
        ThePilot.getEncodingHashtable().remove("cyr");
        Browser.closeAllFrames();
    }

    private ThePilot load(String path) throws Exception {
        return browser.load(base + path, "main");
    }

    private static String text(ThePilot pilot) {
        return ((Element)pilot.getDocument().getElementsByTagName("p").item(0)).getFirstChild().getNodeValue();
    }

    @Test
    public void theCallsTellOfTheShownPage() throws Exception {
        ThePilot pilot = load("/text_html;charset=windows-1251/a.html");
        assertEquals(HELLO + " a.html", text(pilot));
        // The charset from the Content-Type header becomes the document's input encoding.
        assertEquals("windows-1251", ((DDocument)pilot.getDocument()).getInputEncoding());
        // The server sent X-Note, so the lookup by lower-case name shows header names match
        // regardless of case.
        assertEquals("hello", pilot.getPageInfo("x-note"));
        assertEquals("text/html;charset=windows-1251", pilot.getPageInfo("content-type"));
        assertEquals(base + "/text_html;charset=windows-1251/a.html",
                     pilot.getCurrentLocationURL().toExternalForm());
        // The BASE href '/sub/' resolves against the server root.
        assertEquals(base + "/sub/", pilot.getBaseLocation().toExternalForm());
        CSSLayout layout = Browser.layout(pilot);
        Dimension doc = pilot.getDocumentDimension(new Dimension());
        // The document dimension is the laid-out size, and the view must hold it while being
        // strictly taller for this short page.
        assertEquals(new Dimension(layout.getWidth(), layout.getHeight()), doc);
        assertTrue(doc.height > 0);
        Dimension view = pilot.getViewDimension(new Dimension());
        assertTrue(view.width >= doc.width && view.height > doc.height);
        assertEquals(Color.red, ThePilot.getColorHashtable().get("red"));
    }

    @Test
    public void aPageWithoutCharsetIsReadInTheSetEncodingAndAliasesNameCharsets() throws Exception {
        ThePilot pilot = load("/text_html/a.html");
        // With no charset given, the windows-1251 bytes are decoded some other way, so the text
        // differs.
        assertFalse(text(pilot).startsWith(HELLO));
        // The encoding set here applies to the next load, b.html.
        pilot.setEncoding("windows-1251");
        assertEquals("windows-1251", pilot.getEncoding());
        assertEquals(HELLO + " b.html", text(load("/text_html/b.html")));
        pilot.setEncoding(null);
        // With the pilot's own encoding cleared, the alias table maps the header's charset name
        // cyr to windows-1251.
        ThePilot.getEncodingHashtable().put("cyr", "windows-1251");
        assertEquals(HELLO + " c.html", text(load("/text_html;charset=cyr/c.html")));
    }

    @Test
    public void persistentListenersStayAcrossLoadsUntilRemoved() throws Exception {
        ThePilot pilot = load("/text_html/a.html");
        EventListener listener = new EventListener() {
            public void handleEvent(Event e) {
                heard.add(e.getType() + " " + ((DNode)e.getTarget()).doc.getTitle());
            }
        };
        // The load listener is registered for capture and the click listener for bubbling.
        // a.html's load came before either, so it is never heard.
        pilot.addPersistentDOMEventListener("load", listener, true);
        pilot.addPersistentDOMEventListener("click", listener, false);
        load("/text_html/b.html");
        click(pilot);
        pilot.removePersistentDOMEventListener("load", listener, true);
        pilot.removePersistentDOMEventListener("click", listener, false);
        load("/text_html/c.html");
        click(pilot);
        // c.html's load and click came after removal, so only b.html's two events remain.
        assertEquals("[load b.html, click b.html]", heard.toString());
    }

    private static void click(ThePilot pilot) {
        DDocument doc = (DDocument)pilot.getDocument();
        DOMEvent click = new DOMEvent(1, doc.getDBody());
        // canBubble lets the click aimed at the body reach the bubble-phase persistent listener.
        click.canBubble = true;
        doc.dispatchEvent(click);
    }

    @Test
    public void refreshReadsTheDisplayPropertiesAndLaysThePageOutAgain() throws Exception {
        ThePilot pilot = load("/text_html/a.html");
        CSSLayout layout = Browser.layout(pilot);
        int height = layout.getHeight();
        pilot.stopImageAnimation();
        // stopImageAnimation turns animation off on the layout directly.
        assertFalse(layout.animateImages);
        System.setProperty("ice.pilots.html4.baseFontSize", "30");
        // refresh rereads the properties. Font size 30 makes the laid-out page taller once it
        // settles, and with imageAnimation unset animation comes back on.
        pilot.refresh();
        browser.settle("main");
        assertTrue(layout.getHeight() > height);
        assertTrue(layout.animateImages);
        System.setProperty("ice.pilots.html4.imageAnimation", "false");
        // No settle is needed here, because animateImages is already false when refresh returns.
        pilot.refresh();
        assertFalse(layout.animateImages);
    }
}

/*
 * Fills in, submits, resets and revisits HTML forms in a real window, using java.awt.Robot mouse
 * clicks and keystrokes. The test class is itself the HttpHandler of a server started before each
 * test. /form returns the page set by open, and /echo records the request line (plus the content
 * type and body for a POST) in got and wakes waiters. Any other path gets a 404. Tests compare
 * got(n) against exact expected strings, and after each test the server stops, two JVM-wide
 * properties are cleared and all frames close.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextComponent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Forms as a user fills them in, with real mouse and keys, sent to a server on this machine that
 * records what it got at /echo: "METHOD path?query", and for a POST its content type and body.
 */
public class FormTest implements HttpHandler {
    /**
     * Shared form body without the opening form tag, which each test adds with its own action,
     * method and enctype. Initially c1 and r1 are checked, the first option is selected, h is
     * hidden and the textarea holds "line"; the No submit button is never clicked, so its name
     * must never appear in sent data.
     */
    static final String FIELDS = "<input id=t name=t>"
            + "<input id=p type=password name=p>"
            + "<input id=c1 type=checkbox name=c value=a checked><input id=c2 type=checkbox name=c value=b>"
            + "<input id=r1 type=radio name=r value=x checked><input id=r2 type=radio name=r value=y>"
            + "<select id=s name=s><option>one<option value=2>two<option>three</select>"
            + "<input type=hidden name=h value=hid><textarea id=a name=a>line</textarea>"
            + "<input id=go type=submit name=go value=Send><input type=submit name=no value=No>"
            + "<input id=rs type=reset></form>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * HTML served at /form; it has to be set before the browser asks for it.
     */
    private String page;
    /**
     * Requests seen at /echo, in arrival order; handle runs on server threads, so every access
     * locks the list and each addition notifies got(n).
     */
    private final List<String> got = new ArrayList<String>();
    private Browser b;
    private ThePilot pilot;
    private Robot robot;

    public void handle(HttpExchange ex) throws IOException {
        String request = ex.getRequestMethod() + " " + ex.getRequestURI();
        // The default body is the current page; for /echo it becomes a paragraph with id got that
        // shows the recorded request.
        byte[] body = page.getBytes("UTF-8");
        // Paths starting with /echo are recorded, exactly /form is served, and anything else, such
        // as an image's /none, gets 404 with no body (length -1).
        if (!ex.getRequestURI().getPath().startsWith("/echo")) {
            if (!ex.getRequestURI().getPath().equals("/form")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } else {
            if (ex.getRequestMethod().equals("POST")) {
                // The POST body is decoded as UTF-8 and joined after the Content-Type header, one
                // per line, the layout the expected strings use.
                request += "\n" + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                           + new String(readAll(ex.getRequestBody()), "UTF-8");
            }
            body = ("<p id=got>" + request).getBytes("UTF-8");
            synchronized (got) {
                got.add(request);
                got.notifyAll();
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The length is counted in bytes, not characters, because the body may hold non-ASCII
        // text.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Reads in 4096-byte chunks until end of stream and returns everything as one array; the
     * stream is left open.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Before
    public void start() throws Exception {
        // A skipped test never creates the server, which is why stop checks server for null.
        assumeFalse(GraphicsEnvironment.isHeadless());
        server = Browser.serve(this);
        base = Browser.base(server);
        robot = new Robot();
        // A 20 ms pause after every Robot event gives AWT time to deliver each key and click in
        // order.
        robot.setAutoDelay(20);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        // These properties are global to the JVM, so clearing them keeps a setting made in one
        // test out of the next.
        System.clearProperty("ice.storm.historyManager");
        System.clearProperty("ice.storm.scripter.ECMAScript.enabled");
        Browser.closeAllFrames();
    }

    /** Serves html as /form and shows it in a new browser's "main". */
    private void open(String html) throws Exception {
        page = html;
        b = new Browser(tmp.getRoot());
        pilot = b.load(base + "/form", "main");
        // Lets the event queue drain so the form's controls exist before tests look them up.
        robot.waitForIdle();
    }

    private DElement el(String id) {
        return (DElement)pilot.getDocument().getElementById(id);
    }

    private DFormElement form() {
        return (DFormElement)pilot.getDocument().getElementsByTagName("form").item(0);
    }

    /** The AWT control of the element with id. */
    private Component control(String id) {
        // Searches only the view's first child, the panel that holds the controls, and matches
        // each ObjectPainter by its box's DOM node, compared by identity with el(id).
        Container panel = (Container)((Container)Browser.layout(pilot).view).getComponent(0);
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component c = panel.getComponent(i);
            if (c instanceof ObjectPainter && ((ObjectPainter)c).getBox().getNode() == el(id)) {
                return c;
            }
        }
        throw new AssertionError("no control for " + id);
    }

    private String text(String id) {
        return ((TextComponent)control(id)).getText();
    }

    private boolean checked(String id) {
        return ((Checkbox)control(id)).getState();
    }

    private void idle() {
        Browser.idle(robot);
    }

    private void click(String id) {
        Component c = control(id);
        Point p = c.getLocationOnScreen();
        // Aims at most 8 px in from the left edge and at half height; a 100 px field is clicked at
        // x+8, a 10 px checkbox at x+5.
        click(new Point(p.x + Math.min(8, c.getWidth() / 2), p.y + c.getHeight() / 2));
    }

    private void click(Point p) {
        robot.mouseMove(p.x, p.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        idle();
    }

    private void key(int... codes) {
        Browser.key(robot, codes);
    }

    /** Types lowercase letters, digits, space, '.', '/' and '-'. */
    private void type(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters map to their uppercase char, which equals VK_A to VK_Z, and digits and space
            // already equal their key codes; shift is never pressed, so only lowercase text can be
            // produced. "/tmp" presses VK_SLASH, then T, M and P.
            int code = c == '.' ? KeyEvent.VK_PERIOD : c == '/' ? KeyEvent.VK_SLASH
                       : c == '-' ? KeyEvent.VK_MINUS : Character.toUpperCase(c);
            robot.keyPress(code);
            robot.keyRelease(code);
        }
        idle();
    }

    /** The requests the server got, once it has n of them (or after 10 s). */
    private List<String> got(int n) throws InterruptedException {
        // Waits in 100 ms steps until n requests have arrived or 10 s have passed, then returns a
        // copy made under the lock. A timeout shows up as a shorter list, and n = 0 returns at
        // once.
        long end = System.currentTimeMillis() + 10000;
        synchronized (got) {
            while (got.size() < n && System.currentTimeMillis() < end) {
                got.wait(100);
            }
            return new ArrayList<String>(got);
        }
    }

    /** Fills in the FIELDS form: text, password, second box, second radio and option "two". */
    private void fillIn() {
        click("t");
        type("bo b");
        click("p");
        type("pw1");
        // Clicking c2 checks it while c1 stays checked; clicking r2 unchecks r1 because both are
        // named r.
        click("c2");
        click("r2");
        // Tab from r2 reaches the select, and Down picks option "two", whose value is 2.
        key(KeyEvent.VK_TAB);
        key(KeyEvent.VK_DOWN);
    }

    @Test
    public void aFormFilledInAndSentWithItsButtonByGetSendsTheSuccessfulControls() throws Exception {
        // The action's own query old=1 must disappear: a GET replaces it with the form data.
        open("<form action='/echo?old=1' method=get>" + FIELDS);
        fillIn();
        click("go");
        // Order follows the document: both checked c values, r=y, s sent as its value attribute 2,
        // the hidden field, the textarea and only the clicked go=Send.
        assertEquals(Arrays.asList("GET /echo?t=bo+b&p=pw1&c=a&c=b&r=y&s=2&h=hid&a=line&go=Send"), got(1));
        b.awaitEnds(2);
        // The echo page, with its element got, must have replaced the form in main.
        assertTrue(b.settle("main").getDocument().getElementById("got") != null);
    }

    @Test
    public void enterInATextFieldPostsTheFormUrlencoded() throws Exception {
        open("<form action=/echo method=POST>" + FIELDS);
        fillIn();
        // Refocuses t and moves to its end so that "2" is appended, giving "bo b2".
        click("t");
        key(KeyEvent.VK_END);
        type("2");
        key(KeyEvent.VK_ENTER);
        // Enter in a text field submits with no button in the data, so go=Send is absent.
        assertEquals(Arrays.asList("POST /echo\napplication/x-www-form-urlencoded\n"
                + "t=bo+b2&p=pw1&c=a&c=b&r=y&s=2&h=hid&a=line"), got(1));
    }

    @Test
    public void aMultipartFormSendsItsFieldsAndFileAsParts() throws Exception {
        File file = tmp.newFile("up.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("file body".getBytes("UTF-8"));
        out.close();
        open("<form action=/echo method=post enctype='multipart/form-data'>"
             + "<input id=t name=t value=ann><input id=f type=file name=f>"
             + "<input type=checkbox name=c checked><input id=go type=submit></form>");
        click("f");
        // The path is typed into the file field's control.
        type(file.getPath());
        click("go");
        // Each part uses the fixed boundary AaB03x, CRLF line ends and a lowercase
        // content-disposition header. The file part has filename set to the path as typed and type
        // application/octet-stream, and the checked box with no value sends "on".
        String part = "--AaB03x\r\ncontent-disposition: form-data; name=";
        assertEquals(Arrays.asList("POST /echo\nmultipart/form-data; boundary=AaB03x\n"
                + part + "\"t\"\r\n\r\nann\r\n"
                + part + "\"f\"; filename=\"" + file.getPath() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nfile body\r\n"
                + part + "\"c\"\r\n\r\non\r\n--AaB03x--\r\n"), got(1));
    }

    @Test
    public void aMultipartFormSendsATextareasLineBreaksAsCrLf() throws Exception {
        open("<form action=/echo method=post enctype='multipart/form-data'>"
             + "<textarea id=a name=a></textarea><input id=go type=submit></form>");
        click("a");
        type("l1");
        // Enter inside the textarea adds a line break instead of submitting, and multipart sends
        // it as CRLF between l1 and l2.
        key(KeyEvent.VK_ENTER);
        type("l2");
        click("go");
        assertEquals(Arrays.asList("POST /echo\nmultipart/form-data; boundary=AaB03x\n--AaB03x\r\n"
                + "content-disposition: form-data; name=\"a\"\r\n\r\nl1\r\nl2\r\n--AaB03x--\r\n"), got(1));
    }

    @Test
    public void aLongTextFieldNamedLikeTheFileFieldGoesAsTextAndTheFileIsClosedOnceSent() throws Exception {
        File file = tmp.newFile("up.txt");
        // Builds 9000 'x' characters by replacing the NULs of a new char array.
        String text = new String(new char[9000]).replace('\0', 'x');
        open("<form action=/echo method=post enctype='multipart/form-data'>"
             + "<input id=t name=f><input id=f type=file name=f><input id=go type=submit></form>");
        ((DInputElement)el("t")).setValue(text);
        ((DInputElement)el("f")).setValue(file.getPath());
        // The values were set through the DOM rather than typed; idle lets the controls catch up
        // before the click.
        idle();
        click("go");
        String part = "--AaB03x\r\ncontent-disposition: form-data; name=\"f\"";
        // The text field named f is sent as a plain part before the file part of the same name,
        // and the empty file leaves nothing between its headers and the closing boundary.
        assertEquals(Arrays.asList("POST /echo\nmultipart/form-data; boundary=AaB03x\n" + part + "\r\n\r\n"
                + text + "\r\n" + part + "; filename=\"" + file.getPath() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\r\n--AaB03x--\r\n"), got(1));
        // Lists this process's open descriptors through /proc/self/fd, a Linux facility, and fails
        // if any of them still points at the uploaded file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalFile().equals(file.getCanonicalFile()));
        }
    }

    @Test
    public void aMissingFileToSendShowsItsErrorInTheStatusLine() throws Exception {
        open("<form action=/echo method=post enctype='multipart/form-data'>"
             + "<input id=f type=file name=f><input id=go type=submit></form>");
        click("f");
        type(tmp.getRoot().getPath() + "/none");
        click("go");
        // Exactly one statusLine event that names FileNotFoundException must be recorded.
        assertEquals(1, b.events("statusLine java.io.FileNotFoundException").size());
    }

    @Test
    public void resetPutsEveryControlBackToItsInitialValue() throws Exception {
        // Gives t the initial value "ann" by rewriting its tag in FIELDS.
        open("<form>" + FIELDS.replace("name=t>", "name=t value=ann>"));
        fillIn();
        click("a");
        type("x");
        // Unchecking c1 means reset must restore a checked box, not only clear the others.
        click("c1");
        click("rs");
        assertEquals(Arrays.asList("ann", "", "line"), Arrays.asList(text("t"), text("p"), text("a")));
        assertEquals(Arrays.asList(true, false, true, false),
                Arrays.asList(checked("c1"), checked("c2"), checked("r1"), checked("r2")));
        assertEquals(0, ((Choice)control("s")).getSelectedIndex());
        // With no submitter passed, no button name is sent. The empty password still sends "p=",
        // and s sends its option text "one" because that option has no value attribute.
        assertEquals("t=ann&p=&c=a&r=x&s=one&h=hid&a=line",
                form().urlencode(form().successfulControls(null, 0, 0)));
    }

    @Test
    public void tabWalksTheControlsAndSpaceClicksBoxesAndButtons() throws Exception {
        open("<form action=/echo><input id=t name=t><a id=l href=x>link</a><input id=c type=checkbox name=c>"
             + "<select id=s name=s><option>o</select><input id=d name=d disabled>"
             + "<textarea id=a name=a></textarea><input id=go type=submit name=go value=Go></form>");
        click("t");
        List<Component> seen = new ArrayList<Component>();
        // Records the focus owner after each of five Tabs. The first stop, after t, is compared
        // only with itself; then come c, s, the textarea and go, so the disabled d is skipped.
        for (int i = 0; i < 5; i++) {
            key(KeyEvent.VK_TAB);
            seen.add(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        }
        assertEquals(Arrays.asList(seen.get(0), control("c"), control("s"), control("a"), control("go")),
                seen);
        // Three Shift+Tab steps go back from go, through a and s, to c, and Space checks it.
        key(KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
        key(KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
        key(KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
        key(KeyEvent.VK_SPACE);
        assertTrue(checked("c"));
        // Three Tabs return to go and Space presses it. The empty t and a are still sent, and c
        // sends "on" because it has no value.
        key(KeyEvent.VK_TAB);
        key(KeyEvent.VK_TAB);
        key(KeyEvent.VK_TAB);
        key(KeyEvent.VK_SPACE);
        assertEquals(Arrays.asList("GET /echo?t=&c=on&s=o&a=&go=Go"), got(1));
    }

    @Test
    public void afterSubmittingAndGoingBackTheFormShowsWhatWasTypedAndThePostIsKept() throws Exception {
        // t2 comes after FIELDS' closing form tag, so it lies outside the form, yet its typed text
        // must still be shown again after going back.
        open("<form action=/echo method=post><input id=n1 type=radio name=n checked><input id=n2 type=radio name=n>"
             + FIELDS + "<p><input id=t2 name=t>");
        fillIn();
        click("t2");
        type("t2");
        click("a");
        type("x");
        click("go");
        got(1);
        b.awaitEnds(2);
        // Goes back to the form page and waits for that load; the controls must then show what was
        // typed and checked, not the initial values.
        b.base.getHistoryManager().goBack("main");
        b.awaitEnds(3);
        pilot = b.settle("main");
        idle();
        assertEquals(Arrays.asList("bo b", "t2", "linex"), Arrays.asList(text("t"), text("t2"), text("a")));
        assertEquals(Arrays.asList(true, true, false, true, true, false), Arrays.asList(checked("c1"),
                checked("c2"), checked("r1"), checked("r2"), checked("n1"), checked("n2")));
        assertEquals(1, ((Choice)control("s")).getSelectedIndex());
        // Going forward repeats the POST, so the server must see a second, identical request.
        b.base.getHistoryManager().goForward("main");
        List<String> requests = got(2);
        assertEquals(2, requests.size());
        assertEquals(requests.get(0), requests.get(1));
    }

    // The rules

    @Test
    public void onlySuccessfulControlsAreSentAndAnImageSendsThePointClicked() throws Exception {
        // Only c, the selected options of m, the textarea and the clicked image are sent. The
        // disabled, unnamed and unchecked inputs, the reset, button and unclicked submit, the
        // empty file, an unselected multiple select and a disabled select send nothing.
        open("<form action=/echo><input name=t value='a b' disabled><input value=unnamed>"
             + "<input type=checkbox name=c checked><input type=checkbox name=u>"
             + "<input type=reset name=rs value=R><input type=button name=bt value=B>"
             + "<input type=submit name=go value=Go><input type=file name=f>"
             + "<select name=m multiple><option selected>1<option>2<option selected value=three>3</select>"
             + "<select name=n multiple><option>1</select><select name=d disabled><option>1</select>"
             + "<textarea name=a>x\ny</textarea>"
             + "<br><input id=img type=image name=img src=/none width=20 height=20></form>");
        Point p = new Point();
        // Adds the image's layout position to the panel's screen origin and clicks 3 px right and
        // 4 px down from its corner; the form must send that as img.x=3 and img.y=4.
        CSSBox box = Browser.layout(pilot).createBox(el("img"));
        box.findAbsolutePosition(p);
        Point panel = ((Container)Browser.layout(pilot).view).getComponent(0).getLocationOnScreen();
        click(new Point(panel.x + p.x + 3, panel.y + p.y + 4));
        // The textarea's single line break is sent as %0D%0A.
        assertEquals(Arrays.asList("GET /echo?c=on&m=1&m=three&a=x%0D%0Ay&img.x=3&img.y=4"), got(1));
    }

    @Test
    public void aPickInAMultipleSelectLeavesJustThatOptionSelected() throws Exception {
        // Tab from t reaches the multiple select, and each Down moves the pick, leaving only m3
        // selected although m1 started selected.
        open("<form action=/echo><input id=t><select name=multi multiple><option value=m1 selected>M1"
             + "<option value=m2>M2<option value=m3>M3</select><input id=go type=submit></form>");
        click("t");
        key(KeyEvent.VK_TAB);
        key(KeyEvent.VK_DOWN);
        key(KeyEvent.VK_DOWN);
        click("go");
        assertEquals(Arrays.asList("GET /echo?multi=m3"), got(1));
    }

    @Test
    public void valuesAreUrlencodedInTheAcceptCharsetElseThePagesOwn() throws Exception {
        // The unknown charset is passed over and windows-1251 is used for the first form; the
        // second form names none and uses the page's own encoding. The same character gives one
        // byte in the first form and two in the second.
        open("<form accept-charset='unknown windows-1251'><input id=t name='a b'>"
             + "<textarea id=a name=a></textarea></form><form><input id=u name=u></form>");
        ((DInputElement)el("t")).setValue("\u0416 &=+");
        ((DTextAreaElement)el("a")).setValue("1\n2\r\n3");
        ((DInputElement)el("u")).setValue("\u0416");
        idle();
        DFormElement other = (DFormElement)pilot.getDocument().getElementsByTagName("form").item(1);
        // Spaces become '+', the characters '&', '=' and '+' are escaped, and "\n" and "\r\n" both
        // become %0D%0A.
        assertEquals("a+b=%C6+%26%3D%2B&a=1%0D%0A2%0D%0A3",
                form().urlencode(form().successfulControls(null, 0, 0)));
        assertEquals("u=%D0%96", other.urlencode(other.successfulControls(null, 0, 0)));
    }

    @Test
    public void getReplacesTheActionsQueryAndLoadsIntoTheTarget() throws Exception {
        open("<form action='/echo?old=1#end' target=res><input name=q value=v>"
             + "<input id=go type=submit></form>");
        click("go");
        b.awaitEnds(2);
        assertEquals(Arrays.asList("GET /echo?q=v"), got(1));
        // The action's query is replaced by q=v, while its #end fragment stays on the URI loaded
        // into the frame named res.
        assertEquals(base + "/echo?q=v#end", b.pilot("res").getDocument().getDocumentURI());
    }

    @Test
    public void radiosOfOneNameInOneFormAreExclusiveAndStayCheckedWhenClicked() throws Exception {
        open("<form><input id=a1 type=radio name=r checked><input id=a2 type=radio name=r></form>"
             + "<form><input id=b1 type=radio name=r checked></form>");
        // Clicking a2 twice leaves it checked rather than toggling it off, and b1 in the other
        // form, though also named r, stays checked.
        click("a2");
        click("a2");
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(checked("a1"), checked("a2"), checked("b1")));
        ((DInputElement)el("a1")).setChecked(true);
        idle();
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(checked("a1"), checked("a2"), checked("b1")));
    }

    @Test
    public void aScriptRelabellingTheSelectedOptionLeavesItSelectedInTheControl() throws Exception {
        open("<form><select id=s name=s><option>one<option id=o2 selected>two</select></form>");
        // Changing the selected option's label through the DOM must update the Choice and keep
        // that option selected.
        el("o2").setAttribute("label", "2");
        assertEquals("2", ((Choice)control("s")).getSelectedItem());
    }

    @Test
    public void onsubmitAndOnresetCancelWithAScripterAndNotWithout() throws Exception {
        String html = "<form action=/echo onsubmit='return false' onreset='return false'>"
                      + "<input id=t name=t value=v><input id=rs type=reset><input id=go type=submit></form>";
        // With scripting on, both handlers return false, so reset keeps the typed "vx" and submit
        // sends nothing; the one-second delay gives a cancelled submit time to show up.
        open(html);
        click("t");
        type("x");
        click("rs");
        click("go");
        robot.delay(1000);
        assertEquals("vx", text("t"));
        assertEquals(0, got(0).size());
        Browser.closeAllFrames();
        // With ECMAScript disabled the handlers are ignored: reset restores "v" and submit sends
        // t=v.
        System.setProperty("ice.storm.scripter.ECMAScript.enabled", "false");
        open(html);
        click("t");
        type("x");
        click("rs");
        assertEquals("v", text("t"));
        click("go");
        assertEquals(Arrays.asList("GET /echo?t=v"), got(1));
    }
}

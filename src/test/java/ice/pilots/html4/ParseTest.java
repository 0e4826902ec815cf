/*
 * Checks how Lex2 and DOMBuilder turn HTML 4 text into a DDocument tree. The cases cover implied
 * and merged elements, tags that close open ones, table parts, whitespace, long comments and META
 * charsets, as well as DOM event dispatch and the Names id tables. Most tests call parse, which
 * builds a document with no pilot, and compare the strings made by tree or body, where an implied
 * element carries a '*'. Tests that need a window load pages through Browser and are skipped on a
 * headless machine. closeAllFrames runs after every test so that frames from one test never reach
 * the next.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class ParseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() {
        // Runs after each test, pass or fail, so frames opened by the window tests are always
        // closed.
        Browser.closeAllFrames();
    }

    @Test
    public void aPageLoadedByTheStartBecomesTheTreeHtml4Implies() throws Exception {
        // Loading through Browser needs a display, so the test is skipped rather than failed on a
        // headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Latin-1 bytes: the platform reads UTF-8, so the accents show only if the META restarts.
        String html = "<html><head><meta http-equiv=Content-Type content='text/html; charset=ISO-8859-1'>"
            + "<title>Caf\u00e9 &amp; co</title></head><body><h1>Menu &lt;today&gt;</h1>"
            + "<p>First<p>Second &copy; &#65;&#x42;<ul><li>one<li>two</ul>"
            + "<table><tr><td>a<td>b<tr><td>c</table><form action=go><input name=q value=x>"
            + "<input type=checkbox name=c checked><select name=s><option>one<option selected>two"
            + "</select><textarea name=t>hi</textarea></form><p><a href='next.html'>Next</a>";
        File file = new File(tmp.getRoot(), "p.html");
        FileOutputStream out = new FileOutputStream(file);
        out.write(html.getBytes("ISO-8859-1"));
        out.close();
        Browser b = new Browser(tmp.getRoot());
        // Loading from a file URI makes the document's own URL a file: URL, which the href check
        // at the end resolves against.
        DDocument doc = (DDocument)b.load(file.toURI().toString(), "main").getDocument();

        assertEquals("Caf\u00e9 & co", doc.getTitle());
        // Index 1 picks the second title event logged for frame main, and its text must already be
        // the decoded title.
        assertEquals("main title Caf\u00e9 & co", b.events(" title ").get(1));
        // Depth 3 names HTML, its children and their children only, so TITLE's text and the body's
        // deeper content are left out. No '*' appears because every one of these parts was written
        // out.
        assertEquals("HTML(HEAD(META TITLE) BODY(H1 P P UL TABLE FORM P))", tree(doc, 3));
        assertEquals("Menu <today>", text(doc, "h1", 0));
        assertEquals("Second \u00a9 AB", text(doc, "p", 1));
        // Pairs of tag name and expected count, where '*' counts every element. tbody counts 1
        // although none was written, because the table row implies it.
        String[] counts = {"p", "3", "li", "2", "tbody", "1", "tr", "2", "td", "3", "option", "2",
                           "input", "2", "*", "27"};
        // Steps by 2 so that i is a name and i + 1 is its count.
        for (int i = 0; i < counts.length; i += 2) {
            assertEquals(counts[i], counts[i + 1],
                         "" + doc.getElementsByTagName(counts[i]).getLength());
        }
        DFormElement form = (DFormElement)doc.getElementsByTagName("form").item(0);
        // The four controls are q, c, s and t in source order. Index 1 is the checkbox and index 2
        // is the select, whose second option was marked selected.
        assertEquals(4, form.getControls().size());
        assertSame(form, ((DInputElement)doc.getElementsByTagName("input").item(1)).getForm());
        assertTrue(((DInputElement)form.getControls().elementAt(1)).getChecked());
        assertEquals(1, ((DSelectElement)form.getControls().elementAt(2)).getSelectedIndex());
        DElement a = (DElement)doc.getElementsByTagName("a").item(0);
        assertEquals(new URL(file.toURI().toURL(), "next.html"), doc.resolveURL(a.getAttribute("href")));
    }

    @Test
    public void theHeadAndBodyAreImpliedAndRepeatedTagsMerge() throws Exception {
        // Text with no tags still gets an HTML and a BODY, both implied and so starred, and no
        // HEAD appears.
        assertEquals("HTML*(BODY*('Hello ' B('w')))", tree(parse("Hello <b>w</b>"), 9));
        // TITLE and STYLE go into an implied HEAD, and then P opens an implied BODY.
        assertEquals("HTML*(HEAD*(TITLE('t') STYLE('p{}')) BODY*(P('x')))",
                     tree(parse("<title>t</title><style>p{}</style><p>x"), 9));
        // a second title and one in the body are dropped with their text
        assertEquals("HTML*(HEAD*(TITLE('a')) BODY*('c'))",
                     tree(parse("<title>a</title><title>b</title>c<title>x</title>"), 9));
        // A second BODY tag adds its attributes to the existing body instead of making a new
        // element. The text after it stays in the open P as a text node of its own.
        DDocument doc = parse("<html><body bgcolor=red><p>x<body text=blue>y");
        assertEquals("HTML(BODY(P('x' 'y')))", tree(doc, 9));
        assertEquals("red blue", doc.getDBody().getAttribute("bgcolor") + " "
                     + doc.getDBody().getAttribute("text"));
        // BASE sets both the URL that relative links resolve against and the default target.
        doc = parse("<base href='http://h/d/' target=f><a href=q>");
        assertEquals("http://h/d/q f", doc.resolveURL("q") + " " + doc.getDefaultTarget());
        // A FRAMESET takes the place of BODY under the implied HTML.
        assertEquals("HTML*(FRAMESET(FRAME FRAME))",
                     tree(parse("<frameset><frame><frame></frameset>"), 9));
    }

    @Test
    public void elementsCloseTheOpenElementsTheyMayNotSitIn() throws Exception {
        // DIV closes the open P, and </p> closes the B inside it together with the P, so 'y' lands
        // in the body.
        assertEquals("P('a') DIV('b') 'c' P(B('x')) 'y'",
                     body("<p>a<div>b</div>c<p><b>x</p>y"));
        // A new LI closes only an LI of its own list. The inner </ul> ends b's item, so c becomes
        // a sibling of a.
        assertEquals("UL(LI('a' UL(LI('b'))) LI('c'))", body("<ul><li>a<ul><li>b</ul><li>c</ul>"));
        assertEquals("DL(DT('a') DD('b') DT('c'))", body("<dl><dt>a<dd>b<dt>c</dl>"));
        // OPTION closes an open OPTION, and </optgroup> closes the group, so d is a direct child
        // of SELECT.
        assertEquals("SELECT(OPTION('a') OPTGROUP(OPTION('b') OPTION('c')) OPTION('d'))",
                     body("<select><option>a<optgroup><option>b<option>c</optgroup><option>d"));
        // An opening heading closes the open one, and a heading end tag closes the open H3 even
        // when its number differs.
        assertEquals("H1('a') H2('b') 'c' H3('d') 'e'", body("<h1>a<h2>b</h2>c<h3>d</h4>e"));
        // A new A closes the open A, so the anchors end up as siblings.
        assertEquals("A('x') A('y')", body("<a href=1>x<a href=2>y</a>"));
        // the end tag of a form control's form is the one that counts; a nested form is ignored
        assertEquals("FORM(INPUT) INPUT", body("<form><form><input></form><input>"));
    }

    @Test
    public void tablesGetTheirImpliedPartsAndKeepTheirCells() throws Exception {
        // With no TBODY written, the rows go into an implied one, while CAPTION and COLGROUP stay
        // direct children of TABLE and each COL stays empty.
        assertEquals("TABLE(CAPTION('c') COLGROUP(COL COL) TBODY*(TR(TD('a') TD('b')) TR(TH('d'))))",
                     body("<table><caption>c<colgroup><col><col><tr><td>a<td>b<tr><th>d</table>"));
        // Written THEAD, TBODY and TFOOT keep their order without a '*', and each opening tag
        // closes the section before it.
        assertEquals("TABLE(THEAD(TR(TH('h'))) TBODY(TR(TD('1'))) TFOOT(TR(TD('f'))))",
                     body("<table><thead><tr><th>h<tbody><tr><td>1<tfoot><tr><td>f</table>"));
        // A stray TD builds the TABLE, TBODY and TR around it, all implied, and the P that follows
        // closes that table.
        assertEquals("TABLE*(TBODY*(TR*(TD('s')))) P('x')", body("<td>s</td><p>x"));
        // an end tag in a cell closes nothing outside the table
        assertEquals("DIV(TABLE(TBODY*(TR(TD('x' 'y')))) 'z')",
                     body("<div><table><tr><td>x</div>y</table>z</div>"));
        // The FORM ends up as an empty element just before the INPUT in the cell, yet the lines
        // below show the input is still the form's first control.
        DDocument doc = parse("<table><form><tr><td><input name=a></td></tr></form></table>");
        assertEquals("TABLE(TBODY*(TR(TD(FORM INPUT))))", tree(doc.getDBody(), 9));
        DFormElement form = (DFormElement)doc.getElementsByTagName("form").item(0);
        assertSame(doc.getElementsByTagName("input").item(0), form.getControls().elementAt(0));
    }

    @Test
    public void whitespaceIsKeptOnlyWhereItShows() throws Exception {
        // Whitespace-only text inside UL, TABLE, TR and DIV is dropped. The leading space in an
        // item or cell is trimmed while a trailing one is kept, and the space between the inline
        // SPANs stays.
        assertEquals("UL(LI('a ')) TABLE(TBODY*(TR(TD('b ')))) SPAN('c') ' ' SPAN('d') ' ' DIV(P('e'))",
                     body("<ul> <li> a </li> </ul> <table> <tr> <td> b </td> </tr> </table> "
                          + "<span>c</span> <span>d</span> <div> <p>e</p> </div>"));
        // Whitespace between OPTIONs is dropped as well.
        assertEquals("SELECT(OPTION('a') OPTION('b'))", body("<select> <option>a</option> <option>b</select>"));
        // Inside PRE the newline right after the start tag is dropped, and the rest, with its
        // indentation and trailing space, is kept.
        assertEquals("PRE('a\n  b ') 'c'", body("<pre>\na\n  b </pre>c"));
    }

    @Test
    public void thePageGoesOnAfterACommentOrStyleSheetLongerThanTheReadBuffer() throws Exception {
        StringBuffer x = new StringBuffer();
        // Appends 'p{} ' 17500 times, reaching exactly 70000 characters, so the comment and the
        // style sheet each run longer than the read buffer.
        while (x.length() < 70000) {
            x.append("p{} ");
        }
        // The text on both sides of the long comment still joins into the single text node 'ab'.
        assertEquals("P('ab')", body("<p>a<!--" + x + "-->b"));
        // After the long STYLE the parser still finds and fills the P that follows it.
        assertEquals("c", text(parse("<style>" + x + "</style><p>c"), "p", 0));
    }

    @Test
    public void aClickPassesCaptureTargetAndBubbleAndPreventDefaultKeepsTheLinkShut()
        throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        // The persistent listeners are added to this pilot, so they are already in place when
        // b.html is opened.
        ThePilot pilot = b.open("a.html", "a");
        // Writes next.html, the link's destination, with the body text n.
        b.file("next.html", "n");
        final StringBuffer log = new StringBuffer();
        // A one-element array lets the anonymous listener read a flag that the test flips later.
        final boolean[] prevent = {true};
        EventListener recorder = new EventListener() {
            public void handleEvent(Event evt) {
                DNode node = (DNode)evt.getCurrentTarget();
                log.append(evt.getEventPhase()).append(node.getNodeName()).append(' ');
                // Phase 3 is bubbling in DOM events, so only the document's bubble listener
                // cancels the click.
                if (prevent[0] && node instanceof DDocument && evt.getEventPhase() == 3) {
                    evt.preventDefault();
                }
            }
        };
        // persistent listeners outlive the clear of the next load
        pilot.addPersistentDOMEventListener("click", recorder, true);
        pilot.addPersistentDOMEventListener("click", recorder, false);
        DDocument doc = (DDocument)b.open("b.html", "<a id=a href=next.html target=side>"
                                          + "<span><b id=t>Next</b></span></a>").getDocument();
        String[] ids = {"a", "t"};
        for (int i = 0; i < ids.length; i++) {
            ((DNode)doc.getElementById(ids[i])).addEventListener("click", recorder, true);
            ((DNode)doc.getElementById(ids[i])).addEventListener("click", recorder, false);
        }
        DNode target = (DNode)doc.getElementById("t");
        // Logged in order: capture on the document and on A, B once in phase 2 although it has
        // both listeners, then bubble on A and on the document. The SPAN has no listeners, and
        // preventDefault makes dispatchEvent return false.
        assertFalse(target.dispatchEvent(doc.createDOMEvent(1)));
        assertEquals("1#document 1A 2B 3A 3#document ", log.toString());
        // No viewport named side exists, so the cancelled click followed no link.
        assertNull(b.base.findViewportByName("side"));

        prevent[0] = false;
        // Takes the count of ends before the click, so the wait below is for the load that the
        // link starts.
        int ends = b.ends();
        // Not cancelled this time, so the link's default action opens its target, side.
        assertTrue(target.dispatchEvent(doc.createDOMEvent(1)));
        assertNotNull(b.base.findViewportByName("side"));
        b.awaitEnds(ends + 1);
        assertTrue(b.events("side location").get(0).endsWith("/next.html"));
    }

    @Test
    public void stopPropagationBubblingAndTheElementsOwnDefaultAction() throws Exception {
        DDocument doc = parse("<form id=f><input id=q value=a><span id=s><input type=reset id=r>"
                              + "</span></form>");
        final StringBuffer log = new StringBuffer();
        final boolean[] prevent = {true};
        EventListener listener = new EventListener() {
            public void handleEvent(Event evt) {
                log.append(((DNode)evt.getCurrentTarget()).getNodeName()).append(' ');
                if (evt.getType().equals("click")) {
                    evt.stopPropagation();
                }
                if (prevent[0]) {
                    evt.preventDefault();
                }
            }
        };
        DInputElement q = (DInputElement)doc.getElementById("q");
        DNode span = (DNode)doc.getElementById("s");
        DNode reset = (DNode)doc.getElementById("r");
        // The listener is registered for capture on the span, for bubbling on the reset input
        // itself, and for bubbling on the form.
        span.addEventListener("click", listener, true);
        reset.addEventListener("click", listener, false);
        ((DNode)doc.getElementById("f")).addEventListener("click", listener, false);
        q.setValue("b");
        // The span's capture listener runs first, stops propagation and cancels the event. Neither
        // the target nor the form hears the click, and q keeps b.
        assertFalse(reset.dispatchEvent(doc.createDOMEvent(1)));
        assertEquals("SPAN ", log.toString());
        assertEquals("b", q.getValue());
        // stopped at the target, not cancelled: the reset input still resets its form
        span.removeEventListener("click", listener, true);
        prevent[0] = false;
        assertTrue(reset.dispatchEvent(doc.createDOMEvent(1)));
        // FORM never logs because the target's own listener stopped the bubble, and q goes back
        // from b to its value attribute a.
        assertEquals("SPAN INPUT ", log.toString());
        assertEquals("a", q.getValue());

        // an event that does not bubble reaches its target only
        span.addEventListener("load", listener, false);
        reset.addEventListener("load", listener, false);
        // The load listeners show the event is a load. The span's listener stays silent, so the
        // log gains only one more INPUT.
        reset.dispatchEvent(new DOMEvent(13));
        assertEquals("SPAN INPUT INPUT ", log.toString());
    }

    @Test
    public void everyIdTheCodeUsesNamesItsTagOrAttribute() {
        // Pairs of id and tag name. Each name is looked up upper-cased as a char range from 0 to
        // its length.
        String tags = "1 a 2 abbr 5 applet 6 area 8 base 13 body 14 br 15 button 20 col 21 colgroup "
            + "26 div 31 font 32 form 33 frame 34 frameset 35 h1 40 h6 41 head 42 hr 43 html 45 iframe "
            + "46 img 47 input 55 map 57 meta 60 object 63 option 64 p 66 pre 70 script 71 select "
            + "76 style 79 table 80 tbody 81 td 82 textarea 83 tfoot 84 th 85 thead 86 title 87 tr "
            + "91 var";
        String[] t = tags.split(" ");
        for (int i = 0; i < t.length; i += 2) {
            char[] name = t[i + 1].toUpperCase().toCharArray();
            assertEquals(t[i + 1], Integer.parseInt(t[i]), Names.instance.getTagId(2, name, 0, name.length));
        }
        // Id 92 names the text node rather than a tag.
        assertEquals("#text", Names.instance.getTagName(92));
        // Attribute names are looked up upper-cased but come back lower-case from getAttrName, so
        // each id is checked in both directions.
        String attrs = "4 accesskey 6 align 7 alink 11 background 12 bgcolor 13 border 15 cellspacing "
            + "19 checked 21 class 27 color 28 cols 29 colspan 31 content 37 dir 38 disabled 40 face "
            + "41 for 46 href 49 http-equiv 50 id 51 ismap 52 label 53 lang 54 language 55 link "
            + "57 marginheight 58 marginwidth 60 media 62 multiple 63 name 69 onblur 71 onclick "
            + "86 onunload 89 readonly 90 rel 92 rows 93 rowspan 97 scrolling 98 selected 100 size "
            + "102 src 105 style 108 target 109 text 110 title 111 type 114 value 117 vlink 119 width "
            + "120 bottommargin 121 event 122 leftmargin 123 point-size 124 rightmargin 125 topmargin";
        String[] a = attrs.split(" ");
        for (int i = 0; i < a.length; i += 2) {
            assertEquals(a[i + 1], Integer.parseInt(a[i]), Names.instance.getAttrId(2, a[i + 1].toUpperCase()));
            assertEquals(a[i + 1], Names.instance.getAttrName(Integer.parseInt(a[i])));
        }
        // A name not in the table gets a fresh id past 125, the last listed one, and keeps its
        // spelling.
        int id = Names.instance.getAttrId(2, "data-new");
        assertTrue(id > 125);
        assertEquals("data-new", Names.instance.getAttrName(id));
    }

    /** Parses html into a new HTML document without a pilot. */
    static DDocument parse(String html) throws Exception {
        // DOMBuilder fills doc while Lex2 reads the input, and the null argument is where a pilot
        // would go.
        DDocument doc = new DOM().createDDocument(true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        // The text is both encoded and declared as UTF-8, so non-ASCII characters in a test string
        // reach the parser unchanged.
        lex.setInput(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8");
        lex.parse();
        return doc;
    }

    /**
     * Strips the 'HTML*(BODY*(' prefix and the closing '))', so it holds only when HTML and BODY
     * are both implied and nothing else sits under HTML. For 'Hello <b>w</b>' it returns 'Hello '
     * B('w').
     */
    static String body(String html) throws Exception {
        String tree = tree(parse(html), 9);
        return tree.substring("HTML*(BODY*(".length(), tree.length() - 2);
    }

    @Test
    public void aMetaCharsetRestartsALongPageServedOverHttp() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        StringBuffer html = new StringBuffer("<meta http-equiv=Content-Type content='text/html; charset=iso-8859-1'>");
        // The META is 70 characters and each '<p>Café' adds 8, so the loop stops at 1006 after 117
        // paragraphs. Index 70 therefore lies deep in the page, and Latin-1 makes the byte count
        // equal the character count.
        while (html.length() < 1000) {
            html.append("<p>Caf\u00e9");
        }
        final byte[] body = html.toString().getBytes("ISO-8859-1");
        // Sends the bytes with no Content-Type header, so only the META can name the charset, and
        // Connection close ends the response after the body.
        HttpServer server = Browser.serve(new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().set("Connection", "close");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        try {
            ThePilot pilot = new Browser(tmp.getRoot()).load(Browser.base(server) + "/p.html", "main");
            assertEquals("Caf\u00e9", text((DDocument)pilot.getDocument(), "p", 70));
        } finally {
            server.stop(0);
        }
    }

    /** The children of node to depth levels: tag names, '*' for implied ones, 'text' quoted. */
    static String tree(DNode node, int depth) {
        StringBuffer sb = new StringBuffer();
        // Walks the sibling chain through next. Depth drops by one per level, and at 1 elements
        // are named without their children.
        for (DNode c = node.getFirstDChild(); c != null; c = c.next) {
            sb.append(sb.length() > 0 ? " " : "");
            if (c instanceof DTextNode) {
                sb.append('\'').append(c.getNodeValue()).append('\'');
                continue;
            }
            // Every child that is not text is cast to DElement, so the tree is expected to hold
            // only elements and text.
            sb.append(c.getNodeName()).append(((DElement)c).getSynthetic() ? "*" : "");
            // A childless element gets no parentheses, so INPUT and META print bare.
            if (c.getFirstDChild() != null && depth > 1) {
                sb.append('(').append(tree(c, depth - 1)).append(')');
            }
        }
        return sb.toString();
    }

    static String text(DDocument doc, String tag, int i) {
        // Trimming keeps surrounding whitespace out of the comparisons.
        return doc.getElementsByTagName(tag).item(i).getTextContent().trim();
    }
}

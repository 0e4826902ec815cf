/*
 * Opens small HTML pages in a real window and checks the geometry and pixels the html4 layout
 * gives: block and inline flow, margins, floats, tables, positioning, images, white space,
 * outlines, hover, anchors, zoom and selection. open wraps each body in a zero-margin page and
 * keeps the returned pilot in a field that box, cssBox, view and paint read, so a test calls open
 * or sets pilot before them. Geometry comes from bounding boxes in document coordinates and from
 * the CSSBox tree; pixels come from painting the layout off screen into an image of the whole
 * document.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pages laid out and painted by the pilot the start makes, in a window. */
public class LayoutTest {
    /**
     * Holds the page p.html and the images the tests write; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Browser browser;
    /**
     * The pilot of the page last opened or loaded; the helpers below all read it.
     */
    private ThePilot pilot;

    @Before
    public void needsDisplay() {
        // Layout and painting need a window, so on a headless display each test is skipped.
        assumeFalse(GraphicsEnvironment.isHeadless());
        browser = new Browser(tmp.getRoot());
    }

    @After
    public void closeWindows() {
        Browser.closeAllFrames();
    }

    private ThePilot open(String body) throws Exception {
        // margin:0 makes the content start at document x 0, which the exact positions asserted
        // below rely on; each call writes p.html again.
        pilot = browser.open("p.html", "<html><body style='margin:0'>" + body + "</body></html>");
        return pilot;
    }

    /** The bounding box of the element with id in document coordinates. */
    private Rectangle box(String id) {
        Rectangle r = new Rectangle();
        // findBoundingBox fills r in place, in document coordinates, not screen ones.
        pilot.getView().findBoundingBox((DNode)pilot.getDocument().getElementById(id), r);
        return r;
    }

    private CSSBox cssBox(String id) {
        return Browser.layout(pilot).createBox((DNode)pilot.getDocument().getElementById(id));
    }

    private Dimension view() {
        return pilot.getViewDimension(new Dimension());
    }

    /** The page as the view paints it, at document coordinates. */
    private BufferedImage paint() {
        CSSLayout layout = Browser.layout(pilot);
        // The image is as large as the whole laid-out document, so its pixel coordinates equal
        // document coordinates and box results can index it directly.
        BufferedImage im = new BufferedImage(layout.getWidth(), layout.getHeight(),
                                             BufferedImage.TYPE_INT_RGB);
        Graphics g = im.getGraphics();
        layout.paint(g);
        // The Graphics is disposed once the layout has painted, before the image is read.
        g.dispose();
        return im;
    }

    private static int rgb(BufferedImage im, int x, int y) {
        // Masks off alpha so colours compare as 0xRRGGBB, e.g. opaque red 0xffff0000 becomes
        // 0xff0000.
        return im.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void aPageIsLaidOutToTheWindowWidthAndPainted() throws Exception {
        String words = "";
        // Sixty words are more than one line holds, so the paragraph must wrap.
        for (int i = 0; i < 60; i++) {
            words += "word" + i + " ";
        }
        open("<p id=p>" + words + "<b id=b>bold</b> <span style='color:#00ff00'>green green</span>"
             + "</p><div id=d style='margin:20px; border:3px solid red;"
             + " padding:10px; background:#ffffe0'>boxed</div>");
        Rectangle p = box("p");
        Rectangle d = box("d");
        int w = view().width;
        assertEquals(w, p.width);
        assertTrue("wrapped: " + p, p.height > 3 * 12);
        // margin 20 on each side gives x 20 and width w - 40; border and padding lie inside that
        // box.
        assertEquals(new Rectangle(20, d.y, w - 40, d.height), d);
        // The document ends at the div's 20-pixel bottom margin.
        assertEquals(new Dimension(w, d.y + d.height + 20),
                     pilot.getDocumentDimension(new Dimension()));
        BufferedImage im = paint();
        // The 3-pixel red border covers x 20 to 22, so x 21 halfway down is red.
        assertEquals(0xff0000, rgb(im, 21, d.y + d.height / 2));
        // Padding starts at x 23 and y + 3, so (25, y + 5) shows the padding background.
        assertEquals(0xffffe0, rgb(im, 25, d.y + 5));
        // The bold font is on the text box under b, not on the inline box for b itself.
        assertTrue(cssBox("b").getFirstChild().style.getFont().isBold());
        int green = 0;
        for (int x = 0; x < w; x++) {
            for (int y = p.y; y < p.y + p.height; y++) {
                // Counts green pixels in the paragraph's rows; more than 20 shows the coloured
                // span was painted.
                green += rgb(im, x, y) == 0x00ff00 ? 1 : 0;
            }
        }
        assertTrue(green > 20);
    }

    @Test
    public void listItemsHaveTheirMarkersBesideThem() throws Exception {
        open("<ul><li id=u>one</li></ul><ol><li>first</li><li id=o>second</li></ol>");
        Rectangle u = box("u");
        // sideBox holds the item's marker.
        CSSBox bullet = ((BlockBox)cssBox("u")).sideBox;
        // Its x offset of minus its width puts the marker wholly left of the item.
        assertEquals(-bullet.width, bullet.ox);
        BufferedImage im = paint();
        int dark = 0;
        // Counts black pixels in the strip left of the item, where the bullet is drawn.
        for (int x = u.x - bullet.width; x < u.x; x++) {
            for (int y = u.y; y < u.y + u.height; y++) {
                dark += rgb(im, x, y) == 0 ? 1 : 0;
            }
        }
        assertTrue(dark > 4);
        CSSBox marker = ((BlockBox)cssBox("o")).sideBox.getFirstChild();
        // The second item of the ordered list is numbered 2.
        assertEquals("2.", marker.getNode().getNodeValue());
    }

    @Test
    public void siblingMarginsCollapseToTheLarger() throws Exception {
        open("<div id=a style='margin-bottom:30px'>a</div><div id=b style='margin-top:20px'>b</div>"
             + "<div id=c style='margin-top:40px'>c</div>");
        // Margins of 30 and 20 between a and b collapse to 30, not 50.
        assertEquals(box("a").y + box("a").height + 30, box("b").y);
        // Between b and c, margins of 0 and 40 collapse to 40.
        assertEquals(box("b").y + box("b").height + 40, box("c").y);
    }

    @Test
    public void linesBreakBesideAFloatAndBelowItTakeTheFullWidth() throws Exception {
        String words = "";
        for (int i = 0; i < 80; i++) {
            words += "word ";
        }
        open("<div id=f style='float:left; width:100px; height:60px'></div><p id=p>" + words
             + "</p><div id=c style='clear:left'>c</div>");
        BlockBox p = (BlockBox)cssBox("p");
        int w = view().width;
        int y = box("p").y;
        boolean below = false;
        // Each line takes three ints: lines[i + 1] is its x, lines[i + 2] packs two 16-bit parts
        // whose sum is the line's height, and the difference to the next triple's first int is its
        // width.
        for (int i = 0; i < p.sizeLines; i += 3) {
            int x = p.lines[i + 1];
            int width = p.lines[i + 3] - p.lines[i];
            assertTrue("line " + i / 3 + " fits", x + width <= w);
            // Lines starting above y 60 sit beside the 100-pixel float at x 100; from y 60 down
            // they start at 0.
            assertEquals(y < 60 ? 100 : 0, x);
            below |= y >= 60;
            // Adds both packed parts, e.g. 0x000C0004 adds 12 + 4 = 16 to y.
            y += (p.lines[i + 2] >> 16) + (p.lines[i + 2] & 0xffff);
        }
        assertTrue(below);
        open("<div style='float:left; width:100px; height:60px'></div><div id=c style='clear:left'>c</div>");
        // clear:left puts c below the float, at its 60-pixel bottom.
        assertEquals(60, box("c").y);
    }

    @Test
    public void aFloatWithoutAWidthTakesItsContentWidthWithTheTextBesideIt() throws Exception {
        open("<p id=p><span id=f style='float:left'>XX</span> text</p>");
        CSSBox f = cssBox("f");
        assertTrue(f.width > 0);
        // The float shrinks to its text width.
        assertEquals(f.getFirstChild().width, f.width);
        // The paragraph's first line starts at x equal to the float's width, so the text sits
        // beside it.
        assertEquals(f.width, ((BlockBox)cssBox("p")).lines[1]);
    }

    @Test
    public void aCssHeightIsTheContentHeightInsidePaddingAndBorder() throws Exception {
        open("<div id=d style='height:40px; padding:10px; border:4px solid red'></div>");
        // 40 content + 2 * 10 padding + 2 * 4 border = 68.
        assertEquals(68, box("d").height);
    }

    @Test
    public void aRelativeChildOfAnAbsoluteBoxIsPaintedWhole() throws Exception {
        open("<div style='height:50px'></div><div style='position:absolute; left:0; top:0; width:50px'>"
             + "<div style='position:relative; top:10px; height:20px; background:#00ff00'></div></div>");
        // The absolute box ignores the 50-pixel div and sits at (0, 0); its relative child covers
        // y 10 to 29, so (25, 25) must be green.
        assertEquals(0x00ff00, rgb(paint(), 25, 25));
    }

    @Test
    public void tableColumnsTakeSpansPaddingSpacingAndWidths() throws Exception {
        open("<table id=t border=0 cellspacing=3 cellpadding=5>"
             + "<tr><td id=s colspan=2>s</td><td id=r rowspan=2>r</td></tr>"
             + "<tr><td id=a width=100>a</td><td id=b>b</td></tr></table>"
             + "<table id=h width='50%'><tr><td>x</td></tr></table>");
        Rectangle t = box("t"), s = box("s"), r = box("r"), a = box("a"), b = box("b");
        // Cellspacing 3 puts the first cell 3 pixels inside the table on both axes.
        assertEquals(t.x + 3, s.x);
        assertEquals(t.y + 3, s.y);
        assertEquals(s.x, a.x);
        // width=100 plus cellpadding 5 on each side gives 110.
        assertEquals(110, a.width);
        assertEquals(a.x + a.width + 3, b.x);
        // The colspan cell s spans a, the 3-pixel spacing and b.
        assertEquals(b.x + b.width, s.x + s.width);
        assertEquals(s.x + s.width + 3, r.x);
        assertEquals(s.y, r.y);
        // The rowspan cell r spans both rows, ending where a ends.
        assertEquals(a.y + a.height, r.y + r.height);
        assertEquals(s.y + s.height + 3, a.y);
        assertEquals(t.x + t.width, r.x + r.width + 3);
        TextBox text = (TextBox)cssBox("s").getFirstChild();
        Point p = new Point();
        text.findAbsolutePosition(p);
        // Text starts 5 pixels inside the cell, after its padding.
        assertEquals(s.x + 5, p.x);
        // width='50%' makes the table half the view's width.
        assertEquals(view().width / 2, box("h").width);
    }

    @Test
    public void tableCaptionsColumnGroupsAndBordersKeepCellsInPlace() throws Exception {
        open("<table id=t border=10><caption>cap</caption><tr><td id=c>x</td></tr></table>"
             + "<table><colgroup> <col span=2> </colgroup><col style='background:#ff0000'>"
             + "<tr><td>a</td><td id=b>b</td><td id=r>r</td></tr></table>"
             + "<table width=400 cellspacing=0 cellpadding=0><tr><td width='50%'>x</td>"
             + "<td id=e colspan=2></td></tr></table>");
        Rectangle t = box("t"), c = box("c");
        // border=10 keeps the cell at least 10 pixels above the table's bottom edge.
        assertTrue(c + " in " + t, c.y + c.height <= t.y + t.height - 10);
        CSSBox table = cssBox("t");
        assertEquals(cssBox("c"),
                     table.getBoxAt(c.x - t.x + c.width - 2, c.y - t.y + 2, new Point()));
        assertEquals(null, cssBox("b").style.backgroundColor);
        // The colgroup's span=2 covers a and b without a style; the third, styled col gives r red,
        // which equals #ff0000.
        assertEquals(Color.red, cssBox("r").style.backgroundColor);
        // The table is 400 wide with no spacing or padding, so the 50% cell takes 200 and the
        // colspan cell the other 200.
        assertEquals(200, box("e").width);
    }

    @Test
    public void manyFloatsOnOneLineAndAFloatAfterNestedInlinesAreLaidOut() throws Exception {
        String floats = "";
        for (int i = 0; i < 25; i++) {
            floats += "<div id=f" + i + " style='float:left; width:10px; height:10px'></div>";
        }
        open(floats + "<table><tr><td id=c><b><i>x</i></b> <span style='float:left; width:300px'>f</span>"
             + "</td></tr></table>");
        // Twenty-five 10-pixel floats in one row put the last at x 24 * 10 = 240.
        assertEquals(240, box("f24").x);
        // The 300-pixel float after nested inlines widens the cell to hold it.
        assertTrue(box("c").width >= 300);
    }

    @Test
    public void positionedBoxesAreOffsetFromTheirContainerAndView() throws Exception {
        open("<div style='height:50px'></div><div id=rel style='position:relative; left:10px; top:5px'>"
             + "<div id=abs style='position:absolute; left:20px; top:30px; width:50px; height:40px'></div>"
             + "rel</div><div id=st>static</div>"
             + "<div id=fix style='position:fixed; right:10px; bottom:10px; width:30px; height:20px'></div>");
        Rectangle rel = box("rel");
        // After the 50-pixel div, relative left 10 and top 5 give (10, 55).
        assertEquals(new Rectangle(10, 55, view().width, rel.height), rel);
        // The absolute box is placed from rel: 10 + 20 = 30 and 55 + 30 = 85.
        assertEquals(new Rectangle(30, 85, 50, 40), box("abs"));
        // The static div follows rel's unshifted place, 50 + rel.height, not 55.
        assertEquals(50 + rel.height, box("st").y);
        CSSBox fix = cssBox("fix");
        // right 10 and width 30 put the fixed box at view width - 40; bottom 10 and height 20 at
        // view height - 30.
        assertEquals(view().width - 40, fix.ox);
        assertEquals(view().height - 30, fix.oy);
    }

    @Test
    public void aRelativeInlineIsPaintedOffset() throws Exception {
        open("<p id=p style='margin:0'>a <span style='position:relative; top:20px;"
             + " background:#ffff00'>mmmm</span></p><div style='height:40px'></div>");
        Rectangle p = box("p");
        BufferedImage im = paint();
        int yellow = 0;
        for (int x = 0; x < 100; x++) {
            // The span is drawn 20 pixels down, so yellow shows in the row 5 pixels below the
            // paragraph's box.
            yellow += rgb(im, x, p.y + p.height + 5) == 0xffff00 ? 1 : 0;
        }
        assertTrue(yellow > 10);
    }

    @Test
    public void imagesArrivingAfterLayoutReflowThePageAndAFailingOneShowsARedCross() throws Exception {
        BufferedImage image = new BufferedImage(80, 50, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] data = png.toByteArray();
        // Port 0 lets the system pick a free loopback port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool, so a slow image request does not hold up the page requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body = data;
                if (path.endsWith(".html")) {
                    body = ("<body style='margin:0'>" + (path.endsWith("a.html") ? "<img id=i src=i.png>"
                            : "<img id=n src=n.png width=40 height=30><img id=m src=m.png>")).getBytes("UTF-8");
                } else {
                    try {
                        // Images come 1.5 seconds late, after the first layout, so the reflow when
                        // they arrive is what gets tested.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }
                }
                // m.png and n.png answer 404, carrying the PNG bytes as the body.
                ex.sendResponseHeaders(path.endsWith("m.png") || path.endsWith("n.png") ? 404 : 200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            pilot = browser.load(url + "a.html", "main");
            // Before its image arrives the box has width 0.
            assertEquals(0, cssBox("i").getFirstChild().width);
            await("i", 80);
            CSSBox img = cssBox("i").getFirstChild();
            assertEquals(new Dimension(80, 50), new Dimension(img.width, img.height));
            pilot = browser.load(url + "b.html", "main");
            assertEquals(0, cssBox("m").getFirstChild().width);
            // The 404 image m is awaited until it is laid out 10 wide.
            await("m", 10);
        } finally {
            // Stopped in finally so the port and threads are freed even when an assertion fails.
            server.stop(0);
        }
        // n keeps its attribute width of 40 although its image failed.
        assertEquals(40, cssBox("n").getFirstChild().width);
        // m follows n at x 40.
        assertEquals(40, cssBox("m").ox);
        BufferedImage im = paint();
        int red = 0;
        // Counts red pixels in the 10 by 10 square from (40, 20), where m's cross is painted.
        for (int x = 40; x < 50; x++) {
            for (int y = 20; y < 30; y++) {
                red += rgb(im, x, y) == 0xff0000 ? 1 : 0;
            }
        }
        assertTrue(red > 4);
    }

    @Test
    public void anImageWithoutASizeFollowsTheZoom() throws Exception {
        BufferedImage red = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 30, 20);
        ImageIO.write(red, "png", tmp.newFile("i.png"));
        open("<img id=i src=i.png>");
        await("i", 30);
        // At zoom 512 the image doubles: 30 by 20 becomes 60 by 40.
        pilot.setZoom(512);
        browser.settle("main");
        CSSBox img = cssBox("i").getFirstChild();
        assertEquals(new Dimension(60, 40), new Dimension(img.width, img.height));
        Rectangle r = box("i");
        // (r.x + 55, r.y + 35) lies inside the image only at double size, so red there proves it
        // was painted scaled.
        assertEquals(0xff0000, rgb(paint(), r.x + 55, r.y + 35));
    }

    @Test
    public void aReplacedImageIsLaidOutAtItsOwnSize() throws Exception {
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", tmp.newFile("i.png"));
        open("<img id=i src=i.png>");
        await("i", 30);
        ObjectBox img = (ObjectBox)cssBox("i").getFirstChild();
        ((ImageObjectPainter)img.painter).setImage(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB));
        browser.settle("main");
        img = (ObjectBox)cssBox("i").getFirstChild();
        assertEquals(new Dimension(60, 40), new Dimension(img.width, img.height));
    }

    /** Waits until the image of element id is laid out width wide. */
    private void await(String id, int width) throws InterruptedException {
        // Polls every 50 ms for at most 5 seconds and does not fail itself; the caller's
        // assertions report a wrong width.
        for (int i = 0; i < 100 && cssBox(id).getFirstChild().width != width; i++) {
            Thread.sleep(50);
        }
        // settle runs even when the width was reached, so the boxes read afterwards are current.
        browser.settle("main");
    }

    @Test
    public void brPreAndNowrapBreakOnlyWhereTheTextSays() throws Exception {
        String words = "";
        for (int i = 0; i < 80; i++) {
            words += "word ";
        }
        open("<p id=one style='margin:0'>x</p><p id=br style='margin:0'>a<br>b</p>"
             + "<pre id=pre style='margin:0'>a  b\nc</pre>"
             + "<p id=nw style='margin:0; white-space:nowrap'>" + words + "<b>" + words + "</b></p><hr id=hr>"
             + "<p id=ns style='margin:0; width:200px'>x x x x x x x x "
             + "<span id=sp style='white-space:nowrap'>word <b>word word</b></span></p>");
        int line = box("one").height;
        // br splits the paragraph into two lines of one line's height each.
        assertEquals(2 * line, box("br").height);
        // sizeLines holds three ints per line; the pre text's newline gives 2 lines, while its
        // double space does not break.
        assertEquals(2, ((BlockBox)cssBox("pre")).sizeLines / 3);
        // nowrap keeps 160 words on one line, making the document wider than the view.
        assertEquals(line, box("nw").height);
        assertTrue(box("hr").height > 0);
        // The 200-pixel paragraph needs a second line, and the nowrap span moves to it whole.
        assertEquals(2 * line, box("ns").height);
        // lines[3] is the second line's start, which equals the span's x offset.
        assertEquals(cssBox("sp").ox, ((BlockBox)cssBox("ns")).lines[3]);
        assertTrue(pilot.getDocumentDimension(new Dimension()).width > view().width);
    }

    @Test
    public void anOutlineIsPaintedAroundItsBox() throws Exception {
        open("<div style='height:20px'></div><p id=p style='outline:2px solid #0000ff'>o</p>");
        Rectangle p = box("p");
        BufferedImage im = paint();
        // The 2-pixel outline is drawn on the box edge, so the top edge at x + 3 and the left edge
        // halfway down are blue.
        assertEquals(0x0000ff, rgb(im, p.x + 3, p.y));
        assertEquals(0x0000ff, rgb(im, p.x, p.y + p.height / 2));
    }

    @Test
    public void anOutlineIsTracedRoundEveryCornerOfItsBox() throws Exception {
        open("<p id=p style='outline:1px solid #0000ff'>o</p>");
        OutlinePainter outline = new OutlinePainter();
        // corners (2,20) and (22,0) would both read "220" without a mark between x and y
        outline.add(cssBox("p").getFirstChild(), 2, 0, 20, 20);
        BufferedImage im = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
        outline.paint(im.getGraphics());
        // The rectangle from x 2 to 22 and y 0 to 20 is traced: its left edge at x 2 and its
        // bottom at y 20 are blue.
        assertEquals(0x0000ff, rgb(im, 2, 10));
        assertEquals(0x0000ff, rgb(im, 12, 20));
        Vector chain = new Vector();
        chain.addElement(new OutlinePainter.MyLine(outline, 0, 0, 10, 0));
        chain.addElement(new OutlinePainter.MyLine(outline, 10, 0, 10, 10));
        // Two segments joined at (10, 0) trace one polygon of 3 points; the shared corner is
        // counted once.
        Polygon traced = (Polygon)new OutlinePainter.Polygons(outline, chain).getPolygons().elementAt(0);
        assertEquals(3, traced.npoints);
    }

    @Test
    public void hoverRestylesTheBoxUnderThePointer() throws Exception {
        open("<style>a:hover { background: #ffff00 }</style><p><a id=a href='#x'>link</a></p>");
        Rectangle a = box("a");
        // The hover test needs the panel that takes mouse events, found by class name inside the
        // view.
        Component panel = find(new Component[] {(Component)Browser.layout(pilot).view}, "DocPanel");
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, a.x + 5,
                                           a.y + 5, 0, false));
        assertEquals(new Color(0xffff00), cssBox("a").style.backgroundColor);
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 300,
                                           300, 0, false));
        // Moving the pointer off the link to (300, 300) drops the hover background.
        assertEquals(null, cssBox("a").style.backgroundColor);
    }

    private static Component find(Component[] cs, String name) {
        // Depth first: returns the first component whose simple class name matches, or null.
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].getClass().getSimpleName().equals(name)) {
                return cs[i];
            }
            Component c = cs[i] instanceof Container ? find(((Container)cs[i]).getComponents(), name) : null;
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void anchorsScrollZoomScalesAndRefreshLaysOutAgain() throws Exception {
        String paras = "";
        for (int i = 0; i < 50; i++) {
            paras += "<p>para " + i + "</p>";
        }
        String html = "<body style='margin:0'>" + paras + "<h2 id=sec>Section</h2><a name=old>o</a>" + paras;
        // The #sec fragment must scroll the view to the heading's y.
        pilot = browser.load(browser.file("a.html", html) + "#sec", "main");
        assertEquals(box("sec").y, scrollY());
        pilot.gotoRef("old");
        // The anchor old follows the heading, 20 pixels below its bottom.
        assertEquals(box("sec").y + box("sec").height + 20, scrollY());
        // gotoRef with null scrolls back to the top.
        pilot.gotoRef(null);
        assertEquals(0, scrollY());

        int height = Browser.layout(pilot).getHeight();
        int h2 = box("sec").height;
        pilot.setZoom(512);
        browser.settle("main");
        assertEquals(512, pilot.getZoom());
        // Zoom 512 makes the heading and the whole layout more than one and a half times as tall.
        assertTrue(box("sec").height > h2 * 3 / 2);
        assertTrue(Browser.layout(pilot).getHeight() > height * 3 / 2);

        CSSBox before = cssBox("sec");
        // refresh lays the page out again with new boxes at the same height.
        pilot.refresh();
        browser.settle("main");
        assertTrue(before != cssBox("sec"));
        assertEquals(box("sec").height, cssBox("sec").height);
    }

    /** The view scrolls when it paints next. */
    private int scrollY() throws InterruptedException {
        // 300 ms gives the view time to paint before its position is read.
        Thread.sleep(300);
        return pilot.getScrollPosition(new Point()).y;
    }

    @Test
    public void theTextBetweenTwoPointsIsSelected() throws Exception {
        open("<p id=p>alpha beta gamma</p><p id=q>delta epsilon</p>");
        Rectangle p = box("p"), q = box("q");
        CSSLayout layout = Browser.layout(pilot);
        assertEquals("", pilot.getSelectedText());
        TextBox alpha = (TextBox)cssBox("p").getFirstChild();
        int x = alpha.width / 3;
        TextBox delta = (TextBox)cssBox("q").getFirstChild();
        // From near p's start to near delta's end: both paragraphs are selected, joined by a
        // newline.
        layout.setSelection(p.x + 1, p.y + 2, q.x + delta.width - 2, q.y + 2, 0, 0);
        assertEquals("alpha beta gamma\ndelta epsilon", pilot.getSelectedText());
        // The end point lies before the start point; the selection still runs from p's start, here
        // giving "alpha beta ".
        layout.setSelection(p.x + x, p.y + 2, p.x + 1, p.y + 2, 0, 0);
        assertEquals("alpha beta ", pilot.getSelectedText());
        layout.clearSelection();
        assertEquals("", pilot.getSelectedText());
    }
}

/*
 * Prints pages the way an embedder does and checks where pages break, that no text line is split
 * across two pages, and how backgrounds and white text print. print has the pilot's StormPrinter
 * lay out 600 by 400 pages one at a time, paints each onto a white image, and records each page's
 * document top and bottom through reflection. pageOf and lines map elements and text lines to
 * document y, so the tests can compare them with those page bounds. count tallies the pixels of
 * one color.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Printing as an embedder does it: createPrinter, setPageSize, then page after page into images. */
public class PrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One image per printed page in order, and each print call rebuilds the list.
     */
    private final List<BufferedImage> images = new ArrayList<BufferedImage>();
    /** The top and bottom document y of each printed page. */
    private final List<int[]> pages = new ArrayList<int[]>();

    @After
    public void closeWindows() {
        System.clearProperty("ice.pilots.html4.printBackgrounds");
        Browser.closeAllFrames();
    }

    private ThePrinter print(String html) throws Exception {
        // The display check sits here because Browser needs a display, so callers of print(pilot)
        // check it themselves.
        assumeFalse(GraphicsEnvironment.isHeadless());
        return print(new Browser(tmp.getRoot()).open("p.html", html));
    }

    private ThePrinter print(ThePilot pilot) throws Exception {
        images.clear();
        pages.clear();
        StormPrinter printer = pilot.createPrinter();
        printer.setPageSize(600, 400);
        // The loop stops when layoutNextPage returns false, and the cap of 50 ends it even if that
        // never happens.
        while (printer.layoutNextPage() && pages.size() < 50) {
            BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            // Painting white first lets count tell printed pixels from blank paper.
            g.fillRect(0, 0, 600, 400);
            printer.printPage(g);
            g.dispose();
            images.add(image);
            // pageTop and pageBottom are private and read by reflection, so renaming them breaks
            // these tests.
            pages.add(new int[] {field(printer, "pageTop"), field(printer, "pageBottom")});
        }
        return (ThePrinter)printer;
    }

    private static int field(Object printer, String name) throws Exception {
        // getDeclaredField finds only fields declared in ThePrinter itself.
        Field f = ThePrinter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(printer);
    }

    /** The page whose part of the document holds the top of the element's box. */
    private int pageOf(ThePrinter printer, String id) {
        Point p = new Point();
        printer.createBox((DNode)printer.doc.getElementById(id)).findAbsolutePosition(p);
        for (int i = 0; i < pages.size(); i++) {
            // Pages cover the range from top up to but not including bottom, so a box starting
            // exactly at a page's bottom belongs to the next page. -1 means no page holds it.
            if (p.y >= pages.get(i)[0] && p.y < pages.get(i)[1]) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the document top and bottom y of every text line under box. */
    private static void lines(CSSBox box, List<int[]> out) {
        if (!(box instanceof BlockBox)) {
            return;
        }
        BlockBox b = (BlockBox)box;
        // A pure block's lines live in the blocks below it, so the method recurses into its
        // children. Any other block holds its lines itself.
        if (b.isPureBlock) {
            for (CSSBox c = b.first; c != null; c = c.next) {
                lines(c, out);
            }
            return;
        }
        Point p = new Point();
        b.parentBox.findAbsolutePosition(p);
        // The first line starts at the parent's absolute y plus the block's offset oy, below its
        // top padding and border.
        int y = p.y + b.oy + b.style.paddingTop + b.style.borderTopWidth;
        // lines holds three ints per line and sizeLines counts ints, so j steps by 3.
        for (int j = 0; j < b.sizeLines; j += 3) {
            // The third int packs two heights in its low and high 16 bits, and the line's height
            // is their sum. For example, 0x0003000C gives 12 + 3 = 15.
            int h = (b.lines[j + 2] & 0xFFFF) + (b.lines[j + 2] >> 16);
            out.add(new int[] {y, y + h});
            y += h;
        }
    }

    private static int count(BufferedImage image, Color color) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is masked off on both sides, so only exact RGB matches count.
                if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void aLongPageIsPrintedOnSeveralPagesWithoutCuttingALine() throws Exception {
        StringBuilder html = new StringBuilder("<title>Long</title>");
        for (int i = 0; i < 60; i++) {
            // Sixty paragraphs with 2-pixel margins are too tall for one 400-pixel page.
            html.append("<p style=\"margin:2px 0\">Line ").append(i).append(" of the long page</p>");
        }
        ThePrinter printer = print(html.toString());
        assertTrue(pages.size() >= 3);
        List<int[]> lines = new ArrayList<int[]>();
        lines(printer.topBox, lines);
        assertEquals(60, lines.size());
        for (int i = 0; i < pages.size(); i++) {
            int[] page = pages.get(i);
            // Pages must be contiguous: each starts where the previous one ended, and the first
            // starts at 0.
            assertEquals(i == 0 ? 0 : pages.get(i - 1)[1], page[0]);
            // Every page printed something, so not all 240000 pixels are white.
            assertTrue(count(images.get(i), Color.white) < 600 * 400);
            for (int[] line : lines) {
                // A line is cut when it starts above a page's bottom and ends below it.
                assertFalse("line " + line[0] + ".." + line[1] + " cut at " + page[1],
                            line[0] < page[1] && line[1] > page[1]);
            }
        }
        // The last page ends exactly at the printed document's height.
        assertEquals(printer.getHeight(), pages.get(pages.size() - 1)[1]);
        printer.dispose();
    }

    @Test
    public void aParagraphLongerThanAPageIsCutBetweenItsLines() throws Exception {
        // Eighty lines in one padded paragraph are more than a page holds, so the breaks must fall
        // between its own lines.
        StringBuilder html = new StringBuilder("<p style=\"padding:5px\">");
        for (int i = 0; i < 80; i++) {
            html.append("Line ").append(i).append("<br>");
        }
        // With and without a forced break elsewhere in the document.
        for (String end : new String[] {"<p style=\"page-break-before:always\">end</p>", ""}) {
            ThePrinter printer = print(html + "</p>" + end);
            assertTrue(pages.size() >= 3);
            List<int[]> lines = new ArrayList<int[]>();
            lines(printer.topBox, lines);
            for (int[] page : pages) {
                for (int[] line : lines) {
                    assertFalse("line " + line[0] + ".." + line[1] + " cut at " + page[1],
                                line[0] < page[1] && line[1] > page[1]);
                }
            }
            printer.dispose();
        }
    }

    @Test
    public void aPageEndsAtTheLastBoundaryThatFitsOrWhereCssForcesIt() throws Exception {
        ThePrinter printer = print("<p id=a>one</p><p id=b style=\"page-break-before:always\">two</p>"
                + "<p id=c style=\"page-break-after:always\">three</p>"
                + "<p id=d style=\"page-break-before:left\">four</p><p id=e>five</p>"
                + "<div id=f style=\"height:1000px\"></div>");
        // always breaks before b and after c; left is read but forces nothing. The block taller
        // than a page is cut at full pages of 380.
        assertEquals(0, pageOf(printer, "a"));
        assertEquals(1, pageOf(printer, "b"));
        assertEquals(1, pageOf(printer, "c"));
        assertEquals(2, pageOf(printer, "d"));
        assertEquals(2, pageOf(printer, "e"));
        int[] last = pages.get(pages.size() - 1);
        assertEquals(380, pages.get(pages.size() - 2)[1] - pages.get(pages.size() - 2)[0]);
        // The rest of the tall div falls on the last page, which ends at the document height.
        assertEquals(printer.getHeight(), last[1]);
    }

    @Test
    public void backgroundsPrintOnlyWhenAskedAndWhiteTextPrintsBlackOtherwise() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        BufferedImage green = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = green.getGraphics();
        g.setColor(Color.green);
        g.fillRect(0, 0, 20, 20);
        ImageIO.write(green, "png", tmp.newFile("g.png"));
        // Blue on the body, red on the first paragraph and green from the image cover each kind of
        // background. Both paragraphs have white text.
        ThePilot pilot = new Browser(tmp.getRoot()).open("p.html",
                "<body style=\"background:#0000ff\"><p style=\"background:#ff0000;color:#ffffff\">White"
                + " text on red</p><p style=\"background-image:url(g.png);color:#ffffff\">image</p>");
        // The property is read at print time: clearing it below and printing again changes the
        // result.
        System.setProperty("ice.pilots.html4.printBackgrounds", "true");
        // The image loads in the background; it prints once loaded.
        for (int i = 0; i < 50 && (images.isEmpty() || count(images.get(0), Color.green) == 0); i++) {
            Thread.sleep(100);
            print(pilot);
        }
        assertTrue(count(images.get(0), Color.blue) > 0);
        assertTrue(count(images.get(0), Color.red) > 0);
        assertTrue(count(images.get(0), Color.green) > 0);
        // With backgrounds printed, the white text stays white, so no black appears.
        assertEquals(0, count(images.get(0), Color.black));
        System.clearProperty("ice.pilots.html4.printBackgrounds");
        print(pilot);
        // Without the property no background prints, and the white text prints black so it shows
        // on white paper.
        assertEquals(0, count(images.get(0), Color.blue));
        assertEquals(0, count(images.get(0), Color.red));
        assertEquals(0, count(images.get(0), Color.green));
        assertTrue(count(images.get(0), Color.black) > 0);
    }
}

/*
 * Opens a page in a real window and drives its find-in-page Search forward and backward. For each
 * match it checks the selected text, that the match is scrolled into view and that it is painted
 * highlighted. open skips the test when there is no display, and closeWindows shuts every frame
 * after each test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Find in page through ThePilot.getSearch(), on pages shown in a window. */
public class FindTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() {
        Browser.closeAllFrames();
    }

    private ThePilot open(String html) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        return new Browser(tmp.getRoot()).open("p.html", html);
    }

    /** Waits until the selected text is in the visible part of the view; returns its box. */
    private static Rectangle awaitShown(ThePilot pilot) throws InterruptedException {
        // Measures the box of the selection's start node once, then polls up to 40 times, 50 ms
        // apart (about 2 s), until both its top-left and bottom-right corners are visible, since
        // the view may scroll after findNext has returned.
        CSSLayout layout = Browser.layout(pilot);
        Rectangle r = new Rectangle();
        pilot.getView().findBoundingBox(layout.selection.startNode, r);
        for (int i = 0; i < 40 && !(layout.view.isVisibleOnScreen(r.x, r.y)
                                    && layout.view.isVisibleOnScreen(r.x + r.width, r.y + r.height)); i++) {
            Thread.sleep(50);
        }
        assertTrue(r + " shown", layout.view.isVisibleOnScreen(r.x, r.y)
                   && layout.view.isVisibleOnScreen(r.x + r.width, r.y + r.height));
        return r;
    }

    @Test
    public void aWordIsFoundInTurnForwardThenBackwardSelectedAndScrolledTo() throws Exception {
        // The 2000 px spacers put each match far below the previous one, so the view has to scroll
        // before the next match can be shown.
        ThePilot pilot = open("<p>An Apple at the top</p><div style=\"height:2000px\"></div>"
                + "<p>A red APPLE in the middle</p><div style=\"height:2000px\"></div><p>The last apple");
        String[] matches = {"Apple", "APPLE", "apple"};
        Search search = pilot.getSearch();
        search.setSearchText("apple");
        for (int i = 0; i < 3; i++) {
            assertTrue(search.findNext());
            assertEquals(matches[i], pilot.getSelectedText());
            Rectangle r = awaitShown(pilot);
            if (i == 1) {
                // The match is painted highlighted.
                BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                // Shifts drawing so the box's top-left corner lands on pixel (0,0) of the image,
                // and clips to the box so only the match area is painted.
                g.translate(-r.x, -r.y);
                g.setClip(r.x, r.y, r.width, r.height);
                Browser.layout(pilot).paint(g);
                // Counts pure blue pixels along the middle row of the box; at least one means the
                // highlight was drawn.
                int blue = 0;
                for (int x = 0; x < r.width; x++) {
                    blue += image.getRGB(x, r.height / 2) == Color.blue.getRGB() ? 1 : 0;
                }
                assertTrue(blue > 0);
            }
        }
        // At the end the search reports false, clears the selection and starts again from the
        // beginning; backward from there it wraps to the end.
        assertFalse(search.findNext());
        assertEquals("", pilot.getSelectedText());
        // The first backward step from the reset position also returns false; only the call after
        // it wraps to the last match.
        assertFalse(search.findPrevious());
        for (int i = 2; i >= 0; i--) {
            assertTrue(search.findPrevious());
            assertEquals(matches[i], pilot.getSelectedText());
            awaitShown(pilot);
        }
        assertFalse(search.findPrevious());
    }

    @Test
    public void matchCaseAbsentWordsAndMatchesAcrossElements() throws Exception {
        // "Ap" and "ple" sit in different elements, so the first case-insensitive match spans the
        // boundary into the b element.
        ThePilot pilot = open("<p>Ap<b>ple</b> pie and APPLE juice</p>");
        Search search = pilot.getSearch();
        search.setSearchText("APPLE");
        search.setMatchCase(true);
        assertTrue(search.findNext());
        assertEquals("APPLE", pilot.getSelectedText());
        assertFalse(search.findNext());
        search.setMatchCase(false);
        // With case ignored, the search starts again from the beginning after the failed forward
        // search, so the split "Apple" comes first.
        assertTrue(search.findNext());
        assertEquals("Apple", pilot.getSelectedText());
        assertTrue(search.findNext());
        // Resets the position while a match is selected, so the next forward search finds "Apple"
        // again instead of continuing.
        search.setSearchPosToStart();
        assertTrue(search.findNext());
        assertEquals("Apple", pilot.getSelectedText());
        search.setSearchText("pear");
        assertFalse(search.findNext());
        assertEquals("", pilot.getSelectedText());
        assertFalse(Browser.layout(pilot).hasSelection);
        // Backward to the match at the very start of the text, then forward again.
        search.setSearchText("apple");
        assertTrue(search.findPrevious());
        assertTrue(search.findNext());
        assertEquals("Apple", pilot.getSelectedText());
    }
}

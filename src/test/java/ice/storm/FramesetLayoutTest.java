/*
 * Checks FramesetLayout.sizes, which takes a total length and a value and unit for each row and
 * returns each row's size. In these cases unit 0 is pixels, 1 is percent and 2 is a relative
 * share.
 */
package ice.storm;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** How a frameset splits its height or width among its rows or cols. */
public class FramesetLayoutTest {
    private static int[] sizes(int total, int[] values, int[] units) {
        return FramesetLayout.sizes(total, values, units);
    }

    @Test
    public void pixelsAndPercentsComeFirstAndRelativeLengthsShareTheRest() {
        assertArrayEquals(new int[] {100, 500}, sizes(600, new int[] {100, 1}, new int[] {0, 2}));
        assertArrayEquals(new int[] {240, 560}, sizes(800, new int[] {30, 70}, new int[] {1, 1}));
        assertArrayEquals(new int[] {100, 200, 200, 400}, sizes(900, new int[] {100, 200, 1, 2}, new int[] {0, 0, 2, 2}));
        // 100 split three equal ways leaves 1 over, and that remainder goes to the last row: 33,
        // 33, 34.
        assertArrayEquals(new int[] {33, 33, 34}, sizes(100, new int[] {1, 1, 1}, new int[] {2, 2, 2}));
    }

    @Test
    public void lengthsThatDoNotFillOrOverflowAreScaled() {
        assertArrayEquals(new int[] {200, 400}, sizes(600, new int[] {100, 200}, new int[] {0, 0}));
        // 50% of 600 is 300, and with the 600-pixel row the fixed rows ask for 900. Both shrink by
        // 600/900 to 200 and 400, and the relative row gets 0.
        assertArrayEquals(new int[] {200, 400, 0}, sizes(600, new int[] {50, 600, 1}, new int[] {1, 0, 2}));
    }
}

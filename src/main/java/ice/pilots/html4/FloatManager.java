/*
 * Tracks float boxes beside a line area that runs from x1 to x2 as layout moves down in y. Boxes
 * are queued with addBox and are placed only when advance runs. advance pops floats that end above
 * the new y, narrows curLeft and curRight, and stacks each pending box on its side. The clear
 * methods drop every float on a side and return how far y had to move past the lowest one.
 * Instances are recycled through a static pool: obtain pops one or creates one and calls init,
 * while dispose pushes it back and drops its box and float references, so a disposed manager has
 * to go through obtain before it is used again.
 */
package ice.pilots.html4;

import java.awt.Rectangle;
import java.util.Arrays;

class FloatManager {
    /**
     * Head of the recycle stack of disposed managers, chained through next.
     */
    private static FloatManager pool = null;
    protected FloatManager next;
    int[] buffer = new int[1000];

    private CSSBox firstBox;
    private CSSBox lastBox;
    /**
     * First box added since the last advance; advance places it and every box chained after it,
     * then leaves this null so the next addBox starts a new batch.
     */
    private CSSBox pending;
    /**
     * Stacks of placed float rectangles in placement order; in advance only the top entry decides
     * curLeft or curRight.
     */
    private Rectangle[] leftFloats, rightFloats;
    private int leftCount, rightCount;

    private int x1, x2;
    private int y;
    /**
     * Inner edges of the active left and right floats at y; they equal x1 and x2 when no float is
     * active.
     */
    private int curLeft, curRight;

    // reuses a disposed instance from the pool when one is available
    static FloatManager obtain(int x1, int x2) {
        FloatManager manager = pool;
        if (manager != null)
            pool = pool.next;
        else
            manager = new FloatManager();
        manager.init(x1, x2);
        return manager;
    }

    static void clearPool() {
        pool = null;
    }

    protected void init(int x1, int x2) {
        y = 0;
        this.x1 = x1;
        curLeft = x1;
        this.x2 = x2;
        curRight = x2;
        // Arrays are reallocated here because dispose nulls them. Each side starts with room for 20
        // floats and doubles when more are open at once.
        leftFloats = new Rectangle[20];
        rightFloats = new Rectangle[20];
        rightCount = 0;
        leftCount = 0;
    }

    void dispose() {
        lastBox = null;
        firstBox = null;
        pending = null;
        leftFloats = null;
        rightFloats = null;
        next = pool;
        pool = this;
    }

    /**
     * Width taken by left floats at the current y, measured from x1.
     */
    int leftUsed() {
        return curLeft - x1;
    }

    int availableWidth() {
        return curRight - curLeft;
    }


    void addBox(CSSBox box) {

        if (pending == null)
            pending = box;
        // Boxes form one list through their next fields; box.next is reset, so any chain the box
        // carried is dropped.
        if (firstBox != null) {
            lastBox.next = box;
            box.next = null;
            lastBox = box;
            return;
        }
        lastBox = box;
        firstBox = box;
        box.next = null;
    }

    /**
     * Moves y down to the lowest bottom of any left float and forgets them all; y=50 with left
     * floats ending at 80 and 120 returns 70 and leaves y at 120, while floats ending above y give
     * 0.
     */
    int clearLeft() {
        int res = y;
        while (leftCount > 0) {
            Rectangle r = leftFloats[leftCount - 1];
            if (r != null && r.y + r.height > res)
                res = r.y + r.height;
            leftFloats[leftCount - 1] = null;
            leftCount--;
        }
        int ret = res - y;
        y += ret;
        curLeft = x1;
        return ret;
    }

    /**
     * Same as clearLeft for the right side; curLeft keeps its value.
     */
    int clearRight() {
        int res = y;
        while (rightCount > 0) {
            Rectangle r = rightFloats[rightCount - 1];
            if (r != null && r.y + r.height > res)
                res = r.y + r.height;
            rightFloats[rightCount - 1] = null;
            rightCount--;
        }
        int ret = res - y;
        y += ret;
        curRight = x2;
        return ret;
    }

    /**
     * Takes the lowest bottom over both sides, so the returned distance covers whichever float
     * reaches furthest down.
     */
    int clearBoth(int clearance) {
        int res = y;
        while (leftCount > 0) {
            Rectangle r = leftFloats[leftCount - 1];
            if (r != null && r.y + r.height > res)
                res = r.y + r.height;
            leftFloats[leftCount - 1] = null;
            leftCount--;
        }
        while (rightCount > 0) {
            Rectangle r = rightFloats[rightCount - 1];
            if (r != null && r.y + r.height > res)
                res = r.y + r.height;
            rightFloats[rightCount - 1] = null;
            rightCount--;
        }
        int ret = res - y;
        y += ret;
        curLeft = x1;
        curRight = x2;
        return ret;
    }

    void advance(int dy) {
        // Edges restart from the outer bounds and are narrowed only by the topmost float on each
        // stack that still reaches below the new y; floats ending at or above y are popped on the
        // way.
        y += dy;
        curLeft = x1;
        curRight = x2;
        while (leftCount > 0) {
            Rectangle r = leftFloats[leftCount - 1];
            if (r != null && r.y + r.height > y) {
                curLeft = r.x + r.width;
                break;
            } else {
                leftFloats[leftCount - 1] = null;
                leftCount--;
            }
        }
        while (rightCount > 0) {
            Rectangle r = rightFloats[rightCount - 1];
            if (r != null && r.y + r.height > y) {
                curRight = r.x;
                break;
            } else {
                rightFloats[rightCount - 1] = null;
                rightCount--;
            }
        }
        if (pending != null) {
            CSSBox b = pending;
            while (b != null) {
                // The rectangle adds ox and oy on both sides, so a 100-wide box with ox 5 takes
                // 110 pixels.
                Rectangle r = new Rectangle(0, 0, b.width + b.ox * 2, b.height + b.oy * 2);

                // Bit 1 of floating stacks the box on the left: with curLeft 10 and that box, r.x
                // is 10, ox becomes 15 and curLeft 120. Boxes with neither bit are passed over
                // without being placed.
                if ((b.style.floating & 1) != 0) {
                    r.x = curLeft;
                    b.ox += r.x;
                    curLeft = r.x + r.width;
                    r.y = y;
                    b.oy += y;
                    // The stack doubles when full, so any number of open floats fits.
                    if (leftCount == leftFloats.length)
                        leftFloats = Arrays.copyOf(leftFloats, leftCount * 2);
                    leftFloats[leftCount++] = r;


                } else if ((b.style.floating & 2) != 0) {
                    // Right floats grow inward from curRight: with curRight 500 the same box gets
                    // r.x 390, ox 395 and curRight 390.
                    r.x = curRight - r.width;
                    b.ox += r.x;
                    curRight = r.x;
                    r.y = y;
                    b.oy += y;
                    if (rightCount == rightFloats.length)
                        rightFloats = Arrays.copyOf(rightFloats, rightCount * 2);
                    rightFloats[rightCount++] = r;
                }
                b = b.next;
            }
            // b is null here, so the whole batch counts as placed.
            pending = b;
        }
    }

    void shift(int dx1, int dx2) {
        // Only the outer bounds move; curLeft and curRight pick them up at the next advance or
        // clear.
        x1 += dx1;
        x2 += dx2;
    }

    boolean hasFloats() {
        // Counts floats still on either stack, which can include lower entries that have ended but
        // were not popped.
        if (leftCount > 0 || rightCount > 0)
            return true;
        return false;
    }

    CSSBox getFirstBox() {
        // Head of the list of every box added since init.
        return firstBox;
    }

}

/*
 * Keeps positioned boxes in a list linked through their next fields and sorted by ascending
 * style.zIndex, then paints or hit-tests them in that order. paintNegative and paintNonNegative
 * split the list at zIndex 0, so a caller can paint other content between the two passes, and in
 * getBoxAt later, higher entries win. Visibility and parent clipping are hooks that do nothing
 * here and that subclasses can override.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

class FloatPainter {
    protected CSSBox first, last;

    void clear() {
        last = first = null;
    }

    CSSBox getFirst() {
        return first;
    }

    void add(CSSBox box) {
        // An empty list takes box together with any boxes already chained after it, and last moves
        // to that chain's end.
        if (first == null) {
            first = box;
            CSSBox b = box;
            while (b.next != null)
                b = b.next;
            last = b;
        } else {
            boolean added = false;
            // A box below the head's zIndex becomes the new head; its next is replaced and last
            // stays where it is.
            if (box.style.zIndex < first.style.zIndex) {
                CSSBox next = first;
                first = box;
                first.next = next;
                return;
            }

            CSSBox prev = first, current = first.next;
            while (current != null) {
                // The strict comparison puts a box after existing entries of equal zIndex, so
                // equal entries keep insertion order.
                if (box.style.zIndex < current.style.zIndex) {
                    prev.next = box;
                    box.next = current;
                    added = true;
                    break;
                }
                prev = prev.next;
                current = current.next;
            }
            // Appending at the tail keeps box's own chain and moves last to its end.
            if (!added) {
                last.next = box;
                while (box.next != null)
                    box = box.next;
                last = box;
            }
        }
    }

    private void paintBox(Graphics g, CSSBox f) {
        if (isVisible(f)) {
            // The outline painter and a copied Graphics are shifted by the box offset so the box
            // paints in its own coordinates; the copy keeps translation and clipping off the
            // caller's Graphics, and the outline shift is undone afterwards.
            f.cssLayout.outlinePainter.translate(f.ox, f.oy);
            Graphics gg = g.create();
            applyClippingFromParents(gg, f);
            gg.translate(f.ox, f.oy);
            f.paint(gg);
            gg.dispose();
            f.cssLayout.outlinePainter.translate(-f.ox, -f.oy);
        }
    }

    void paintNegative(Graphics g) {
        CSSBox f = first;
        while (f != null) {
            // Negative z-indexes sit at the front of the sorted list, so the first non-negative
            // box ends the pass.
            if (f.style.zIndex < 0) {
                paintBox(g, f);
                f = f.next;
            } else {
                return;
            }
        }
    }

    void paintNonNegative(Graphics g) {
        CSSBox f = first;
        while (f != null) {
            if (f.style.zIndex < 0)
                f = f.next;
            else
                break;
        }
        while (f != null) {
            paintBox(g, f);
            f = f.next;
        }
    }

    CSSBox getBoxAt(int x, int y, Point ap) {
        CSSBox b = null;
        CSSBox f = first;
        // The whole list is scanned and b keeps the result of the last box whose clip or bounds
        // contain the point, so the highest zIndex wins; the point is passed on in box-local
        // coordinates.
        while (f != null) {
            if (isVisible(f)) {
                if (!isClippedByParents(f, x, y)) {
                    if (f.style.clip != null) {
                        if (x >= f.ox + f.style.clip.left && y >= f.oy + f.style.clip.top && x < f.ox + f.style.clip.right && y < f.oy + f.style.clip.bottom)
                            b = f.getBoxAt(x - f.ox, y - f.oy, ap);
                    } else if (x >= f.ox && y >= f.oy && x < f.ox + f.width && y < f.oy + f.height)
                        b = f.getBoxAt(x - f.ox, y - f.oy, ap);
                }
            }
            f = f.next;
        }
        return b;
    }

    protected boolean isVisible(CSSBox f) {
        // Default hooks: every box is visible and no parent clipping applies.
        return true;
    }

    protected void applyClippingFromParents(Graphics g, CSSBox f) {

    }

    protected boolean isClippedByParents(CSSBox box, int x, int y) {
        return false;
    }

}

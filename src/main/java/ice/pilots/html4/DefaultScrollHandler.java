/*
 * Turns scroll requests into new scroll positions on a DocumentView. A request is a step of LINE
 * pixels, a page of the view's height, home, end, or just enough movement to show a given point.
 * The new position is computed from the current one and set at once with setScrollPosition.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Scrolls the view at once, on the caller's thread.
 */
public class DefaultScrollHandler implements ScrollHandler {
    /** Pixels per line step, as the scrollbars' unit increment. */
    static final int LINE = 20;

    private DocumentView view;

    public DefaultScrollHandler(DocumentView view) {
        this.view = view;
    }

    public void scrollRequest(int type) {
        Point p = view.getScrollPosition(new Point());
        Dimension d = view.getViewDimension(new Dimension());
        switch (type) {
        case SCROLL_UP:
            p.y -= LINE;
            break;
        case SCROLL_DOWN:
            p.y += LINE;
            break;
        case SCROLL_LEFT:
            p.x -= LINE;
            break;
        case SCROLL_RIGHT:
            p.x += LINE;
            break;
        case SCROLL_PGUP:
            // A page is the full visible height, so paging up from y 1000 in a 600-pixel view asks
            // for 400.
            p.y -= d.height;
            break;
        case SCROLL_PGDOWN:
            p.y += d.height;
            break;
        case SCROLL_HOME:
            // Home resets both axes, while End below moves only y, to the document's height, and
            // leaves x as it is.
            p.x = p.y = 0;
            break;
        case SCROLL_END:
            p.y = view.getDocumentDimension(new Dimension()).height;
            break;
        // Unknown types leave the position untouched.
        default:
            return;
        }
        view.setScrollPosition(p.x, p.y);
    }

    /** Brings the document point x, y into view, moving only the axis it is off on. */
    public void scrollRequest(int x, int y) {
        if (view.isVisibleOnScreen(x, y)) {
            return;
        }
        Point p = view.getScrollPosition(new Point());
        Dimension d = view.getViewDimension(new Dimension());
        // An axis that already shows the point keeps its offset, and one that does not moves so
        // the point sits at its top or left edge. E.g. y 900, with the view at 0 and 600 high,
        // scrolls to 900.
        if (x < p.x || x > p.x + d.width) {
            p.x = x;
        }
        if (y < p.y || y > p.y + d.height) {
            p.y = y;
        }
        view.setScrollPosition(p.x, p.y);
    }

    public void dispose() {
    }
}

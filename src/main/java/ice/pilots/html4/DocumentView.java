/*
 * The view a ScrollHandler drives: the scroll offset to read and set, the visible area, and the
 * document's full size. Each getter is passed an object to hold its result.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

/**
 * A scrolling view of a document laid out by a CSSLayout.
 */
public interface DocumentView extends CSSLayoutListener {
    Point getScrollPosition(Point p);

    void setScrollPosition(int x, int y);

    Dimension getViewDimension(Dimension d);

    Dimension getDocumentDimension(Dimension d);

    /** Whether the document point x, y is in the visible part. */
    boolean isVisibleOnScreen(int x, int y);
}

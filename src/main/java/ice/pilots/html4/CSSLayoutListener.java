/*
 * Callbacks through which a CSS layout asks its view to reflow, repaint all or part of itself,
 * clear, change the cursor, and start or stop layout during loading.
 */
package ice.pilots.html4;

/**
 * Receives the requests of a CSSLayout: the view that shows it.
 */
public interface CSSLayoutListener {
    void reqReflow();

    void reqRepaint();

    /** Repaints a rectangle in document coordinates. */
    void reqRepaint(int x, int y, int width, int height);

    /** The document was cleared. */
    void reqClear();

    void setCursor(int cursor);

    /** Lays the document out again now and then while it loads, until endAutoLayout. */
    void beginAutoLayout();

    void endAutoLayout();
}

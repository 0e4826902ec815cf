/*
 * Declares the page-by-page printing contract that a printer implementation follows, driven
 * entirely by the caller in the stated order.
 */
package ice.storm;

import java.awt.Graphics;

/**
 * Prints a document page by page: setPageSize, then layoutNextPage and printPage until
 * layoutNextPage returns false, then dispose.
 */
public interface StormPrinter {
    void setPageSize(int width, int height);

    boolean layoutNextPage();

    void printPage(Graphics g);

    void dispose();
}

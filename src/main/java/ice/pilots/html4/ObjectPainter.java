/*
 * Implementations draw one element's content for an ObjectBox, which reads their natural size and
 * can force a size with setSize; ObjectPool disposes them when the page is cleared.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws the content of an ObjectBox: an image, a form control or an embedded object.
 */
public interface ObjectPainter {
    void dispose();

    void setBox(ObjectBox box);

    ObjectBox getBox();

    void setSize(int width, int height);

    /** Natural size; below 0 while unknown. */
    int getWidth();

    int getHeight();

    void setForeground(Color c);

    void setBackground(Color c);

    /** Draws at 0, 0 of g. */
    void draw(Graphics g);
}

/*
 * Lays out and paints one inline replaced element through its ObjectPainter. The constructor links
 * the painter back to this box, and dispose unlinks it again. layout turns the style's size, the
 * painter's natural size and the layout's zoom into the box's width and height, and pushes any
 * resulting size back into the painter with setSize. paint shifts the graphics origin so the
 * painter draws with the box's bottom edge on the baseline.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * An inline box whose content is drawn by an ObjectPainter: an image, a form control or an
 * embedded object. It sits on the baseline.
 */
public class ObjectBox extends CSSBox {
    private DElement element;
    ObjectPainter painter;

    ObjectBox(DElement element, CSSAttribs style, CSSLayout layout, ObjectPainter painter) {
        super(style, layout);
        this.element = element;
        this.painter = painter;
        // A painter shared with the print layout stays with the screen box.
        ObjectBox old = painter.getBox();
        // A newer box in the same layout takes the painter over, and so does any box when the
        // current owner has no layout; a box of another layout leaves the painter with its current
        // owner.
        if (old == null || old.cssLayout == layout || old.cssLayout == null) {
            painter.setBox(this);
        }
    }

    void dispose() {
        // Unlinks only when this box still owns the painter, so a box that took it over later
        // keeps it.
        if (painter.getBox() == this) {
            painter.setBox(null);
        }
        element = null;
        super.dispose();
    }

    DNode getNode() {
        return element;
    }

    /** The CSS size when given in pixels, else the painter's own. */
    int layout() {
        // A side counts as given only when it differs from -123456 and its flag bit (0x100000 for
        // width, 8 for height) is clear; -1 marks a side that is not given.
        int w = style.width != -123456 && (style.flags & 0x100000) == 0 ? style.width : -1;
        int h = style.height != -123456 && (style.flags & 8) == 0 ? style.height : -1;
        if (w >= 0 || h >= 0) {
            int pw = painter.getWidth();
            int ph = painter.getHeight();
            // A single given side keeps the painter's proportions when it knows them.
            if (w < 0) {
                // Example: painter 200x100 with only height 50 given gives w = 200*50/100 = 100;
                // with an unknown natural size the painter's width is used as it is.
                w = pw > 0 && ph > 0 ? pw * h / ph : pw;
            } else if (h < 0) {
                h = pw > 0 && ph > 0 ? ph * w / pw : ph;
            }
            // setSize is skipped while either side is still negative, for example when the painter
            // does not yet know its size.
            if (w >= 0 && h >= 0) {
                painter.setSize(w, h);
            }
        } else if (painter instanceof ImageObjectPainter) {
            // An image's own size follows the zoom, as CSS sizes do.
            painter.setSize(-1, -1);
            // The zoom is in 256ths: a 100x40 image at zoom 512 becomes 200x80.
            w = painter.getWidth() * cssLayout.zoom / 256;
            h = painter.getHeight() * cssLayout.zoom / 256;
            if (cssLayout.zoom != 256) {
                painter.setSize(w, h);
            }
        } else {
            w = painter.getWidth();
            h = painter.getHeight();
        }
        // Negative sizes become 0; the method always returns 0.
        width = w > 0 ? w : 0;
        height = h > 0 ? h : 0;
        return 0;
    }

    /** All of the height is above the baseline. */
    int measure(int from, int len) {
        return height;
    }

    void paint(Graphics g, int from, int len, int descent, int ascent) {
        // Nothing is drawn while bit 1 of the style state is clear.
        if ((style.state & 1) == 0) {
            return;
        }
        // Moves the origin from the baseline-relative position up to the box's top, and the next
        // translate moves it back so later boxes paint at the original origin.
        g.translate(0, ascent - height);
        cssLayout.paintCallback(g, painter);
        g.translate(0, height - ascent);
    }

    /**
     * Only calls super; FormTextArea in the awt package calls it through this class.
     */
    public void findAbsolutePosition(Point p) {
        super.findAbsolutePosition(p);
    }

    /** Called from the image and control threads: the layout forgets the widths when it next starts. */
    public void invalidate() {
        cssLayout.invalidate(this);
    }

    public void reqReflow() {
        super.reqReflow();
    }

    public void reqRepaint() {
        super.reqRepaint();
    }
}

/*
 * Base class of the layout tree. Its own layout and paint methods are empty defaults that each box
 * kind overrides, alongside shared geometry, request and painting code. Boxes are linked upward
 * through parentBox, and position lookup, event forwarding and invalidation all walk up that
 * chain. Repaint and reflow requests go to the single CSSLayout of the tree. The painting helpers
 * read the box's CSSAttribs for backgrounds and borders, and the background image is loaded lazily
 * and written back into that style.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * A box of the layout tree. Block-level boxes are laid out through measure, layout(w, h,
 * floatManager) and paint(g). Inline content is laid out as one flow of break positions:
 * layout() sets the width and returns the number of break entries, fillRows writes them,
 * measure(from, len) gives the descent and ascent of a slice (descent in the high 16 bits) and
 * paint(g, from, len, descent, ascent) paints it.
 */
class CSSBox {
    /**
     * Set by setParent and cleared by dispose; every upward walk stops where it is null.
     */
    CSSBox parentBox;
    CSSBox next;

    /** Offset in the parent; for inline content the position in the parent's flow. */
    int ox, oy;
    /**
     * Kept by the box kinds' layouts; findLineBreaks depends on the inline layout() reporting the
     * flow's width through this field.
     */
    int width, height;

    /** Narrowest and widest widths found by measure; 0 until measured. */
    int minWidth, maxWidth;

    /** Break entries of the flow, and its width, from the last findLineBreaks. */
    int rows;
    int flowWidth;

    /**
     * This is null for boxes made with the style-less constructor, and the painting helpers then
     * draw nothing.
     */
    CSSAttribs style;
    CSSLayout cssLayout;

    /** Dynamic style kinds (:hover, :active, :focus bits) that apply to this box. */
    byte dynamic;

    CSSBox(CSSAttribs style, CSSLayout cssLayout) {
        this.style = style;
        this.cssLayout = cssLayout;
    }

    CSSBox(CSSLayout cssLayout) {
        this.cssLayout = cssLayout;
    }

    /**
     * Only the upward link is cut; the child boxes are left untouched.
     */
    void dispose() {
        parentBox = null;
    }

    /** 0 inline, 1 block, 2 float. */
    int getType() {
        return 0;
    }

    DNode getNode() {
        return null;
    }

    CSSBox getFirstChild() {
        return null;
    }

    /** Adds a child; returns the box that holds the following children. */
    CSSBox addChild(CSSBox child) {
        // By default the child is ignored, and later children keep coming to this same box.
        return this;
    }

    void setParent(CSSBox parent) {
        parentBox = parent;
    }

    // Block protocol

    void measure() {
    }

    void layout(int w, int h, FloatManager floatManager) {
    }

    void paint(Graphics g) {
    }

    // Inline protocol

    int layout() {
        return 0;
    }

    int fillRows(int[] breaks, int idx) {
        return 0;
    }

    int measure(int from, int len) {
        return 0;
    }

    void paint(Graphics g, int from, int len, int descent, int ascent) {
    }

    /** Counts the break entries and the width of the flow; width itself is kept. */
    void findLineBreaks() {
        // The inline layout() reports the flow's width by setting width. That value is copied to
        // flowWidth and the box's own width is put back. For example, with width 300 and a layout
        // that sets 1250, flowWidth becomes 1250 and width returns to 300.
        int w = width;
        rows = layout();
        flowWidth = width;
        width = w;
    }

    // Geometry

    void findAbsolutePosition(Point p) {
        // Offsets are added at each level up to the root. A point that starts at 0, 0 ends as the
        // box's absolute corner; any other point is translated by the same amount.
        p.x += ox;
        p.y += oy;
        if (parentBox != null) {
            parentBox.findAbsolutePosition(p);
        }
    }

    void findBoundingBox(Rectangle r) {
        // The resulting rectangle is in root coordinates and has this box's own size.
        Point p = new Point();
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = width;
        r.height = height;
    }

    /** The innermost box at x, y of this box, with the point relative to it in p. */
    CSSBox getBoxAt(int x, int y, Point p) {
        // A box without children has nothing deeper to return, so the point is kept as given.
        p.x = x;
        p.y = y;
        return this;
    }

    /** A DOM event reached the box: boxes with dynamic styles switch them. */
    void handleEvent(int eventId) {
        // Without an override, the event just climbs to the parent, so it reaches every ancestor
        // that handles it.
        if (parentBox != null) {
            parentBox.handleEvent(eventId);
        }
    }

    // Requests

    void reqRepaint() {
        if (cssLayout != null) {
            cssLayout.reqRepaint();
        }
    }

    public void reqReflow() {
        if (cssLayout != null) {
            cssLayout.reqReflow();
        }
    }

    /** Forgets the measured widths of this box and its ancestors. */
    public void invalidate() {
        // Zero means unmeasured, so the next measure of this box and of every ancestor up to the
        // root recomputes its widths.
        for (CSSBox b = this; b != null; b = b.parentBox) {
            b.minWidth = b.maxWidth = 0;
        }
    }

    // Painting helpers

    /**
     * Paints the background colour and image over x, y, w, h; the image starts yOff lower. A
     * layout that prints no backgrounds paints no image.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int yOff) {
        // With no style or an empty area, not even the colour is painted.
        if (style == null || w <= 0 || h <= 0) {
            return;
        }
        if (style.backgroundColor != null) {
            g.setColor(style.backgroundColor);
            g.fillRect(x, y, w, h);
        }
        // When getPrintBack is false, only the colour is painted.
        Image image = cssLayout.getPrintBack() ? getBackgroundImage() : null;
        if (image == null) {
            return;
        }
        ImageObserver observer = cssLayout.getImageObserver();
        int iw = image.getWidth(observer);
        int ih = image.getHeight(observer);
        // AWT reports -1 while the image size is still unknown, and then no tile is drawn this
        // time.
        if (iw <= 0 || ih <= 0) {
            return;
        }
        // A copy is clipped so that the tiles cannot spill outside the area, and the caller's
        // Graphics keeps its own clip.
        Graphics g2 = g.create();
        g2.clipRect(x, y, w, h);
        // Bit 1 repeats across, bit 2 down.
        int flags = style.backgroundFlags;
        // Without the across bit, the limit x + 1 lets the inner loop run once, at tx = x; y +
        // yOff + 1 likewise gives a single row. For example, with x 10, w 100, an image 40 wide
        // and repeat across, tiles go at 10, 50 and 90, and the last is cut off by the clip at
        // 110.
        int x2 = (flags & 1) != 0 ? x + w : x + 1;
        int y2 = (flags & 2) != 0 ? y + h : y + yOff + 1;
        for (int ty = y + yOff; ty < y2; ty += ih) {
            for (int tx = x; tx < x2; tx += iw) {
                // Tiles outside the caller's clip are skipped; a null clip draws them all.
                if (clip == null || clip.intersects(tx, ty, iw, ih)) {
                    g2.drawImage(image, tx, ty, observer);
                }
            }
        }
        g2.dispose();
    }

    /** The background image, loaded from its URL on first use. */
    private Image getBackgroundImage() {
        Object bg = style.backgroundImage;
        // After the first call, the style holds the Image, or null when the URL does not resolve,
        // so the lookup and the load are not repeated.
        if (bg instanceof String) {
            URL url = cssLayout.doc.resolveURL((String)bg);
            bg = url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
            style.backgroundImage = bg;
            style.backgroundFlags |= 8;
        }
        return bg instanceof Image ? (Image)bg : null;
    }

    /** Paints the borders of the sides asked for around x, y, w, h. */
    void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h,
                      boolean top, boolean bottom, boolean left, boolean right) {
        if (style == null) {
            return;
        }
        int bw;
        // Each side is drawn at full length across the corners, in the order top, bottom, left,
        // right, so the left and right strips paint over the corners.
        if (top) {
            bw = style.borderTopWidth;
            paintSide(g, x, y, w, bw, style.borderTopStyle, style.borderTopColor, true, true);
        }
        if (bottom) {
            bw = style.borderBottomWidth;
            // The bottom strip occupies the last bw rows inside the box, and the right strip the
            // last bw columns.
            paintSide(g, x, y + h - bw, w, bw, style.borderBottomStyle, style.borderBottomColor,
                      true, false);
        }
        if (left) {
            bw = style.borderLeftWidth;
            paintSide(g, x, y, bw, h, style.borderLeftStyle, style.borderLeftColor, false, true);
        }
        if (right) {
            bw = style.borderRightWidth;
            paintSide(g, x + w - bw, y, bw, h, style.borderRightStyle, style.borderRightColor,
                      false, false);
        }
    }

    /**
     * One side filling x, y, w, h, horizontal or vertical; topLeft tells whether it is the top
     * or left side, which inset and groove darken and outset and ridge lighten.
     */
    private void paintSide(Graphics g, int x, int y, int w, int h, int borderStyle,
                           Color color, boolean horizontal, boolean topLeft) {
        // A side of zero width, or with a negative size, draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // A side without its own colour takes the text colour, and black when there is none.
        if (color == null) {
            color = style.color != null ? style.color : Color.black;
        }
        // The thickness is the strip's short dimension: its height for top and bottom, its width
        // for left and right.
        int thickness = horizontal ? h : w;
        switch (borderStyle) {
        case 148: // dotted
        case 149: // dashed
            g.setColor(color);
            // A single segment runs along the strip from its first to its last pixel, with the
            // thickness passed on to the helper.
            CSSUtil.drawBorderSegment(g, x, y, horizontal ? x + w - 1 : x, horizontal ? y : y + h - 1,
                                      borderStyle, thickness);
            return;
        case 151: // double
            if (thickness >= 3) {
                // Rounding up splits the strip into two lines and a gap. Thickness 3 gives lines
                // of 1 with a gap of 1, 4 gives lines of 1 with a gap of 2, and 5 gives 2, 1, 2.
                // Sides thinner than 3 fall through to a solid fill.
                int third = (thickness + 1) / 3;
                g.setColor(color);
                if (horizontal) {
                    g.fillRect(x, y, w, third);
                    g.fillRect(x, y + h - third, w, third);
                } else {
                    g.fillRect(x, y, third, h);
                    g.fillRect(x + w - third, y, third, h);
                }
                return;
            }
            break;
        case 152: // groove
        case 153: // ridge
            if (thickness >= 2) {
                // The upper or left half of every strip comes out darker for a groove and lighter
                // for a ridge. For example, a groove of thickness 4 on the bottom side gives
                // darkFirst false, so the upper two rows take inner, the darker colour, and the
                // lower two rows take outer. With an odd thickness, the second half gets the extra
                // row.
                boolean darkFirst = (borderStyle == 152) == topLeft;
                Color outer = darkFirst ? color.darker() : color.brighter();
                Color inner = darkFirst ? color.brighter() : color.darker();
                int half = thickness / 2;
                g.setColor(topLeft ? outer : inner);
                g.fillRect(x, y, horizontal ? w : half, horizontal ? half : h);
                g.setColor(topLeft ? inner : outer);
                g.fillRect(horizontal ? x : x + half, horizontal ? y + half : y,
                           horizontal ? w : w - half, horizontal ? h - half : h);
                return;
            }
            // A groove or ridge one pixel thick cannot be split, so it takes the single shade its
            // outer half would have had.
            color = topLeft == (borderStyle == 152) ? color.darker() : color.brighter();
            break;
        case 154: // inset
            color = topLeft ? color.darker() : color.brighter();
            break;
        case 155: // outset
            color = topLeft ? color.brighter() : color.darker();
            break;
        default:
            break;
        }
        // Solid, unknown styles, and doubles thinner than 3 all end as one plain fill.
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}

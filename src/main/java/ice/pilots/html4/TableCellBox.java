/*
 * Lays out and paints one table cell. The row creates the cell, and setColumn must then run once
 * the cell has a parent row and that row has a parent, because it fills unset background,
 * alignment and width from the row, the row's parent, the column and the column group. Layout and
 * row balancing come next: layout records the content height, balanceRowSpan stretches rows to
 * fit, and applySpanHeight takes the spanned height and works out verticalOffset. Painting, hit
 * testing and position lookup all shift content down by that offset, and floats are kept in a
 * separate painter.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableCellBox extends BlockBox {
    /**
     * Index of the first grid column this cell occupies; the row's findColumn assigns it.
     */
    int columnIndex;
    int colSpan = 1;
    int rowSpan = 1;

    /**
     * How far content is pushed down inside the cell for middle or bottom alignment; only
     * applySpanHeight sets a non-zero value.
     */
    int verticalOffset;
    /**
     * Content height before row spanning stretched the cell; layout resets it to 0 so that
     * applySpanHeight captures a fresh value.
     */
    int naturalHeight;

    /**
     * Holds the floats found during the last layout so they can be painted and hit tested after
     * the normal content.
     */
    private FloatPainter floatPainter = new FloatPainter();

    // upper limit for colspan as given by the HTML specification
    private static final int MAX_COL_SPAN = 1000;


    /**
     * Cells built for stray row content pass a null element and keep colSpan and rowSpan at 1.
     */
    TableCellBox(DElement element, CSSAttribs style, CSSLayout cssLayout) {
        super(element, style, cssLayout, (byte) 0);

        if (element != null) {
            // 29: colspan attribute
            String span = element.getAttribute(29);
            if (span != null) {
                try {
                    // A non-numeric value falls back to 1. A value of 0 passes both range checks
                    // and is kept, and the row's findColumn later widens it to the remaining
                    // columns.
                    colSpan = Integer.parseInt(span);
                } catch (Exception e) {
                    colSpan = 1;
                }
                if (colSpan < 0) {
                    colSpan = 1;
                }
                else if (colSpan > MAX_COL_SPAN) {
                    colSpan = MAX_COL_SPAN;
                }
            }

            // 93: rowspan attribute
            span = element.getAttribute(93);
            if (span != null) {
                try {
                    // Unlike colspan, there is no upper cap here, and zero or negative values
                    // become 1.
                    rowSpan = Integer.parseInt(span);
                } catch (Exception e) {
                    rowSpan = 1;
                }
                if (rowSpan <= 0) {
                    rowSpan = 1;
                }
            }
        }
    }

    /**
     * Drops the column link before the superclass teardown; the float painter is cleared and
     * released after it.
     */
    void dispose() {
        tableColumn = null;
        super.dispose();

        if (floatPainter != null) {
            floatPainter.clear();
            floatPainter = null;
        }
    }

    TableColBox tableColumn;

    /**
     * Precondition: parentBox and its parentBox must be non-null, since both are read without
     * checks. Every lookup below tries, in order, the parent row, the row's parent, the column,
     * then the column's parent group, and stops at the first that has a value set.
     */
    void setColumn(TableColBox column) {
        this.tableColumn = column;

        CSSBox parent = parentBox;
        CSSBox grandParent = parent.parentBox;
        CSSBox group;

        // Background is inherited only when the cell has none of its own.
        if (style.backgroundColor == null) {
            if (parent.style.backgroundColor != null) {
                style.backgroundColor = parent.style.backgroundColor;
            }
            else // parent-parent
            if (grandParent.style.backgroundColor != null) {
                style.backgroundColor = grandParent.style.backgroundColor;
            }
            else // parent-column
            if (tableColumn != null) {
                if (tableColumn.style.backgroundColor != null) {
                    style.backgroundColor = tableColumn.style.backgroundColor;
                }
                else // parent-column-group
                {
                    group = tableColumn.parentBox;
                    if (group != null && group.style.backgroundColor != null) {
                        style.backgroundColor = group.style.backgroundColor;
                    }
                }
            }

        }

        // 140 marks an unset vertical alignment, 144 is middle
        if (style.verticalAlign == 140) {
            if (parent.style.verticalAlign != 140) {
                style.verticalAlign = parent.style.verticalAlign;
            }
            else // parent-parent
            if (grandParent.style.verticalAlign != 140) {
                style.verticalAlign = grandParent.style.verticalAlign;
            }
            else // parent-column
            if (tableColumn != null) {
                if (tableColumn.style.verticalAlign != 140) {
                    style.verticalAlign = tableColumn.style.verticalAlign;
                }
                else // parent-column-group
                {
                    group = tableColumn.parentBox;
                    if (group != null) {
                        if (group.style.verticalAlign != 140) {
                            style.verticalAlign = group.style.verticalAlign;
                        }
                    }
                }
            }

            // If nothing in the chain gives an alignment, the cell defaults to middle.
            if (style.verticalAlign == 140) {
                style.verticalAlign = 144;
            }
        }

        // 15 marks an unset text alignment
        if (style.textAlign == 15) {
            if (parent.style.textAlign != 15) {
                style.textAlign = parent.style.textAlign;
            }
            else // parent-parent
            if (grandParent.style.textAlign != 15) {
                style.textAlign = grandParent.style.textAlign;
            }
            else // parent-column
            if (tableColumn != null) {
                if (tableColumn.style.textAlign != 15) {
                    style.textAlign = tableColumn.style.textAlign;
                }
                else // parent-column-group
                {
                    group = tableColumn.parentBox;
                    if (group != null && group.style.textAlign != 15) {
                        style.textAlign = group.style.textAlign;
                    }
                }
            }
        }

        // Width is inherited only from the column or its group, never from the rows. The
        // relative-width flag bit is copied along with it so a percentage stays a percentage.
        if (style.width == -123456 && tableColumn != null) {
            if (tableColumn.style.width != -123456) {
                style.width = tableColumn.style.width;
                style.flags = style.flags | (tableColumn.style.flags & 0x100000);
            }
            else // parent-column-group
            {
                group = tableColumn.parentBox;
                if (group != null && group.style.width != -123456) {
                    style.width = group.style.width;
                    style.flags = style.flags |
                                    (group.style.flags & 0x100000);
                }
            }
        }
    }


    /**
     * Adds the alignment shift before the ancestors add their offsets, so positions match what
     * paint draws.
     */
    void findAbsolutePosition(Point p) {
        p.y += verticalOffset;
        super.findAbsolutePosition(p);
    }

    void findLineRect(Rectangle r, int pos, int noChars) {
        super.findLineRect(r, pos, noChars);
        // Only a rectangle that was actually found is shifted; an empty result stays as it is.
        if (r.width > 0) {
            r.y += verticalOffset;
        }
    }


    /**
     * Each call starts a new float manager covering 0 to width, so floats from earlier layouts
     * never leak in.
     */
    void layout(int width, int startLine) {
        naturalHeight = 0;

        floatPainter.clear();
        FloatManager fm = FloatManager.obtain(0, width);

        super.layout(width, startLine, fm);

        // Grows the cell so floats that hang below the last line are still inside it.
        height += fm.clearBoth(width);

        CSSBox fb = fm.getFirstBox();
        if (fb != null) {
            floatPainter.add(fb);
        }

        fm.dispose();


        // The cell never ends up narrower than the width the row gave it, even when the block
        // layout set a smaller width.
        if (width > this.width) {
            this.width = width;
        }


        // A cell without children takes its CSS height, or 1 pixel when that height is -123456.
        if (first == null) {
            int h = style.height;
            if (h == -123456) {
                h = 1;
            }
            height = h;
        }
    }

    /**
     * A single-row cell without flag bit 8 just raises its own row's height. Any other cell grows
     * the rows it spans until their heights plus the spacing between them can hold the cell.
     */
    void balanceRowSpan(int spacing) {
        if (rowSpan == 1 && (style.flags & 8) == 0) {
            if (height > parentBox.height) {
                parentBox.height = height;
            }
        }
        else {
            int h = 0;

            int i = 0;
            CSSBox row = parentBox;

            while (i < rowSpan && row != null) {
                h += row.height;
                i++;
                row = row.next;
            }

            int rows = i;

            // Spacing between spanned rows already counts toward the cell, so it is subtracted.
            // Example: height 100, spacing 5, two rows gives need 95.
            int need = height - spacing * (rows - 1);

            if (h < need) {
                if (h > 0) {
                    // grow the spanned rows in proportion to their heights
                    row = parentBox;
                    // Example: rows 10 and 30 (h 40), need 95. Row 1 becomes 10 + 55*10/40 = 23,
                    // leaving need 72 and h 30. Row 2 becomes 30 + 42*30/30 = 72. Shrinking need
                    // and h each step lets the last row take the rounding remainder.
                    for (i = 0; i < rows && row != null; i++, row = row.next) {
                        int originalHeight = row.height;

                        if (h > 0) {
                            row.height = row.height +
                                          ((need - h) * row.height / h);
                        }
                        else {
                            break;
                        }

                        need -= row.height;

                        h -= originalHeight;
                    }
                }
                else {
                    if (rows > 0) {

                        // All spanned rows have zero height, so the space is split evenly; integer
                        // division can leave up to rows-1 pixels unassigned.
                        int avgH = need / rows;

                        row = parentBox;
                        for (i = 0; i < rows && row != null; i++, row = row.next) {
                            row.height += avgH;
                        }
                    }
                }
            }

        }

    }


    /**
     * Sets the cell height to the full span of its rows, and turns the gap between that span and
     * the content height into a top offset for middle or bottom alignment.
     */
    void applySpanHeight(int spacing) {
        int h;
        int i = 0;
        CSSBox row;

        h = 0;
        i = 0;
        row = parentBox;

        while (i < rowSpan && row != null) {
            h += row.height + spacing;
            i++;
            row = row.next;
        }

        // Removes the spacing added after the last row, so gaps are counted only between rows.
        // Rows 20 and 30 with spacing 4 give 54.
        if (h > 0) {
            h -= spacing;
        }

        verticalOffset = 0;

        // Recorded only on the first call after layout, so later calls keep measuring from the
        // content height and not from an already stretched height.
        if (naturalHeight == 0) {
            naturalHeight = height;
        }

        if (naturalHeight > 0 && naturalHeight < h) {
            // 144: middle, 17: bottom
            if (style.verticalAlign == 144) {
                // Example: span 54, content 30 gives an offset of 12 for middle alignment and 24
                // for bottom alignment.
                verticalOffset = (h - naturalHeight) / 2;
            }
            else if (style.verticalAlign == 17) {
                verticalOffset = h - naturalHeight;
            }
        }

        height = h;

    }


    /**
     * Floats are tested first because paint draws them over the in-flow content. Both tests undo
     * the alignment shift.
     */
    CSSBox getBoxAt(int pX, int pY, Point p) {
        CSSBox box = floatPainter.getBoxAt(pX, pY - verticalOffset, p);
        if (box == null) {
            box = super.getBoxAt(pX, pY - verticalOffset, p);
        }
        return box;
    }

    public void paint(Graphics g) {
        // When state bit 1 is clear, nothing is drawn.
        if ((style.state & 1) == 0) {
            return;
        }

        Rectangle clip = g.getClipBounds();

        // Background and borders cover the full stretched cell, drawn before the content
        // translation is applied.
        paintBackground(g, clip, 0, 0, width, height, verticalOffset);

        paintBorders(g, clip, 0, 0, width, height, style.borderTopWidth > 0 && style.borderTopStyle != 8, style.borderBottomWidth > 0 && style.borderBottomStyle != 8, style.borderLeftWidth > 0 && style.borderLeftStyle != 8, style.borderRightWidth > 0 && style.borderRightStyle != 8);

        OutlinePainter outlinePainter = cssLayout.outlinePainter;

        // The clip rectangle is a copy, so shifting it keeps later comparisons in content
        // coordinates. The outline painter is moved in step with the graphics context.
        if (verticalOffset > 0) {
            g.translate(0, verticalOffset);
            outlinePainter.translate(0, verticalOffset);
            clip.y -= verticalOffset;
        }

        if (isPureBlock) {
            // The early break assumes children are stored in increasing oy order.
            for (CSSBox child = first; child != null; child = child.next) {
                if (child.oy + child.height >= clip.y) {
                    if (child.oy > clip.y + clip.height) {
                        break;
                    }

                    g.translate(child.ox, child.oy);
                    outlinePainter.translate(child.ox, child.oy);

                    child.paint(g);

                    g.translate(-child.ox, -child.oy);
                    outlinePainter.translate(-child.ox, -child.oy);
                }
            }
        }
        else {
            int x1 = style.borderLeftWidth + style.paddingLeft;
            int y1 = style.borderTopWidth + style.paddingTop;

            // Each line takes three ints: the first child index, an x offset, and a packed value
            // with the line height in the low 16 bits and an extra amount in the upper bits. The
            // next entry's first index gives the child count.
            for (int n = 0; n < sizeLines; n += 3) {
                int r = lines[n];
                int t = lines[n + 2];
                int h = t & 0xFFFF;
                t = t >> 16;

                // Lines above the clip are skipped, but y1 still moves past them.
                if (y1 + h + t < clip.y) {
                    y1 += h + t;
                    continue;
                }

                if (y1 > clip.y + clip.height) {
                    break;
                }

                // A line with no children is skipped, and its height still advances y1.
                if (lines[n + 3] == r) {
                    y1 += h + t;
                    continue;
                }

                g.translate(x1 - r + lines[n + 1], y1);
                outlinePainter.translate(x1 - r + lines[n + 1], y1);

                paintChildren(g, r, lines[n + 3] - r, t, h);

                g.translate(-x1 + r - lines[n + 1], -y1);
                outlinePainter.translate(-x1 + r - lines[n + 1], -y1);

                y1 += h + t;
            }
        }

        // Floats are painted after the content so they appear on top, still inside the shifted
        // coordinate space.
        floatPainter.paintNegative(g);
        floatPainter.paintNonNegative(g);

        // The shift is undone so the caller's graphics state comes back unchanged.
        if (verticalOffset > 0) {
            g.translate(0, -verticalOffset);
            outlinePainter.translate(0, -verticalOffset);
        }

    }


    public String toString() {
        return "tablecell " + super.toString();
    }
}

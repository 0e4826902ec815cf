/*
 * Holds one table row, with its cells as a linked list. When a cell is added, the row picks its
 * grid column by checking which columns are still occupied by row-spanning cells in the parent row
 * group, through that group's rowSpanLeft and rowSpanCount. Width measuring writes per-column
 * minimums, maximums, fixed flags and percentages into the arrays of the enclosing table (the
 * parent's parent). Layout then sizes each cell from the table's final widths and column
 * positions. Content that is not a cell is wrapped into an anonymous cell that is reused until a
 * real cell arrives.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowBox extends CSSBox {
    private DElement element;
    CSSBox firstCell;

    CSSBox lastCell;

    /**
     * Anonymous cell that collects stray content; adding a real cell clears it.
     */
    private TableCellBox pendingCell;

    /**
     * Largest rowSpan among the cells added so far.
     */
    int maxRowSpan = 1;


    TableRowBox(DElement element, CSSAttribs style, CSSLayout cssLayout) {
        super(style, cssLayout);
        this.element = element;
    }


    /**
     * Applies only when the row has exactly one child and that child is a cell.
     */
    void applySpanHeight(int spacing) {
        if (firstCell != null && firstCell.next == null &&
            firstCell instanceof TableCellBox) {
            ((TableCellBox) firstCell).applySpanHeight(spacing);
        }
    }


    void dispose() {
        CSSBox box = firstCell;
        CSSBox n;

        while (box != null) {
            n = box.next;

            box.dispose();

            box = n;
        }

        lastCell = null;
        firstCell = null;

        pendingCell = null;

        super.dispose();

        element = null;
    }


    CSSBox getFirstChild() {
        return firstCell;
    }


    void findAbsolutePosition(Point p) {
        p.y += oy;
        parentBox.findAbsolutePosition(p);
    }


    /**
     * Cells are matched on both axes. The x value is made relative to the cell, but y is passed
     * through unchanged. A point that misses every cell resolves to the row itself.
     */
    CSSBox getBoxAt(int pX, int pY, Point p) {
        for (CSSBox cell = firstCell; cell != null; cell = cell.next) {
            if (pX >= cell.ox && pX < cell.ox + cell.width &&
                pY >= cell.oy && pY < cell.oy + cell.height) {
                return cell.getBoxAt(pX - cell.ox, pY, p);
            }
        }

        p.x = pX;
        p.y = pY;

        return this;
    }


    DNode getNode() {
        return element;
    }


    /**
     * Only single-column cells are measured here. Each column keeps the largest minimum and
     * maximum width seen across rows, a fixed flag for any positive absolute width, and the
     * largest percentage.
     */
    void measureCells() {
        TableBox table = (TableBox) parentBox.parentBox;

        int i;

        int[] minW = table.minWidths;
        int[] maxW = table.maxWidths;
        boolean[] fixed = table.fixed;
        int[] perc = table.percents;
        TableCellBox cell = (TableCellBox) firstCell;

        i = 0;

        while (cell != null) {
            if (cell.colSpan <= 1) {
                cell.measure();
                i = cell.columnIndex;
                if (cell.maxWidth > maxW[i]) {
                    maxW[i] = cell.maxWidth;
                }
                if (cell.minWidth > minW[i]) {
                    minW[i] = cell.minWidth;
                }

                if (cell.style.width != -123456) {
                    // 0x100000: width is relative
                    if ((cell.style.flags & 0x100000) == 0) {
                        if (cell.style.width > 0) {
                            fixed[i] = true;
                        }
                    }
                    else {
                        if (cell.style.width > perc[i]) {
                            perc[i] = cell.style.width;
                        }
                    }
                }
                else if (cell.tableColumn != null &&
                         cell.tableColumn.style.width != -123456 &&
                         (cell.tableColumn.style.flags &
                          0x100000) != 0) {
                    // A cell with a width of -123456 takes its column's percentage. This is
                    // assigned directly, not by taking the maximum.
                    perc[i] = cell.tableColumn.style.width;
                }
            }

            cell = (TableCellBox) cell.next;
        } // while cells


    }

    /**
     * Grows the per-column minimum and maximum widths so the columns under each spanning cell can
     * hold it. It sums whatever the table arrays hold for the spanned columns, then subtracts the
     * spacing inside the span from the cell's own widths.
     */
    void distributeSpans() {
        TableBox table = (TableBox) parentBox.parentBox;

        int[] minW = table.minWidths;
        int[] maxW = table.maxWidths;
        TableCellBox cell = (TableCellBox) firstCell;

        while (cell != null) {
            if (cell.colSpan != 1) {
                cell.measure();

                int spacing = table.style.hSpacing * (cell.colSpan - 1);

                int min = cell.minWidth - spacing;
                int max = cell.maxWidth - spacing;

                int s = 0, s1 = 0;

                for (int i = 0; i < cell.colSpan; i++) {
                    s += minW[cell.columnIndex + i];
                    s1 += maxW[cell.columnIndex + i];
                }

                if (s < min) {
                    if (s > 0) // ensure that column width is not zero
                    {
                        if (s1 >= min) {
                            int min1, max1;

                            max1 = s1 - s;
                            min1 = min - s;


                            // The extra minimum is shared out in proportion to each column's spare
                            // room (max minus min). Example: minW 10 and 20, maxW 30 and 60,
                            // needed min 60: column 0 becomes 20, then the remainders drop to 20
                            // of 40 and column 1 becomes 40, for a total of 60.
                            for (int i = 0; i < cell.colSpan; i++) {
                                int colMin = minW[cell.columnIndex + i];
                                int colMax = maxW[cell.columnIndex + i];

                                if (max1 > 0) {
                                    minW[cell.columnIndex + i] =
                                            minW[cell.columnIndex + i] +
                                            ((colMax - colMin) * min1 / max1);
                                }

                                max1 = max1 - colMax + colMin;
                                min1 = min1 - minW[cell.columnIndex + i] + colMin;

                            }
                        }
                        else {
                            // The maximums cannot cover the minimum, so each minimum is scaled
                            // from its maximum. Example: maxW 30 and 60 with min 120 give 40 and
                            // 80.
                            for (int i = 0; i < cell.colSpan; i++) {
                                minW[cell.columnIndex + i] = maxW[cell.columnIndex + i] *
                                        min / s1;
                            }

                        }
                    }
                    else {
                        // All the spanned minimums are zero, so the cell's minimum is split
                        // evenly; integer division may drop a remainder.
                        min = min / cell.colSpan;

                        for (int i = 0; i < cell.colSpan; i++) {
                            minW[cell.columnIndex + i] = min;
                        }
                    }
                }

                if (s1 < max) {
                    if (s1 > 0) {
                        // Extra maximum width is added in proportion to each column's current
                        // maximum.
                        int sum = max - s1;

                        for (int i = 0; i < cell.colSpan; i++) {
                            maxW[cell.columnIndex + i] =
                                    maxW[cell.columnIndex + i] +
                                    (sum * maxW[cell.columnIndex + i] / s1);
                        }
                    }
                    else {
                        max = max / cell.colSpan;

                        for (int i = 0; i < cell.colSpan; i++) {
                            maxW[cell.columnIndex + i] = max;
                        }
                    }
                }

            }

            cell = (TableCellBox) cell.next;
        } // while cells

    }


    /**
     * Places each cell at its column's x position. The cell width is the sum of the final widths
     * of its columns plus the spacing between them: 50, 60 and 70 with spacing 2 give 184.
     */
    void layout(int startLine) {
        TableBox table = (TableBox) parentBox.parentBox;
        int w;

        TableCellBox cell = (TableCellBox) firstCell;

        while (cell != null) {
            cell.ox = table.colX[cell.columnIndex];
            w = (cell.colSpan - 1) * table.style.hSpacing;
            for (int i = 0; i < cell.colSpan; i++) {
                w += table.finalWidths[cell.columnIndex + i];

            }
            cell.width = w;
            cell.layout(w, startLine);

            cell = (TableCellBox) cell.next;
        }

    }


    void paint(Graphics g) {
        if ((style.state & 1) == 0) {
            return;
        }

        // Takes its horizontal position and width from the parent before painting. Cells wholly
        // outside the clip horizontally are not painted.
        ox = parentBox.ox;
        width = parentBox.width;

        TableCellBox cell = (TableCellBox) firstCell;

        Rectangle clip = g.getClipBounds();

        while (cell != null) {
            if (cell.ox + cell.width > clip.x && cell.ox < clip.x + clip.width) {
                g.translate(cell.ox, 0);
                cssLayout.outlinePainter.translate(cell.ox, 0);

                cell.paint(g);

                g.translate(-cell.ox, 0);
                cssLayout.outlinePainter.translate(-cell.ox, 0);
            }

            cell = (TableCellBox) cell.next;
        }
    }


    CSSBox addChild(CSSBox child) {
        if (child instanceof TableCellBox) {
            TableCellBox cell = (TableCellBox) child;
            if (cell.rowSpan > maxRowSpan) {
                maxRowSpan = cell.rowSpan;
            }

            // The first cell searches from column 0; every later cell searches from the column
            // just after the previous cell's span.
            if (firstCell == null) {
                firstCell = cell;
                lastCell = cell;
                cell.next = null;
                cell.columnIndex = findColumn(cell, 0);
            }
            else {
                TableCellBox last = (TableCellBox) lastCell;
                cell.columnIndex = findColumn(cell, last.columnIndex + last.colSpan);
                lastCell.next = cell;
                cell.next = null;
                lastCell = cell;
            }

            // The parent must be set before setColumn, because setColumn reads this row and this
            // row's parent.
            child.setParent(this);

            cell.setColumn(((TableBox) parentBox.parentBox).getColumnAt(cell.columnIndex));

            pendingCell = null;
        }
        else {
            // Whitespace-only text between cells is discarded, so no anonymous cell is made for
            // it.
            if (child instanceof TextBox && ((TextBox) child).isBlank()) {
                return this;
            }

            TableCellBox cell = pendingCell;

            if (cell == null) {
                CSSAttribs a = new CSSAttribs(style);
                // 54: display table-cell
                a.display = 54;
                cell = new TableCellBox(null, a, cssLayout);
                // This recursive call takes the cell branch and resets pendingCell, so pendingCell
                // is set only after it returns.
                addChild(cell);
                pendingCell = cell;
            }

            cell.addChild(child);
        }

        return this;

    }


    /**
     * Returns the first column at or after index where the cell fits among columns still held by
     * row spans from earlier rows. It also records the cell's own rows in the group's occupancy
     * array. If the group has no occupancy array, the cell simply goes at index and nothing is
     * recorded.
     */
    private int findColumn(TableCellBox cell, int index) {
        TableRowGroupBox group = (TableRowGroupBox) parentBox;
        int i = index;
        int q = 0, p = -1, r = -1;

        if (group.rowSpanLeft == null) {
            return index;
        }

        while (i < group.rowSpanCount) {
            // Skips columns still held by a cell from an earlier row.
            while (i < group.rowSpanCount && group.rowSpanLeft[i] != 0) {
                i++;
            }

            // Counts the free columns from i, up to colSpan of them, or without limit when colSpan
            // is 0.
            for (q = 0; i + q < group.rowSpanCount &&
                        (cell.colSpan == 0 || q < cell.colSpan) &&
                        group.rowSpanLeft[i + q] <= 0; q++) {
            }

            if (q > 0 && q == cell.colSpan) {
                break;
            }

            // A free run shorter than the span is remembered. In non-strict mode, or when colSpan
            // is 0, the search stops at the first run of this kind.
            if (q > 0) {
                r = i;
                p = q;
                if (cell.colSpan == 0 || !DDocument.STRICT) {
                    break;
                }
            }

            // A run that reaches the last known column stops the search, and the cell may extend
            // past rowSpanCount.
            if (i + q == group.rowSpanCount) {
                break;
            }

            i += q;
        } // while holes

        if (i < group.rowSpanCount) {
            if (cell.colSpan == 0) {
                cell.colSpan = group.rowSpanCount - i;
            }
        }
        else if (r >= 0) {
            i = r;
            cell.colSpan = p;
        }
        else {
            if (cell.colSpan == 0) {
                cell.colSpan = 1;
            }
        }

        if (i + cell.colSpan > group.rowSpanLeft.length) {
            // ensure enough capacity
            q = group.rowSpanLeft.length << 1;

            // Doubles the capacity until the cell's last column fits, and copies the old occupancy
            // into the new array.
            while (i + cell.colSpan > q) {
                q = q << 1;
            }

            int o[] = new int[q];
            System.arraycopy(group.rowSpanLeft, 0, o, 0, group.rowSpanLeft.length);
            group.rowSpanLeft = o;
        }

        // increase columns
        if (i + cell.colSpan > group.rowSpanCount) {
            group.rowSpanCount = i + cell.colSpan;
        }

        // increase occupancy
        for (q = 0; q < cell.colSpan; q++) {
            // Each covered column keeps the larger of its current count and this cell's rowSpan.
            if (cell.rowSpan > group.rowSpanLeft[i + q]) {
                group.rowSpanLeft[i + q] = cell.rowSpan;
            }
        }

        return i;

    }

    public String toString() {
        return "tablerow " + super.toString();
    }
}

package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Группа строк таблицы (например, <tbody>, <thead>, <tfoot>).
 * Строки <tr> хранятся списком, а ячейки в них могут
 * растягиваться на несколько строк при помощи rowspan.
 *
 *      +--+--+--+--+--+--+
 *      |     +--+--+     |
 *      +--+--+     +--+--+
 *      |     +--+--+     |
 *  row |     |     |     |
 *      +--+--+--+--+--+--+
 *      |        td        |
 *      +--+--+--+--+--+--+
 *
 * Если дочерний бокс не является строкой <tr>,
 * его размещаем в анонимной строке.
 */

class TableRowGroupBox extends CSSBox {

    private DElement element;

    /** Первый ряд ячеек */
    CSSBox firstRow;

    /** Последний ряд */
    CSSBox lastRow;

    /**
     * Collects non-row children added since the last real row; cleared when a real row is
     * appended.
     */
    private TableRowBox anonymousRow;

    /**
     * Оставшийся rowspan; уменьшается
     * при добавлении каждого нового ряда.
     */
    int[] rowSpanLeft = new int[4];
    /**
     * Number of leading rowSpanLeft entries in use; only these are decremented.
     */
    int rowSpanCount;

    /**
     * Растягиваем единственный ряд на всю высоту
     */
    void stretchSingleRow() {

        CSSBox t = firstRow;
        if (t == null) return;
        // Only a group with exactly one row is stretched.
        if (t.next != null) return;
 
        t.height = height;

        if (t instanceof TableRowBox) {
            ((TableRowBox) t).applySpanHeight(parentBox.style.vSpacing);
        }
    }

    TableRowGroupBox(DElement element, CSSAttribs style, CSSLayout cssLayout) {
        super(style, cssLayout);
        this.element = element;
    }

    void dispose() {
        CSSBox t, n;
        for (t = firstRow; t != null; t = n) {
            n = t.next;
            t.dispose();
        }
        firstRow = lastRow = null;
        anonymousRow = null;
        super.dispose();
        element = null;
    }

    /**
     * @see CSSBox#getFirstChild
     */
    CSSBox getFirstChild() {
        return firstRow;
    }

    /**
     * @see CSSBox#findAbsolutePosition
     */
    void findAbsolutePosition(Point p) {
        // Only oy is added; the group adds no horizontal offset.
        p.y += oy;
        parentBox.findAbsolutePosition(p);
    }

    /**
     * Ищем бокс под точкой: сначала среди обычных рядов,
     * затем среди рядов, растянутых по rowspan.
     * @see CSSBox#getBoxAt
     */
    CSSBox getBoxAt(int x, int y, Point p) {
        CSSBox row = null, z;
        TableRowBox rowBox;
        int rx = 0, ry = 0;

        // Сначала посмотрим на обычные ряды
        for (z = firstRow; z != null; z = z.next) {
            // Rows are ordered by oy, so once y is above a row's top, no later row can hold it.
            if (y < z.oy) break;
            rowBox = (TableRowBox) z;
            // A row that starts a rowspan and is not the last row is left to the second pass,
            // where its area reaches down through the rows it spans.
            if (rowBox.maxRowSpan > 1 && rowBox.next != null) continue;
            if (y < z.oy + z.height) {
                row = z;
                z = row.getBoxAt(x, y - row.oy, p);
                if (z != row) return z;
                // p is saved here because later getBoxAt calls overwrite it.
                rx = p.x;
                ry = p.y;
            }
        }

        // Обработаем растянутые ряды
        for (z = firstRow; z != null; z = z.next) {
            if (y < z.oy) break;
            rowBox = (TableRowBox) z;
            if (rowBox.maxRowSpan <= 1) continue;
            if (rowBox.next == null) continue;
            CSSBox w = rowBox.next;
            // Walk to the last row covered by this rowspan: at most rowSpan - 1 rows further down,
            // stopping at the end of the list. Stop early once y falls inside a covered row. For
            // rowSpan 3 starting at r0, w is r1, or r2 when y is below r1.
            for (int i = rowBox.maxRowSpan - 1; w.next != null && i > 1; i--) {
                if (y < w.oy + w.height) break;
                w = w.next;
            }
            if (y >= w.oy + w.height) continue;
            CSSBox v = z.getBoxAt(x, y - z.oy, p);
            if (v != z) return v;
            // A spanning row is a fallback only when the first pass matched no row.
            if (row == null) {
                row = z;
                rx = p.x;
                ry = p.y;
            }
        }

        if (row != null) {
            p.x = rx;
            p.y = ry;
            return row;
        }

        // Nothing matched, so the group itself is returned with the point in its own coordinates.
        p.x = x;
        p.y = y;
        return this;
    }

    /**
     * @see CSSBox#getNode
     */
    DNode getNode() {
        return element;
    }

    /**
     * Раскладка группы: раскладываем каждый ряд,
     * подгоняем ячейки без rowspan, затем растянутые ячейки,
     * позиционируем содержимое ячеек и расставляем ряды
     * по вертикали с учетом промежутка таблицы.
     */
    void layout(int avail) {

        // Временно обнулим список
        for (CSSBox t = firstRow; t != null; t = t.next) {
            // Heights and offsets start from zero on every layout pass.
            t.height = 0;
            t.oy = 0;
        }

        int spacing = parentBox.style.vSpacing;

        TableRowBox rowBox = (TableRowBox) firstRow;

        // Раскладываем каждый ряд
        while (rowBox != null) {
            rowBox.layout(avail);
            rowBox = (TableRowBox) rowBox.next;
        }

        rowBox = (TableRowBox) firstRow;

        // Подгоняем ячейки без rowspan и ячейки последнего ряда
        while (rowBox != null) {
            TableCellBox cellBox = (TableCellBox) rowBox.firstCell;
            while (cellBox != null) {
                // The condition here and the one in the next pass are exact complements, so every
                // cell is fitted exactly once. Single-row cells and last-row cells are always
                // fitted before the spanning cells.
                if (cellBox.rowSpan == 1
                        || rowBox.next == null)
                    cellBox.balanceRowSpan(spacing);
                cellBox = (TableCellBox) cellBox.next;
            }
            rowBox = (TableRowBox) rowBox.next;
        }

        rowBox = (TableRowBox) firstRow;

        // Подгоняем растянутые ячейки
        while (rowBox != null) {
            TableCellBox cellBox = (TableCellBox) rowBox.firstCell;
            while (cellBox != null) {
                if (cellBox.rowSpan > 1
                        && rowBox.next != null)
                    cellBox.balanceRowSpan(spacing);
                cellBox = (TableCellBox) cellBox.next;
            }
            rowBox = (TableRowBox) rowBox.next;
        }

        rowBox = (TableRowBox) firstRow;

        // Позиционируем содержимое всех ячеек
        while (rowBox != null) {
            TableCellBox cellBox = (TableCellBox) rowBox.firstCell;
            while (cellBox != null) {
                cellBox.applySpanHeight(spacing);
                cellBox = (TableCellBox) cellBox.next;
            }
            rowBox = (TableRowBox) rowBox.next;
        }

        // Накопленная высота
        height = 0;

        // Раставляем ряды
        for (CSSBox t = firstRow; t != null; t = t.next) {
            // Rows are stacked with table spacing between them. Heights 20 and 30 with spacing 2
            // give oy 0 and 22, and a group height of 52 once the trailing spacing is removed.
            t.oy = height;
            height += t.height + spacing;
        }

        // Избавляемся от хвоста отступов
        if (height > 0) height -= spacing;
    }

    /**
     * @see ice.pilots.html4.CSSBox#paint
     */
    void paint(Graphics g) {

        // Nothing in the group is painted unless bit 1 of style.state is set.
        if ((style.state & 1) == 0) return;

        Rectangle clip = g.getClipBounds();

        TableBox tableBox = (TableBox) parentBox;

        TableRowBox rowBox;

        OutlinePainter outlinePainter = cssLayout.outlinePainter;

        // The walk stops at the first row whose top is below the clip bottom.
        for (rowBox = (TableRowBox) firstRow;
                rowBox != null
                        && clip.y + clip.height >= oy + rowBox.oy;
                    rowBox = (TableRowBox) rowBox.next) {

            if (clip.y < oy + rowBox.oy + rowBox.height) {

                // g and the outline painter are shifted together into row coordinates and shifted
                // back after the row paints.
                g.translate(0, oy + rowBox.oy);

                outlinePainter.translate(0, oy + rowBox.oy);

                rowBox.paint(g);
                g.translate(0, -oy - rowBox.oy);

                outlinePainter.translate(0, -oy - rowBox.oy);
                continue;
            }

            // A row above the clip can still have spanning cells reaching into it. The whole
            // starting row is painted when the last covered row reaches the clip.
            if (rowBox.maxRowSpan <= 1) continue;
            if (rowBox.next == null) continue;

            CSSBox y = rowBox.next;
            for (int i = rowBox.maxRowSpan - 1; y.next != null && i > 1; i--) {
                y = y.next;
            }

            if (clip.y < oy + y.oy + y.height) {

                g.translate(0, oy + rowBox.oy);

                outlinePainter.translate(0, oy + rowBox.oy);

                rowBox.paint(g);
                g.translate(0, -oy - rowBox.oy);

                outlinePainter.translate(0, -oy - rowBox.oy);
            }
        }
    }

    /**
     * Позволяем добавлять строки или элементы.
     *
     * Строки добавляются в последовательности.
     * Прочие элементы добавляются в анонимную строку,
     * которая создается при необходимости; пустой текст пропускается.
     *
     * @see CSSBox#addChild
     */
    CSSBox addChild(CSSBox t) {

        if (t instanceof TableRowBox) {
            // Each new real row lowers every pending rowspan counter by one, never below zero.
            for (int i = 0; i < rowSpanCount; i++) {
                if (rowSpanLeft[i] > 0) rowSpanLeft[i]--;
            }
            if (firstRow == null) firstRow = t;
            else lastRow.next = t;
            lastRow = t;
            // Any chain the row carried is cut, so lastRow really ends the list.
            t.next = null;
            t.setParent(this);
            anonymousRow = null;
            return this;
        }

        if (t instanceof TextBox) {
            // Blank text is dropped without creating an anonymous row for it.
            if (((TextBox) t).isBlank()) return this;
        }

        TableRowBox b = anonymousRow;

        if (b == null) {
            // The anonymous row copies the group style with only display changed.
            CSSAttribs z = new CSSAttribs(style);
            z.display = 51;
            b = new TableRowBox(null, z, cssLayout);
            // The recursive call takes the row branch, which clears anonymousRow, so the field
            // must be set only after it returns.
            addChild(b);
            anonymousRow = b;
        }

        b.addChild(t);

        return this;
    }

    public String toString() {
        return "tablerowgroup " + super.toString();
    }
}

package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * CSSLayout, раскладывающий документ по печатным страницам.
 */
class ThePrinter extends CSSLayout implements StormPrinter {

    /**
     * Ширина печатной области страницы;
     * меньше бумаги на поля.
     */
    private int pageWidth;

    /**
     * Высота печатной области страницы;
     * меньше бумаги на поля.
     */
    private int pageHeight;

    /**
     * Ордината в пикселях начала и
     * конца части документа, которая
     * попадает на текущую страницу.
     * -1 - начальное состояние.
     */
    private int pageTop = -1, pageBottom;

    /**
     * true после раскладки последней страницы;
     * после этого <B>layoutNextPage()</B> возвращает false.
     */
    private boolean finished = false;

    // Поля в пикселях
    private int marginX = 12; // Left margin
    private int marginY = 12; // Top margin

    /**
     * Верхние и нижние границы блоков и рядов таблиц
     * в пикселях - возможные места разрыва страницы.
     */
    private Vector breaks = new Vector();

    private Vector forcedBreaks = new Vector();

    ThePrinter(DDocument d, CSSMatcher c) {

        super(d, c);
        doc = d;

        // По умолчанию фон не печатаем
        setPrintBack(false);

        try {
            // Reading the system property can throw. In that case the false set above stays in
            // effect.
            setPrintBack(Boolean.getBoolean("ice.pilots.html4.printBackgrounds"));
        } catch (RuntimeException e) {
            // Skip it
        }
    }

    /**
     * Раскладывает документ по размеру бумаги
     * и собирает отсортированные места разрыва.
     */
    public void setPageSize(int paperWidth, int paperHeight) {

        // Печатаемая область страницы
        // поскольку формат страницы меньше бумаги
        pageWidth = paperWidth - 20;
        // 20 pixels are reserved on each axis. With 12-pixel left and top margins, 8 remain on the
        // right and bottom.
        pageHeight = paperHeight - 20;

        // Раскладываем контент на печатную область
        layout(pageWidth, pageHeight);

        // Break positions depend on layout, so they are collected only after it.
        collectBreaks(topBox);

        // Сортировка границ пузырьком,
        // выходим, как только перестановок нет.

        for (int k = breaks.size() - 1; k >= 0; k--) {

            boolean swapped = false;

            for (int j = 0; j < k; j++) {

                int x = ((Integer) breaks.elementAt(j)).intValue();
                int y = ((Integer) breaks.elementAt(j + 1)).intValue();
                if (x > y) {
                    breaks.removeElementAt(j);
                    breaks.insertElementAt(new Integer(y), j);
                    breaks.removeElementAt(j + 1);
                    breaks.insertElementAt(new Integer(x), j + 1);
                    swapped = true;
                }
            }

            // Bubble sort: each outer pass moves the largest remaining value to index k. Sorting
            // ends at the first pass with no swap.
            if (!swapped) return;
        }
    }

    /**
     * Собираем границы блоков и рядов таблиц
     * как возможные места разрыва страницы,
     * а также принудительные разрывы до и после блоков.
     */
    private void collectBreaks(CSSBox cx) {

        BlockBox bx;
        CSSBox dx;

        if (cx instanceof TableBox) {

            for (dx = ((TableBox) cx).getFirstRowGroup();
                    dx != null;
                        dx = dx.next) {

                // Collection stops at the first group that is not a row group, so later groups add
                // no breaks.
                if (!(dx instanceof TableRowGroupBox))
                    return;

                TableRowGroupBox tgx = (TableRowGroupBox) dx;
                for (CSSBox ax = tgx.firstRow; ax != null; ax = ax.next) {

                    Point ex = new Point();
                    ax.findAbsolutePosition(ex);

                    breaks.addElement(new Integer(ex.y));
                    breaks.addElement(new Integer(ex.y + ax.height));

                    // Вложенные таблицы в ячейках ряда
                    for (CSSBox gx = (BlockBox) ax.getFirstChild();
                            gx != null;
                                gx = gx.next) {

                        for (CSSBox fx = ((BlockBox) gx).first;
                                fx != null;
                                    fx = fx.next) {

                            if (fx == null) continue;
                            if (!(fx instanceof TableBox)) continue;

                            collectBreaks(fx);
                        }
                    }
                }
            }

        } else if (cx instanceof BlockBox) {

            bx = (BlockBox) cx;

            int breakBefore = bx.style.getField(0);
            int breakAfter = bx.style.getField(1);
            if (breakBefore != 0 || breakAfter != 0) {

                Point ph = new Point();
                bx.findAbsolutePosition(ph);

                // Учитываем верхний отступ
                ph.y -= bx.style.marginTop;

                // Only a break value of 1 records a forced break. It sits above the block's top
                // margin, or at the block's bottom edge for a break after the block.
                if (!(breakBefore == 0)) {

                    // Разрыв до блока
                    if (breakBefore == 1)
                        forcedBreaks.addElement(new Integer(ph.y));
                }
                if (!(breakAfter == 0)) {
                    // Разрыв после блока
                    if (breakAfter == 1)
                        forcedBreaks.addElement(new Integer(ph.y + bx.style.marginTop + bx.height));
                }
            }

            // Учитываем верхний отступ

            Point ph = new Point();
            bx.findAbsolutePosition(ph);
            ph.y -= bx.style.marginTop;

            breaks.addElement(new Integer(ph.y));
            breaks.addElement(new Integer(ph.y + bx.style.marginTop + bx.height));

            // Дочерние боксы просматриваем только у чистых блоков
            if (((BlockBox) cx).isPureBlock) {
                for (dx = bx.first; dx != null; dx = dx.next) {
                    collectBreaks(dx);
                }
            }
        }
    }

    /**
     * Собираем границы дочерних боксов блока
     * и первых вложенных блоков.
     */
    private void collectBlockBreaks(BlockBox bx) {

        for (CSSBox dx = bx.first; dx != null; dx = dx.next) {

            collectBreaks(dx);

            if (dx instanceof BlockBox) {

                CSSBox fx = ((BlockBox) dx).first;
                if (fx instanceof BlockBox) {
                    collectBlockBreaks((BlockBox) fx);
                }
            }
        }
    }

    /**
     * Раскладка уже сделана, поэтому достаточно
     * определить низ следующей страницы.
     */
    public boolean layoutNextPage() {

        if (finished) {
            return false;
        }

        // Поиск новой границы, исходя из
        // конца предыдущего
        pageTop = pageBottom;

        // The first call copies pageBottom, which starts at 0, so the first page starts at 0.
        pageBottom = findBreak(pageTop, pageHeight);

        // Если разрывы не продвигаются, берем полную страницу
        int pb2 = findBreak(pageBottom, pageHeight);
        int pb3 = findBreak(pb2, pageHeight);
        if (pb2 == pageBottom && pb3 == pageBottom) {
            pageBottom = pageTop + pageHeight;
		}

        // Проверка на конец документа
        if (pageBottom >= getHeight()) {
            pageBottom = getHeight();
            finished = true;
        }

        return true;
    }

    /**
     * Печатает текущую страницу.
     * @param g : Графический контекст страницы.
     */
    public void printPage(Graphics g) {

        // Начало ведущей страницы

        // Область страницы с полями
        Graphics gf = g.create(marginX, marginY, pageWidth, pageHeight);

        // Clipped bounds
        gf.setClip(0, 0, pageWidth, pageBottom - pageTop);

        // Translate to page top
        gf.translate(0, -pageTop);

        paint(gf);

        gf.dispose();
    }

    public void dispose() {
        clear();
    }

    /**
     * Компоненты печатаются через printAll.
     */
    public void paintCallback(Graphics g, ObjectPainter po) {

        // Components are printed through printAll rather than the default painter.
        if (po instanceof java.awt.Component) {

            ((java.awt.Component) po).printAll(g);

        } else {

            super.paintCallback(g, po);
        }
    }

    // Внутренние методы

    /**
     * Find the Y pixel where the page should end.
     * @param pageTop Pixel where page starts
     * @param pageHeight Printable page height
     */
    private int findBreak(int pageTop, int pageHeight) {

        if (forcedBreaks.size() > 0) {

            for (int j = 0; j < forcedBreaks.size(); j++) {

                int forced = ((Integer) forcedBreaks.elementAt(j)).intValue();
                // Forced breaks are checked in collection order, not sorted. The first one in
                // (pageTop, pageTop + pageHeight] wins, and when any exist, the sorted list is not
                // consulted.
                if (forced > pageTop && forced <= pageTop + pageHeight)
                    return forced;
            }

            int gx = findBreak(topBox, pageTop, pageHeight);
            if (gx > pageTop) return gx;
            return pageTop + pageHeight;
        }

        int last = ((Integer) breaks.elementAt(breaks.size() - 1)).intValue();

        // Ищем границу, за которой следующая лежит уже на другой странице
        for (int j = 0; j < breaks.size() - 1; j++) {

            int x = ((Integer) breaks.elementAt(j)).intValue();
            int y = ((Integer) breaks.elementAt(j + 1)).intValue();

            // Takes the first sorted break on this page whose next break lies beyond this page but
            // within the next. For top 0, height 700 and breaks 0, 300, 650, 900, the result is
            // 650.
            if (x >= pageTop && x < pageTop + pageHeight
                && y > pageTop + pageHeight && y < pageTop + pageHeight + pageHeight) {
                return x;
            }
        }
        // No block boundary fits, so the page ends between lines where it can.
        int gx = findBreak(topBox, pageTop, pageHeight);
        if (gx > pageTop) return gx;
        return pageTop + pageHeight;
    }

    /**
     * Ищем место разрыва внутри бокса.
     * Если блок пересекает низ страницы, ищем во вложенном блоке;
     * в блоке со строками разрываем по границам строк.
     *
     * @param e Subject content box
     *
     * @param pageTop Pixel where page starts
     *
     * @param pageHeight Printable page height
     *
     * @return позиция разрыва
     */
    int findBreak(CSSBox e, int pageTop, int pageHeight) {

        CSSBox block;

        int y = pageTop;

        // Не блок - разрыв не ищем
        if (!(e instanceof BlockBox)) return y;
        BlockBox b = (BlockBox) e;

        if (b.isPureBlock) {
            // Проверим все детские блоки
            for (block = b.first;
                (block != null);
                    block = block.next) {
                // Блок заканчивается до вершины страницы
                if ((block.oy + block.height) <= y) {
                    continue;
                }
                // Блок помещается на страницу
                if ((block.oy + block.height) < (y + pageHeight)) {

                    // A fitting child moves y to its bottom and shrinks the remaining height by
                    // the same amount.
                    int by = block.oy + block.height;
                    pageHeight -= (by - y);
                    y = by;
                    continue;
                }

                // Блок пересекает низ страницы: ищем внутри него
                int ny = y - block.oy;
                // If the page starts above the child, the gap is taken off the remaining height,
                // and the search inside starts at the child's top.
                int np = pageHeight;
                if (ny < 0) {
                    np += ny;
                    ny = 0;
                }
                int nb = findBreak(block, ny, np);
                if (nb > ny)
                    y = block.oy + nb;
                return y;
            }
            return y;

        } else {

            // Разрыв по границам строк
            int[] lines = b.lines;
            // Lines are summed from where the first starts, below the block's top border and padding,
            // so the lines above pageTop count once.
            y = b.style.borderTopWidth + b.style.paddingTop;
            for (int j = 0; j < b.sizeLines; j += 3) {
                // Each line uses three ints, and the third packs descent in the high 16 bits over
                // ascent. A line that would reach the page bottom starts the next page: 16-pixel
                // lines on a 40-pixel page stop at 32.
                int bh = (lines[j + 2] & 0xFFFF) + (lines[j + 2] >> 16);
                if ((y + bh) >= (pageTop + pageHeight)) {
                    return y;
                }
                y += bh;
            }
        }
        return y;
    }
}

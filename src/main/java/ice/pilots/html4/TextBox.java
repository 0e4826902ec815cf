package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Управляем размером, позиционированием и воспроизведением
 * текста текстового узла. Текст разбит на фрагменты,
 * для каждого из которых хранится накопленная ширина.
 */

class TextBox extends CSSBox {

    /**
     * Оригинальный текстовый узел
     */
    private DTextNode node;

    /**
     * Накопленная ширина текста до конца каждого фрагмента;
     * знак совпадает со знаком соответствующего charEnds.
     */
    private int[] charX;

    /**
     * Ширина пробела; ноль, пока текст не измерен.
     */
    private int spaceWidth;

    /**
     * Части строки ниже и выше базовой линии.
     */
    private int descent, ascent;

    /**
     * Число фрагментов.
     */
    private int count;

    TextBox(DTextNode node, CSSLayout cssLayout) {
        super(cssLayout);
        this.node = node;
    }

    /**
     * Освобождаем ссылки.
     */
    void dispose() {
        super.dispose();
        charX = null;
        node = null;
    }
 
    /**
     * Пуст ли текст узла.
     */
    boolean isBlank() {
        return node.isBlank();
    }

    /**
     * @see CSSBox#getNode
     */
    DNode getNode() {
        return node;
    }

    /**
     * Число фрагментов текста.
     * Если текст еще не измерен, измеряем его.
     */
    int layout() {

        // spaceWidth doubles as the measured flag. A font whose space is 0 wide leaves it unset,
        // so measure runs again on the next call.
        if (spaceWidth == 0) measureText();
        return count;
    }

    /**
     * Копирует ширины фрагментов в массив.
     */
    int fillRows(int[] charEnd, int offset) {
        // charX must already be measured, and charEnd needs room for count entries from offset.
        System.arraycopy(charX, 0, charEnd, offset, count);
        return count;
    }

    /**
     * @param wrapAt Not used for text
     * @return Метрики строки, упакованные в одно число
     */
    int measure(int wrapAt, int ascentOrWidth) {

        // Descent goes in the high 16 bits and ascent in the low 16. Descent 4 and ascent 12 give
        // 262156.
        return (descent << 16) + ascent;
    }

    /**
     * Считаем ширину фрагментов текста
     * по метрикам шрифта стиля.
     */
    private final void measureText() {

        // The box uses its parent's style, so parentBox must be set before measuring.
        style = parentBox.style;

        count = node.count;
        charX = new int[count];

        char[] chars = node.chars;

        // Позиции конца каждого фрагмента
        int[] ev = node.charEnds;

        // Метрики шрифта
        FontMetrics fM = style.getMetrics();

        descent = fM.getDescent();
        // getHeight includes leading, so this ascent carries the leading as well.
        ascent = fM.getHeight() - descent;

        // Высота строки
        if (style.lineHeight != 0) {
            // Высота строки в процентах
            if ((style.flags & 0x200000) != 0) {
                // Both halves scale by the percentage. lineHeight 150 turns descent 4 and ascent
                // 12 into 6 and 18.
                descent = descent * style.lineHeight / 100;
                ascent = ascent * style.lineHeight / 100;
            } else {
                // Выставить высоту текста в центре строки
                int half = (style.lineHeight - fM.getHeight()) >> 1;
                ascent += half;
                descent += half;
            }
        }

        // Space width alone
        spaceWidth = fM.charWidth(' ');

        int width = 0, j = 0;

        // Ширины символов, закэшированные для этого шрифта
        int[] cWidths = style.charWidths;

        // Накопленная ширина до конца каждого фрагмента
        for (int i = 0; i < count; i++) {

            // Конец текущего фрагмента
            int end = ev[i];
            if (end < 0)
                end = -end;

            // Итерация по данной позиции
            for (; j < end; j++) {

                // Characters at or beyond the cache length are measured through FontMetrics.
                if (chars[j] >= cWidths.length) {

                    // Символы вне кэша ширин
                    width += fM.charWidth(chars[j]);
                }
                else if (chars[j] == '\n') {

                    // Inside fragments a newline counts as one pixel.
                    width += 1;
                } else {
                    width += cWidths[chars[j]];
                }
            }

            // The stored width keeps the sign of the fragment end.
            if (ev[i] < 0) charX[i] = -width;
            else charX[i] = width;
        }

        // Оставшиеся символы после последнего фрагмента
        for (; j < chars.length; j++) {

            // Characters after the last fragment count toward width but get no charX entry.
            if (chars[j] >= cWidths.length) {
                width += fM.charWidth(chars[j]);
            } else {
                width += cWidths[chars[j]];
            }
        }

        // Ширина всего текста
        this.width = width;
    }

    /**
     * Напечатать часть строки по определенным границам
     * с атрибутами стиля, выделением и декорированием.
     * @param g Graphics context, for primitives and shapes
     * @param ox Left edge of the segment
     * @param wd Width of the segment
     * @param ht Height of the row below the baseline
     * @param oy Baseline
     */
    void paint(java.awt.Graphics g, int ox, int wd, int ht, int oy) {

        style = parentBox.style;

        // Первая печатаемая кодовая точка
        int k = 0;

        // Конец печатаемого диапазона
        int h = node.chars.length;

        // Индекс фрагмента
        int i = 0;

        // The segment start must equal a fragment end pixel exactly. Printing then begins at that
        // fragment's end character; with no match it begins at 0.
        if (ox != 0) {
            for (i = 0; i < count; i++) {

                int x = charX[i];

                if (x < 0 && x == -ox ||
                    x >= 0 && x == ox) {
                    k = node.charEnds[i];
                    if (k < 0) k = -k;
                    break;
                }
            }
        }

        // Начало не найдено
        if (i == count) i = 0;

        // The end search continues from the start fragment. The last character of the matching
        // fragment is not drawn.
        if (ox + wd != width) {

            for (; i < count; i++) {

                int x = charX[i];

                if (x < 0 && x == -(ox + wd) ||
                    x >= 0 && x == ox + wd) {

                    h = node.charEnds[i];
                    if (h < 0) h = -h;

                    // Последний символ фрагмента не печатаем
                    h--;

                    break;
                }
            }
        } else {
            // For a segment that runs to the end of the text, the final character is dropped only
            // when the last fragment is negative and ends exactly at width.
            if (count > 0 && charX[count - 1] == -width)
                h--;
        }

        // Нечего печатать
        if (k >= h) return;

        // Готовимся отпечатать
        Font font = style.getFont();
        if (g.getFont() != font) g.setFont(font);

        boolean selected = false;

        // Выделение
        if (cssLayout.hasSelection
                    && cssLayout.selection.contains(node)) {

            // Узел на границе выделения
            if (cssLayout.selection.startNode == node ||
                    cssLayout.selection.endNode == node) {
                selected = true;
                g.setColor(style.color);
            } else {
                // Сделаем синий фон
                g.setColor(Color.blue);
                g.fillRect(ox, 0, wd, oy + ht);
                g.setColor(Color.white);
            }

        } else {
            g.setColor(style.color);
        }

        // Вертикальное выравнивание
        if (style.verticalAlign == 16) {
            oy = ascent;
        } else if (style.verticalAlign == 17) {
            oy += ht - descent;
        }

        g.drawChars(node.chars, k, h - k, ox, oy);

        // Декорирование

        if ((style.textDecoration & 1) != 0) {

            int ly = oy + ht - 2;
            g.drawLine(ox, ly, ox + wd, ly);
        }
        if ((style.textDecoration & 4) != 0) {

            int ly = oy + ht - ascent - descent + 1;
            g.drawLine(ox, ly, ox + wd, ly);
        }
        if ((style.textDecoration & 2) != 0) {

            int ty = oy + ht - 2;
            int ey = oy + ht - ascent - descent + 1;
            // This line lies midway between the two lines above.
            g.drawLine(ox, ty + (ey - ty) / 2,
                ox + wd, ty + (ey - ty) / 2);
        }

        if ((style.state & 2) != 0) {
            cssLayout.outlinePainter.add(this, ox, 0, wd, oy + ht);
        }

        // Only a node at a selection boundary goes on to draw its partial highlight.
        if (!selected) return;

        // Границы выделенной части: символы и пиксели
        int selStart = k, selEnd = h;
        int x = ox, fp = ox + wd;

        if (cssLayout.selection.startNode == node) {

            // The selection start is snapped down to a fragment boundary. If a fragment ends
            // exactly at the offset, x is its end pixel. Otherwise the previous fragment's end is
            // used, or k and ox when no fragment precedes it.
            selStart = cssLayout.selection.startOffset;
            if (selStart >= h) return;

            if (selStart > k) {

                for (i = 0; i < count; i++) {

                    int z = node.charEnds[i];
                    if (z < 0)
                        z = -z;

                    if (z < selStart) continue;

                    if (z > selStart) {
                        if (i <= 0) {
                            selStart = k;
                            break;
                        }
                        i--;
                        selStart = node.charEnds[i];
                        if (selStart < 0) selStart = -selStart;
                    }
                    x = charX[i];
                    if (x < 0) x = -x;
                    break;
                }

                // Начало выделения за последним фрагментом
                if (i == count) {
                    if (i > 0) {
                        selStart = node.charEnds[i - 1];
                        if (selStart < 0) selStart = -selStart;
                        x = charX[i - 1];
                        if (x < 0) x = -x;
                    } else {
                        selStart = k;
                        x = ox;
                    }
                }
            } else {
                selStart = k;
            }
        }

        if (cssLayout.selection.endNode == node) {

            // The selection end is snapped up to the end of the fragment holding it, and fp
            // becomes that fragment's end pixel. If no fragment reaches it, the end is h and fp
            // stays at the segment's right edge.
            selEnd = cssLayout.selection.endOffset;
            if (selEnd <= k) return;

            if (selEnd < h) {

                for (i = 0; i < count; i++) {

                    int z = node.charEnds[i];
                    if (z < 0)
                        z = -z;

                    if (z < selEnd) continue;

                    if (z > selEnd) selEnd = z;
                    fp = charX[i];
                    if (fp < 0) fp = -fp;
                    break;
                }

                // Конец выделения за последним фрагментом
                if (i == count) {
                    selEnd = h;
                }
            } else {
                selEnd = h;
            }
        }

        // Рисуем выделенную часть
        if (selStart < selEnd) {
            g.setColor(Color.blue);
            g.fillRect(x, 0, fp - x, oy + ht);
            g.setColor(Color.white);

            g.drawChars(node.chars, selStart, selEnd - selStart, x, oy);
        }
    }

    /**
     * Индекс символа для горизонтальной позиции.
     * @param x Horizontal position from parent origin, 0+
     * @param atStart true - начало фрагмента под x, иначе его конец
     * @return Cursor index within sub-string
     */
    int offsetAt(int x, boolean atStart) {

        int k;

        if (atStart) {

            for (k = 0; k < count; k++) {

                int z = charX[k];
                if (z < 0) z = -z;
                if (x < z) {

                    // With charX [10, 25] and charEnds [3, 7], x 12 gives 3 here and 7 when
                    // atStart is false.
                    if (k == 0) return 0;
                    z = node.charEnds[k - 1];
                    if (z < 0) z = -z;
                    return z;
                }
            }
            if (count > 0) {
                k = node.charEnds[count - 1];
                if (k < 0) k = -k;
                return k;
            }
            return 0;
        }

        for (k = 0; k < count; k++) {
            int z = charX[k];
            if (z < 0) z = -z;
            if (x < z) {
                z = node.charEnds[k];
                if (z < 0) z = -z;
                return z;
            }
        }

        return node.getLength();
    }

    /**
     * Находит границы текста, поднимаясь по родительским
     * боксам до ближайшего блока.
     */
    void findBoundingBox(Rectangle b) {

        CSSBox e, child = null;

        // The Y position is not accumulated here.
        int cx = this.ox;
        e = this.parentBox;

        // The top box is never processed, so the loop ends at the root even if no block was found.
        while (e.parentBox != null) {

            if (e.getType() == 0) {
                cx += e.style.marginLeft +
                    e.style.paddingLeft +
                    e.style.borderLeftWidth + e.ox;
            } else {
                cx += e.style.textIndent;
            }

            // Не блок: поднимаемся выше
            if (e.getType() != 1) {
                e = e.parentBox;
                continue;
            }

            // Блок

            ((BlockBox) e).
                findLineRect(b, cx, width);

            // Zero width after adjustment falls back to the bounds of the whole block.
            if (b.width == 0) {

                // Берем границы всего блока
                b.height = b.width = b.y = b.x = 0;
                ((BlockBox) e).findBoundingBox(b);
                return;
            }

            // For this position value, b keeps its relative coordinates.
            if (e.style.position == 126) {
                return;
            }

            if (e.style.position == 6) {
                return;
            }

            // Установим точку
            Point pf = new Point();

            // Смещаем на абсолютную позицию родителя блока
            CSSBox d = e.parentBox;
            // Only the block parent's absolute position is added.
            if (d != null) d.findAbsolutePosition(pf);
            b.x += pf.x;
            b.y += pf.y;

            break;
        }
    }
}

/*
 * Lays out a grid of frames. sizes splits the inner height by the row lengths and the inner width
 * by the column lengths. layoutContainer then walks the grid row by row, giving the i-th component
 * the i-th cell. The container's components must therefore be added in cells order, as
 * StormBase.framesetPanel does. Preferred size is whatever the container already has, so the
 * frameset fills the space it is given.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Vector;

/**
 * A frameset: rows and cols of lengths, units as in the pilot's lists (0 pixels, 1 percent,
 * 2 relative `*`). Its cells, row by row, are frame viewports and nested framesets; as the layout
 * of a container it gives the container's components, in the same order, the cells' bounds.
 */
class FramesetLayout implements LayoutManager {
    private final int[] rowValues, rowUnits, colValues, colUnits;
    /** Viewports and nested FramesetLayouts, row by row. */
    final Vector cells = new Vector();
    final FramesetLayout parent;

    FramesetLayout(int[] rowValues, int[] rowUnits, int[] colValues, int[] colUnits, FramesetLayout parent) {
        this.rowValues = rowValues;
        this.rowUnits = rowUnits;
        this.colValues = colValues;
        this.colUnits = colUnits;
        this.parent = parent;
    }

    /**
     * Splits total among the lengths: pixels first, then percentages of total, then what is left
     * among the relative lengths by their weights. Without relative lengths, or when the others
     * do not fit, the pixel and percent lengths are scaled to fill total. The sizes add up to
     * total.
     */
    static int[] sizes(int total, int[] values, int[] units) {
        int n = values.length;
        int[] sizes = new int[n];
        int fixed = 0;
        int weights = 0;
        for (int i = 0; i < n; i++) {
            if (units[i] == 2) {
                weights += Math.max(values[i], 0);
            } else {
                // Percentages are of the full total, and negative lengths count as 0.
                sizes[i] = Math.max(units[i] == 1 ? total * values[i] / 100 : values[i], 0);
                fixed += sizes[i];
            }
        }
        // Example of scaling: total 300 with pixel lengths 100 and 400 gives fixed 500, so they
        // become 60 and 240.
        if (fixed > 0 && (weights == 0 || fixed > total)) {
            for (int i = 0; i < n; i++) {
                sizes[i] = (int)((long)sizes[i] * total / fixed);
            }
        } else if (weights > 0) {
            // Example: total 500 with lengths 100 pixels, 20 percent, 1* and 2* gives 100 and 100,
            // leaving 300 split as 100 and 200.
            for (int i = 0; i < n; i++) {
                if (units[i] == 2) {
                    sizes[i] = (int)((long)(total - fixed) * Math.max(values[i], 0) / weights);
                }
            }
        }
        // What rounding left over goes to the last length.
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += sizes[i];
        }
        if (n > 0) {
            // Example: three 1* lengths in 100 give 33 each, and the last becomes 34. When every
            // length is 0, the last takes all of total.
            sizes[n - 1] += total - sum;
        }
        return sizes;
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        Dimension d = parent.getSize();
        int[] heights = sizes(d.height - in.top - in.bottom, rowValues, rowUnits);
        int[] widths = sizes(d.width - in.left - in.right, colValues, colUnits);
        int count = parent.getComponentCount();
        int y = in.top;
        // i counts cells row-major across the whole grid. x still advances past a cell with no
        // component, so later cells keep their places.
        for (int r = 0, i = 0; r < heights.length; r++) {
            int x = in.left;
            for (int c = 0; c < widths.length; c++, i++) {
                if (i < count) {
                    parent.getComponent(i).setBounds(x, y, widths[c], heights[r]);
                }
                x += widths[c];
            }
            y += heights[r];
        }
        // Cells past the grid are not shown.
        for (int i = heights.length * widths.length; i < count; i++) {
            parent.getComponent(i).setBounds(0, 0, 0, 0);
        }
    }

    public Dimension preferredLayoutSize(Container parent) {
        return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }
}

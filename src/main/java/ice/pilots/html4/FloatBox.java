/*
 * Stands in the flow for a floated element, while the element's own box, kept in block, is the
 * real float. Layout gives this box no width and hands block to the layoutFloat of the nearest
 * enclosing BlockBox. Child boxes pass through into block, and position lookups go up to the box
 * whose float manager places the float.
 */
package ice.pilots.html4;

import java.awt.Point;

/**
 * Holds the place of a floated element in its parent's content. The float itself is the block
 * box of the element: it is laid out when the flow reaches this place, placed by the
 * FloatManager of the nearest positioned box or table cell, and painted by its FloatPainter.
 */
class FloatBox extends CSSBox {
    private DElement element;
    private CSSBox block;

    FloatBox(DElement element, CSSBox block) {
        super(block.style, block.cssLayout);
        this.element = element;
        this.block = block;
        // The block's parent is this box, so walks upward from the float pass through it into the
        // flow.
        block.parentBox = this;
    }

    void dispose() {
        if (block != null) {
            block.dispose();
        }
        block = null;
        element = null;
        super.dispose();
    }

    int getType() {
        return 2;
    }

    DNode getNode() {
        return element;
    }

    CSSBox getBlock() {
        return block;
    }

    /** Children of the floated element go into its block. */
    CSSBox addChild(CSSBox child) {
        // The block may hand back a different box, and that box replaces it.
        block = block.addChild(child);
        return this;
    }

    void setParent(CSSBox parent) {
        parentBox = parent;
        // The link from block back to this box is set again whenever this box is moved.
        block.parentBox = this;
    }

    /** Takes no room in the flow; lays the float out in the enclosing block. */
    int layout() {
        // A zero width keeps the placeholder from taking room on the line.
        width = 0;
        for (CSSBox b = parentBox; b != null; b = b.parentBox) {
            if (b instanceof BlockBox) {
                ((BlockBox)b).layoutFloat(block);
                break;
            }
        }
        return 0;
    }

    CSSBox getBoxAt(int x, int y, Point p) {
        // Hit tests never find the placeholder itself.
        return null;
    }

    /** Float positions are relative to the owner of the FloatManager that placed them. */
    void findAbsolutePosition(Point p) {
        // Stops at the first PositionedBox or TableCellBox; with none above, p is left unchanged.
        for (CSSBox b = parentBox; b != null; b = b.parentBox) {
            if (b instanceof PositionedBox || b instanceof TableCellBox) {
                b.findAbsolutePosition(p);
                return;
            }
        }
    }
}

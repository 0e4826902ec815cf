/*
 * Represents a col or colgroup box. It holds the number of grid columns it covers and, for a
 * group, a linked list of its member col boxes. The span of a group with col children is the sum
 * of their spans; otherwise it is the element's own span attribute, with values of zero or less
 * treated as 1.
 */
package ice.pilots.html4;

class TableColBox extends CSSBox {
    private DElement element;
    boolean isGroup = false;
    int span = 1;
    CSSBox firstChild;
    CSSBox lastChild;


    TableColBox(DElement element, CSSAttribs style, CSSLayout cssLayout,
                boolean isGroup) {
        super(style, cssLayout);
        this.element = element;
        this.isGroup = isGroup;

        int s = element.getAttributeAsInt("span");
        if (s <= 0) {
            span = 1;
        }
        else {
            span = s;
        }

        if (isGroup) {
            // A group with col children spans their columns; its own span counts only without them.
            s = 0;
            // Each child col counts at least one column, even when its span attribute is missing
            // or zero.
            for (DNode n = (DNode) element.getFirstChild(); n != null; n = (DNode) n.getNextSibling())
                if (n.elementType == 20) // COL
                    s += Math.max(((DElement) n).getAttributeAsInt("span"), 1);
            if (s > 0) {
                span = s;
            }
        }

    }


    void dispose() {
        CSSBox box = firstChild;
        CSSBox n;

        while (box != null) {
            n = box.next;

            box.dispose();

            box = n;
        }

        lastChild = null;
        firstChild = null;

        super.dispose();

        element = null;
    }


    CSSBox getFirstChild() {
        return firstChild;
    }


    DNode getNode() {
        return element;
    }


    /**
     * Only plain col boxes are linked into a group, and all other children are quietly dropped. It
     * always returns this box, so the caller keeps adding to the same box.
     */
    CSSBox addChild(CSSBox child) {
        if (child instanceof TableColBox && isGroup &&
            !((TableColBox) child).isGroup) {
            if (firstChild == null) {
                firstChild = child;
                lastChild = child;
                child.next = null;
            }
            else {
                lastChild.next = child;
                child.next = null;
                lastChild = child;
            }

            child.setParent(this);
        }
        return this;
    }


    public String toString() {
        return "tablecol" + super.toString();
    }

}

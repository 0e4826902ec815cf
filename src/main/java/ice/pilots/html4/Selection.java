/*
 * Holds a text range between two nodes in document order. select walks from the start node to the
 * end node with following and records every node on the way in a table, so contains is a single
 * lookup during painting. toString walks the same range and builds the text, adding a line break
 * between text of different type-1 boxes and at elements of type 14. If end is never reached, the
 * walk runs to the last node of the document.
 */
package ice.pilots.html4;

import java.util.Hashtable;

/**
 * The selected text: from startOffset in startNode to endOffset (exclusive) in endNode, both
 * text nodes, start before end in document order.
 */
class Selection {
    DNode startNode, endNode;
    int startOffset, endOffset;

    /** The nodes from start to end, found once per selection: painting asks for each text box. */
    private final Hashtable nodes = new Hashtable();
    private final CSSLayout layout;

    Selection(CSSLayout layout) {
        this.layout = layout;
    }

    /** Selects from start, startOffset to end, endOffset. */
    void select(DNode start, int startOffset, DNode end, int endOffset) {
        this.startNode = start;
        this.startOffset = startOffset;
        this.endNode = end;
        this.endOffset = endOffset;
        nodes.clear();
        // Start and end and every node between them become keys, each mapped to itself.
        for (DNode n = start; n != null; n = following(n)) {
            nodes.put(n, n);
            if (n == end) {
                break;
            }
        }
    }

    void clear() {
        startNode = endNode = null;
        nodes.clear();
    }

    /** Whether node lies between the start and end nodes, both included. */
    boolean contains(DNode node) {
        return nodes.containsKey(node);
    }

    /** The next node in document order. */
    static DNode following(DNode n) {
        // Pre-order step: the first child, else the next sibling of the node or of its nearest
        // ancestor that has one; null after the last node.
        DNode child = n.getFirstDChild();
        if (child != null) {
            return child;
        }
        for (; n != null; n = n.getParentDNode()) {
            if (n.next != null) {
                return n.next;
            }
        }
        return null;
    }

    /** The selected text, "" when nothing is selected. */
    public String toString() {
        if (startNode == null || endNode == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        CSSBox block = null;
        for (DNode n = startNode; n != null; n = following(n)) {
            if (n instanceof DTextNode) {
                // Text in another block than the text before it starts a new line.
                CSSBox b = layout.createBox(n);
                // Climbs to the nearest enclosing box of type 1.
                while (b != null && b.getType() != 1) {
                    b = b.parentBox;
                }
                // No break before the first text or between text of one block, so the result never
                // starts with a line break.
                if (b != null && block != null && b != block && sb.length() > 0) {
                    sb.append('\n');
                }
                // Text with no type-1 box keeps the previous block for the next comparison.
                block = b != null ? b : block;
                char[] chars = ((DTextNode)n).chars;
                // Offsets are clamped to the text length: a start offset 10 in a 6-character node
                // gives from 6, and nothing of that node is added.
                int from = n == startNode ? Math.min(startOffset, chars.length) : 0;
                int to = n == endNode ? Math.min(endOffset, chars.length) : chars.length;
                if (to > from) {
                    sb.append(chars, from, to - from);
                }
            } else if (n != startNode && n instanceof DElement && sb.length() > 0
                       && n.elementType == 14) {
                sb.append('\n');
            }
            if (n == endNode) {
                break;
            }
        }
        return sb.toString();
    }
}

/*
 * Called for each element and text node read, with the current node cur, and returns the node that
 * becomes current, which is where the next content goes. Element types are the tag ids of Names,
 * and each boolean table below is indexed by such an id. An element passes, in order, through the
 * HTML, HEAD and BODY handling, head content, leaving implied tables, closing an open P, heading,
 * list item, option or anchor, and implying table structure, before it is appended. The remaining
 * package methods answer end-tag and whitespace questions from the same tables.
 */
package ice.pilots.html4;

/**
 * Repairs the tree that DOMBuilder builds from HTML into the one HTML 4 implies: HTML, HEAD and
 * BODY are implied, head content goes to the HEAD until the body starts, an element closes the
 * open P, LI, DT, DD, OPTION, heading, link, caption, cell, row or row group it may not sit in,
 * TBODY and TR are implied in tables, and whitespace is kept only where it can show. Only an HTML
 * document (namespace 2) is repaired; in any other the nodes are just appended.
 */
final class HtmlDOMFixer {
    private DDocument doc;
    /**
     * A TITLE that was not made current, a second one or one in the body. Its text is dropped,
     * and DOMBuilder swallows its end tag.
     */
    DElement droppedTitle;

    // empty elements: AREA BASE BASEFONT BR COL FRAME HR IMG INPUT ISINDEX LINK META PARAM
    private static final boolean[] EMPTY = tags(new int[] {
        6, 8, 9, 14, 20, 33, 42, 46, 47, 49, 54, 57, 65});
    // head content: BASE ISINDEX LINK META SCRIPT STYLE TITLE
    private static final boolean[] HEAD_CONTENT = tags(new int[] {8, 49, 54, 57, 70, 76, 86});
    // elements that close an open P
    private static final boolean[] CLOSES_P = tags(new int[] {
        4, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 53, 56, 58, 59, 61, 64,
        66, 79, 90});
    // text-level elements, which an open P or heading may be closed through
    private static final boolean[] INLINE = tags(new int[] {
        1, 2, 3, 7, 9, 10, 11, 18, 19, 23, 24, 29, 31, 44, 48, 50, 51, 67, 68, 69, 72, 73, 74,
        75, 77, 78, 88, 89, 91});
    // block elements, after which or at whose start whitespace does not show
    private static final boolean[] BLOCK = tags(new int[] {
        4, 12, 13, 14, 16, 17, 22, 25, 26, 27, 28, 30, 32, 34, 35, 36, 37, 38, 39, 40, 41, 42,
        43, 49, 53, 56, 58, 59, 61, 64, 66, 79, 80, 81, 83, 84, 85, 87, 90});
    // elements whose direct content is never text
    private static final boolean[] NO_TEXT = tags(new int[] {
        21, 25, 27, 34, 41, 43, 56, 61, 62, 71, 79, 80, 83, 85, 87, 90});
    private static final boolean[] HEADINGS = tags(new int[] {35, 36, 37, 38, 39, 40});
    private static final boolean[] CELLS = tags(new int[] {81, 84});
    private static final boolean[] SECTIONS = tags(new int[] {80, 83, 85});
    /**
     * Table elements: anything else leaves implied table structure, and these themselves end an
     * open CAPTION.
     */
    private static final boolean[] TABLE_PARTS = tags(new int[] {
        16, 20, 21, 79, 80, 81, 83, 84, 85, 87});
    // structure a FORM is kept out of
    private static final boolean[] TABLE_STRUCTURE = tags(new int[] {79, 80, 83, 85, 87});
    private static final boolean[] LISTS = tags(new int[] {25, 56, 61, 90});
    // elements an upward search for an element to close stops at
    private static final boolean[] SCOPE = tags(new int[] {5, 13, 15, 16, 43, 60, 79, 81, 84});

    private static final boolean[] LI = tags(new int[] {53});
    /**
     * A new LI closes the open LI only within its own list: the search stops at the nearest list
     * or scope element, so a nested list starts afresh.
     */
    private static final boolean[] LI_SCOPE = union(SCOPE, LISTS);
    private static final boolean[] DT_DD = tags(new int[] {22, 28});
    private static final boolean[] DL_SCOPE = union(SCOPE, tags(new int[] {27}));
    private static final boolean[] OPTION = tags(new int[] {63});
    private static final boolean[] OPTGROUP = tags(new int[] {62});
    /**
     * An OPTION closes an open OPTION only up to an OPTGROUP or SELECT, so it never closes the
     * group it sits in.
     */
    private static final boolean[] SELECT_SCOPE = union(SCOPE, tags(new int[] {62, 71}));
    /**
     * Leaves out OPTGROUP itself, so a new group can find and close the open one, stopping at
     * SELECT.
     */
    private static final boolean[] OPTGROUP_SCOPE = union(SCOPE, tags(new int[] {71}));
    private static final boolean[] ANCHOR = tags(new int[] {1});
    private static final boolean[] ROW = tags(new int[] {87});
    private static final boolean[] TABLE = tags(new int[] {79});

    private static boolean[] tags(int[] ids) {
        // 93 slots cover tag ids 1 to 91 and the text node 92, so every elementType indexes within
        // range.
        boolean[] set = new boolean[93];
        for (int i = 0; i < ids.length; i++)
            set[ids[i]] = true;
        return set;
    }

    private static boolean[] union(boolean[] a, boolean[] b) {
        boolean[] set = new boolean[a.length];
        for (int i = 0; i < set.length; i++)
            set[i] = a[i] || b[i];
        return set;
    }

    HtmlDOMFixer(DDocument doc) {
        this.doc = doc;
    }

    /**
     * Inserts the element and returns the new current node: the element itself, or for an empty
     * element, a FORM kept out of a table, or a tag merged into an existing one, the node that
     * stays current.
     */
    DNode insert(DNode cur, DElement e) {
        // Outside HTML there is no repair: e becomes current, even when it is empty.
        if (doc.namespaceId != 2) {
            cur.appendChild(e);
            return e;
        }
        int t = e.elementType;
        // Computed before the switch because the HTML, HEAD and BODY cases and the code after them
        // all read it.
        boolean documentLevel = isDocumentLevel(cur);
        switch (t) {
            case 43: { // HTML
                DElement html = (DElement)doc.getDocumentElement();
                // The first HTML tag of an empty document becomes the root. When a root already
                // exists the tag's attributes merge into it, and otherwise the tag is left out of
                // the tree.
                if (html == null && cur == doc) {
                    doc.appendChild(e);
                    return e;
                }
                if (html != null)
                    merge(html, e);
                return cur;
            }
            case 41: { // HEAD
                // A HEAD tag opens a head only while neither a head nor a body exists; it goes
                // first in HTML, ahead of anything implied there.
                if (documentLevel && doc.getHead() == null && doc.getDBody() == null) {
                    DElement html = html();
                    html.insertBefore(e, html.firstChild);
                    return e;
                }
                if (doc.getHead() != null)
                    merge((DElement)doc.getHead(), e);
                return cur;
            }
            case 13: { // BODY
                DElement body = doc.getDBody();
                if (body != null) {
                    merge(body, e);
                    // A BODY tag met at document level moves current into the existing body, while
                    // one inside content leaves cur as it is.
                    return documentLevel ? body : cur;
                }
                if (documentLevel) {
                    html().appendChild(e);
                    return e;
                }
                return cur;
            }
            default:
                break;
        }
        if (documentLevel) {
            DElement html = html();
            // Head content met before the body goes to the head, even when cur is HTML, and a
            // synthetic HEAD is implied when there is none.
            if (HEAD_CONTENT[t] && doc.getDBody() == null) {
                DNode head = doc.getHead();
                if (head == null) {
                    head = doc.createElement(41);
                    ((DElement)head).setSynthetic(true);
                    html.insertBefore(head, html.firstChild);
                }
                // Only the first TITLE is kept; a second one is recorded in droppedTitle so that
                // its text is ignored.
                if (t == 86 && hasChild(head, 86)) {
                    droppedTitle = e;
                    return cur;
                }
                head.appendChild(e);
                // An empty element such as META leaves the head current, while SCRIPT, STYLE or
                // TITLE become current to take their text.
                return EMPTY[t] ? head : e;
            }
            if (t == 34) { // FRAMESET
                html.appendChild(e);
                return e;
            }
            // Anything else at document level starts the body, implying one when it is absent.
            cur = body(html);
        }
        if (t == 86) { // TITLE outside the head
            droppedTitle = e;
            return cur;
        }
        // E.g. when cur is an implied TR, a following DIV climbs out of the TR, TBODY and TABLE
        // before the rest of the checks.
        if (!TABLE_PARTS[t])
            cur = leaveImpliedTable(cur);

        // close what the element may not sit in
        if (CLOSES_P[t]) {
            // E.g. with <p><b>text and then <div>, the search climbs from B through inline
            // elements to P, so DIV is appended to P's parent and both P and B end. A block in
            // between stops the search, and the P stays open.
            DNode p = findThroughInline(cur, 64);
            if (p != null)
                cur = p.parent;
        }
        if (HEADINGS[t]) {
            // A heading closes an open heading only through inline elements, so <h1><h2> makes the
            // two siblings.
            for (DNode n = cur; n instanceof DElement; n = n.parent) {
                if (HEADINGS[n.elementType]) {
                    cur = n.parent;
                    break;
                }
                if (!INLINE[n.elementType])
                    break;
            }
        }
        switch (t) {
            case 53: // LI
                cur = close(cur, LI, LI_SCOPE);
                break;
            case 22: // DD
            case 28: // DT
                cur = close(cur, DT_DD, DL_SCOPE);
                break;
            case 63: // OPTION
                cur = close(cur, OPTION, SELECT_SCOPE);
                break;
            case 62: // OPTGROUP
                // OPTGROUP first closes an open OPTION and then the open OPTGROUP, so group,
                // option, group gives two sibling groups under the SELECT.
                cur = close(cur, OPTION, SELECT_SCOPE);
                cur = close(cur, OPTGROUP, OPTGROUP_SCOPE);
                break;
            case 1: // A
                // Anchors do not nest: a new A closes the open one unless a scope element lies
                // between them.
                cur = close(cur, ANCHOR, SCOPE);
                break;
            default:
                break;
        }
        // Anything but COL leaves a COLGROUP, and any table element ends an open CAPTION.
        if (cur.elementType == 21 && t != 20) // COLGROUP holds only COL
            cur = cur.parent;
        else if (cur.elementType == 16 && TABLE_PARTS[t]) // CAPTION ends at table structure
            cur = cur.parent;
        if (CELLS[t]) {
            // A cell first closes an open cell within its table, then makes sure it sits in a row:
            // a TR is implied under a row group, and elsewhere, unless cur is already a row, a
            // TABLE is implied when cur is not one, followed by TBODY and TR. E.g. a stray TD in
            // the body becomes BODY > TABLE > TBODY > TR > TD, with the three middle elements
            // synthetic.
            cur = close(cur, CELLS, TABLE);
            if (SECTIONS[cur.elementType]) {
                cur = imply(cur, 87);
            } else if (cur.elementType != 87) {
                if (cur.elementType != 79)
                    cur = imply(cur, 79);
                cur = imply(imply(cur, 80), 87);
            }
        } else if (t == 87) { // TR
            // A TR closes the open row within its table and is then placed in a row group,
            // implying a TBODY under a TABLE, or both TABLE and TBODY outside any row group.
            cur = close(cur, ROW, TABLE);
            if (cur.elementType == 79) {
                cur = imply(cur, 80);
            } else if (!SECTIONS[cur.elementType]) {
                cur = imply(imply(cur, 79), 80);
            }
        } else if (SECTIONS[t]) {
            // A row group closes the open one, so THEAD content followed by TBODY gives two
            // siblings.
            cur = close(cur, SECTIONS, TABLE);
        } else if (t == 32 && TABLE_STRUCTURE[cur.elementType]) {
            // The form stays out of the tree until DOMBuilder puts it before its first control.
            return cur;
        }

        cur.appendChild(e);
        // Empty elements never become current, since nothing can go inside them.
        return EMPTY[t] ? cur : e;
    }

    /**
     * Inserts the text and returns its parent. Blank text is dropped outside the body; other text
     * there goes into the body. The text of a TITLE left out is dropped.
     */
    DNode insert(DNode cur, DTextNode text) {
        if (droppedTitle != null)
            return cur;
        // At document level blank text, such as whitespace between head tags, is dropped, while
        // any other text starts the body, implying it when absent.
        if (doc.namespaceId == 2 && isDocumentLevel(cur)) {
            if (text.isBlank())
                return cur;
            cur = body(html());
        } else if (doc.namespaceId == 2 && !text.isBlank()) {
            // Non-blank text leaves implied table structure so it lands outside it; blank text
            // stays where it is.
            cur = leaveImpliedTable(cur);
        }
        cur.appendChild(text);
        return cur;
    }

    /**
     * Whether whitespace that starts a text run shows at cur: not in the document, HTML, HEAD,
     * lists, tables and other elements without direct text, and not at the start of a block or
     * after a block.
     */
    boolean showsLeadingWhitespace(DNode cur) {
        // The document node itself shows no text.
        if (!(cur instanceof DElement))
            return false;
        if (doc.namespaceId != 2)
            return true;
        int t = cur.elementType;
        if (NO_TEXT[t])
            return false;
        // In a block, leading whitespace shows only after inline content, and an empty block or
        // one whose last child is a block hides it. E.g. the space in <div><b>x</b> y shows, while
        // the one in <div> x does not.
        if (BLOCK[t]) {
            DNode last = cur.lastChild;
            return last != null && !(last instanceof DElement && BLOCK[last.elementType]);
        }
        return true;
    }

    /**
     * Whether the end tag closes e though its tag differs: one heading closes another, one cell
     * another, one row group another.
     */
    boolean endTagCloses(DElement e, int endId) {
        if (doc.namespaceId != 2)
            return false;
        int t = e.elementType;
        // E.g. </h2> closes an open H1, </th> a TD, and </tfoot> a THEAD.
        return (HEADINGS[t] && HEADINGS[endId]) || (CELLS[t] && CELLS[endId]) ||
               (SECTIONS[t] && SECTIONS[endId]);
    }

    /**
     * Whether the search for the element an end tag closes may go on past p.
     */
    boolean endTagSearchPasses(DNode p, int endId) {
        if (doc.namespaceId != 2)
            return true;
        // False stops the search at p. Tables, applets, buttons, objects, BODY and HTML stop every
        // end tag; cells and captions let only table end tags through; lists stop </li>; DL stops
        // </dd> and </dt>; SELECT stops </optgroup> and </option>.
        switch (p.elementType) {
            case 79: // TABLE
            case 5: // APPLET
            case 15: // BUTTON
            case 60: // OBJECT
            case 13: // BODY
            case 43: // HTML
                return false;
            case 16: // CAPTION
            case 81: // TD
            case 84: // TH
                return TABLE_PARTS[endId];
            case 25: // lists
            case 56:
            case 61:
            case 90:
                return endId != 53;
            case 27: // DL
                return endId != 22 && endId != 28;
            case 71: // SELECT
                return endId != 62 && endId != 63;
            default:
                return true;
        }
    }

    /**
     * The document itself, HTML and HEAD: where the body has not been entered.
     */
    private boolean isDocumentLevel(DNode cur) {
        // The document node is not a DElement, so it counts as document level too.
        return !(cur instanceof DElement) || cur.elementType == 43 || cur.elementType == 41;
    }

    /**
     * The HTML element, implied when there is none.
     */
    private DElement html() {
        DElement html = (DElement)doc.getDocumentElement();
        if (html == null)
            html = imply(doc, 43);
        return html;
    }

    /**
     * The BODY element, implied when there is none.
     */
    private DElement body(DElement html) {
        DElement body = doc.getDBody();
        if (body == null)
            body = imply(html, 13);
        return body;
    }

    /**
     * Content other than table structure leaves the implied table, row group and row it is in,
     * such as those around a stray cell.
     */
    private DNode leaveImpliedTable(DNode cur) {
        // Only synthetic elements are left behind, so content inside a table the page wrote itself
        // stays there.
        while (TABLE_STRUCTURE[cur.elementType] && ((DElement)cur).getSynthetic())
            cur = cur.parent;
        return cur;
    }

    private DElement imply(DNode parent, int type) {
        DElement e = doc.createElement(type);
        // Marking the element synthetic lets leaveImpliedTable climb out of it later.
        e.setSynthetic(true);
        parent.appendChild(e);
        return e;
    }

    /**
     * A repeated tag adds its attributes to the element there is.
     */
    private void merge(DElement existing, DElement tag) {
        existing.addAttributes(tag);
        // An implied HTML, HEAD or BODY that then appears as a real tag is no longer marked
        // synthetic.
        existing.setSynthetic(false);
    }

    private boolean hasChild(DNode parent, int type) {
        for (DNode n = parent.firstChild; n != null; n = n.next) {
            if (n.elementType == type)
                return true;
        }
        return false;
    }

    /**
     * The element of the type at cur or above it through text-level elements only, or null.
     */
    private DNode findThroughInline(DNode cur, int type) {
        for (DNode n = cur; n instanceof DElement; n = n.parent) {
            if (n.elementType == type)
                return n;
            // A non-inline element ends the search, so an open P is closed only through text-level
            // elements.
            if (!INLINE[n.elementType])
                return null;
        }
        return null;
    }

    /**
     * Closes the nearest open element of the targets, looking up from cur until an element of
     * the bounds, and returns its parent; cur when there is none.
     */
    private DNode close(DNode cur, boolean[] targets, boolean[] bounds) {
        for (DNode n = cur; n instanceof DElement; n = n.parent) {
            int t = n.elementType;
            // Returning the target's parent closes the target together with everything open inside
            // it.
            if (targets[t])
                return n.parent;
            if (bounds[t])
                break;
        }
        // No target was found within bounds, so nothing is closed.
        return cur;
    }
}

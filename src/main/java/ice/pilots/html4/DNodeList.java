/*
 * Gives the elements below a root with one tag id, or all of them for "*", as a list that stays
 * live. The elements are gathered by a depth-first walk into a vector, stamped with the document
 * version. item and getLength gather them again whenever the version has changed.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Live list of the elements below root with one tag name, "*" for every element, in document
 * order. It is collected again whenever the document version has changed.
 */
public class DNodeList extends DynamicList implements NodeList {
    private DNode root;
    private boolean all;
    /**
     * Looked up once in the constructor; collect treats a value that is not positive as matching
     * nothing.
     */
    private int tagId;
    private Vector elements = new Vector();
    /**
     * The document version at the last collect; a mismatch means the tree may have changed.
     */
    private int version;

    DNodeList(DNode root, String tag) {
        this.root = root;
        all = tag.equals("*");
        if (!all) {
            char[] name = tag.toCharArray();
            tagId = Names.instance.getTagId(2, name, 0, name.length);
        }
        collect();
    }

    private final void collect() {
        version = root.doc.version;
        elements.removeAllElements();
        // An unknown tag name matches nothing.
        if (all || tagId > 0)
            collect(root);
    }

    private final void collect(DNode node) {
        // Each element is added before its own children are walked, which gives document order.
        // The root itself is never included.
        for (DNode child = node.firstChild; child != null; child = child.next) {
            if (child instanceof DElement && (all || child.elementType == tagId))
                elements.addElement(child);
            collect(child);
        }
    }

    public Node item(int index) {
        // Collecting happens only when asked, so several changes cost a single walk.
        if (root.doc.version != version)
            collect();
        if (index >= 0 && index < elements.size())
            return (Node)elements.elementAt(index);
        return null;
    }

    public int getLength() {
        if (root.doc.version != version)
            collect();
        return elements.size();
    }

    // DynamicList: script [] operator
    protected Object script_item(int index) {
        return item(index);
    }
}

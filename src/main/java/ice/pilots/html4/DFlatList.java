/*
 * Holds a snapshot of nodes in a Vector. append and indexOf serve this package, item returns null
 * outside the range, and script_item lets the script [] operator read the same entries through
 * DynamicList.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed list of nodes, in the order they were appended.
 */
public class DFlatList extends DynamicList implements NodeList {
    private Vector nodes = new Vector();

    DFlatList() {
    }

    void append(DNode node) {
        nodes.addElement(node);
    }

    int indexOf(DNode node) {
        return nodes.indexOf(node);
    }

    public Node item(int index) {
        if (index >= 0 && index < nodes.size())
            return (Node)nodes.elementAt(index);
        return null;
    }

    public int getLength() {
        return nodes.size();
    }

    // DynamicList: script [] operator
    protected Object script_item(int index) {
        return item(index);
    }
}

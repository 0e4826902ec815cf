/*
 * Keeps a flat, document-ordered list of every element under a root node, plus lookup tables keyed
 * by the two attribute values read as id and name, for DOM and script access. Every accessor first
 * compares the owning document's version with the one recorded at the last rebuild. If they
 * differ, it clears all four collections and rewalks the tree, so results follow the current
 * document. A lookup table entry is either a single element or, once two distinct elements share a
 * key, a DFlatList.
 */
package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DAllList extends DynamicList {
    private DNode root;
    
    // Whether to instrument DElements so that they can be retrieved by index
    private boolean indexed = false;

    /**
     * Each table maps a string to one DElement, or to a DFlatList when more than one distinct
     * element has that key; ids always holds a single element, because ids.put replaces earlier
     * entries.
     */
    private Hashtable names, ids, items;
    private Vector elements;
    /**
     * Document version captured by rebuild; a mismatch with root.doc.version marks every table
     * stale.
     */
    private int version;
    
    DAllList(DNode root) {
	this(root, false);
    }

    DAllList(DNode root, boolean indexed) {
        this.root = root;
        this.indexed = indexed;
        names = new Hashtable();
        ids = new Hashtable();
        items = new Hashtable(); // Merger of names & ids
        elements = new Vector();
        rebuild();
    }

    private final void rebuild() {
        version = root.doc.version;
        names.clear();
        ids.clear();
        items.clear();
        elements.removeAllElements();
        collect(root);
    }

    /**
     * Pre-order depth-first walk, so the root itself is included when it is an element and
     * elements ends up in document order; recursion depth follows tree depth.
     */
    private final void collect(DNode node) {
        if (node instanceof DElement) {
            DElement e = (DElement)node;
            elements.addElement(e);
	    if (indexed) // Set index
		e.listIndex = elements.size() - 1;
            // For a repeated id the last element in document order wins in ids, while names and
            // items collect every match.
            String id = e.getAttribute(50);
            String name = e.getAttribute(63);
            if (id != null)
                ids.put(id, e);
            if (name != null)
                addEntry(names, name, e);
            // If the id and name attributes are assigned the same value,
            // the element is entered only once, under its id.
            if (id != null && name != null && id.equals(name))
                name = null;
            if (id != null)
                addEntry(items, id, e);
            if (name != null)
                addEntry(items, name, e);
        }
        DNode child = node.getFirstDChild();
        while (child != null) {
            collect(child);
            child = child.next;
        }
    }

    /**
     * Grows an entry from one element to a list. For three elements named x, the first is stored
     * directly, the second replaces it with a list [first, second], and the third is appended;
     * adding an element already present changes nothing.
     */
    private final void addEntry(Hashtable h, String key, DElement e) {
        Object o = h.get(key);
        if (o == null) {
            h.put(key, e);
        } else if (o instanceof DNode) {
            if (o != e) {
                DFlatList nl = new DFlatList();
                nl.append((DNode)o);
                nl.append(e);
                h.put(key, nl);
            }
        } else if (o instanceof DFlatList) {
            DFlatList nl = (DFlatList)o;
            if (nl.indexOf(e) < 0)
                nl.append(e);
        }
    }

    public Node item(int index) {
        if (root.doc.version != version)
            rebuild();
        // Out-of-range indexes, negatives included, yield null rather than throwing.
        if (index >= 0 && index < elements.size())
            return (Node)elements.elementAt(index);
        else
            return null;
    }

    // DynamicList: script [] operator
    protected Object script_item(int index) {
        return item(index);
    }

    public int getLength() {
        if (root.doc.version != version)
            rebuild();
        return elements.size();
    }

    public Node namedItem(String name) {
        if (root.doc.version != version)
            rebuild();
        // When several elements share the key only the first in document order is returned; an
        // unknown key gives null.
        Object o = items.get(name);
        if (o instanceof DFlatList)
            o = ((DFlatList)o).item(0);
        return (Node)o;
    }

    private NodeList namedItems(String name) {
        if (root.doc.version != version)
            rebuild();
        Object o = items.get(name);
        // A list comes back only when a key has two or more elements; otherwise null, and
        // script_namedItem then falls back to the single element.
        if (o != null && o instanceof DFlatList)
            return (NodeList)o;
	else
	    return null;
    }

    // Returns all elements named, then named item if there are no such elements.
    protected Object script_namedItem(String name) {
	Object o = namedItems(name);
	if (o == null)
	    o = namedItem(name);
	return o;
    }

    protected Object script_tags(String name) {
        return new DNodeList(root, name);
    }

    NodeList getElementsByName(String name) {
        if (root.doc.version != version)
            rebuild();
        // Returns null when nothing matches; a single match is wrapped in a new DFlatList on each
        // call, while a shared key returns the stored list itself.
        Object o = names.get(name);
        if (o == null) {
            return null;
        } else if (o instanceof DFlatList) {
            return (NodeList)o;
        } else {
            DFlatList nl = new DFlatList();
            nl.append((DNode)o);
            return nl;
        }
    }

    Element getElementById(String id)  {
        if (root.doc.version != version)
            rebuild();
        return (Element)ids.get(id);
    }
}

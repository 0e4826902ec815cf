/*
 * Base of every node of the document tree. Children form a doubly linked list through parent,
 * firstChild, lastChild, next and prev, and appendChild, insertBefore and removeChild keep those
 * links consistent. Each structural change tells the document, so live lists such as DNodeList see
 * the new version. Script-visible slots go to the pilot first and otherwise to a per-node table.
 * Event listeners sit in a flat vector of triples that handleListeners walks for one dispatch
 * phase. Most namespace, user-data and comparison calls of the Node interface are stubs returning
 * null, false or nothing.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Node of the document tree: children are a linked list (firstChild..lastChild through next and
 * prev), and every change to it bumps the document version. Script slots and event listeners are
 * kept per node.
 */
public abstract class DNode extends DynamicObject implements Node, EventTarget {
    DDocument doc;
    /**
     * A node has at most one parent, and its next and prev are siblings under that parent; every
     * tree method below keeps the links on both sides.
     */
    DNode parent, next, prev;
    DNode firstChild, lastChild;
    /**
     * Tag id from Names; 92 for a text node, 0 for the document.
     */
    int elementType;
    /**
     * Flat triples: type name, listener, Boolean capture.
     */
    private Vector listeners;
    /**
     * Made on the first setSlot not taken by the pilot; null until then.
     */
    private Hashtable slots;

    DNode(DDocument doc, int elementType) {
        this.doc = doc;
        this.elementType = elementType;
    }

    // navigation

    DNode getParentDNode() {
        return parent;
    }

    DNode getFirstDChild() {
        return firstChild;
    }

    DNode getLastDChild() {
        return lastChild;
    }

    DNode getPreviousDSibling() {
        return prev;
    }

    DDocument getOwnerDDocument() {
        return doc;
    }

    // attributes, only elements have them

    DAttr getDAttr(int attrId) {
        // Nodes of this class carry no attributes, so lookups give null and setDAttr ignores
        // writes.
        return null;
    }

    void setDAttr(int attrId, String value, boolean notify) {
    }

    // script slots

    /**
     * Slot set by script, NOT_FOUND when there is none. The pilot's hooks are asked first.
     */
    Object getSlot(String key) {
        // The pilot can own any slot on any node; only when it declines is the local table read.
        ThePilot pilot = doc.pilot;
        if (pilot != null && pilot.hasSlotOnNode(this, key))
            return pilot.getSlotOnNode(this, key);
        if (slots != null) {
            Object value = slots.get(key);
            // A null is never stored, because setSlot removes the key instead, so null here means
            // the key is absent.
            if (value != null)
                return value;
        }
        return NOT_FOUND;
    }

    /**
     * A null value removes the slot.
     */
    void setSlot(String key, Object value, DynEnv env) {
        ThePilot pilot = doc.pilot;
        // When the pilot takes the write, nothing is stored locally, so a later getSlot also goes
        // to the pilot.
        if (pilot != null && pilot.setSlotOnNode(this, key, value, env))
            return;
        if (slots == null)
            slots = new Hashtable();
        if (value == null)
            slots.remove(key);
        else
            slots.put(key, value);
    }

    void clearSlots() {
        slots = null;
    }

    public Object getDynamicValue(String name) {
        return getSlot(name);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        setSlot(name, value, env);
        // Always reports 1, whether the pilot or the local table took the value.
        return 1;
    }

    // tree

    public Node appendChild(Node newChild) {
        // The cast means only nodes of this tree can be added. The node is detached first, even
        // from this node, so appending the current last child simply keeps it last.
        DNode c = (DNode)newChild;
        if (c.parent != null)
            c.parent.removeChild(c);
        c.parent = this;
        c.prev = lastChild;
        c.next = null;
        if (lastChild != null)
            lastChild.next = c;
        else
            firstChild = c;
        lastChild = c;
        // Signalling the document lets version-checking lists such as DNodeList collect again.
        doc.changed();
        return c;
    }

    public Node insertBefore(Node newChild, Node refChild) {
        if (refChild == null)
            return appendChild(newChild);
        DNode c = (DNode)newChild;
        DNode r = (DNode)refChild;
        // The reference is checked before newChild is detached, so a failed insert leaves the tree
        // untouched.
        if (r.parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        // Without this guard, c would be linked next to itself.
        if (c == r)
            return c;
        // The detach comes before r.prev is read; if c was r's previous sibling, r.prev is updated
        // by then.
        if (c.parent != null)
            c.parent.removeChild(c);
        c.parent = this;
        c.next = r;
        // Example: children A, R with c = B from elsewhere gives A.next = B, B.prev = A, B.next =
        // R, R.prev = B.
        c.prev = r.prev;
        if (r.prev != null)
            r.prev.next = c;
        else
            firstChild = c;
        r.prev = c;
        doc.changed();
        return c;
    }

    public Node removeChild(Node oldChild) {
        DNode c = (DNode)oldChild;
        // Fails before touching any link, so a node of another parent is never unlinked.
        if (c.parent != this)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
        if (c.prev != null)
            c.prev.next = c.next;
        else
            firstChild = c.next;
        if (c.next != null)
            c.next.prev = c.prev;
        else
            lastChild = c.prev;
        c.parent = null;
        // Clearing the removed node's links keeps it from reaching its old siblings.
        c.next = null;
        c.prev = null;
        doc.changed();
        return c;
    }

    public Node replaceChild(Node newChild, Node oldChild) {
        // newChild goes in before oldChild is taken out, so oldChild is still a child and can
        // serve as the reference.
        insertBefore(newChild, oldChild);
        return removeChild(oldChild);
    }

    /**
     * Drops every child at once.
     */
    void removeAllChildren() {
        // next is saved before the links are cleared, because clearing them ends the walk.
        for (DNode c = firstChild; c != null;) {
            DNode n = c.next;
            c.parent = null;
            c.next = null;
            c.prev = null;
            c = n;
        }
        firstChild = null;
        lastChild = null;
        // The version is raised directly here, and doc.changed() is not called; setTextContent
        // adds that call itself.
        doc.version++;
    }

    /**
     * Elements below this node with the tag name, "*" for all, in document order.
     */
    public NodeList getElementsByTagName(String name) {
        return new DNodeList(this, name);
    }

    /**
     * Appends the text of the text nodes below this node.
     */
    void appendText(StringBuffer sb) {
        // Depth-first over the children, so the text comes out in document order; this base
        // version adds nothing of its own.
        for (DNode c = firstChild; c != null; c = c.next)
            c.appendText(sb);
    }

    // Node

    public abstract String getNodeName();

    public abstract short getNodeType();

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String nodeValue) {
    }

    public Node getParentNode() {
        return parent;
    }

    /**
     * A list of the children as they are now.
     */
    public NodeList getChildNodes() {
        // The list is copied now, so later insertions or removals are not reflected, unlike
        // getElementsByTagName.
        DFlatList list = new DFlatList();
        for (DNode c = firstChild; c != null; c = c.next)
            list.append(c);
        return list;
    }

    public Node getFirstChild() {
        return firstChild;
    }

    public Node getLastChild() {
        return lastChild;
    }

    public Node getPreviousSibling() {
        return prev;
    }

    public Node getNextSibling() {
        return next;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return doc;
    }

    public boolean hasChildNodes() {
        return firstChild != null;
    }

    public Node cloneNode(boolean deep) {
        // Always throws; no node of this class can be cloned.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "cloneNode");
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        return false;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) {
    }

    public String getLocalName() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getBaseURI() {
        return null;
    }

    public short compareDocumentPosition(Node other) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    public String getTextContent() {
        StringBuffer sb = new StringBuffer();
        appendText(sb);
        return sb.toString();
    }

    public void setTextContent(String textContent) {
        // Null or empty text leaves the node with no children. Either branch calls doc.changed(),
        // directly or through appendChild.
        removeAllChildren();
        if (textContent != null && textContent.length() > 0)
            appendChild(doc.createDTextNode(textContent, false));
        else
            doc.changed();
    }

    public boolean isSameNode(Node other) {
        return this == other;
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return false;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node arg) {
        // Equality here is identity, the same test as isSameNode.
        return this == arg;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        return null;
    }

    public Object getUserData(String key) {
        return null;
    }

    // EventTarget

    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // On the first add the vector is new and empty, so the duplicate search is skipped. Later,
        // a repeat of the same type, listener and capture flag is ignored.
        if (listeners == null)
            listeners = new Vector();
        else if (indexOfListener(type, listener, useCapture) >= 0)
            return;
        listeners.addElement(type);
        listeners.addElement(listener);
        listeners.addElement(useCapture ? Boolean.TRUE : Boolean.FALSE);
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        if (listeners == null)
            return;
        int i = indexOfListener(type, listener, useCapture);
        if (i >= 0) {
            // Three removals at the same index, because each removal shifts the rest of the triple
            // down into place.
            listeners.removeElementAt(i);
            listeners.removeElementAt(i);
            listeners.removeElementAt(i);
        }
    }

    private int indexOfListener(String type, EventListener listener, boolean useCapture) {
        // The step of 3 lands on the type of each triple.
        for (int i = 0; i < listeners.size(); i += 3) {
            // The listener must be the very same object, while the type only needs equal text.
            if (listeners.elementAt(i + 1) == listener && type.equals(listeners.elementAt(i)) &&
                ((Boolean)listeners.elementAt(i + 2)).booleanValue() == useCapture)
                return i;
        }
        return -1;
    }

    void removeAllListeners() {
        listeners = null;
    }

    /**
     * Hands the event to this node's listeners of its type that match capture. All of them run,
     * even when one stops propagation.
     */
    void handleListeners(DOMEvent evt, boolean capture) {
        if (listeners == null)
            return;
        // Iterating over a copy means listeners added or removed during dispatch cannot shift the
        // triples being walked.
        Object[] entries = new Object[listeners.size()];
        listeners.copyInto(entries);
        String type = evt.getType();
        for (int i = 0; i < entries.length; i += 3) {
            if (((Boolean)entries[i + 2]).booleanValue() == capture && type.equals(entries[i]))
                ((EventListener)entries[i + 1]).handleEvent(evt);
        }
    }

    /**
     * Dispatches the event with this node as its target.
     */
    public boolean dispatchEvent(Event evt) {
        // The cast requires an event made by this pilot; the target is set before the document
        // runs the dispatch.
        DOMEvent e = (DOMEvent)evt;
        e.target = this;
        return doc.dispatchEvent(e);
    }
}

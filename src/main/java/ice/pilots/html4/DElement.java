/*
 * Stores an element's attributes in a growable array keyed by numeric ids and keeps the parsed
 * inline style in step with attribute 105. The DOM methods that take attribute names map them to
 * ids in namespace 2. Changes made with notify raise the document version and dispatch
 * attrModified through DDocument.dispatchEvent, while the bulk setters used while building the
 * tree add attributes silently. Tag name, focusability and document coordinates come from
 * elementType, the document's namespace and the default view.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.html.HTMLElement;

/**
 * Element of the document tree. Attributes are kept by their Names id; the style attribute (105)
 * is also parsed into inlineStyle.
 */
public class DElement extends DNode implements HTMLElement {
    /**
     * Position in the document's all list, set when that list is indexed.
     */
    int listIndex = -1;
    DStyleDeclaration inlineStyle;
    /**
     * The prefixed name as written, e.g. "svg:rect"; null for an element without a prefix.
     */
    String prefixedName;
    /**
     * The live entries are the first attrCount slots, and slots from attrCount on are null; the
     * array itself stays null until the first attribute is added.
     */
    private DAttr[] attrs;
    private int attrCount;
    private boolean synthetic = false;

    protected DElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    // attributes

    DAttr getDAttr(int attrId) {
        // A linear search over the live entries. While attrCount is 0 the loop never touches the
        // null array.
        for (int i = 0; i < attrCount; i++) {
            if (attrs[i].id == attrId)
                return attrs[i];
        }
        return null;
    }

    /**
     * Sets, or with a null value removes, the attribute. With notify the document version goes
     * up, the pilot is told, and attrModified (23) is dispatched at this element.
     */
    void setDAttr(int attrId, String value, boolean notify) {
        DAttr attr = getDAttr(attrId);
        if (value == null) {
            if (attr == null)
                return;
            int i = 0;
            while (attrs[i] != attr)
                i++;
            // Closes the gap by shifting later entries down one place. With 3 entries and removal
            // at index 0, two are copied and attrs[2] is cleared.
            System.arraycopy(attrs, i + 1, attrs, i, attrCount - i - 1);
            attrs[--attrCount] = null;
        } else if (attr != null) {
            // An existing attribute keeps its position; only its value changes.
            attr.value = value;
        } else {
            // The array starts at 4 slots and doubles when full, so adding a fifth attribute grows
            // it to 8.
            if (attrs == null)
                attrs = new DAttr[4];
            else if (attrCount == attrs.length) {
                DAttr[] a = new DAttr[attrCount * 2];
                System.arraycopy(attrs, 0, a, 0, attrCount);
                attrs = a;
            }
            attrs[attrCount++] = new DAttr(attrId, value);
        }
        // The inline style is rebuilt from scratch on every set of attribute 105 and dropped when
        // that attribute is removed.
        if (attrId == 105)
            inlineStyle = value == null ? null : new CSSBuilder().buildInline(value, this);
        // addAttributes and setAttributes pass false, so building the tree neither raises the
        // version nor fires events.
        if (notify) {
            doc.changed();
            dispatchAttrModified();
        }
    }

    /**
     * Tells listeners, the form controls among them, that the element changed.
     */
    void dispatchAttrModified() {
        // Created through createDOMEvent, so the event bubbles and can be cancelled like any UI
        // event here.
        DOMEvent evt = doc.createDOMEvent(DOMEvent.ATTR_MODIFIED);
        evt.target = this;
        doc.dispatchEvent(evt);
    }

    /**
     * Sends change (18) from this element: a form control the user changed.
     */
    public void dispatchChange() {
        DOMEvent evt = doc.createDOMEvent(DOMEvent.CHANGE);
        evt.target = this;
        doc.dispatchEvent(evt);
    }

    /**
     * Adds the attributes of other that this element does not have, as a repeated tag does.
     */
    void addAttributes(DElement other) {
        for (int i = 0; i < other.attrCount; i++) {
            // Existing attributes win: if this element has A and other has A and B, only B is
            // copied, and without notification.
            if (getDAttr(other.attrs[i].id) == null)
                setDAttr(other.attrs[i].id, other.attrs[i].value, false);
        }
    }

    String getAttribute(int attrId) {
        DAttr attr = getDAttr(attrId);
        return attr == null ? null : attr.value;
    }

    void setAttribute(int attrId, String value) {
        setDAttr(attrId, value, true);
    }

    /**
     * Takes the first count entries of the parallel arrays, which the caller reuses. Of a repeated
     * attribute the first value counts.
     */
    void setAttributes(int[] ids, String[] values, int count) {
        for (int i = 0; i < count; i++) {
            // Negative ids are skipped. For a repeated id the first value stays, so ids {7, 7}
            // with values "a" and "b" keep "a".
            if (ids[i] >= 0 && getDAttr(ids[i]) == null)
                setDAttr(ids[i], values[i], false);
        }
    }

    /**
     * The attribute as a number; -1 when it is absent or not a number.
     */
    public int getAttributeAsInt(String name) {
        String value = getAttribute(name);
        if (value != null) {
            try {
                // Surrounding whitespace is ignored, so " 12 " gives 12, while "12px" or "" gives
                // -1. A stored -1 cannot be told apart from absence.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    boolean getSynthetic() {
        return synthetic;
    }

    /**
     * Marks an element the parser implied without a tag in the source.
     */
    void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    /**
     * Links and areas with an href, buttons, inputs other than hidden, selects and text areas.
     */
    boolean isFocusable() {
        switch (elementType) {
            case 1:
            case 6:
                // Types 1 and 6 count only when attribute 46 is present, even if its value is
                // empty.
                return getAttribute(46) != null;
            case 15:
            case 71:
            case 82:
                return true;
            case 47: {
                String type = getAttribute(111);
                // A missing type counts as focusable, and "HIDDEN" matches because case is
                // ignored.
                return type == null || !type.equalsIgnoreCase("hidden");
            }
            default:
                return false;
        }
    }

    /**
     * Left edge of the element's box in document coordinates, 0 without a view or box.
     */
    int getDocumentX() {
        // The Point starts at 0,0 and findPosition fills it, so the result is 0 when there is no
        // view or when findPosition leaves it untouched; each of the two getters does its own
        // lookup.
        Point p = new Point();
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
            view.findPosition(this, p);
        return p.x;
    }

    /**
     * Top edge of the element's box in document coordinates, 0 without a view or box.
     */
    int getDocumentY() {
        Point p = new Point();
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
            view.findPosition(this, p);
        return p.y;
    }

    /**
     * The element's own default action, run after the listeners when the event was not
     * cancelled. Elements have none unless a subclass gives one.
     */
    void handleEventDefaultAction(DOMEvent event) {
    }

    // Node

    public String getNodeName() {
        return getTagName();
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public boolean hasAttributes() {
        return attrCount > 0;
    }

    // Element

    /**
     * Uppercase in an HTML document, lowercase otherwise; a prefixed name as written.
     */
    public String getTagName() {
        // A prefixed name is returned exactly as written and is never upper-cased.
        if (prefixedName != null)
            return prefixedName;
        String name = Names.instance.getTagName(elementType);
        // In an HTML document a stored "div" comes back as "DIV". Locale.ENGLISH keeps the case
        // mapping independent of the default locale.
        return doc.namespaceId == 2 ? name.toUpperCase(Locale.ENGLISH) : name;
    }

    public String getAttribute(String name) {
        // The name is looked up in namespace 2 whatever the document's namespace is. The
        // string-name setters then go through the id-based ones, so they always notify.
        return getAttribute(Names.instance.getAttrId(2, name));
    }

    public void setAttribute(String name, String value) {
        setAttribute(Names.instance.getAttrId(2, name), value);
    }

    public void removeAttribute(String name) {
        // Removal is a set to null, which notifies and fires attrModified only when the attribute
        // existed.
        setAttribute(Names.instance.getAttrId(2, name), null);
    }

    public boolean hasAttribute(String name) {
        // True even for an empty value, since only null counts as absent.
        return getAttribute(name) != null;
    }

    public Attr getAttributeNode(String name) {
        // Attribute nodes are not modelled: node getters return null and node setters throw
        // NOT_SUPPORTED_ERR.
        return null;
    }

    public Attr setAttributeNode(Attr newAttr) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setAttributeNode");
    }

    public Attr removeAttributeNode(Attr oldAttr) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "removeAttributeNode");
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        // Namespaced lookups see nothing and namespaced removal does nothing; only setAttributeNS
        // throws.
        return null;
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setAttributeNS");
    }

    public void removeAttributeNS(String namespaceURI, String localName) {
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return null;
    }

    public Attr setAttributeNodeNS(Attr newAttr) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setAttributeNodeNS");
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return new DFlatList();
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return false;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /**
     * Id marking is ignored; getId always reads attribute 50.
     */
    public void setIdAttribute(String name, boolean isId) {
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) {
    }

    // HTMLElement

    public String getId() {
        return getAttribute(50);
    }

    public void setId(String id) {
        setAttribute(50, id);
    }

    public String getTitle() {
        return getAttribute(110);
    }

    public void setTitle(String title) {
        setAttribute(110, title);
    }

    public String getLang() {
        return getAttribute(53);
    }

    public void setLang(String lang) {
        setAttribute(53, lang);
    }

    public String getDir() {
        return getAttribute(37);
    }

    public void setDir(String dir) {
        setAttribute(37, dir);
    }

    public String getClassName() {
        return getAttribute(21);
    }

    public void setClassName(String className) {
        setAttribute(21, className);
    }
}

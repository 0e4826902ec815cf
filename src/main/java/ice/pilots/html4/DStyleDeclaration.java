/*
 * Holds CSS declarations as a singly linked chain of CSSDecl and offers the DOM
 * CSSStyleDeclaration view over it. Edits parse their text with CSSBuilder.buildInline and splice
 * the resulting chain into firstDecl. They then call changed, so that an owning element's box is
 * restyled or its document marked changed. Reads walk the chain, and because later entries win, a
 * lookup keeps the last match.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * The declarations of a style rule, or of an element's style attribute (owner is then the
 * element). A change to an element's declarations is shown at once through TheView.applyStyle.
 */
class DStyleDeclaration implements CSSStyleDeclaration {

    /**
     * Chained in source order; a later declaration of a property overrides an earlier one.
     */
    CSSDecl firstDecl;
    /**
     * Only handed out by getParentRule.
     */
    private DCSSRule rule;
    /**
     * Null for a rule's declarations; changed then returns at once, since there is no element to
     * restyle.
     */
    private DElement owner;

    DStyleDeclaration(DCSSRule rule, DElement owner) {
        this.rule = rule;
        this.owner = owner;
    }

    public String getCssText() {
        // A space goes between declarations but not before the first, so two come out as "name:
        // value; name: value;".
        StringBuffer b = new StringBuffer();
        for (CSSDecl d = firstDecl; d != null; d = d.next) {
            if (b.length() > 0) b.append(' ');
            b.append(CSSLookup.getPropertyName(d.id)).append(": ").append(d).append(';');
        }
        return b.toString();
    }

    public void setCssText(String cssText) throws DOMException {
        // The whole chain is replaced, and the new chain goes to changed as the declarations to
        // apply. When the text yields no declarations the chain is null, and changed, given null,
        // marks the document changed.
        firstDecl = new CSSBuilder().buildInline(cssText, null).firstDecl;
        changed(firstDecl);
    }

    public String getPropertyValue(String propertyName) {
        // Names match in any ASCII case. The loop keeps the last match because a later declaration
        // overrides an earlier one, and the result is "" when there is none.
        int id = CSSLookup.getPropertyId(Names.toLowerCase(propertyName));
        CSSDecl found = null;
        for (CSSDecl d = firstDecl; d != null; d = d.next)
            if (d.id == id) found = d;
        return found != null ? found.toString() : "";
    }

    public CSSValue getPropertyCSSValue(String propertyName) {
        return null;
    }

    public String removeProperty(String propertyName) throws DOMException {
        String old = getPropertyValue(propertyName);
        remove(CSSLookup.getPropertyId(Names.toLowerCase(propertyName)));
        // Given null, changed does not reapply the remaining declarations, so the owner's document
        // is simply marked changed.
        changed(null);
        return old;
    }

    public String getPropertyPriority(String propertyName) {
        return "";
    }

    /**
     * The new declarations, more than one for a shorthand, replace those of the same
     * properties and go last.
     */
    public void setProperty(String propertyName, String value, String priority)
            throws DOMException {
        // Parsing "name: value" as inline text lets a shorthand expand into several declarations;
        // text that yields none returns without any change.
        CSSDecl decls = new CSSBuilder().buildInline(propertyName + ": " + value, null).firstDecl;
        if (decls == null) return;
        // Every property in the new chain is removed first, so no earlier declaration of it is
        // left standing ahead of the new one.
        for (CSSDecl d = decls; d != null; d = d.next) remove(d.id);
        // Walks to the tail so the new chain is appended after it, keeping source order.
        CSSDecl last = firstDecl;
        while (last != null && last.next != null) last = last.next;
        if (last == null) firstDecl = decls;
        else last.next = decls;
        changed(decls);
    }

    public int getLength() {
        int n = 0;
        for (CSSDecl d = firstDecl; d != null; d = d.next) n++;
        return n;
    }

    public String item(int index) {
        CSSDecl d = firstDecl;
        for (int i = 0; d != null && i < index; i++) d = d.next;
        // A negative index, or one at or past the end, gives "".
        return d != null && index >= 0 ? CSSLookup.getPropertyName(d.id) : "";
    }

    public CSSRule getParentRule() {
        return rule;
    }

    /**
     * Leading matches are dropped by moving firstDecl itself, since no previous node exists to
     * unlink them from.
     */
    private void remove(int id) {
        while (firstDecl != null && firstDecl.id == id) firstDecl = firstDecl.next;
        // After an unlink d stays put, so back-to-back matches are all caught before d advances.
        for (CSSDecl d = firstDecl; d != null && d.next != null;) {
            if (d.next.id == id) d.next = d.next.next;
            else d = d.next;
        }
    }

    /**
     * Applies decls, which run to the end of the chain, to the owner's box; when that needs a
     * new layout, or cannot be done, the document is marked changed.
     */
    private void changed(CSSDecl decls) {
        if (owner == null) return;
        DDocument doc = owner.getOwnerDDocument();
        TheView view = (TheView) doc.getDefaultView();
        if (decls == null || view == null || !view.applyStyle(owner, decls)) {
            doc.changed();
        }
    }
}

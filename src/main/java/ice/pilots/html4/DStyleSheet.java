/*
 * Holds a style sheet's rules in a DCSSRuleList, together with its media, owner node, href and
 * title, and offers the DOM CSSStyleSheet interface over them. The CSS builder fills the sheet
 * through addRule. insertRule runs the builder on the text of one rule, then moves the new rule
 * from the end to the requested index. The disabled flag is only stored here.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * A CSS style sheet: its rules in source order, and the media it applies to.
 */
public class DStyleSheet implements CSSStyleSheet {

    /**
     * The namespace of the type and attribute names in the selectors.
     */
    int namespaceId;
    DMediaList media = new DMediaList();
    private DNode ownerNode;
    private String href, title;
    private boolean disabled;
    private DCSSRuleList cssRules = new DCSSRuleList();

    DStyleSheet(int namespaceId, DNode ownerNode, String href, String title) {
        this.namespaceId = namespaceId;
        this.ownerNode = ownerNode;
        this.href = href;
        this.title = title;
    }

    void addRule(DCSSRule rule) {
        cssRules.add(rule);
    }

    void setHref(String href) {
        this.href = href;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return "text/css";
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Node getOwnerNode() {
        return ownerNode;
    }

    public StyleSheet getParentStyleSheet() {
        return null;
    }

    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }

    public MediaList getMedia() {
        return media;
    }

    public CSSRule getOwnerRule() {
        return null;
    }

    public CSSRuleList getCssRules() {
        return cssRules;
    }

    /**
     * Reads one rule and puts it at index.
     */
    public int insertRule(String rule, int index) throws DOMException {
        // The index may equal the count, which appends.
        int count = cssRules.getLength();
        if (index < 0 || index > count)
            throw new DOMException(DOMException.INDEX_SIZE_ERR, String.valueOf(index));
        // The builder appends what it parses through addRule, and href, when set, goes to it as a
        // URL. Afterwards exactly one new rule must sit at the end; with none or several, every
        // added rule is taken out again and SYNTAX_ERR is thrown, leaving the sheet as it was.
        try {
            new CSSBuilder().build(this, new StringReader(rule), href == null ? null : new URL(href));
        } catch (IOException e) {
        }
        // The rule was added last
        if (cssRules.getLength() != count + 1) {
            while (cssRules.getLength() > count) cssRules.remove(count);
            throw new DOMException(DOMException.SYNTAX_ERR, rule);
        }
        // E.g. with 3 rules and index 1, the new rule lands at 3, is removed, and is inserted at
        // 1, while old rules 1 and 2 move to 2 and 3.
        DCSSRule added = (DCSSRule) cssRules.item(count);
        cssRules.remove(count);
        cssRules.insert(added, index);
        return index;
    }

    public void deleteRule(int index) throws DOMException {
        // The index must name an existing rule.
        if (index < 0 || index >= cssRules.getLength())
            throw new DOMException(DOMException.INDEX_SIZE_ERR, String.valueOf(index));
        cssRules.remove(index);
    }
}

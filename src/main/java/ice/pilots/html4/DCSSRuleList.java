/*
 * Keeps rules in a Vector in source order. item returns null instead of throwing for an index
 * outside 0 to length minus one, while insert and remove pass the index straight to the Vector.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a style sheet or @media rule in source order.
 */
class DCSSRuleList implements CSSRuleList {

    private Vector rules = new Vector();

    public int getLength() {
        return rules.size();
    }

    public CSSRule item(int index) {
        return index >= 0 && index < rules.size() ? (CSSRule) rules.elementAt(index) : null;
    }

    void add(DCSSRule rule) {
        rules.addElement(rule);
    }

    void insert(DCSSRule rule, int index) {
        rules.insertElementAt(rule, index);
    }

    void remove(int index) {
        rules.removeElementAt(index);
    }
}

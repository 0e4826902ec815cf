/*
 * Keeps a document's style sheets in a Vector in the order they were appended, and offers them
 * through the DOM StyleSheetList interface; item returns null rather than throwing for an index
 * out of range.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * The style sheets of a document, in the order they were added.
 */
class DStyleSheetList implements StyleSheetList {
    private Vector sheets = new Vector();

    void append(DStyleSheet sheet) {
        sheets.addElement(sheet);
    }

    public int getLength() {
        return sheets.size();
    }

    public StyleSheet item(int index) {
        if (index >= 0 && index < sheets.size())
            return (StyleSheet)sheets.elementAt(index);
        return null;
    }
}

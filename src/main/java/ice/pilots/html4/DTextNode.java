/*
 * Stores the characters of a text node and precomputes where the text may break into fragments for
 * line layout. setChars copies the text and rebuilds the break table. It runs at construction and
 * on every setNodeValue, which also marks the document changed.
 */
package ice.pilots.html4;

/**
 * Text node (element type 92). The text is cut into fragments at its break opportunities:
 * charEnds[i] is the end of fragment i in chars, the fragment's last character being the space
 * or newline it breaks at, and count is the number of fragments. An end is negative when the
 * fragment ends in a forced newline. Text after the last fragment has no entry.
 */
public class DTextNode extends DNode {
    char[] chars;
    int count;
    int[] charEnds;
    /**
     * Whether spaces were kept as written, as in preformatted text; then only newlines break.
     */
    private boolean preserve;

    DTextNode(DDocument doc, char[] buffer, int offset, int len, boolean preserve) {
        super(doc, 92);
        this.preserve = preserve;
        setChars(buffer, offset, len);
    }

    private void setChars(char[] buffer, int offset, int len) {
        chars = new char[len];
        System.arraycopy(buffer, offset, chars, 0, len);
        // Sized for the worst case of a break after every character; only the first count entries
        // are meaningful.
        charEnds = new int[len];
        count = 0;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            // The stored end is i + 1, negated for a newline, so it is never zero, even for a
            // newline at index 0. E.g. "ab c\nd" with preserve false gives ends 3 and -5: the
            // space ends "ab ", the newline ends "c\n", and "d" has no entry.
            if (c == '\n')
                charEnds[count++] = -(i + 1);
            else if (c == ' ' && !preserve)
                charEnds[count++] = i + 1;
        }
    }

    int getLength() {
        return chars.length;
    }

    /**
     * True when the text holds only whitespace.
     */
    boolean isBlank() {
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Carriage return, tab and form feed count as blank here, though they never make a
            // break.
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t' && c != '\f')
                return false;
        }
        return true;
    }

    void appendText(StringBuffer sb) {
        sb.append(chars);
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    public String getNodeValue() {
        return new String(chars);
    }

    public void setNodeValue(String nodeValue) {
        // Null sets empty text.
        char[] c = nodeValue == null ? new char[0] : nodeValue.toCharArray();
        setChars(c, 0, c.length);
        doc.changed();
    }

    public String getTextContent() {
        return getNodeValue();
    }

    public void setTextContent(String textContent) {
        setNodeValue(textContent);
    }
}

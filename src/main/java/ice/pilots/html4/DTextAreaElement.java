/*
 * Gives a TEXTAREA its form value: the set value when there is one, otherwise the element's text,
 * and reset goes back to the text.
 */
package ice.pilots.html4;

/**
 * TEXTAREA element. Its text content is the initial value; a value set later is kept apart.
 */
public class DTextAreaElement extends DElement {
    /**
     * The value set since the page loaded; null while the text content counts.
     */
    private String value;

    protected DTextAreaElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * The name attribute, "" when it is absent.
     */
    public String getName() {
        String name = getAttribute(63);
        return name == null ? "" : name;
    }

    public String getValue() {
        return value != null ? value : getTextContent();
    }

    public void setValue(String value) {
        this.value = value;
        // A value change is announced as an attribute change, though no attribute is written.
        dispatchAttrModified();
    }

    void reset() {
        // Null makes getValue read the text content again.
        value = null;
        dispatchAttrModified();
    }
}

/*
 * Models an OPTION element whose live selection is a field over the selected attribute (98).
 * Changes made through setSelected go through the enclosing select, so a single-choice select
 * keeps one option selected and its control is told. The select's reset calls resetState, so the
 * option reads the attribute again.
 */
package ice.pilots.html4;

/**
 * OPTION element. Whether it is selected is kept apart from the selected attribute (98), which
 * stays the initial state.
 */
public class DOptionElement extends DElement {
    /**
     * Read only while selectedSet is true.
     */
    private boolean selected;
    /**
     * False while the selected attribute counts.
     */
    private boolean selectedSet = false;

    protected DOptionElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * The label attribute, null when it is absent.
     */
    public String getLabel() {
        return getAttribute(52);
    }

    /**
     * The label, else the text; never null.
     */
    public String getLabelOrText() {
        String label = getLabel();
        // getText trims the result of getTextContent, so this is a string even when the label is
        // absent.
        return label != null ? label : getText();
    }

    public String getText() {
        return getTextContent().trim();
    }

    public void setText(String text) {
        setTextContent(text);
    }

    /**
     * The value attribute, else the text.
     */
    public String getValue() {
        String value = getAttribute(114);
        return value != null ? value : getText();
    }

    public void setValue(String value) {
        setAttribute(114, value);
    }

    public boolean getSelected() {
        return selectedSet ? selected : getAttribute(98) != null;
    }

    /**
     * Selects or deselects the option in its select, and tells the select's control.
     */
    public void setSelected(boolean selected) {
        DSelectElement select = getSelect();
        if (select != null) {
            // selectOption deselects the other options first when the select is not multiple; the
            // observer is then told, because this change did not come from the control.
            select.selectOption(this, selected);
            select.notifyGuiObserver();
        } else {
            // An option outside any select just records its own state.
            setSelectedState(selected);
        }
    }

    void setSelectedState(boolean selected) {
        this.selected = selected;
        selectedSet = true;
    }

    void resetState() {
        // The selected attribute counts again from here on.
        selectedSet = false;
    }

    /**
     * The select this option belongs to, null when there is none.
     */
    DSelectElement getSelect() {
        // The nearest enclosing select counts, not just the direct parent, so an option inside a
        // group below a select still belongs to it.
        for (DNode p = parent; p != null; p = p.parent) {
            if (p instanceof DSelectElement)
                return (DSelectElement)p;
        }
        return null;
    }
}

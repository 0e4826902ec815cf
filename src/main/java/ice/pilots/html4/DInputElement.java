/*
 * Models an INPUT element whose live value and checked state are kept in fields over the value
 * (114) and checked (19) attributes. Each getter prefers the field once script or the user has set
 * it, and reset clears the fields so the getters read the attributes again. Checking a radio
 * button walks its form's controls, or the whole document when it has no form, to uncheck the
 * others of its group. A click is turned into a submit or reset of the owning form. Every state
 * change ends in dispatchAttrModified.
 */
package ice.pilots.html4;

/**
 * INPUT element. The value typed and the check made are kept apart from the value (114) and
 * checked (19) attributes, which stay the initial state that reset goes back to.
 */
public class DInputElement extends DElement {
    /**
     * The owning form, or null; it decides which radios form one group and what a click submits or
     * resets.
     */
    DFormElement form;
    /**
     * The value set since the page loaded; null while the value attribute counts.
     */
    private String value;
    /**
     * Read only while checkedSet is true, so its default false never hides a checked attribute.
     */
    private boolean checked;
    /**
     * False while the checked attribute counts.
     */
    private boolean checkedSet = false;

    protected DInputElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * The type attribute in lowercase, "text" when it is absent.
     */
    public String getType() {
        String type = getAttribute(111);
        // Lowercasing lets callers compare with lowercase literals; "Radio" or "RADIO" gives
        // "radio".
        return type == null ? "text" : Names.toLowerCase(type);
    }

    /**
     * The name attribute, "" when it is absent.
     */
    public String getName() {
        String name = getAttribute(63);
        return name == null ? "" : name;
    }

    /**
     * The value set last, else the value attribute; null when neither is there.
     */
    public String getValue() {
        return value != null ? value : getAttribute(114);
    }

    public void setValue(String value) {
        // Setting null makes getValue fall back to the value attribute again.
        this.value = value;
        dispatchAttrModified();
    }

    public boolean getChecked() {
        return checkedSet ? checked : getAttribute(19) != null;
    }

    /**
     * Checking a radio button unchecks the others of its name, in its form or, without one, in
     * the document.
     */
    public void setChecked(boolean checked) {
        // Unchecking the others happens before this input's own state is stored; uncheckRadio
        // skips this node itself.
        if (checked && getType().equals("radio")) {
            String name = getName();
            if (form != null) {
                for (int i = 0; i < form.getControls().size(); i++)
                    uncheckRadio(form.getControls().elementAt(i), name);
            } else {
                // Without a form, every node in the document is offered, and uncheckRadio keeps
                // only radios whose form is also null.
                for (int i = 0; i < doc.getAll().getLength(); i++)
                    uncheckRadio(doc.getAll().item(i), name);
            }
        }
        this.checked = checked;
        checkedSet = true;
        dispatchAttrModified();
    }

    private void uncheckRadio(Object node, String name) {
        if (node != this && node instanceof DInputElement) {
            DInputElement input = (DInputElement)node;
            // Requiring the same form keeps a formless radio from unchecking a same-named radio
            // inside a form, and the reverse.
            if (input.form == form && input.getType().equals("radio") &&
                input.getName().equals(name) && input.getChecked()) {
                input.checked = false;
                // Marking the state as set makes the false win over a checked attribute that is
                // still present.
                input.checkedSet = true;
                input.dispatchAttrModified();
            }
        }
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    public boolean getReadOnly() {
        return getAttribute(89) != null;
    }

    public DFormElement getForm() {
        return form;
    }

    void reset() {
        // With both cleared, getValue and getChecked read the attributes again.
        value = null;
        checkedSet = false;
        dispatchAttrModified();
    }

    /**
     * A click on a submit or image input submits its form with it (an image with the point
     * clicked), on a reset input resets it.
     */
    void handleEventDefaultAction(DOMEvent event) {
        // Only clicks act, and only when there is a form; a formless submit button does nothing.
        if (event.typeId == DOMEvent.CLICK && form != null) {
            String type = getType();
            if (type.equals("submit") || type.equals("image"))
                form.submit(true, this, event.x, event.y);
            else if (type.equals("reset"))
                form.reset();
        }
    }
}

package ice.pilots.html4;

import java.util.Vector;

/**
 * FORM element with the controls the parser joined to it. A form inside table structure is not a
 * parent of its controls, so membership is kept here.
 */
public class DFormElement extends DElement {
    private Vector controls = new Vector();

    protected DFormElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * Joins the control to this form.
     */
    void $cg(DElement control) {
        controls.addElement(control);
        if (control instanceof DInputElement)
            ((DInputElement)control).form = this;
    }

    /**
     * The controls joined to this form, in document order.
     */
    Vector getControls() {
        return controls;
    }

    /**
     * Submitting the form is not done yet: it does nothing.
     */
    void submit(boolean userInitiated) {
    }

    /**
     * Puts every control back to the value, check and selection its markup gives.
     */
    void reset() {
        for (int i = 0; i < controls.size(); i++) {
            Object control = controls.elementAt(i);
            if (control instanceof DInputElement)
                ((DInputElement)control).reset();
            else if (control instanceof DSelectElement)
                ((DSelectElement)control).reset();
            else if (control instanceof DTextAreaElement)
                ((DTextAreaElement)control).reset();
        }
    }
}

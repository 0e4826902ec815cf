/*
 * Builds the AWT side of an HTML view. createDocView must run first: it records the layout and
 * document and creates the panel that all controls and embedded containers are added to.
 * createFormControl picks a component by element class and input type. Every component made here
 * gets the one shared DomEventAdapter, which is how AWT input reaches the DOM. dispose detaches
 * that adapter from all panel children and the panel, then drops the view, so later form controls
 * come back null.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;

import java.awt.Component;
import java.awt.Container;

/**
 * The AWT component factory of the HTML pilot: the document view, form controls and the
 * containers of embedded objects, each joined to the DOM through one DomEventAdapter.
 */
public class TheFactory implements ComponentFactory {
    CSSLayout cssLayout;
    DocView docView;
    DDocument theDocument;
    /**
     * One instance for every component, so removeListeners can detach exactly what was attached.
     */
    private final DomEventAdapter adapter = new DomEventAdapter(this);

    public TheFactory() {
    }

    public String getMedia() {
        return "screen";
    }

    public Component createDocView(ThePilot pilot, CSSLayout layout, int scrolling) {
        cssLayout = layout;
        theDocument = (DDocument)pilot.getDocument();
        docView = new DocView(pilot, layout, scrolling);
        adapter.addListeners(docView.docPanel);
        // Tab goes to the FocusManager, not to AWT's focus traversal.
        docView.docPanel.setFocusTraversalKeysEnabled(false);
        return docView;
    }

    /**
     * A control for an INPUT, SELECT or TEXTAREA; null for hidden and image inputs and other
     * elements.
     */
    public ObjectPainter createFormControl(DElement tag) {
        Component c = null;
        if (tag instanceof DSelectElement) {
            c = new FormSelectChoice(tag);
        } else if (tag instanceof DTextAreaElement) {
            c = new FormTextArea(tag);
        } else if (tag instanceof DInputElement) {
            String type = ((DInputElement)tag).getType();
            // Both types use the same checkbox class.
            if (type.equals("checkbox") || type.equals("radio")) {
                c = new FormInputCheckbox(tag, null);
            } else if (type.equals("submit")) {
                // Submit and reset get these fixed labels and a plain button gets an empty one.
                c = new FormInputButton(tag, "Submit");
            } else if (type.equals("reset")) {
                c = new FormInputButton(tag, "Reset");
            } else if (type.equals("button")) {
                c = new FormInputButton(tag, "");
            } else if (!type.equals("hidden") && !type.equals("image")) {
                FormInputText text = new FormInputText(tag);
                if (type.equals("password")) {
                    // Password text is echoed as '*'.
                    text.setEchoChar('*');
                }
                c = text;
            }
        }
        if (c == null || docView == null) {
            // Returns null before createDocView or after dispose, and ObjectPool then caches
            // nothing for the element.
            return null;
        }
        adapter.addListeners(c);
        // Controls need the same setting as the panel, or a focused control would use Tab for AWT
        // traversal.
        c.setFocusTraversalKeysEnabled(false);
        docView.docPanel.add(c);
        return (ObjectPainter)c;
    }

    public Container createEmbeddedContainer(EmbeddedObject eo, Component manager) {
        EmbeddedObjectContainer container = new EmbeddedObjectContainer(eo);
        if (manager != null) {
            // The manager fills the whole container; without one the container keeps its default
            // layout.
            container.setLayout(new java.awt.BorderLayout());
            container.add(manager, java.awt.BorderLayout.CENTER);
        }
        adapter.addListeners(container);
        // Without a view the container is still returned, but it is not placed in any panel.
        if (docView != null) {
            docView.docPanel.add(container);
        }
        return container;
    }

    /** Late AWT events of the disposed page no longer reach its document. */
    public void dispose() {
        if (docView != null) {
            Component[] children = docView.docPanel.getComponents();
            for (int i = 0; i < children.length; i++) {
                // Children first, then the panel, so no component keeps the adapter.
                removeListeners(children[i]);
            }
            removeListeners(docView.docPanel);
            docView.dispose();
            if (docView.getScrollHandler() != null) {
                docView.getScrollHandler().dispose();
            }
        }
        // Nulling docView makes later createFormControl calls return null.
        docView = null;
        cssLayout = null;
        theDocument = null;
    }

    private void removeListeners(Component c) {
        c.removeKeyListener(adapter);
        c.removeMouseMotionListener(adapter);
        c.removeMouseListener(adapter);
        c.removeFocusListener(adapter);
    }
}

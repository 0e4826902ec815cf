package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * AWT checkbox mirroring the checked state of an input element in both directions.
 */
class FormInputCheckbox extends Checkbox
    implements ObjectPainter, ItemListener, EventListener, Movable
{
    private DInputElement e;
    private ObjectBox box;              // object-box we're attached to
    private int w,h;                    // our size
    private Checkbox sourceCheckbox;

    FormInputCheckbox(DElement elem, Checkbox c) {
	e = (DInputElement) elem;
        sourceCheckbox = c;
        setState(e.getChecked());
        setEnabled(! e.getDisabled());

        addItemListener(this);
        e.addEventListener("focus", this, false);
        e.addEventListener("blur", this, false);
        e.addEventListener("attrModified", this, false);
        e.addEventListener("click", this, false);
    }

    //////////////////////////////////////////////////////////////////////////
    // ItemListener
    //
    public void itemStateChanged(ItemEvent ev) {
        // Writes to the element and dispatches "change" only when the states differ, so an
        // element-driven setState does not echo back as a change.
        if (getState() != e.getChecked()) {
            e.setChecked(getState());
            e.dispatchChange();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // private AWT - event handling
    //
    protected void processMouseEvent(MouseEvent ev) {
        // consume the mouse event
	ev.consume();
        super.processMouseEvent(ev);
    }
    protected void processKeyEvent(KeyEvent ev) {
        // consume the keyboard event
	ev.consume();
        super.processKeyEvent(ev);
    }

    //////////////////////////////////////////////////////////////////////////
    // EventListener
    //
    public void handleEvent(Event ev) {
        String tp = ev.getType();
        if (tp.equals("focus")) {
            requestFocus();
        } else if (tp.equals("blur")) {
	    getParent().requestFocus();
        } else if (tp.equals("attrModified")) {
            // Pulls state from the element; the equality check in itemStateChanged stops this from
            // dispatching a change.
            setState(e.getChecked());
            setEnabled(! e.getDisabled());
        } else if (tp.equals("click")) {
            // A DOM "click" toggles a checkbox and checks a radio button. itemStateChanged does not
            // read its argument, so null is passed; it then syncs the element and dispatches "change".
            setState(! getState() || e.getType().equals("radio"));
            itemStateChanged(null);
        }
    }

    /**
     * Removes all four listeners added in the constructor.
     */
    public void dispose() {
        e.removeEventListener("focus", this, false);
        e.removeEventListener("blur", this, false);
        e.removeEventListener("attrModified", this, false);
        e.removeEventListener("click", this, false);
	Container p = getParent();
	if (p != null)
	    p.remove(this);
    }

    //////////////////////////////////////////////////////////////////////////
    // ObjectPainter
    //
    public void setBox( ObjectBox _box ) {
	box = _box;
    }
    public ObjectBox getBox() {
	return box;
    }
    public int getWidth() {
	return w;
    }
    public int getHeight() {
	return h;
    }

    //////////////////////////////////////////////////////////////////////////
    // Component
    //
    public void addNotify() {
	// Size is known only after the peer exists; before this, width and height are 0.
	super.addNotify();
	Dimension d = getPreferredSize();
	w = d.width; h = d.height;
	setSize( w, h );
    }
    public void draw(Graphics gs) {
	if (isVisible())
	    return;
	// draw a grey border around the embedded object
	gs.setColor(Color.lightGray);
	// Note: from the API documentation for the various draw
	// methods in java.awt.Graphics, it seems that drawing a
	// rectangle around an area includes the right-hand and
	// bottom borders of the area.  I.e., the bottom-right
	// corner pixel of the rectangle will be painted.
	gs.drawRect(0,0, w-1, h-1);
    }

    //////////////////////////////////////////////////////////////////////////
    // for Movable
    //
    /**
     * Moves this component to the absolute position of its box,
     * shifted by the given offsets.
     */
    public void syncLocation( int xOffset, int yOffset )
    {
	// Without a box the component is not moved.
	if ( box != null) {
            Point p = new Point( 0, 0 );
            box.findAbsolutePosition( p );
            setLocation( p.x - xOffset, p.y - yOffset );
        }
    }
}

package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * AWT button mirroring an HTML input element; DOM listeners keep its label and enabled state in
 * step with the element.
 */
class FormInputButton extends Button
    implements ObjectPainter, EventListener, Movable
{
    private DInputElement e;            // the element
    private ObjectBox	box;            // object-box we're attached to
    private int		w,h;            // our size

    FormInputButton( DElement elem, String label ) {
	super( label );
	e = (DInputElement) elem;
        // A non-null element value overrides the label argument.
        String v = e.getValue();
        if (v != null)
            setLabel(v);
        setEnabled(! e.getDisabled());

        // listen for events
        e.addEventListener("focus", this, false);
        e.addEventListener("blur", this, false);
	e.addEventListener("attrModified", this, false);
    }

    //////////////////////////////////////////////////////////////////////////
    // EventListener
    //
    public void handleEvent(Event ev) {
	if (ev.getType().equals("attrModified")) {
            String val = e.getValue();
            // The enabled state is only refreshed when the label did not change.
            if (val != null && !val.equals(getLabel())) {
                setLabel(val);
                // getWidth/getHeight report the cached w,h to layout, so they must be updated
                // before the reflow request.
                Dimension d = getPreferredSize();
                w = d.width; h = d.height;
                setSize(w,h);
                box.invalidate();
                box.reqReflow();
            }
            else
                setEnabled(! e.getDisabled());
        }
	else if (ev.getType().equals("focus"))
	    requestFocus();
	else if (ev.getType().equals("blur"))
	    getParent().requestFocus();
    }

    /**
     * Removes exactly the listeners added in the constructor.
     */
    public void dispose() {
        e.removeEventListener("focus", this, false);
        e.removeEventListener("blur", this, false);
        e.removeEventListener("attrModified", this, false);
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
	// Preferred size is read only after super.addNotify() creates the peer; until then the width
	// and height are 0.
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

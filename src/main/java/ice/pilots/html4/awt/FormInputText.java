package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputText extends TextField
    implements ObjectPainter, TextListener, FocusListener,
               EventListener, Movable
{
    private DInputElement e;
    private ObjectBox box;              // object-box we're attached to
    private int w,h;                    // our size
    /**
     * Null means no focus session is open; set on focus gain, cleared on permanent focus loss.
     */
    private String initialText = null;  // value upon focusGained()

    FormInputText(DElement elem) {
	e = (DInputElement) elem;
        syncFromElement();
        int size = e.getAttributeAsInt("size");
        // A non-positive size falls back to 20 columns.
        if (size <= 0) size = 20;
        setColumns(size);
        setBackground(Color.white);
	setFont(new Font("Monospaced", Font.PLAIN, 12));
        addTextListener(this);
        addFocusListener(this);
	e.addEventListener("attrModified", this, false);
	e.addEventListener("focus", this, false);
	e.addEventListener("blur", this, false);
    }
    /**
     * Pulls read-only, disabled and value (none is "") from the element; setText is skipped when
     * the text is already equal.
     */
    private void syncFromElement() {
        setEditable(! e.getReadOnly());
        setEnabled(! e.getDisabled());
        String val = e.getValue();
        if (val == null) val = "";
        if (!val.equals(getText()))
            setText(val);
    }

    //////////////////////////////////////////////////////////////////////////
    // TextListener
    //
    public void textValueChanged(TextEvent ev) {
        // Keep HTML DOM in sync with text content:
        e.setValue(getText());
    }

    //////////////////////////////////////////////////////////////////////////
    // FocusListener
    //
    public void focusGained(FocusEvent ev) {
        // remember initial text, so we don't dispatch unnecessary
        // "change" events when users tab through a form, without
        // actually changing anything.
        if (initialText == null)
            initialText = getText();
    }
    public void focusLost(FocusEvent ev) {
        // A temporary loss does not end the session and fires no "change".
        if (ev.isTemporary())
            return;

        // Example: "abc" at focus gain and "abd" at permanent loss gives one "change"; equal text
        // gives none.
        if (!getText().equals(initialText))
            e.dispatchChange();
        initialText = null;
    }

    //////////////////////////////////////////////////////////////////////////
    // EventListener
    //
    public void handleEvent(Event ev) {
	if (ev.getType().equals("attrModified"))
            syncFromElement();
	else if (ev.getType().equals("focus"))
	    requestFocus();
	else if (ev.getType().equals("blur"))
	    getParent().requestFocus();
    }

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
    public ObjectBox getBox() { return box; }
    public int getWidth() { return w; }
    public int getHeight() { return h; }

    //////////////////////////////////////////////////////////////////////////
    // Component
    //
    public void addNotify() {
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
	if ( box != null) {
            Point p = new Point( 0, 0 );
            box.findAbsolutePosition( p );
            setLocation( p.x - xOffset, p.y - yOffset );
        }
    }
}

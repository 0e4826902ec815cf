package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class FormSelectChoice extends Choice
    implements ObjectPainter, ItemListener, EventListener, Movable,
 	DSelectElement.GuiObserver
{
    private DSelectElement e;
    private ObjectBox	box;            // object-box we're attached to
    private int		w,h;            // our size
    /**
     * True while the Choice is changed from code, so itemStateChanged does not report it back to
     * the element.
     */
    private boolean updating = false;   // true inside a modify-Choice block

    FormSelectChoice(DElement elem) {
	e = (DSelectElement) elem;
        rebuildItems();
        addItemListener(this);
	elem.addEventListener("focus", this, false);
	elem.addEventListener("blur", this, false);
	elem.addEventListener("attrModified", this, false);
	e.setGuiObserver(this);
    }

    //////////////////////////////////////////////////////////////////////////
    // private methods
    //
    private void rebuildItems() {
        // Walks items and options in step and stops at the first label that differs.
        int itemCount = getItemCount();
        int i = 0;
        DOptionElement opel = e.firstDOption();
        for (; i < itemCount && opel != null; i++) {
            String s1 = getItem(i);
            String s2 = opel.getLabelOrText();
            if (s1.length() == s2.length() && s1.equals(s2))
                opel = e.nextDOption(opel);
            else break;
        }
        // Rebuilds on a mismatch, on leftover items, or on leftover options. Example: items [A,B]
        // with options [A,B,C] stop at i=2 with C left, so it rebuilds.
        if (i != itemCount || opel != null) {
            // Labels are different, must rebuild list
            updating = true;
            removeAll();
            opel = e.firstDOption();
            while (opel != null) {
                addItem(opel.getLabelOrText());
                opel = e.nextDOption(opel);
            }
            // The enabled state is refreshed here only when the list was rebuilt.
            setEnabled(! e.getDisabled());
            updating = false;
        }
        syncSelection();
    }

    private void syncSelection() {
        updating = true;
        int sel = e.getSelectedIndex();
        // An out-of-range index, such as -1, leaves the current Choice selection unchanged.
        if (sel >= 0 && sel < getItemCount())
            select(sel);
        updating = false;
    }

    //////////////////////////////////////////////////////////////////////////
    // ItemListener
    //
    public void itemStateChanged(ItemEvent ev) {
        if (! updating)
            e.setSelectedIndexByUser(getSelectedIndex());
    }

    //////////////////////////////////////////////////////////////////////////
    // DSelectElement.GuiObserver
    //
    public void onOptionSelectionChange() {
        // Called by the element when its selected option changes.
        syncSelection();
    }

    //////////////////////////////////////////////////////////////////////////
    // EventListener
    //
    public void handleEvent(Event ev) {
        String tp = ev.getType();
        // The length picks a candidate type before the full string comparison.
        switch (tp.length()) {
        case 4:
            if (tp.equals("blur"))
                getParent().requestFocus();
            break;
        case 5:
            if (tp.equals("focus"))
                requestFocus();
            break;
        case 12:
            if (tp.equals("attrModified"))
                updateOption(ev);
            break;
        }
    }
    private void updateOption(Event ev) {
        setEnabled(! e.getDisabled());
        EventTarget et = ev.getTarget();
        int idx = e.getOptionIndex(et);
        // Targets not found among the options, or beyond the item count, are ignored.
        if (idx < 0 || idx >= getItemCount())
            return;

        updating = true;
        // Replace the item if the option's label has changed
        String s = ((DOptionElement) et).getLabel();
        // A null label leaves the item unchanged. The remove/insert pair runs with updating set,
        // so it is not reported back to the element; it moves the Choice's selection, so the
        // element's selection is shown again.
        if (s != null && ! getItem(idx).equals(s)) {
            remove(idx); insert(s, idx);
            syncSelection();
            Dimension d = getPreferredSize();
            w = d.width; h = d.height;
            setSize(w,h);
            box.invalidate();
            box.reqReflow();
        }
        updating = false;
    }

    public void dispose() {
        e.removeEventListener("focus", this, false);
        e.removeEventListener("blur", this, false);
        e.removeEventListener("attrModified", this, false);
	// Detaches from the element so it stops calling onOptionSelectionChange on this.
	e.setGuiObserver(null);
	Container p = getParent();
	if (p != null)
	    p.remove(this);
    }

    //////////////////////////////////////////////////////////////////////////
    // ObjectPainter
    //
    public void setBox( ObjectBox _box ) {
	box = _box;
        // Attaching a box re-syncs the items with the current options.
        if (box != null)
            rebuildItems();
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
    public void syncLocation( int xOffset, int yOffset )
    {
	super.doLayout();
	if ( box != null) {
            Point p = new Point( 0, 0 );
            box.findAbsolutePosition( p );
            setLocation( p.x - xOffset, p.y - yOffset );
        }
    }
}

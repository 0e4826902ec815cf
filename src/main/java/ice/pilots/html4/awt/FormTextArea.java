/*
 * Shows a TEXTAREA as an AWT TextArea and keeps text and element value in step. Edits go to the
 * element through textValueChanged, and an attrModified event on the element reloads the readonly,
 * disabled and value settings into the component. The element's focus and blur events move the AWT
 * focus, and AWT focus changes track the text so a permanent loss after an edit dispatches a
 * change. The size is fixed in addNotify, and syncLocation places the component over its
 * ObjectBox.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * AWT text area of a TEXTAREA element, rows (92) by cols (28), kept in step with the element's
 * value both ways as FormInputText is with an input's.
 */
class FormTextArea extends TextArea
    implements ObjectPainter, TextListener, FocusListener, EventListener, Movable
{
    private DTextAreaElement e;
    private ObjectBox box;
    private int w, h;
    /** The text at focus gain, null while the control has no focus. */
    private String initialText = null;

    FormTextArea(DElement elem) {
        // rows defaults to 2 and cols to 20 when missing, zero or negative.
        super("", number(elem, "rows", 2), number(elem, "cols", 20), SCROLLBARS_VERTICAL_ONLY);
        e = (DTextAreaElement) elem;
        // Runs before the text listener is added, so loading the initial value does not write it
        // back to the element.
        syncFromElement();
        setBackground(Color.white);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        addTextListener(this);
        addFocusListener(this);
        e.addEventListener("attrModified", this, false);
        e.addEventListener("focus", this, false);
        e.addEventListener("blur", this, false);
    }

    /** The attribute as a positive number, else def. */
    private static int number(DElement elem, String attr, int def) {
        int n = elem.getAttributeAsInt(attr);
        return n > 0 ? n : def;
    }

    private void syncFromElement() {
        setEditable(e.getAttribute("readonly") == null);
        setEnabled(e.getAttribute("disabled") == null);
        String val = e.getValue();
        // setText is skipped when the text already matches, so a value that textValueChanged just
        // stored is not set again.
        if (!val.equals(getText()))
            setText(val);
    }

    public void textValueChanged(TextEvent ev) {
        e.setValue(getText());
    }

    public void focusGained(FocusEvent ev) {
        // Only the first gain records the text; a temporary loss keeps it, so a regain compares
        // against the text from before the edits.
        if (initialText == null)
            initialText = getText();
    }

    /** A permanent loss of focus after the text changed sends change (18). */
    public void focusLost(FocusEvent ev) {
        if (ev.isTemporary())
            return;
        if (!getText().equals(initialText))
            e.dispatchChange();
        // Cleared so the next focus gain records a fresh starting text.
        initialText = null;
    }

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
        // The parent is null when the component is in no container.
        if (p != null)
            p.remove(this);
    }

    public void setBox(ObjectBox _box) {
        box = _box;
    }
    public ObjectBox getBox() { return box; }
    public int getWidth() { return w; }
    public int getHeight() { return h; }

    public void addNotify() {
        super.addNotify();
        Dimension d = getPreferredSize();
        // Until addNotify creates the peer, w and h stay 0, so ObjectBox lays the control out with
        // zero size.
        w = d.width; h = d.height;
        setSize(w, h);
    }

    public void draw(Graphics gs) {
        // The outline is drawn only while the component is hidden; a visible component paints
        // itself.
        if (isVisible())
            return;
        gs.setColor(Color.lightGray);
        gs.drawRect(0, 0, w - 1, h - 1);
    }

    public void syncLocation(int xOffset, int yOffset) {
        if (box != null) {
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            // Document position minus scroll offset: a box at 100,500 scrolled by 0,300 puts the
            // component at 100,200.
            setLocation(p.x - xOffset, p.y - yOffset);
        }
    }
}

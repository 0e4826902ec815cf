/*
 * Tracks keyboard focus over focusable elements registered in layout order. Each DOM node and its
 * layout box sit at the same index in two parallel vectors, and the focused one is held as an
 * index, -1 for none. As a DOM event listener it moves focus on Tab and Shift+Tab, on Alt plus an
 * access key and on mouse down, and it turns Space and Enter on the focused element into a click
 * or a form submit. Every focus change goes through setFocusedBox(int), which updates the layout's
 * focused box and then dispatches blur to the old node and focus to the new one.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class FocusManager implements EventListener {
    /**
     * Index into domnodes and cssboxes, or -1 when nothing has focus.
     */
    protected int theFocusedElement = -1;
    protected Vector domnodes = new Vector();
    protected Vector cssboxes = new Vector();
    /**
     * Maps the first character of an accesskey, boxed as a Long, to its element; a later element
     * with the same character replaces the earlier one.
     */
    protected Hashtable accesskeys = new Hashtable();
    protected DDocument doc;
    protected CSSLayout layout;

    public FocusManager(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
    }

    void clear() {
        domnodes.removeAllElements();
        cssboxes.removeAllElements();
        theFocusedElement = -1;
    }

    /**
     * After a rebuild: element keeps the focus and its :focus style while it is still listed,
     * without blur or focus events.
     */
    void keepFocus(DNode element) {
        // An element that is no longer listed gives -1, and the layout's focused box is then left
        // untouched.
        theFocusedElement = domnodes.indexOf(element);
        if (theFocusedElement != -1)
            layout.setFocusedBox((CSSBox) cssboxes.elementAt(theFocusedElement));
    }

    void release() {
    }

    protected void registerAccesskey(Object accesskey, Object element) {
        long key = 0;
        // Only the first character counts, stored as its char code so it matches the Long built
        // from the key event's char code in handleEvent.
        key |= accesskey.toString().charAt(0);
        accesskeys.put(new Long(key), element);
    }

    protected Object lookupAccesskey(Object accesskey) {
        return accesskeys.get(accesskey);
    }

    protected void setFocusedBox(DNode element) {
        // A node that was never registered gets -1 from indexOf and so clears focus.
        if (element == null)
            setFocusedBox(-1);
        else
            setFocusedBox(domnodes.indexOf(element));
    }

    protected void setFocusedBox(int index) {
        // Re-selecting the current index sends no events.
        if (theFocusedElement == index)
            return;

        if (index == -1)
            layout.setFocusedBox(null);
        else
            layout.setFocusedBox((CSSBox) cssboxes.elementAt(index));

        // BLUR goes to the old node before the index changes. FOCUS then goes to the new node
        // with its absolute position.
        if (theFocusedElement != -1) {
            DOMEvent evt = doc.createDOMEvent(DOMEvent.BLUR);
            evt.target = (DNode) domnodes.elementAt(theFocusedElement);
            doc.dispatchEvent(evt);
        }
        theFocusedElement = index;

        if (theFocusedElement != -1) {
            DOMUIEvent evt = (DOMUIEvent) doc.createDOMEvent(DOMEvent.FOCUS);
            Point p = new Point();
            ((CSSBox) cssboxes.elementAt(index)).findAbsolutePosition(p);
            evt.setPosX(p.x);
            evt.setPosY(p.y);
            evt.target = (DNode) domnodes.elementAt(theFocusedElement);
            doc.dispatchEvent(evt);
        }
    }

    void addFocusable(CSSBox box, DElement element) {
        // Registration order is the Tab order that nextFocus and previousFocus walk.
        domnodes.addElement(element);
        cssboxes.addElement(box);

        if (element.getAttribute(4) != null && element.getAttribute(4).length() > 0)
            registerAccesskey(element.getAttribute(4), element);
    }

    public void handleEvent(Event evt) {
        DOMUIEvent e = (DOMUIEvent) evt;
        long keycode;

        keycode = e.getKeyCode();
        if (e.typeId == DOMEvent.KEYDOWN && keycode == KeyEvent.VK_TAB) {
            int n;
            if (e.getShiftKey())
                n = previousFocus();
            else
                n = nextFocus();
            // With no further element, focus is cleared and the default Tab action is not
            // prevented, so focus can leave the document; otherwise the key is consumed.
            if (n == -1) {
                setFocusedBox(-1);
            } else {
                setFocusedBox(n);
                e.preventDefault();
            }
            return;
        } else if (e.typeId == DOMEvent.KEYDOWN) {
            if (keycode == KeyEvent.VK_SPACE) {
                if (theFocusedElement == -1) return;
                DNode n = getFocusedElement();
                int tag = n.elementType;
                // Element type 82 is never clicked, and type 47 is read as an input whose missing,
                // text or password type makes Space go to typing instead of a click.
                if (tag == 82) return;
                if (tag == 47) {
                    String type = ((DInputElement) n).getType();
                    if (type == null ||
                            type.equalsIgnoreCase("text") ||
                            type.equalsIgnoreCase("password")) return;
                }
                DOMEvent click = doc.createDOMEvent(DOMEvent.CLICK);
                click.target = n;
                doc.dispatchEvent(click);
            } else if (keycode == KeyEvent.VK_ENTER) {
                if (theFocusedElement == -1) return;
                DNode n = getFocusedElement();
                // Enter submits only from a text or password input that belongs to a form.
                if (n instanceof DInputElement) {
                    DInputElement input = (DInputElement) n;
                    String type = input.getType();

                    if (type.equalsIgnoreCase("text") ||
                            type.equalsIgnoreCase("password")
                    ) {
                        DFormElement form = input.getForm();
                        if (form == null) return;

                        form.submit(true);

                    }
                }
            } else if (e.getAltKey()) {
                // Alt plus a character focuses the element registered for that character and
                // consumes the key.
                DNode n = (DNode) lookupAccesskey(new Long(e.getCharCode()));
                if (n == null) return;
                setFocusedBox(n);
                e.preventDefault();
            }
        } else if (e.typeId == DOMEvent.MOUSEDOWN) {
            // MOUSEDOWN with no box target clears focus. A target whose node is not registered also
            // clears it through indexOf. A null box leaves focus unchanged.
            if (e.objectPainter == null) {
                setFocusedBox(-1);
            } else {
                CSSBox target = e.objectPainter.getBox();
                if (target != null) {
                    setFocusedBox(target.getNode());
                }
            }
        }
    }

    protected boolean isDisabled(int index) {
        // Indexes outside the list count as disabled, and a disabled attribute of any value, even
        // an empty one, disables the element.
        if (index < 0 || index >= domnodes.size()) return true;
        DNode n = (DNode) domnodes.elementAt(index);
        if (n instanceof DElement &&
                (((DElement) n).getAttribute("disabled") != null)) {
            return true;
        }
        return false;
    }

    protected int nextFocus() {
        if (domnodes.size() == 0)
            return -1;
        // With nothing focused, the first entry is returned without a disabled check.
        if (theFocusedElement == -1)
            return 0;

        if (domnodes.elementAt(theFocusedElement) == domnodes.lastElement())
            return -1;
        // Scans forward past disabled entries; focus at 2 with 3 disabled and 4 enabled gives 4,
        // and running off the end gives -1.
        int n = theFocusedElement + 1;
        boolean found = true;
        while (found) {
            if (n == domnodes.size())
                return -1;
            if (isDisabled(n)) {
                n++;
                continue;
            } else
                found = false;
        }

        return n;
    }

    protected int previousFocus() {
        if (domnodes.size() == 0)
            return -1;
        // With nothing focused, the last entry's index is returned, again without a disabled
        // check.
        if (theFocusedElement == -1)
            return domnodes.indexOf(domnodes.lastElement());

        // Scans backward past disabled entries and gives -1 once it passes index 0.
        int n = theFocusedElement - 1;
        boolean found = true;
        while (found) {
            if (n < 0)
                return -1;
            if (isDisabled(n)) {
                n--;
                continue;
            } else
                found = false;
        }
        return n;
    }

    public DNode getFocusedElement() {
        if (theFocusedElement == -1)
            return null;
        return (DNode) domnodes.elementAt(theFocusedElement);
    }
}

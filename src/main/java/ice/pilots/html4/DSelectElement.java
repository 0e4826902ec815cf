/*
 * Models a SELECT element whose options are found by a document-order walk restricted to its own
 * subtree. Counting, indexing and selection loops all step through firstDOption and nextDOption,
 * so each call walks the options again. Selections made by script go through selectOption and are
 * reported to the GuiObserver. A selection made by the user goes through setSelectedIndexByUser
 * and sends a change event instead.
 */
package ice.pilots.html4;

import org.w3c.dom.events.EventTarget;

/**
 * SELECT element. Its options are the OPTION elements below it, in document order. A change of
 * selection that does not come from the control is reported to the control's GuiObserver.
 */
public class DSelectElement extends DElement {

    /**
     * The control showing the select, told when the selection changes.
     */
    public interface GuiObserver {
        void onOptionSelectionChange();
    }

    /**
     * At most one observer at a time; a new one replaces the old.
     */
    private GuiObserver observer;

    protected DSelectElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * Null detaches the observer.
     */
    public void setGuiObserver(GuiObserver observer) {
        this.observer = observer;
    }

    void notifyGuiObserver() {
        if (observer != null)
            observer.onOptionSelectionChange();
    }

    public DOptionElement firstDOption() {
        return findOption(this);
    }

    public DOptionElement nextDOption(DOptionElement option) {
        // The walk starts at the given option, so the search continues with that option's own
        // children and then its following nodes.
        return findOption(option);
    }

    /**
     * The first option after from in document order, within this select.
     */
    private DOptionElement findOption(DNode from) {
        // A pre-order step: down to the first child, else to the next sibling of the nearest
        // ancestor that has one. For example, with select > group > (A, B), starting at the select
        // gives the group, which is not an option, then A; starting at A gives B.
        DNode n = from;
        while (true) {
            if (n.firstChild != null) {
                n = n.firstChild;
            } else {
                // The climb stops at this select, so the walk never reaches nodes outside it.
                while (n != this && n.next == null)
                    n = n.parent;
                if (n == this)
                    return null;
                n = n.next;
            }
            if (n instanceof DOptionElement)
                return (DOptionElement)n;
        }
    }

    public int getLength() {
        int length = 0;
        // A full walk on every call, so the count is always up to date.
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
            length++;
        return length;
    }

    public DOptionElement getDOption(int index) {
        DOptionElement o = firstDOption();
        for (int i = 0; o != null && i < index; i++)
            o = nextDOption(o);
        // A negative index gives null. An index past the end also gives null, because the loop
        // runs out of options first.
        return index < 0 ? null : o;
    }

    /**
     * Index of the option, -1 when the target is not one of them.
     */
    public int getOptionIndex(EventTarget target) {
        int i = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            if (o == target)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Index of the first selected option. When none is selected, a select of one choice at a time
     * shows its first option, 0; a multiple one (62), or one without options, gives -1.
     */
    public int getSelectedIndex() {
        int i = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            if (o.getSelected())
                return i;
            i++;
        }
        // Example: three options, none selected, without multiple gives 0; with multiple gives -1;
        // with no options, i stays 0 and gives -1.
        return i > 0 && getAttribute(62) == null ? 0 : -1;
    }

    /**
     * Selects the option the user picked in the control, and only that one, even in a multiple
     * select, whose control shows one option too; then sends change (18).
     */
    public void setSelectedIndexByUser(int index) {
        // An index outside the options makes option null, so every option ends up deselected.
        DOptionElement option = getDOption(index);
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
            o.setSelectedState(o == option);
        // The observer is not notified here, since the change came from the control itself.
        dispatchChange();
    }

    /**
     * Without multiple (62), selecting an option deselects the others.
     */
    void selectOption(DOptionElement option, boolean selected) {
        // Deselecting never touches the others, and a multiple select keeps them as they are.
        if (selected && getAttribute(62) == null) {
            for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
                if (o != option)
                    o.setSelectedState(false);
            }
        }
        option.setSelectedState(selected);
    }

    /**
     * The name attribute, "" when it is absent.
     */
    public String getName() {
        String name = getAttribute(63);
        return name == null ? "" : name;
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    void reset() {
        // Every option falls back to its selected attribute, and the control is then told so it
        // can show that state.
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
            o.resetState();
        notifyGuiObserver();
    }
}

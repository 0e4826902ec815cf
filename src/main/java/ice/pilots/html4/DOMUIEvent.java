/*
 * Holds the state of a mouse or keyboard UI event: coordinates, modifier keys, button, key and
 * char codes, detail, view and related node. It also holds layout extras, namely scroll offsets, a
 * stored position that can be shifted by an element's document offset, and an ObjectPainter. Java
 * callers fill it through the constructors, copyFrom, the init methods and the setters, and read
 * it through the UIEvent and MouseEvent getters. Scripts reach the same state by name: dynamicId
 * turns a member name into an int whose high bits mark property, method, getter or setter. The
 * string entry points strip that bit and dispatch on the low index, and names not matched here
 * fall through to the DOMEvent handlers.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

/**
 * One class serves both UIEvent and MouseEvent, so key and mouse events share the same fields.
 * keyCode and charCode are set only through their setters, copyFrom or script writes, never by the
 * constructors or the init methods.
 */
public class DOMUIEvent extends DOMEvent implements UIEvent, MouseEvent {

    // DOM fields
    int detail;
    /**
     * Client and screen coordinates are written by initMouseEvent, setClientCoords,
     * setScreenCoords, the three-argument constructor and copyFrom. Script writes to them are
     * accepted and ignored.
     */
    int clientX;
    int clientY;
    int screenX;
    int screenY;
    /**
     * Of these flags, scripts can write only shiftKey. Writes to altKey, ctrlKey and metaKey by
     * name return the same status but leave the flag unchanged.
     */
    boolean ctrlKey;
    boolean shiftKey;
    boolean altKey;
    boolean metaKey;
    /**
     * Stored as short to match MouseEvent.getButton. Script writes convert through env.toShort.
     */
    short button;
    /**
     * Read by both getRelatedNode and getRelatedTarget; the latter casts it to EventTarget.
     */
    Node relatedNode;
    AbstractView view;

    // Ice fields for layout
    int scrollX;
    /**
     * scrollX and scrollY are copied by copyFrom but not by the three-argument constructor.
     * Scripts can both read and write them.
     */
    int scrollY;

    /**
     * copyFrom shares this reference with the copy, and clearReferences releases it. Script writes
     * cast the env.toNative result to ObjectPainter.
     */
    ObjectPainter objectPainter;

    /**
     * Kept as long and handed to scripts through DynEnv.wrapLong, while the int coordinates go
     * through wrapInt.
     */
    long keyCode;
    long charCode;

    /**
     * The modifier flags start cleared. Every other field keeps its Java default of zero or null
     * until an init method, a setter or copyFrom fills it.
     */
    DOMUIEvent(int kind) {
        super(kind);
        altKey = shiftKey = ctrlKey = metaKey = false;
    }

    /**
     * Gives the same initial state as the kind-based constructor, but the event type is given by
     * name.
     */
    DOMUIEvent(String type) {
        super(type);
        altKey = shiftKey = ctrlKey = metaKey = false;
    }

    /**
     * Builds an event of another kind aimed at targ from an existing one, carrying over position,
     * modifiers, button and cancelDefault. keyCode, charCode, detail, scroll offsets, view,
     * relatedNode and objectPainter are not carried over. With a null evt these fields all keep
     * their Java defaults.
     */
    DOMUIEvent(int kind, DNode targ, DOMUIEvent evt) {
        super(kind, targ);
        if (evt != null) {
            clientX = evt.clientX;
            clientY = evt.clientY;
            screenX = evt.screenX;
            screenY = evt.screenY;
            altKey = evt.altKey;
            shiftKey = evt.shiftKey;
            ctrlKey = evt.ctrlKey;
            metaKey = evt.metaKey;
            button = evt.button;
            cancelDefault = evt.cancelDefault;
        }
    }

    /**
     * Copies the base state first, then every field this class declares, but only when the source
     * is also a DOMUIEvent; a plain DOMEvent source leaves them untouched. Reference fields are
     * assigned directly, so both events then point at the same painter, node and view.
     */
    protected void copyFrom(DOMEvent evt) {
        super.copyFrom(evt);
        if (evt instanceof DOMUIEvent) {
            DOMUIEvent uiEvt = (DOMUIEvent) evt;
            this.keyCode = uiEvt.keyCode;
            this.charCode = uiEvt.charCode;
            this.altKey = uiEvt.altKey;
            this.shiftKey = uiEvt.shiftKey;
            this.ctrlKey = uiEvt.ctrlKey;
            this.metaKey = uiEvt.metaKey;
            this.detail = uiEvt.detail;
            this.scrollX = uiEvt.scrollX;
            this.scrollY = uiEvt.scrollY;
            this.clientX = uiEvt.clientX;
            this.clientY = uiEvt.clientY;
            this.screenX = uiEvt.screenX;
            this.screenY = uiEvt.screenY;
            this.button = uiEvt.button;
            this.objectPainter = uiEvt.objectPainter;
            this.relatedNode = uiEvt.relatedNode;
            this.view = uiEvt.view;
        }
    }

    /**
     * Nulls the painter, related node and view before the base class releases its own references.
     * After this call getView, getRelatedNode and getObjectPainter return null.
     */
    protected void clearReferences() {
        objectPainter = null;
        relatedNode = null;
        view = null;
        super.clearReferences();
    }

    // --------------- UIEvent

    public AbstractView getView() {
        return view;
    }

    public int getDetail() {
        return detail;
    }

    // -------------- MouseEvent

    public int getScreenX() {
        return screenX;
    }

    public int getScreenY() {
        return screenY;
    }

    public int getClientX() {
        return clientX;
    }

    public int getClientY() {
        return clientY;
    }

    public boolean getCtrlKey() {
        return ctrlKey;
    }

    public boolean getShiftKey() {
        return shiftKey;
    }

    public boolean getAltKey() {
        return altKey;
    }

    public boolean getMetaKey() {
        return metaKey;
    }

    public short getButton() {
        return button;
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    public EventTarget getRelatedTarget() {
        // A stored node that does not implement EventTarget throws ClassCastException here, and a
        // null node returns null.
        return (EventTarget) relatedNode;
    }

    public long getKeyCode() {
        return keyCode;
    }

    public long getCharCode() {
        return charCode;
    }

    // ---------------

    public void initUIEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail) {
        // initEvent sets type, bubbling and cancelability before view and detail are stored. Every
        // initMouseEvent overload passes through this method.
        initEvent(type, canBubble, cancelable);
        this.view = view;
        this.detail = detail;
    }

    public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail, int screenX, int screenY, int clientX,
            int clientY, boolean ctrlKey, boolean altKey, boolean shiftKey, boolean metaKey, short button, Node relatedNode) {
        // Narrowing detail to short selects the short-detail overload, and initUIEvent widens it
        // back to int. A value outside -32768..32767 therefore wraps: for example, 70000 becomes
        // 4464.
        initMouseEvent(type, canBubble, cancelable, view, (short) detail, screenX, screenY, clientX, clientY, ctrlKey, altKey, shiftKey, metaKey,
                button, relatedNode);
    }

    public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail, int screenX, int screenY, int clientX,
            int clientY, boolean ctrlKey, boolean altKey, boolean shiftKey, boolean metaKey, short button, EventTarget relatedTarget) {
        // Casts the EventTarget to Node; a target that is not a Node throws ClassCastException,
        // and null passes through. Detail is narrowed the same way as in the Node overload.
        initMouseEvent(type, canBubble, cancelable, view, (short) detail, screenX, screenY, clientX, clientY, ctrlKey, altKey, shiftKey, metaKey,
                button, (Node) relatedTarget);
    }

    public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, short detail, int screenX, int screenY, int clientX,
            int clientY, boolean ctrlKey, boolean altKey, boolean shiftKey, boolean metaKey, short button, Node relatedNode) {
        // The other two overloads delegate to this one. keyCode, charCode, scroll offsets and the
        // painter keep whatever values they held before.
        initUIEvent(type, canBubble, cancelable, view, detail);
        this.screenX = screenX;
        this.screenY = screenY;
        this.clientX = clientX;
        this.clientY = clientY;
        this.ctrlKey = ctrlKey;
        this.altKey = altKey;
        this.shiftKey = shiftKey;
        this.metaKey = metaKey;
        this.button = button;
        this.relatedNode = relatedNode;
    }

    // ---------------- //

    public void setClientCoords(int x, int y) {
        // Updates only the client pair; to move both pairs a caller must also call
        // setScreenCoords.
        clientX = x;
        clientY = y;
    }

    public void setScreenCoords(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public void setKeyCode(long k) {
        keyCode = k;
    }

    public void setCharCode(long k) {
        charCode = k;
    }

    public void setAltKey(boolean b) {
        altKey = b;
    }

    public void setCtrlKey(boolean b) {
        ctrlKey = b;
    }

    public void setShiftKey(boolean b) {
        shiftKey = b;
    }

    public void setButton(short b) {
        button = b;
    }

    public void setPosX(int x) {
        // Writes the inherited x field. getX adds the element offset to it, while getPosX and posX
        // return it unchanged.
        this.x = x;
    }

    public void setPosY(int y) {
        this.y = y;
    }

    public int getPosX() {
        return x;
    }

    public int getPosY() {
        return y;
    }

    public void setScrollX(int x) {
        scrollX = x;
    }

    public void setScrollY(int y) {
        scrollY = y;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setObjectPainter(ObjectPainter op) {
        objectPainter = op;
    }

    public ObjectPainter getObjectPainter() {
        return objectPainter;
    }

    /**
     * This is the stored position plus elementOffsetX. It equals the stored position when
     * sourceNode is not a DElement.
     */
    int getX() {
        return x + elementOffsetX();
    }

    int getY() {
        // Vertical twin of getX, adding getDocumentY of a DElement source.
        return y + elementOffsetY();
    }

    int posX() {
        // Package-level twin of getPosX; both return the raw stored x.
        return x;
    }

    int posY() {
        return y;
    }

    /**
     * The offset is 0 unless sourceNode is a DElement; a null sourceNode also fails instanceof and
     * gives 0.
     */
    private int elementOffsetX() {
        int x = 0;
        DNode node = sourceNode;
        if (node instanceof DElement) {
            DElement element = (DElement) node;
            x = element.getDocumentX();
        }
        return x;
    }

    private int elementOffsetY() {
        // Vertical counterpart of elementOffsetX, giving 0 for a null source or a source that is
        // not a DElement.
        int y = 0;
        DNode node = sourceNode;
        if (node instanceof DElement) {
            DElement element = (DElement) node;
            y = element.getDocumentY();
        }
        return y;
    }

    // DynamicObject ------------
    // Member indices; the high bits of a dynamic id mark a property (0x8000),
    // a method (0x4000), a getter (0x2000) or a setter (0x1000).
    private final static int altKey_ID = 1;
    /**
     * Shares the value 1 with altKey_ID without clashing. Method ids are looked up only in
     * execDynamicMethod(int), and property ids only in the two value switches.
     */
    private final static int initMouseEvent_ID = 1;
    /**
     * Indices without a named constant appear as literals in the switches, each with a trailing
     * comment naming the member. A member's property, getter and setter forms all use the same low
     * index.
     */
    private final static int clientX_ID = 4;
    private final static int clientY_ID = 5;
    private final static int ctrlKey_ID = 6;
    private final static int detail_ID = 7;

    private final static int shiftKey_ID = 20;
    private final static int objectPainter_ID = 10;

    public Object getDynamicValue(String name) {

        // The method, getter and setter bits all lie within 0x7000. Reading a name such as
        // getClientX or initMouseEvent therefore returns METHOD_MARK instead of a value.
        int id = dynamicId(name);
        if ((id & 0x7000) != 0) {
            return DynamicObject.METHOD_MARK;
        }

        // if id is a property, then read it
        if ((id & 0x8000) != 0) {
            // Stripping the property bit leaves the switch index: clientX maps to 0x8004 and reads
            // case 4. An id of 0 means the name is not a member of this class, so the base class
            // answers it.
            return getDynamicValue(id & ~0x8000);
        } else {
            return super.getDynamicValue(name);
        }
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {

        // operate on strings
        int id = dynamicId(name);
        // Each branch strips only its own marker bit. getScreenX (0x2010) becomes 16 and reads
        // screenX through the same switch that the property path uses.
        if ((id & 0x4000) != 0) {
            return execDynamicMethod(id & ~0x4000, args, env);
        }
        if ((id & 0x2000) != 0) {
            // dynamic get
            return getDynamicValue(id & ~0x2000);
        }

        // Setter names take their value from args[0], so an empty args array throws
        // ArrayIndexOutOfBoundsException. The status from the private setter is discarded, and
        // VOID_MARK comes back even when the write is ignored.
        if ((id & 0x1000) != 0) {
            // dynamic set
            setDynamicValue(id & ~0x1000, args[0], env);
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, args, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {

        // operate on strings
        int id = dynamicId(name);

        // Names that map to method, getter or setter ids cannot be assigned and give 2. That is
        // the same code the private setter returns for an index with no case.
        if ((id & 0x7000) != 0) {
            return 2;
        }

        // if id is a property, then write it
        if ((id & 0x8000) != 0) {
            id = id & ~(0x8000);
            return setDynamicValue(id, value, env);
        }
        return super.setDynamicValue(name, value, env);
    }

    private Object getDynamicValue(int id) {
        // Booleans come back as Boolean.TRUE or FALSE, int fields through DynEnv.wrapInt, key and
        // char codes through DynEnv.wrapLong, and object fields as the stored reference, possibly
        // null. Every property index that dynamicId produces has a case here, so null from the
        // default arises only for other indices.
        switch (id) {
        case altKey_ID:
            if (this.getAltKey()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        case shiftKey_ID:
            if (this.getShiftKey()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        case ctrlKey_ID:
            if (this.getCtrlKey()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        case clientX_ID:
            return DynEnv.wrapInt(this.getClientX());
        case clientY_ID:
            return DynEnv.wrapInt(this.getClientY());
        case 2: // button
            return DynEnv.wrapInt(this.getButton());
        case 9: // metaKey
            if (this.getMetaKey()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        case 8: // keyCode
            return DynEnv.wrapLong(this.getKeyCode());
        case 3: // charCode
            return DynEnv.wrapLong(this.getCharCode());
        case 11: // offsetX
            return DynEnv.wrapInt(this.posX());
        case 12: // offsetY
            return DynEnv.wrapInt(this.posY());
        case 13: // posX
            return DynEnv.wrapInt(this.getPosX());
        case 14: // posY
            return DynEnv.wrapInt(this.getPosY());
        case 16: // screenX
            return DynEnv.wrapInt(this.getScreenX());
        case 17: // screenY
            return DynEnv.wrapInt(this.getScreenY());
        case 18: // scrollX
            return DynEnv.wrapInt(this.getScrollX());
        case 19: // scrollY
            return DynEnv.wrapInt(this.getScrollY());
        case 15: // relatedNode
            // relatedNode, view and objectPainter are returned as the stored objects, without
            // wrapping.
            return this.getRelatedNode();
        case 21: // view
            return this.getView();
        // x and y add the element offset to the stored position. offsetX/offsetY and posX/posY
        // both return the stored position unchanged. With a position of 10 and getDocumentX() of 25, x is
        // 35 and offsetX is 10.
        case 22: // x
            return DynEnv.wrapInt(this.getX());
        case 23: // y
            return DynEnv.wrapInt(this.getY());
        case objectPainter_ID /* objectPainter */:
            return this.getObjectPainter();
        case detail_ID:
            return DynEnv.wrapInt(this.getDetail());
        default:
            return null;
        }
    }

    private int setDynamicValue(int id, Object value, DynEnv env) {
        // Returns 1 for every index it knows, whether it stored the value or ignored it, and 2
        // only for an index with no case. The stored ones are shiftKey, button, keyCode, charCode,
        // posX, posY, scrollX, scrollY and objectPainter. The others, such as clientX, view, x and
        // detail, are left unchanged.
        switch (id) {
        case altKey_ID:
            return 1;
        case shiftKey_ID:
            this.setShiftKey(env.toBoolean(value));
            break;
        case ctrlKey_ID:
            return 1;
        case clientX_ID:
            return 1;
        case clientY_ID:
            return 1;
        case 2: // button
            this.setButton(env.toShort(value));
            break;
        case 9: // metaKey
            return 1;
        case 8: // keyCode
            this.setKeyCode(env.toLong(value));
            break;
        case 3: // charCode
            this.setCharCode(env.toLong(value));
            break;
        case 11: // offsetX
            return 1;
        case 12: // offsetY
            return 1;
        case 13: // posX
            // posX writes the shared stored position, so offsetX, posX and x all follow it. After
            // posX = 10 on an element at getDocumentX() 25, offsetX reads 10 and x reads 35.
            this.setPosX(env.toInt(value));
            break;
        case 14: // posY
            this.setPosY(env.toInt(value));
            break;
        case 16: // screenX
            return 1;
        case 17: // screenY
            return 1;
        case 18: // scrollX
            this.setScrollX(env.toInt(value));
            break;
        case 19: // scrollY
            this.setScrollY(env.toInt(value));
            break;
        case 15: // relatedNode
            return 1;
        case 21: // view
            return 1;
        case 22: // x
            return 1;
        case 23: // y
            return 1;
        case objectPainter_ID:
            // The converted value is cast, so a script value that converts to any type other than
            // ObjectPainter throws ClassCastException.
            this.setObjectPainter((ObjectPainter) env.toNative(value));
            break;
        case detail_ID:
            return 1;
        default:
            return 2;
        }
        // Cases that break after storing a value end here, with the same status as the ignored
        // ones.
        return 1;
    }

    private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
        // Index 1 runs initMouseEvent with fifteen converted arguments and index 2 runs
        // initUIEvent with five; fewer arguments throw ArrayIndexOutOfBoundsException. Any other
        // index does nothing, and every path returns VOID_MARK.
        switch (id) {
        case initMouseEvent_ID:
            // Converting detail with env.toInt and the last argument to Node selects the
            // int-detail, Node overload, which narrows detail to short.
            this.initMouseEvent(env.toStr(args[0]), env.toBoolean(args[1]), env.toBoolean(args[2]), (AbstractView) env.toNative(args[3]), env.toInt(args[4]),
                    env.toInt(args[5]), env.toInt(args[6]), env.toInt(args[7]), env.toInt(args[8]), env.toBoolean(args[9]), env.toBoolean(args[10]),
                    env.toBoolean(args[11]), env.toBoolean(args[12]), env.toShort(args[13]), (Node) env.toNative(args[14]));
            break;
        case 2: // initUIEvent
            this.initUIEvent(env.toStr(args[0]), env.toBoolean(args[1]), env.toBoolean(args[2]), (AbstractView) env.toNative(args[3]), env.toInt(args[4]));
            break;
        }
        return DynamicObject.VOID_MARK;
    }

    // Maps a script member name to its dynamic id, or 0 if unknown
    private static int dynamicId(String name) {
        // Branches on the name's length first, then on one or two distinguishing characters,
        // leaving one candidate per branch. test holds that candidate so the final equals check
        // can reject names that merely share those characters.
        int id = 0;
        String test = null;

        // A null name throws NullPointerException here. An empty name or an unlisted length leaves
        // test null and yields 0.
        switch (name.length()) {
        case 1:
            switch (name.charAt(0)) {
            case 'x':
                // x and y take indices 0x16 and 0x17 (22 and 23), the cases that add the element
                // offset to the stored position.
                id = 0x8000 | 0x16; // x
                test = "x";
                break;
            case 'y':
                id = 0x8000 | 0x17; // y
                test = "y";
                break;
            }
            break;
        case 4:
            switch (name.charAt(0)) {
            case 's':
                // For four-letter names the first letter picks the prefix and the fourth picks the
                // axis, so getX and setX share index 0x16 with the property x.
                switch (name.charAt(3)) {
                case 'X':
                    id = 0x1000 | 0x16; // setX
                    test = "setX";
                    break;
                case 'Y':
                    id = 0x1000 | 0x17; // setY
                    test = "setY";
                    break;
                }
                break;
            case 'g':
                switch (name.charAt(3)) {
                case 'X':
                    id = 0x2000 | 0x16; // getX
                    test = "getX";
                    break;
                case 'Y':
                    id = 0x2000 | 0x17; // getY
                    test = "getY";
                    break;
                }
                break;
            case 'v':
                id = 0x8000 | 0x15; // view
                test = "view";
                break;
            case 'p':
                switch (name.charAt(3)) {
                case 'X':
                    id = 0x8000 | 0xD; // posX
                    test = "posX";
                    break;
                case 'Y':
                    id = 0x8000 | 0xE; // posY
                    test = "posY";
                    break;
                }
                break;
            }
            break;
        case 6:
            switch (name.charAt(0)) {
            case 'a':
                id = 0x8000 | 0x1; // altKey
                test = "altKey";
                break;
            case 'b':
                id = 0x8000 | 0x2; // button
                test = "button";
                break;
            case 'd':
                id = 0x8000 | 0x7; // detail
                test = "detail";
                break;
            }
            break;
        case 7:
            // Seven-letter names split on their fourth character. clientX and screenX both have
            // 'e' there, so the first letter separates them and the last letter picks the axis.
            switch (name.charAt(3)) {
            case 'V':
                switch (name.charAt(0)) {
                case 'g':
                    id = 0x2000 | 0x15; // getView
                    test = "getView";
                    break;
                case 's':
                    id = 0x1000 | 0x15; // setView
                    test = "setView";
                    break;
                }
                break;
            case 'a':
                id = 0x8000 | 0x9; // metaKey
                test = "metaKey";
                break;
            case 'e':
                switch (name.charAt(0)) {
                case 'c':
                    switch (name.charAt(6)) {
                    case 'X':
                        id = 0x8000 | 0x4; // clientX
                        test = "clientX";
                        break;
                    case 'Y':
                        id = 0x8000 | 0x5; // clientY
                        test = "clientY";
                        break;
                    }
                    break;
                case 's':
                    switch (name.charAt(6)) {
                    case 'X':
                        id = 0x8000 | 0x10; // screenX
                        test = "screenX";
                        break;
                    case 'Y':
                        id = 0x8000 | 0x11; // screenY
                        test = "screenY";
                        break;
                    }
                    break;
                }
                break;
            case 'l':
                id = 0x8000 | 0x6; // ctrlKey
                test = "ctrlKey";
                break;
            case 'o':
                switch (name.charAt(6)) {
                case 'X':
                    id = 0x8000 | 0x12; // scrollX
                    test = "scrollX";
                    break;
                case 'Y':
                    id = 0x8000 | 0x13; // scrollY
                    test = "scrollY";
                    break;
                }
                break;
            case 's':
                switch (name.charAt(6)) {
                case 'X':
                    id = 0x8000 | 0xB; // offsetX
                    test = "offsetX";
                    break;
                case 'Y':
                    id = 0x8000 | 0xC; // offsetY
                    test = "offsetY";
                    break;
                }
                break;
            case 'C':
                id = 0x8000 | 0x8; // keyCode
                test = "keyCode";
                break;
            case 'P':
                switch (name.charAt(0)) {
                case 's':
                    switch (name.charAt(6)) {
                    case 'X':
                        id = 0x1000 | 0xD; // setPosX
                        test = "setPosX";
                        break;
                    case 'Y':
                        id = 0x1000 | 0xE; // setPosY
                        test = "setPosY";
                        break;
                    }
                    break;
                case 'g':
                    switch (name.charAt(6)) {
                    case 'X':
                        id = 0x2000 | 0xD; // getPosX
                        test = "getPosX";
                        break;
                    case 'Y':
                        id = 0x2000 | 0xE; // getPosY
                        test = "getPosY";
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        case 8:
            switch (name.charAt(0)) {
            case 'c':
                id = 0x8000 | 0x3; // charCode
                test = "charCode";
                break;
            case 's':
                id = 0x8000 | 0x14; // shiftKey
                test = "shiftKey";
                break;
            }
            break;
        case 9:
            switch (name.charAt(3)) {
            case 'D': // setDetail/getDetail
                switch (name.charAt(0)) {
                case 'g':
                    id = 0x2000 | 0x7; // getDetail
                    test = "getDetail";
                    break;
                case 's':
                    id = 0x1000 | 0x7; // setDetail
                    test = "setDetail";
                    break;
                }
                break;
            case 'A': // setAltKey/getAltKey
                switch (name.charAt(0)) {
                case 'g':
                    id = 0x2000 | 0x1; // getAltKey
                    test = "getAltKey";
                    break;
                case 's':
                    id = 0x1000 | 0x1; // setAltKey
                    test = "setAltKey";
                    break;
                }
                break;
            case 'B':
                switch (name.charAt(0)) {
                case 'g':
                    id = 0x2000 | 0x2; // getButton
                    test = "getButton";
                    break;
                case 's':
                    id = 0x1000 | 0x2; // setButton
                    test = "setButton";
                    break;
                }
                break;
            }
            break;
        case 10:
            // Ten-letter names split on their seventh character. 'e' covers the client and screen
            // accessors, 'l' the ctrl key, 'C' the key code, 'a' the meta key, 's' the offsets and
            // 'o' the scroll accessors.
            switch (name.charAt(6)) {
            case 'e':
                switch (name.charAt(0)) {
                case 's':
                    switch (name.charAt(3)) {
                    case 'C':
                        switch (name.charAt(9)) {
                        case 'Y':
                            id = 0x1000 | 0x5; // setClientY
                            test = "setClientY";
                            break;
                        case 'X':
                            id = 0x1000 | 0x4; // setClientX
                            test = "setClientX";
                            break;
                        }
                        break;
                    case 'S':
                        switch (name.charAt(9)) {
                        case 'Y':
                            id = 0x1000 | 0x11; // setScreenY
                            test = "setScreenY";
                            break;
                        case 'X':
                            id = 0x1000 | 0x10; // setScreenX
                            test = "setScreenX";
                            break;
                        }
                        break;
                    }
                    break;
                case 'g':
                    switch (name.charAt(3)) {
                    case 'C':
                        switch (name.charAt(9)) {
                        case 'Y':
                            id = 0x2000 | 0x5; // getClientY
                            test = "getClientY";
                            break;
                        case 'X':
                            id = 0x2000 | 0x4; // getClientX
                            test = "getClientX";
                            break;
                        }
                        break;
                    case 'S':
                        switch (name.charAt(9)) {
                        case 'Y':
                            id = 0x2000 | 0x11; // getScreenY
                            test = "getScreenY";
                            break;
                        case 'X':
                            id = 0x2000 | 0x10; // getScreenX
                            test = "getScreenX";
                            break;
                        }
                    }
                    break;
                }
                break;
            case 'l':
                switch (name.charAt(0)) {
                case 's':
                    id = 0x1000 | 0x6; // setCtrlKey
                    test = "setCtrlKey";
                    break;
                case 'g':
                    id = 0x2000 | 0x6; // getCtrlKey
                    test = "getCtrlKey";
                    break;
                }
                break;
            case 'C':
                switch (name.charAt(0)) {
                case 'g':
                    id = 0x2000 | 0x8; // getKeyCode
                    test = "getKeyCode";
                    break;
                case 's':
                    id = 0x1000 | 0x8; // setKeyCode
                    test = "setKeyCode";
                    break;
                }
                break;
            case 'a':
                switch (name.charAt(0)) {
                case 's':
                    id = 0x1000 | 0x9; // setMetaKey
                    test = "setMetaKey";
                    break;
                case 'g':
                    id = 0x2000 | 0x9; // getMetaKey
                    test = "getMetaKey";
                    break;
                }
                break;
            case 's':
                switch (name.charAt(0)) {
                case 's':
                    switch (name.charAt(9)) {
                    case 'X':
                        id = 0x1000 | 0xB; // setOffsetX
                        test = "setOffsetX";
                        break;
                    case 'Y':
                        id = 0x1000 | 0xC; // setOffsetY
                        test = "setOffsetY";
                        break;
                    }
                    break;
                case 'g':
                    switch (name.charAt(9)) {
                    case 'X':
                        id = 0x2000 | 0xB; // getOffsetX
                        test = "getOffsetX";
                        break;
                    case 'Y':
                        id = 0x2000 | 0xC; // getOffsetY
                        test = "getOffsetY";
                        break;
                    }
                    break;
                }
                break;
            case 'o':
                switch (name.charAt(0)) {
                case 's':
                    switch (name.charAt(9)) {
                    case 'X':
                        id = 0x1000 | 0x12; // setScrollX
                        test = "setScrollX";
                        break;
                    case 'Y':
                        id = 0x1000 | 0x13; // setScrollY
                        test = "setScrollY";
                        break;
                    }
                    break;
                case 'g':
                    switch (name.charAt(9)) {
                    case 'X':
                        id = 0x2000 | 0x12; // getScrollX
                        test = "getScrollX";
                        break;
                    case 'Y':
                        id = 0x2000 | 0x13; // getScrollY
                        test = "getScrollY";
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        case 11:
            switch (name.charAt(0)) {
            case 'r':
                id = 0x8000 | 0xF; // relatedNode
                test = "relatedNode";
                break;
            case 'i':
                // initUIEvent and initMouseEvent are the only names given the method bit 0x4000,
                // so only they reach execDynamicMethod(int).
                id = 0x4000 | 0x2; // initUIEvent
                test = "initUIEvent";
                break;
            case 'g':
                switch (name.charAt(3)) {
                case 'C':
                    id = 0x2000 | 0x3; // getCharCode
                    test = "getCharCode";
                    break;
                case 'S':
                    id = 0x2000 | 0x14; // getShiftKey
                    test = "getShiftKey";
                    break;
                }
                break;
            case 's':
                switch (name.charAt(3)) {
                case 'C':
                    id = 0x1000 | 0x3; // setCharCode
                    test = "setCharCode";
                    break;
                case 'S':
                    id = 0x1000 | 0x14; // setShiftKey
                    test = "setShiftKey";
                    break;
                }
                break;
            }
            break;
        case 13:
            // Every thirteen-letter name lands here, and the equals check below lets only
            // objectPainter through.
            id = 0x8000 | 0xA; // objectPainter
            test = "objectPainter";
            break;
        case 14:
            switch (name.charAt(0)) {
            case 'i':
                id = 0x4000 | 0x1; // initMouseEvent
                test = "initMouseEvent";
                break;
            case 's':
                id = 0x1000 | 0xF; // setRelatedNode
                test = "setRelatedNode";
                break;
            case 'g':
                id = 0x2000 | 0xF; // getRelatedNode
                test = "getRelatedNode";
                break;
            }
            break;
        case 16:
            switch (name.charAt(0)) {
            case 's':
                id = 0x1000 | 0xA; // setObjectPainter
                test = "setObjectPainter";
                break;
            case 'g':
                id = 0x2000 | 0xA; // getObjectPainter
                test = "getObjectPainter";
                break;
            }
            break;
        }

        // Checks the whole name. For example, "bXtton" passes the length and first-letter tests
        // for button but fails here and returns 0, which sends the caller to the base class.
        if (test != null && test.equals(name)) {
            return id;
        } else {
            return 0;
        }
    }
}

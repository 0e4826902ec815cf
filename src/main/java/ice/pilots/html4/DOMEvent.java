/*
 * Represents one DOM event while it is dispatched and exposes it to scripts. An event holds a
 * type, kept as an index into EVENT_NAMES or, if the name is not listed, as the raw name. It also
 * holds the target and current nodes, the phase, the stop and cancel flags, and pointer data.
 * Script access goes through the DynamicObject overrides: each name is turned by dynamicIdOf into
 * a small member id tagged with one flag bit, and the flag decides whether the call is a method, a
 * getter, a setter or a plain property. Names that match nothing get id 0 and are passed to the
 * superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class DOMEvent extends DynamicObject implements Event {

  /**
   * Type ids are indexes into EVENT_NAMES, so each constant must equal the position of its name
   * there; ids start at 1 because slot 0 is skipped by typeIdOf.
   */
  public static final int CLICK = 1;
  public static final int DBLCLICK = 2;
  public static final int MOUSEDOWN = 3;
  public static final int MOUSEUP = 4;
  public static final int MOUSEOVER = 5;
  public static final int MOUSEMOVE = 6;
  public static final int MOUSEOUT = 7;
  public static final int KEYPRESS = 8;
  public static final int KEYDOWN = 9;
  public static final int KEYUP = 10;
  public static final int RESIZE = 11;
  public static final int SCROLL = 12;
  public static final int LOAD = 13;
  public static final int UNLOAD = 14;
  public static final int ABORT = 15;
  public static final int ERROR = 16;
  public static final int SELECT = 17;
  public static final int CHANGE = 18;
  public static final int SUBMIT = 19;
  public static final int RESET = 20;
  public static final int FOCUS = 21;
  public static final int BLUR = 22;
  public static final int ATTR_MODIFIED = 23;
  public static final int HELP = 24;
  public static final int CONTEXTMENU = 25;

  /**
   * One more than the largest id, matching the 26 entries of EVENT_NAMES.
   */
  public static final int NUM_EVENTS = 26;

  /**
   * Slot i holds the name for type id i; adding an event means appending a name here and a
   * constant with the next id, and raising NUM_EVENTS.
   */
  private static final String[] EVENT_NAMES = {"", "click", "dblclick", "mousedown", "mouseup",
                                         "mouseover", "mousemove", "mouseout",
                                         "keypress", "keydown", "keyup", "resize",
                                         "scroll", "load", "unload", "abort", "error",
                                         "select", "change", "submit", "reset",
                                         "focus", "blur", "attrModified", "help",
                                         "contextmenu",
                                        };

  // INTERNAL STATE
  int typeId;
  /**
   * The type name given, which getType reads when it is not in EVENT_NAMES and typeId is -1.
   */
  String typeName;
  /**
   * Set by the two-argument constructor, setTarget or a script write to target; getElementTarget
   * and the routing getters start from it.
   */
  DNode target;
  DNode currentNode;
  DNode relatedNode;
  short eventPhase;
  /**
   * Written by stopPropagation and by the script property cancelBubble, so both views always
   * agree.
   */
  boolean stopped = false;

  /**
   * Set by preventDefault and reported by isDefaultCancelled; nothing in this class clears it
   * again except copyFrom.
   */
  protected boolean cancelDefault = false;
  protected boolean canBubble = false;
  protected boolean cancelable = false;

  int extra1, extra2;

  /**
   * The node hit by a pointer event and the point relative to it.
   */
  int x, y;
  DNode sourceNode;

  /**
   * Both are set together by setRoutingNodes; while either is null, fromElement or toElement falls
   * back to target.
   */
  private DNode origin, destination;

  /**
   * Linear, case-sensitive search starting at 1, for example "blur" gives 22 while "Blur" or any
   * unlisted name gives -1. A null type throws NullPointerException from equals.
   */
  static int typeIdOf(String type) {
    int i;
    for (i = 1; i < EVENT_NAMES.length; i++) {
      if (type.equals(EVENT_NAMES[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Keeps the given name as well as the looked-up id, so an unlisted type such as "custom" gets id
   * -1 and getType still returns "custom".
   */
  protected DOMEvent(String type) {
    this(typeIdOf(type));
    typeName = type;
  }

  /**
   * Leaves typeName null, so getType relies on typeId being a valid index into EVENT_NAMES; a
   * negative id here makes getType return null.
   */
  protected DOMEvent(int typeId) {
    this.typeId = typeId;
  }

  protected DOMEvent(int typeId, DNode target) {
    this(typeId);
    this.target = target;
  }

  public Object javaReflectionTarget() {
    return null;
  }

  /**
   * Copies every field declared in this class, including the private routing nodes; node
   * references are shared with other, not cloned.
   */
  protected void copyFrom(DOMEvent other) {
    typeId = other.typeId;
    typeName = other.typeName;
    target = other.target;
    currentNode = other.currentNode;
    relatedNode = other.relatedNode;
    eventPhase = other.eventPhase;
    stopped = other.stopped;

    cancelDefault = other.cancelDefault;
    canBubble = other.canBubble;
    cancelable = other.cancelable;

    extra1 = other.extra1;
    extra2 = other.extra2;

    x = other.x;
    y = other.y;
    sourceNode = other.sourceNode;

    destination = other.destination;
    origin = other.origin;
  }

  /**
   * Drops only node references; type, flags, phase and coordinates stay, so the event can still
   * report its type after this.
   */
  protected void clearReferences() {
    target = null;
    currentNode = null;
    relatedNode = null;
    sourceNode = null;
    origin = null;
    destination = null;
  }

  // Event interface

  public int getTypeId() {
    return typeId;
  }

  public String getType() {
    // A negative id selects the free-form name, any other id indexes the table, for example 5
    // gives "mouseover"; an id of 26 or more throws ArrayIndexOutOfBoundsException.
    return typeId < 0 ? typeName : EVENT_NAMES[typeId];
  }

  public EventTarget getTarget() {
    return target;
  }

  public Node getCurrentNode() {
    return currentNode;
  }

  /**
   * Returns the same field as getCurrentNode, so both views change together through
   * setCurrentNode.
   */
  public EventTarget getCurrentTarget() {
    return currentNode;
  }

  public short getEventPhase() {
    return eventPhase;
  }

  public boolean getBubbles() {
    return canBubble;
  }

  public boolean getCancelable() {
    return cancelable;
  }

  public void stopPropagation() {
    stopped = true;
  }

  public void preventDefault() {
    cancelDefault = true;
  }

  /**
   * Resets only the type and the two flags; target, phase, stopped and cancelDefault keep their
   * current values.
   */
  public void initEvent(String type, boolean canBubble, boolean cancelable) {
    typeId = typeIdOf(type);
    typeName = type;
    this.canBubble = canBubble;
    this.cancelable = cancelable;
  }

  // INTERNAL INTERFACE

  void setTarget(DNode targ) {
    target = targ;
  }

  void setCurrentNode(Node targ) {
    // The cast throws ClassCastException if a Node that is not a DNode is passed, including
    // through the currentNode script property.
    currentNode = (DNode)targ;
  }

  void setEventPhase(short phase) {
    eventPhase = phase;
  }

  // PUBLIC INTERFACE

  public boolean isDefaultCancelled() {
    return cancelDefault;
  }

  public long getTimeStamp() {
    // The time is read at each call, not stored at creation, so two reads on the same event
    // differ.
    return System.currentTimeMillis();
  }

  public String toString() {
    // For example a click event prints as "[event click]".
    return new StringBuffer("[event ").append(getType()).append("]").toString();
  }

  /**
   * Climbs parent links from target to the nearest DElement, so a target that is a text node
   * inside an element reports that element; returns null if the chain ends first.
   */
  private DNode getElementTarget() {

    DNode targ = target;

    // go up the hierarchy until the upper node is a DElement or null
    while (targ != null && !(targ instanceof DElement)) {
      targ = targ.getParentDNode();
    }

    return targ;
  }

  private DNode getDestinationOrTarget() {

    DNode targ = target;

    if (destination != null) {
      targ = destination;
    }

    return targ;
  }

  private DNode getOriginOrTarget() {
    DNode targ = target;
    if (origin != null) {
      targ = origin;
    }

    return targ;
  }

  /**
   * Either node may be null, in which case the matching property reports target instead.
   */
  void setRoutingNodes(DNode origin, DNode destination) {
    this.origin = origin;
    this.destination = destination;
  }

  private void setStopped(boolean val) {
    stopped = val;
  }

  private boolean isStopped() {
    return stopped;
  }

  @Override
  public Object execDynamicMethod(String method, Object[] args, DynEnv denv) {

    // Flags are tested in a fixed order: method, getter, setter, and finally the superclass for id
    // 0. For example "getType" maps to TYPE_PROP with the getter bit and returns getType(), and
    // "setTarget" writes args[0], so it needs at least one argument or an
    // ArrayIndexOutOfBoundsException follows.
    int id = dynamicIdOf(method);

    // method invocation ?
    if (0 != (id & DYNAMIC_METHOD_BIT)) {
      return execDynamicMethod(id & (~DYNAMIC_METHOD_BIT), args, denv);
    }
    else
      // property getter?
      if (0 != (id & DYNAMIC_PROPERTY_GETTER_BIT)) {
        return getDynamicValue(id & ~(DYNAMIC_PROPERTY_GETTER_BIT));
      }
      else
        // property setter?
        if (0 != (id & DYNAMIC_PROPERTY_SETTER_BIT)) {
          setDynamicValue(id & ~DYNAMIC_PROPERTY_SETTER_BIT, args[0], denv);
          // The setter's SUCCESS or BAD_WRITE code is dropped; the script call itself yields no
          // value.
          return VOID_MARK;
        }
        else { // methods defined in superclass
          return super.execDynamicMethod(method, args, denv);
        }
  }

  @Override
  public Object getDynamicValue(String prop) {
    int id = dynamicIdOf(prop);
    // method ?
    if (0 != (id & (DYNAMIC_METHOD_BIT | DYNAMIC_PROPERTY_GETTER_BIT | DYNAMIC_PROPERTY_SETTER_BIT))) {
      // Reading a method, getter or setter name as a property yields METHOD_MARK so the script
      // sees something callable rather than a value.
      return METHOD_MARK;
    }
    else
      // property
      if (0 != (id & DYNAMIC_PROPERTY_BIT)) {
        return getDynamicValue(id & ~DYNAMIC_PROPERTY_BIT);
      }
      else // properties defined in superclass
        return super.getDynamicValue(prop);
  }

  @Override
  public int setDynamicValue(String prop, Object value, DynEnv denv) {

    int id = dynamicIdOf(prop);
    // methods can't be overwritten
    if (0 != (id & (DYNAMIC_METHOD_BIT | DYNAMIC_PROPERTY_GETTER_BIT | DYNAMIC_PROPERTY_SETTER_BIT))) {
      // Assigning to a method, getter or setter name is refused without changing anything.
      return BAD_WRITE;
    }
    else
      // property
      if (0 != (id & DYNAMIC_PROPERTY_BIT)) {
        return setDynamicValue(id & ~DYNAMIC_PROPERTY_BIT, value, denv);
      }
      else // properties defined in superclass
        return super.setDynamicValue(prop, value, denv);
  }

  /**
   * Booleans are boxed, the phase and time are wrapped through DynEnv, and node properties return
   * DNode objects directly; an id with no case yields null.
   */
  private Object getDynamicValue(int id) {

    switch (id) {
      case CANCELABLE_PROP:
        return getCancelable() ? Boolean.TRUE : Boolean.FALSE;
      case BUBBLES_PROP:
        return getBubbles() ? Boolean.TRUE : Boolean.FALSE;
      case CANCEL_BUBBLE_PROP:
        return stopped ? Boolean.TRUE : Boolean.FALSE;
      case SRC_ELEMENT_PROP:
        return getElementTarget();
      case FROM_ELEMENT_PROP:
        return getOriginOrTarget();
      case TO_ELEMENT_PROP:
        return getDestinationOrTarget();
      case CURRENT_NODE_PROP:
        return getCurrentNode();
      case EVENT_PHASE_PROP:
        return DynEnv.wrapInt(getEventPhase());
      case TYPE_PROP:
        return getType();
      case TARGET_PROP:
        return getTarget();
      case TIME_STAMP_PROP:
        return DynEnv.wrapLong(getTimeStamp());
    }
    return null;
  }

  private int setDynamicValue(int id, Object value, DynEnv denv) {

    // Read-only properties take a write silently and report SUCCESS without changing state; only
    // target, cancelBubble, currentNode and eventPhase really change. An id with no case gives
    // BAD_WRITE.
    switch (id) {
      case CANCELABLE_PROP: // nothing, readonly
      case BUBBLES_PROP: // nothing, read-only
        return SUCCESS;
      case FROM_ELEMENT_PROP:
      case SRC_ELEMENT_PROP:
        return SUCCESS;
      case TARGET_PROP:
        // The script value is converted to a native object and cast, so a value that is not a
        // DNode throws ClassCastException.
        setTarget((DNode)denv.toNative(value));
        return SUCCESS;
      case TO_ELEMENT_PROP:
        return SUCCESS;
      case CANCEL_BUBBLE_PROP:
        // Writing true has the same effect as stopPropagation; writing false undoes it.
        stopped = denv.toBoolean(value);
        return SUCCESS;
      case TIME_STAMP_PROP:
        return SUCCESS;
      case CURRENT_NODE_PROP:
        setCurrentNode((DNode)(denv.toNative(value)));
        return SUCCESS;
      case EVENT_PHASE_PROP:
        setEventPhase(denv.toShort(value));
        return SUCCESS;
      case TYPE_PROP:
        // read-only
        return SUCCESS;
    }
    return BAD_WRITE;
  }

  /**
   * initEvent reads exactly three arguments, converting the first to a string and the others to
   * booleans; isDefaultCancelled is the only method that returns a value, and the rest yield
   * VOID_MARK.
   */
  private Object execDynamicMethod(int id, Object[] args, DynEnv denv) {

    switch (id) {
      case PREVENT_DEFAULT_MTH:
        preventDefault();
        break;
      case INIT_EVENT_MTH:
        initEvent(denv.toStr(args[0]), denv.toBoolean(args[1]), denv.toBoolean(args[2]));
        break;
      case IS_DEFAULT_CANCELLED_MTH:
        if (isDefaultCancelled()) {
          return Boolean.TRUE;
        }
        else {
          return Boolean.FALSE;
        }
      case STOP_PROPAGATION_MTH:
        stopPropagation();
        break;
      default:
        return VOID_MARK;
    }
    return VOID_MARK;
  }

  // flags of the dynamic ids
  private static final int DYNAMIC_PROPERTY_BIT = 0x8000;
  private static final int DYNAMIC_METHOD_BIT = 0x4000;
  private static final int DYNAMIC_PROPERTY_GETTER_BIT = 0x2000;
  private static final int DYNAMIC_PROPERTY_SETTER_BIT = 0x1000;

  // results of a dynamic write
  private static final int SUCCESS = 1;
  private static final int BAD_WRITE = 2;

  // dynamic properties ids
  private static final int BUBBLES_PROP = 1;
  private static final int CANCELABLE_PROP = 2;
  private static final int CANCEL_BUBBLE_PROP = 3;
  private static final int CURRENT_NODE_PROP = 4;
  private static final int EVENT_PHASE_PROP = 5;
  private static final int FROM_ELEMENT_PROP = 6;
  private static final int SRC_ELEMENT_PROP = 7;
  private static final int TARGET_PROP = 8;
  private static final int TIME_STAMP_PROP = 9;
  private static final int TO_ELEMENT_PROP = 10;
  private static final int TYPE_PROP = 11;

  // dynamic methods ids
  private static final int IS_DEFAULT_CANCELLED_MTH = 2;
  private static final int PREVENT_DEFAULT_MTH = 3;
  private static final int STOP_PROPAGATION_MTH = 4;
  private static final int INIT_EVENT_MTH = 1;

  /**
   * Returns 0 when the name matches nothing; 0 has no flag bits, so every caller hands such names
   * to the superclass. For example "toElement" has length 9 and starts with 't','o', so it yields
   * TO_ELEMENT_PROP | DYNAMIC_PROPERTY_BIT = 0x800A.
   */
  private static int dynamicIdOf(String name) {

    // picks the only candidate by length and a few characters, then compares the whole name

    String n;
    int id = 0;

    switch (name.length()) {
      case 4:
        n = "type";
        id = TYPE_PROP | DYNAMIC_PROPERTY_BIT;
        break;
      case 6:
        n = "target";
        id = TARGET_PROP | DYNAMIC_PROPERTY_BIT;
        break;
      case 7:

        switch (name.charAt(0)) {
          case 'b':
            n = "bubbles";
            id = BUBBLES_PROP | DYNAMIC_PROPERTY_BIT;
            break;
          case 's':
            n = "setType";
            id = TYPE_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
            break;
          case 'g':
            n = "getType";
            id = TYPE_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
            break;
          default:
            n = null;
        }
        break;
      case 9:

        switch (name.charAt(0)) {
          case 's':
            n = "setTarget";
            id = TARGET_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
            break;
          case 't':

            switch (name.charAt(1)) {
              case 'i':
                n = "timeStamp";
                id = TIME_STAMP_PROP | DYNAMIC_PROPERTY_BIT;
                break;
              case 'o':
                n = "toElement";
                id = TO_ELEMENT_PROP | DYNAMIC_PROPERTY_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'g':
            n = "getTarget";
            id = TARGET_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
            break;
          case 'i':
            n = "initEvent";
            id = INIT_EVENT_MTH | DYNAMIC_METHOD_BIT;
            break;
          default:
            n = null;
        }
        break;
      case 13:

        // At length 13 the fourth character is the first letter after the get or set prefix, E, S
        // or C, and the first character then picks get or set.
        switch (name.charAt(3)) {
          case 'E':

            switch (name.charAt(0)) {
              case 's':
                n = "setEventPhase";
                id = EVENT_PHASE_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              case 'g':
                n = "getEventPhase";
                id = EVENT_PHASE_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'S':

            switch (name.charAt(0)) {
              case 's':
                n = "setSrcElement";
                id = SRC_ELEMENT_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              case 'g':
                n = "getSrcElement";
                id = SRC_ELEMENT_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'C':

            switch (name.charAt(0)) {
              case 's':
                n = "setCancelable";
                id = CANCELABLE_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              case 'g':
                n = "getCancelable";
                id = CANCELABLE_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          default:
            n = null;
        }
        break;
      case 18:
        n = "isDefaultCancelled";
        id = IS_DEFAULT_CANCELLED_MTH | DYNAMIC_METHOD_BIT;
        break;
      case 12:

        switch (name.charAt(0)) {
          case 'g':

            // Both candidates start with get, so the fifth character tells getTimeStamp ('i') from
            // getToElement ('o').
            switch (name.charAt(4)) {
              case 'i':
                n = "getTimeStamp";
                id = TIME_STAMP_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              case 'o':
                n = "getToElement";
                id = TO_ELEMENT_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 's':

            switch (name.charAt(4)) {
              case 'i':
                n = "setTimeStamp";
                id = TIME_STAMP_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              case 'o':
                n = "setToElement";
                id = TO_ELEMENT_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'c':
            n = "cancelBubble";
            id = CANCEL_BUBBLE_PROP | DYNAMIC_PROPERTY_BIT;
            break;
          default:
            n = null;
        }
        break;
      case 11:

        switch (name.charAt(0)) {
          case 'c':
            n = "currentNode";
            id = CURRENT_NODE_PROP | DYNAMIC_PROPERTY_BIT;
            break;
          case 'f':
            n = "fromElement";
            id = FROM_ELEMENT_PROP | DYNAMIC_PROPERTY_BIT;
            break;
          default:
            n = null;
        }
        break;
      case 10:

        switch (name.charAt(0)) {
          case 's':

            switch (name.charAt(1)) {
              case 'e':
                n = "setBubbles";
                id = BUBBLES_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              case 'r':
                n = "srcElement";
                id = SRC_ELEMENT_PROP | DYNAMIC_PROPERTY_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'g':
            n = "getBubbles";
            id = BUBBLES_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
            break;
          case 'e':
            n = "eventPhase";
            id = EVENT_PHASE_PROP | DYNAMIC_PROPERTY_BIT;
            break;
          case 'c':
            n = "cancelable";
            id = CANCELABLE_PROP | DYNAMIC_PROPERTY_BIT;
            break;
          default:
            n = null;
        }
        break;
      case 14:

        switch (name.charAt(0)) {
          case 's':

            // After the set prefix, 'C' or 'F' separates setCurrentNode from setFromElement.
            switch (name.charAt(3)) {
              case 'C':
                n = "setCurrentNode";
                id = CURRENT_NODE_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              case 'F':
                n = "setFromElement";
                id = FROM_ELEMENT_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'g':

            switch (name.charAt(3)) {
              case 'C':
                n = "getCurrentNode";
                id = CURRENT_NODE_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              case 'F':
                n = "getFromElement";
                id = FROM_ELEMENT_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'p':
            n = "preventDefault";
            id = PREVENT_DEFAULT_MTH | DYNAMIC_METHOD_BIT;
            break;
          default:
            n = null;
        }
        break;
      case 15:

        switch (name.charAt(0)) {
          case 's':

            switch (name.charAt(1)) {
              case 't':
                n = "stopPropagation";
                id = STOP_PROPAGATION_MTH | DYNAMIC_METHOD_BIT;
                break;
              case 'e':
                n = "setCancelBubble";
                id = CANCEL_BUBBLE_PROP | DYNAMIC_PROPERTY_SETTER_BIT;
                break;
              default:
                n = null;
            }
            break;
          case 'g':
            n = "getCancelBubble";
            id = CANCEL_BUBBLE_PROP | DYNAMIC_PROPERTY_GETTER_BIT;
            break;
          default:
            n = null;
        }
        break;
      default:
        n = null;
    }

    // The full comparison rejects names that share the length and the probed characters, for
    // example "sxxxxxx" selects "setType" as the candidate but fails here and gives 0.
    if (n != null && n.equals(name)) {
      return id;
    }
    return 0;
  }
}

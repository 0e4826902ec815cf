/*
 * Implements the HTML anchor interface over a DElement and exposes it to scripts. Some properties
 * read and write element attributes, href is resolved against the document, and visited lives in a
 * field. Script access goes through dynamicCode, which turns an exact property, getter, setter or
 * action name into a flagged code. The three dynamic entry points route on those flags to private
 * switch methods, and anything unrecognised falls through to DElement.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.net.URL;

import org.w3c.dom.html.HTMLAnchorElement;

public class DAnchorElement extends DElement implements HTMLAnchorElement {
    /**
     * Held only in this object, defaulting to false, and handed to scripts as a Boolean.
     */
    private boolean visited = false;

    protected DAnchorElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    public Object javaReflectionTarget() {
	return null;
    }

    // == HTMLAnchorElement ==

    public String getHash() {
        // Works on the resolved href and returns from the first '#' onward, '#' included: a href
        // ending in page.html#top gives "#top". No '#' or no href gives the empty string, never
        // null.
        String href = getHref();
        if (href != null) {
            int index = href.indexOf("#");
            if (index >= 0)
                return href.substring(index);
        }
        return "";
    }

    public boolean getVisited() {
        return visited;
    }

    public void setVisited(boolean newval) {
        visited = newval;
    }

    public String getAccessKey() {
        return getAttribute(4);
    }

    public void setAccessKey(String newval) {
        setAttribute(4, newval);
    }

    public String getCharset() {
        return null;
    }

    public void setCharset(String newval) {
    }

    public String getCoords() {
        return null;
    }

    public void setCoords(String newval) {
    }

    public String getHref() {
        // The attribute value is resolved against the document; if resolution gives null the raw
        // string is returned unchanged, and a missing attribute gives null.
        String href = getAttribute(46);
        if (href != null) {
            URL url = doc.resolveURL(href);
            if (url != null)
                href = url.toString();
        }
        return href;
    }

    public void setHref(String newval) {
        setAttribute(46, newval);
    }

    public String getHreflang() {
        return null;
    }

    public void setHreflang(String newval) {
    }

    public String getName() {
        // Name has no attribute of its own here: reading and writing it go through the element id.
        return getId();
    }

    public void setName(String newval) {
        setId(newval);
    }

    public String getRel() {
        return null;
    }

    public void setRel(String newval) {
    }

    public String getRev() {
        return null;
    }

    public void setRev(String newval) {
    }

    public String getShape() {
        return null;
    }

    public void setShape(String newval) {
    }

    public int getTabIndex() {
        return 0;
    }

    public void setTabIndex(int newval) {
    }

    public String getTarget() {
        return getAttribute(108);
    }

    public void setTarget(String newval) {
        setAttribute(108, newval);
    }

    public String getType() {
        return null;
    }

    public void setType(String newval) {
    }

    public void blur() {
        // The default view is cast to TheView; when the document has no view, blur and focus do
        // nothing.
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
            view.giveFocus(null);
    }

    public void focus() {
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
            view.giveFocus(this);
    }

    // Dispatch a click UI event targeted at this element
    public void click() {
        // Builds a UI click event, makes this element its target and hands it to the document for
        // dispatch.
        DOMEvent ce = new DOMUIEvent(DOMEvent.CLICK);
        ce.target = this;
        doc.dispatchEvent(ce);
    }

    // == Object ==

    public String toString() {
	// Converting a link to a string yields its resolved URL, or the empty string when the document
	// cannot resolve it.
	URL url = doc.resolveURL(getHref());
	if (url != null)
	    return url.toString();
	else
	    return "";
    }

    // == DynamicObject ==

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        // Flag bits from dynamicCode pick the route: 0x4000 an action such as blur, 0x2000 a
        // getter, 0x1000 a setter. Unknown names (code 0) and plain property codes fall through to
        // DElement. For "setHref" dynamicCode gives 0x1006, so setDynamicValue(0x0006, ...) runs.
        int code = dynamicCode(name);
        if ((code & 0x4000) != 0)
            return execDynamicMethod(code & ~0x4000, args, env);
        if ((code & 0x2000) != 0)
            return getDynamicValue(code & ~0x2000);
        if ((code & 0x1000) != 0) {
            // Setter calls need at least one argument and use only the first; the result is
            // VOID_MARK whatever setDynamicValue returned.
            setDynamicValue(code & ~0x1000, args[0], env);
            return DynamicObject.VOID_MARK;
        }
        return super.execDynamicMethod(name, args, env);
    }

    public Object getDynamicValue(String name) {
        // Any getter, setter or action name (a bit in 0x7000) reads as a method marker so the
        // script can call it. A property name (bit 0x8000) reads its value: "href" gives 0x8006,
        // clearing 0x8000 leaves 6, and getHref's result is returned.
        int code = dynamicCode(name);
        if ((code & 0x7000) != 0)
            return DynamicObject.METHOD_MARK;
        if ((code & 0x8000) != 0)
            return getDynamicValue(code & ~0x8000);
        return super.getDynamicValue(name);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        // Assigning to a method name is refused with 2 instead of replacing it; property names go
        // to the int overload, whose 1 or 2 is passed back.
        int code = dynamicCode(name);
        if ((code & 0x7000) != 0)
            return 2;
        if ((code & 0x8000) != 0)
            return setDynamicValue(code & ~0x8000, value, env);
        return super.setDynamicValue(name, value, env);
    }

    private Object getDynamicValue(int code) {
        switch (code) {
          case 0x0001: return getAccessKey();
          case 0x0002: return getCharset();
          case 0x0003: return getCoords();
          // Booleans come back as the shared Boolean constants and the tab index is wrapped
          // through DynEnv, so scripts always receive objects.
          case 0x0004: if (getVisited())
                           return Boolean.TRUE;
                       else
                           return Boolean.FALSE;
          case 0x0005: return getHash();
          case 0x0006: return getHref();
          case 0x0007: return getHreflang();
          case 0x0008: return getName();
          case 0x0009: return getRel();
          case 0x000A: return getRev();
          case 0x000B: return getShape();
          case 0x000C: return DynEnv.wrapInt(getTabIndex());
          case 0x000D: return getTarget();
          case 0x000E: return getType();
	  default: return null;
        }
    }

    private int setDynamicValue(int code, Object value, DynEnv env) {
        switch (code) {
          // Script values are converted with the environment's toStr, toBoolean or toInt before
          // the DOM setter runs.
          case 0x0001: setAccessKey(env.toStr(value)); break;
          case 0x0002: setCharset(env.toStr(value)); break;
          case 0x0003: setCoords(env.toStr(value)); break;
          case 0x0004: setVisited(env.toBoolean(value)); break;
          // hash can be read but not written: it returns 2 like an unknown code, while each
          // accepted write returns 1.
          case 0x0005: return 2;
          case 0x0006: setHref(env.toStr(value)); break;
          case 0x0007: setHreflang(env.toStr(value)); break;
          case 0x0008: setName(env.toStr(value)); break;
          case 0x0009: setRel(env.toStr(value)); break;
          case 0x000A: setRev(env.toStr(value)); break;
          case 0x000B: setShape(env.toStr(value)); break;
          case 0x000C: setTabIndex(env.toInt(value)); break;
          case 0x000D: setTarget(env.toStr(value)); break;
          case 0x000E: setType(env.toStr(value)); break;
          default: return 2;
        }
        return 1;
    }

    private Object execDynamicMethod(int code, Object[] args, DynEnv env) {
        // The low bits choose the action; an unmatched code also returns VOID_MARK, so a call
        // never fails here.
        switch (code) {
          case 0x0001:
            blur();
            return DynamicObject.VOID_MARK;
          case 0x0002:
            click();
            return DynamicObject.VOID_MARK;
          case 0x0003:
            focus();
            return DynamicObject.VOID_MARK;
        }
        return DynamicObject.VOID_MARK;
    }

    /**
     * Narrows by length and then one or two characters to a single candidate, then compares the
     * whole string, so only exact names get a nonzero code. The high bits give the kind of name
     * (0x8000 property, 0x4000 action, 0x2000 getter, 0x1000 setter). The low bits pick the case
     * in the matching switch.
     */
    private static int dynamicCode(String name) {
        int code = 0;
        String match = null;
        // Each branch reads only positions below the length it handles, so no charAt goes out of
        // range; an empty name matches no case and yields 0.
        switch (name.length()) {
        case 3: // rel, rev
            switch(name.charAt(2)) {
            case 'l': match = "rel"; code = 0x8009; break;
            case 'v': match = "rev"; code = 0x800A; break;
            } break;
        case 4: // blur, type, name, hash, href
            switch(name.charAt(2)) {
            case 'u': match = "blur"; code = 0x4001; break;
            case 'p': match = "type"; code = 0x800E; break;
            case 'm': match = "name"; code = 0x8008; break;
            case 's': match = "hash"; code = 0x8005; break;
            case 'e': match = "href"; code = 0x8006; break;
            } break;
        case 5: // click, focus, shape
            switch(name.charAt(0)) {
            case 'c': match = "click"; code = 0x4002; break;
            case 'f': match = "focus"; code = 0x4003; break;
            case 's': match = "shape"; code = 0x800B; break;
            } break;
        case 6: // coords, target, rel/rev (get/set)
            switch(name.charAt(0)) {
            case 'c': match = "coords"; code = 0x8003; break;
            case 't': match = "target"; code = 0x800D; break;
            case 'g': switch (name.charAt(5)) {
                case 'l': match = "getRel"; code = 0x2009; break;
                case 'v': match = "getRev"; code = 0x200A; break;
                } break;
            case 's': switch (name.charAt(5)) {
                case 'l': match = "setRel"; code = 0x1009; break;
                case 'v': match = "setRev"; code = 0x100A; break;
                } break;
            } break;
        case 7: // visited, charset, type/href/name (get/set)
            switch(name.charAt(3)) {
            case 'i': match = "visited"; code = 0x8004; break;
            case 'r': match = "charset"; code = 0x8002; break;
            case 'T': switch (name.charAt(0)) {
                case 'g': match = "getType"; code = 0x200E; break;
                case 's': match = "setType"; code = 0x100E; break;
                } break;
            case 'H': switch (name.charAt(0)) {
                case 'g': match = "getHref"; code = 0x2006; break;
                case 's': match = "setHref"; code = 0x1006; break;
                } break;
            case 'N': switch (name.charAt(0)) {
                case 'g': match = "getName"; code = 0x2008; break;
                case 's': match = "setName"; code = 0x1008; break;
                } break;
            } break;
        case 8: // hreflang, tabIndex, shape (get/set)
            switch(name.charAt(0)) {
            case 'h': match = "hreflang"; code = 0x8007; break;
            case 't': match = "tabIndex"; code = 0x800C; break;
            case 'g': match = "getShape"; code = 0x200B; break;
            case 's': match = "setShape"; code = 0x100B; break;
            } break;
        case 9: // accessKey, get/setCoords, get/setTarget
            switch(name.charAt(0)) {
            case 'a': match = "accessKey"; code = 0x8001; break;
            case 'g': switch (name.charAt(3)) {
                case 'C': match = "getCoords"; code = 0x2003; break;
                case 'T': match = "getTarget"; code = 0x200D; break;
                } break;
            case 's': switch (name.charAt(3)) {
                case 'C': match = "setCoords"; code = 0x1003; break;
                case 'T': match = "setTarget"; code = 0x100D; break;
                } break;
            } break;
        case 10: // get/setCharset, get/setVisited
            switch(name.charAt(0)) {
            case 'g': switch (name.charAt(3)) {
                case 'C': match = "getCharset"; code = 0x2002; break;
                case 'V': match = "getVisited"; code = 0x2004; break;
                } break;
            case 's': switch (name.charAt(3)) {
                case 'C': match = "setCharset"; code = 0x1002; break;
                case 'V': match = "setVisited"; code = 0x1004; break;
                } break;
            } break;
        case 11: // get/setHreflang, get/setTabIndex
            switch(name.charAt(0)) {
            case 'g': switch (name.charAt(3)) {
                case 'H': match = "getHreflang"; code = 0x2007; break;
                case 'T': match = "getTabIndex"; code = 0x200C; break;
                } break;
            case 's': switch (name.charAt(3)) {
                case 'H': match = "setHreflang"; code = 0x1007; break;
                case 'T': match = "setTabIndex"; code = 0x100C; break;
                } break;
            } break;
        case 12: // get/setAccessKey
            switch(name.charAt(0)) {
            case 'g': match = "getAccessKey"; code = 0x2001; break;
            case 's': match = "setAccessKey"; code = 0x1001; break;
            } break;
	}
        // The character tests only narrow the choice: "hxef" reaches match "href" through its
        // third character 'e' but fails the equals check and yields 0, which every caller treats
        // as unknown and hands to DElement.
        if (match == null || !match.equals(name))
            return 0;
        else
            return code;
    }
}

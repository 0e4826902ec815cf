// Stand-in for the outside scripting engine: a small Scripter for ECMAScript that hands scripts on
// to Rhino (org.mozilla:rhino). Only the Scripter members are written.
package ecmascript;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.util.Hashtable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Each viewport's page gets a window, the global scope, whose members the pilot answers
 * first (its *OnWindow calls); DynamicObjects are seen through their dynamic members, then through
 * the Java members of their javaReflectionTarget.
 */
public class EcmaScripter extends Scripter {
    /** Windows by viewport id. */
    private final Hashtable windows = new Hashtable();
    private boolean suspended;

    /** Converts script values for the DynamicObjects. */
    static final DynEnv ENV = new DynEnv() {
        public Object toNative(Object value) {
            if (value instanceof Wrapper) {
                return ((Wrapper)value).unwrap();
            }
            if (value instanceof Undefined) {
                return null;
            }
            if (value instanceof CharSequence) {
                return value.toString();
            }
            return value;
        }

        public String toStr(Object value) {
            return value instanceof Scriptable && !(value instanceof Wrapper) ? Context.toString(value)
                    : super.toStr(value);
        }
    };

    public String scripterName() {
        return "ECMAScript";
    }

    public void init(StormBase base) {
    }

    public void dispose() {
        windows.clear();
    }

    public Object eval(DynamicObject contextObject, String data, String viewport_name, int pos, Pilot scriptDriver) {
        if (suspended) {
            return null;
        }
        Context cx = enter();
        try {
            Window w = window(scriptDriver);
            Function script = (Function)cx.compileString(data.substring(pos), viewport_name, 1, null);
            Scriptable self = contextObject == null ? w : (Scriptable)w.toScript(contextObject);
            return ENV.toNative(script.call(cx, w, self, new Object[0]));
        } catch (RuntimeException e) {
            System.err.println("script error: " + e);
            return null;
        } finally {
            Context.exit();
        }
    }

    public Object evalEventHandler(DynamicObject contextObject, Object scriptObject, Object eventObject,
            String data, int pos, Pilot scriptDriver) {
        if (suspended) {
            return null;
        }
        Context cx = enter();
        try {
            Window w = window(scriptDriver);
            Function handler;
            if (scriptObject instanceof Function) {
                handler = (Function)scriptObject;
            } else {
                handler = cx.compileFunction(w, "function (event) {" + ENV.toStr(scriptObject) + "\n}",
                        data != null ? data : "handler", 1, null);
            }
            Scriptable self = contextObject == null ? w : (Scriptable)w.toScript(contextObject);
            return ENV.toNative(handler.call(cx, w, self, new Object[] {w.toScript(eventObject)}));
        } catch (RuntimeException e) {
            System.err.println("script error: " + e);
            return null;
        } finally {
            Context.exit();
        }
    }

    public void addViewport(Viewport vp) {
    }

    public void removeViewport(Viewport vp) {
        windows.remove(vp.getId());
    }

    /** The page of vp changes: its next script starts with a new window. */
    public void clearViewport(Viewport vp) {
        windows.remove(vp.getId());
    }

    public void addScriptDriver(Pilot scriptDriver) {
    }

    public void removeScriptDriver(Pilot scriptDriver) {
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /** The window of the driver's viewport, made anew for a new pilot. */
    private Window window(Pilot driver) {
        String id = driver.getViewportId();
        synchronized (windows) {
            Window w = (Window)windows.get(id);
            if (w == null || w.pilot != driver) {
                w = new Window(driver);
                windows.put(id, w);
            }
            return w;
        }
    }

    /** Global scope of a page: the pilot's window members first, then its own properties. */
    static class Window extends ScriptableObject {
        final Pilot pilot;
        private final Hashtable wrappers = new Hashtable();

        Window(Pilot pilot) {
            this.pilot = pilot;
            Context.getCurrentContext().initStandardObjects(this, false);
            defineProperty("window", this, READONLY);
            defineProperty("self", this, READONLY);
            try {
                Object doc = pilot.getClass().getMethod("getDocumentObject", new Class[0])
                        .invoke(pilot, new Object[0]);
                defineProperty("document", toScript(doc), READONLY);
            } catch (Exception e) {
                // a pilot without a document
            }
        }

        public String getClassName() {
            return "Window";
        }

        public Object get(String name, Scriptable start) {
            Object v = pilot.getDynamicValueOnWindow(null, name);
            if (v == DynamicObject.METHOD_MARK) {
                return new Method(this, null, name);
            }
            return v != DynamicObject.NOT_FOUND ? toScript(v) : super.get(name, start);
        }

        public boolean has(String name, Scriptable start) {
            return pilot.getDynamicValueOnWindow(null, name) != DynamicObject.NOT_FOUND
                    || super.has(name, start);
        }

        public void put(String name, Scriptable start, Object value) {
            if (pilot.setDynamicValueOnWindow(null, name, ENV.toNative(value), ENV) == 0) {
                super.put(name, start, value);
            }
        }

        /** The script value of a value from the pilot or a DynamicObject. */
        Object toScript(Object v) {
            if (v == DynamicObject.VOID_MARK || v == DynamicObject.NOT_FOUND) {
                return Undefined.instance;
            }
            if (v instanceof DynamicObject) {
                synchronized (wrappers) {
                    Object w = wrappers.get(v);
                    if (w == null) {
                        w = new Dynamic(this, (DynamicObject)v);
                        wrappers.put(v, w);
                    }
                    return w;
                }
            }
            if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                    || v instanceof Scriptable) {
                return v;
            }
            return Context.javaToJS(v, this);
        }
    }

    /** A DynamicObject as scripts see it. */
    static class Dynamic extends ScriptableObject implements Wrapper {
        private final Window window;
        private final DynamicObject obj;
        private Scriptable java;

        Dynamic(Window window, DynamicObject obj) {
            super(window, ScriptableObject.getObjectPrototype(window));
            this.window = window;
            this.obj = obj;
            Object target = obj.javaReflectionTarget();
            if (target != null) {
                java = (Scriptable)Context.javaToJS(target, window);
            }
        }

        public Object unwrap() {
            return obj;
        }

        public String getClassName() {
            return "Object";
        }

        public Object getDefaultValue(Class hint) {
            return hint == Number.class || hint == Boolean.class ? super.getDefaultValue(hint) : obj.toString();
        }

        public Object get(String name, Scriptable start) {
            Object v = obj.getDynamicValue(name);
            if (v == DynamicObject.METHOD_MARK) {
                return new Method(window, obj, name);
            }
            if (v != DynamicObject.NOT_FOUND) {
                return window.toScript(v);
            }
            if (!super.has(name, start) && java != null && java.has(name, java)) {
                return java.get(name, java);
            }
            return super.get(name, start);
        }

        public Object get(int index, Scriptable start) {
            return get(String.valueOf(index), start);
        }

        public boolean has(String name, Scriptable start) {
            return obj.getDynamicValue(name) != DynamicObject.NOT_FOUND || super.has(name, start)
                    || java != null && java.has(name, java);
        }

        public boolean has(int index, Scriptable start) {
            return has(String.valueOf(index), start);
        }

        public void put(String name, Scriptable start, Object value) {
            if (obj.setDynamicValue(name, ENV.toNative(value), ENV) != 0) {
                return;
            }
            if (!super.has(name, start) && java != null && java.has(name, java)) {
                java.put(name, java, value);
            } else {
                super.put(name, start, value);
            }
        }

        public void put(int index, Scriptable start, Object value) {
            put(String.valueOf(index), start, value);
        }
    }

    /** A method of a DynamicObject, or of the window when obj is null. */
    static class Method extends BaseFunction {
        private final Window window;
        private final DynamicObject obj;
        private final String name;

        Method(Window window, DynamicObject obj, String name) {
            super(window, ScriptableObject.getFunctionPrototype(window));
            this.window = window;
            this.obj = obj;
            this.name = name;
        }

        public String getFunctionName() {
            return name;
        }

        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] a = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                a[i] = ENV.toNative(args[i]);
            }
            Object r = obj == null ? window.pilot.execDynamicMethodOnWindow(null, name, a, ENV)
                    : obj.execDynamicMethod(name, a, ENV);
            return window.toScript(r);
        }

        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            Object r = call(cx, scope, null, args);
            if (!(r instanceof Scriptable)) {
                throw Context.reportRuntimeError(name + " is not a constructor");
            }
            return (Scriptable)r;
        }
    }
}

/*
 * Base for script-visible objects. A scripter asks getDynamicValue for a member and calls
 * execDynamicMethod when it gets METHOD_MARK back. It tells "no member" apart from a null value by
 * comparing identity with NOT_FOUND. Every default here answers "not a member", so subclasses only
 * add names.
 */
package ice.storm;

/**
 * Object whose members a Scripter reaches by name. Subclasses answer the names they know and
 * hand the others to super.
 */
public abstract class DynamicObject {
    /** Returned when a name is not a member. */
    public static final Object NOT_FOUND = new Object();

    /** Returned by getDynamicValue when the name is a method, to be called with execDynamicMethod. */
    public static final Object METHOD_MARK = new Object();

    /** Returned by execDynamicMethod for a method that gives no value. */
    public static final Object VOID_MARK = new Object();

    /** Value of the member name, NOT_FOUND when there is none. */
    public Object getDynamicValue(String name) {
        return NOT_FOUND;
    }

    /** Sets a member: 1 when set, 2 when refused, 0 when it is not a member. */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        return 0;
    }

    /** Calls the method name, NOT_FOUND when there is none. */
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        return NOT_FOUND;
    }

    /** The object whose Java members a script may see, or null to hide them. */
    public Object javaReflectionTarget() {
        // By default the object itself is exposed.
        return this;
    }
}

/*
 * Converts script values to Java strings, booleans and numbers, and keeps a small table of fields
 * for each thread. Every conversion first passes the value through toNative, which an engine's
 * subclass can override. toLong, toInt and toShort all build on toNumber, so its rules for null,
 * booleans and strings carry through to them. Each thread's table is reached only through its own
 * ThreadLocal slot, so threads never see each other's fields.
 */
package ice.storm;

import java.util.Hashtable;

/**
 * The environment a script call runs in: value conversions for the calling engine, and fields
 * kept per thread.
 */
public class DynEnv {
    /**
     * Holds a Hashtable for each thread, or nothing until that thread first stores a non-null
     * value.
     */
    private static final ThreadLocal context = new ThreadLocal();

    /** Stores value under key for the current thread; null removes it. Returns the old value. */
    public static Object setContextField(Object key, Object value) {
        Hashtable fields = (Hashtable)context.get();
        // Removing a field that was never stored returns null without creating a table.
        if (fields == null) {
            if (value == null) {
                return null;
            }
            fields = new Hashtable();
            context.set(fields);
        }
        // Hashtable put and remove both return the previous value, and that is what the caller
        // gets back; a null key throws from Hashtable.
        return value == null ? fields.remove(key) : fields.put(key, value);
    }

    /** The current thread's value under key, or null. */
    public static Object getContextFieldOrNull(Object key) {
        Hashtable fields = (Hashtable)context.get();
        return fields == null ? null : fields.get(key);
    }

    public static Object wrapInt(int i) {
        return new Integer(i);
    }

    public static Object wrapLong(long l) {
        return new Long(l);
    }

    /** Unwraps a value of the script engine into a plain Java object. */
    public Object toNative(Object value) {
        return value;
    }

    public String toStr(Object value) {
        value = toNative(value);
        if (value == null) {
            return "null";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number)value).doubleValue();
            // Whole numbers print without a fraction: 3.0 gives "3" and -0.0 gives "0", while 2.5
            // and NaN fall through to toString.
            if (d == (long)d) {
                return Long.toString((long)d);
            }
        }
        return value.toString();
    }

    public boolean toBoolean(Object value) {
        value = toNative(value);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            // NaN counts as false, like zero.
            return d != 0 && !Double.isNaN(d);
        }
        if (value instanceof String) {
            return ((String)value).length() != 0;
        }
        return true;
    }

    public double toNumber(Object value) {
        value = toNative(value);
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        if (value == null) {
            return 0;
        }
        try {
            String s = value.toString().trim();
            // Blank and whitespace-only strings give 0; text that Double.parseDouble rejects, such
            // as "12px", gives NaN.
            return s.length() == 0 ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public long toLong(Object value) {
        double d = toNumber(value);
        // NaN gives 0; other values truncate toward zero, so -2.7 gives -2.
        return Double.isNaN(d) ? 0 : (long)d;
    }

    public int toInt(Object value) {
        // The long is narrowed by keeping its low 32 bits, so 4294967301 gives 5.
        return (int)toLong(value);
    }

    public short toShort(Object value) {
        // Keeps the low 16 bits, so 65537 gives 1.
        return (short)toLong(value);
    }
}

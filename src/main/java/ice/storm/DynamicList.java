/*
 * Gives scripts access to an indexed, named list. Property lookups try length, then the three
 * method names, then numeric indexes, then item names, in that order. Calls to item, namedItem and
 * tags convert their first argument through the DynEnv and pass it to hooks that subclasses
 * override.
 */
package ice.storm;

/**
 * Script view of a list: list[n], length, item(n), namedItem(name) and tags(name).
 */
public abstract class DynamicList extends DynamicObject {
    public DynamicList() {
    }

    public abstract int getLength();

    protected Object script_item(int index) {
        return null;
    }

    protected Object script_namedItem(String name) {
        return null;
    }

    protected Object script_tags(String tagName) {
        return null;
    }

    public Object getDynamicValue(String name) {
        if (name.equals("length")) {
            return DynEnv.wrapInt(getLength());
        }
        // These names win over a named item of the same name, which is then never looked up.
        if (name.equals("item") || name.equals("namedItem") || name.equals("tags")) {
            return METHOD_MARK;
        }
        // A name starting with a digit is always treated as an index. "2" calls script_item(2),
        // while "2a" or a number too large for int gives NOT_FOUND without trying named items.
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            try {
                return script_item(Integer.parseInt(name));
            } catch (NumberFormatException e) {
                return NOT_FOUND;
            }
        }
        Object item = script_namedItem(name);
        return item != null ? item : super.getDynamicValue(name);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        // A missing first argument is null, which toInt turns into 0 and toStr into "null".
        Object arg = args != null && args.length > 0 ? args[0] : null;
        if (name.equals("item")) {
            return script_item(env.toInt(arg));
        }
        if (name.equals("namedItem")) {
            return script_namedItem(env.toStr(arg));
        }
        if (name.equals("tags")) {
            return script_tags(env.toStr(arg));
        }
        return super.execDynamicMethod(name, args, env);
    }
}

/*
 * Loads classes through URLClassLoader, keeps its first URL as the code base, and marks itself as
 * the current context while a class is defined.
 */
package ice.storm;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads foreign code, applets and scripters, from its code base. SecurityManager_jdk11 knows
 * such code by this loader and lets it connect only to its code base.
 */
public class URLClassLoader_jdk11 extends URLClassLoader {
    private final URL codeBase;

    public URLClassLoader_jdk11(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        // The first URL is the code base; with no URLs there is none, and getSecurityContext
        // returns null.
        codeBase = urls.length > 0 ? urls[0] : null;
    }

    /** Reads the class from the code base for the foreign code that asks for it. */
    protected Class findClass(String name) throws ClassNotFoundException {
        // The context is set to this loader for the lookup and restored in finally, so it is reset
        // even when the class is not found.
        Object old = DynEnv.setContextField(StormBase.contextKey, this);
        try {
            return super.findClass(name);
        } finally {
            DynEnv.setContextField(StormBase.contextKey, old);
        }
    }

    /** The code base URL. */
    public Object getSecurityContext() {
        return codeBase;
    }
}

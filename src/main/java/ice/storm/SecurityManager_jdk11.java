/*
 * Enforces a sandbox in which each check looks at the call stack for foreign code, meaning a class
 * whose loader is not the bootstrap loader, not the system loader's parent and not of the same
 * class as this manager's loader. isTrusted combines the stack depth from classLoaderDepth with a
 * context field looked up through DynEnv, and most checks refuse the operation when it returns
 * false. Foreign code may open network connections only to the host of the URL that its
 * URLClassLoader_jdk11 gives as its security context. Checks this class does not name are granted,
 * except replacing the manager.
 */
package ice.storm;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class SecurityManager_jdk11 extends SecurityManager {
    /**
     * Classes whose loader is an instance of this class count as local. It stays null when this
     * manager has no loader, and then only bootstrap and jdkLoader classes count as local.
     */
    private Class loaderClass;
    private ClassLoader jdkLoader;

    /**
     * Uses the loader of the most recent foreign frame, so the context belongs to the innermost
     * foreign caller. It is null when there is no foreign frame or when that loader is not a
     * URLClassLoader_jdk11.
     */
    public Object getSecurityContext() {
	ClassLoader loader = currentClassLoader();
	if(loader instanceof URLClassLoader_jdk11)
	    return ((URLClassLoader_jdk11) loader).getSecurityContext();
	return null;
    }
    /**
     * Trusted when no foreign or ScriptRuntime frame is on the stack (depth -1), or when a context
     * field is set under StormBase.contextKey, which grants trust whatever the stack holds.
     */
    private boolean isTrusted() {
	if( classLoaderDepth() == -1 )
	    return true;
        else if( DynEnv.getContextFieldOrNull(StormBase.contextKey) != null )
	    return true;
	else
	    getSecurityContext();
        return false;
    }


    public SecurityManager_jdk11() {
        ClassLoader stormLoader = getClass().getClassLoader();
        if (stormLoader != null)
            loaderClass = stormLoader.getClass();
        // Later JDKs load some of their own classes through the parent of the system loader:
        // they are not foreign.
        jdkLoader = ClassLoader.getSystemClassLoader().getParent();
        // The classes that checkPackageAccess and checkPermission use are looked up now: once
        // this is installed, looking one up during a check would ask for that check again.
        DynEnv.getContextFieldOrNull(StormBase.contextKey);
        // This goes through isTrusted, so constructing this manager with foreign code on the stack
        // and no context field set throws SecurityException.
        checkPermission(new RuntimePermission("setSecurityManager"));
        Boolean.getBoolean("package.restrict.access." + loaderClass);
    }

    public synchronized void checkCreateClassLoader() {
        // Index 0 of getClassContext is classLoaderDepth and index 1 is this method, so depth 2
        // means the first foreign or ScriptRuntime frame is at index 3. At any other depth,
        // including -1, creation is allowed without the trust test.
        if( classLoaderDepth() != 2 )
            return;
        if( !isTrusted() )
            throw new SecurityException("classloader");
    }

    public synchronized void checkAccess(Thread g) { }

    public synchronized void checkAccess(ThreadGroup g) { }

    public synchronized void checkExit(int status) {
	if( !isTrusted() )
	throw new SecurityException("exit " + String.valueOf(status));
    }

    public synchronized void checkExec(String cmd) {
	System.out.println("Checking " + cmd);
	if( !isTrusted() )
	    throw new SecurityException("exec " + cmd);
    }

    public synchronized void checkLink(String lib) {
        // Depths 2 and 3 are refused without consulting isTrusted, so a set context field does not
        // allow linking; foreign frames deeper than that may link.
        switch( classLoaderDepth() ) {
        case 2:
        case 3:
             throw new SecurityException("link " + lib);
        default:
             return;
        }
    }

    public synchronized void checkPropertiesAccess() {
        // Only depth 2 is refused, and a set context field does not change that.
        if( classLoaderDepth() == 2 )
            throw new SecurityException("properties");
    }

    public synchronized void checkPropertyAccess(String key) {
	if(isTrusted())
	    return;
        boolean hit;
	hit = false;
	// Only these five keys are refused to untrusted code, and any other property may be read. A
	// null key throws NullPointerException here.
	hit |= key.equals("java.home");
	hit |= key.equals("java.class.path");
	hit |= key.equals("user.name");
	hit |= key.equals("user.home");
	hit |= key.equals("user.dir");
	if(hit)
	    throw new SecurityException("properties attempt to access "+key);
    }

    public synchronized void checkRead(String file) {
        if (!isTrusted())
             throw new SecurityException("file.read " + file);
    }
    public synchronized void checkRead(String file, Object context) {
        if (!isTrusted())
             throw new SecurityException("file.read " + file);
    }

    public synchronized void checkWrite(String file) {
	if( !isTrusted() )
	throw new SecurityException("file.write " + file);
    }

    public void checkDelete(String file) { 
	if( !isTrusted() )
	    throw new SecurityException("file.delete " + file);
    }

    public synchronized void checkRead(FileDescriptor fd) {
        // && binds tighter than ||, so an invalid descriptor is refused even to trusted code. A
        // valid one is refused only when the caller is untrusted and no SocketInputStream frame is
        // on the stack.
        if( !isTrusted()  && !inClass("java.net.SocketInputStream") || !fd.valid())
            throw new SecurityException("fd.read");
    }

    public synchronized void checkWrite(FileDescriptor fd) {
        if( !isTrusted()  && !inClass("java.net.SocketOutputStream") || !fd.valid())
            throw new SecurityException("fd.write");
    }

    public synchronized void checkListen(int port) {
	if( !isTrusted() )
	    throw new SecurityException("socket.listen " + String.valueOf(port));
    }

    public synchronized void checkAccept(String host, int port) {
	if( !isTrusted() )
	    throw new SecurityException("socket.accept " + host + ":" + String.valueOf(port));
    }
    public  void checkMulticast(java.net.InetAddress maddr) {
	if( !isTrusted() )
	throw new SecurityException("checkmulticast");
    }
    public void checkMulticast(java.net.InetAddress maddr, byte haddrs) {
	if( !isTrusted() )
	    throw new SecurityException("checkmulticast");
    }


    public synchronized void checkConnect(String host, int port) {
        // The JDK made no check for the hosts the manager looks up itself, while inCheck is set.
        if (inCheck)
            return;
        if (!isTrusted()) {
       	    // Untrusted code may connect only to the host of its loader's URL context; with no URL
       	    // context it is refused outright.
       	    Object context = getSecurityContext();
	    if(context == null || !(context instanceof URL))
		throw new SecurityException("checkConnect To " + host + ":" + port);
	    URL cu = (URL)context;
    	    checkConnect(cu.getHost(), host);
	}
    }

    public void checkConnect(String host, int port, Object context) {
         // The stack check runs first. Then, even for trusted code, the host must match the host
         // of the given URL context, and a context of any other type is refused.
         checkConnect( host, port);

        if( context != null ) {
            if( context instanceof URL ) {
                URL url = (URL) context;
                checkConnect(url.getHost(), host);
            } else {
                throw new SecurityException("checkConnect (unknown context). To " + host);
            }
        }
    }
    private synchronized void checkConnect(String checkhost, String host)
    { 
	// get the ipaddresses for this.url and host
	// and test to ensure they're the same.
	try {
	    // Set before any lookup and reset in finally, so the guard in the two-argument
	    // checkConnect covers only the lookups below and never outlasts this call.
	    inCheck = true;
	    if( checkhost.equals(host) )
		return;
	    if( host.length() <= 0 )
		return;
	    // Different names pass when they resolve to equal addresses, such as a host name and its
	    // own numeric address string. Equal names and an empty host pass without any lookup.
	    InetAddress urlAddr = InetAddress.getByName(host);
	    InetAddress localAddr = InetAddress.getByName(checkhost);
	    if( localAddr.equals(urlAddr) )
		return;

	    throw new SecurityException("checkConnect To " + host + " From " + checkhost + "\n" +
					"URL = " + getSecurityContext());
	} catch (UnknownHostException e) {
	    // the names differ and could not be resolved: assume untrusted
	    throw new SecurityException("checkConnect To " + host + " From " + checkhost);
	} finally {
	    inCheck = false;
	}
    }
    public synchronized boolean checkTopLevelWindow(Object window) {
        // Returns false instead of throwing, and a ScriptRuntime frame anywhere on the stack
        // grants the window to untrusted code.
        if (!isTrusted() && !inClass("org.mozilla.javascript.ScriptRuntime"))
           return false;
        return true;
    }
    public synchronized void checkPackageAccess(String pkg) {
	if(isTrusted())
	    return;
	boolean block=false;
	// Tests each prefix ending before a dot. For a.b.c it reads package.restrict.access.a, then
	// package.restrict.access.a.b. The full name and a dotless name are never tested, so a
	// property set to true blocks every package below that prefix.
	for(int pos=pkg.indexOf('.'); pos>0; pos = pkg.indexOf('.',pos+1)) {
	    String patom = pkg.substring(0, pos);
	    if(Boolean.getBoolean("package.restrict.access."+patom)) {
		block=true;
		break;
	    }
	}
	if(block) {
            throw new SecurityException("checkpackageaccess " + pkg);
	}
    }

    public synchronized void checkPackageDefinition(String pkg) {
	if(isTrusted())
	    return;
	boolean block=false;
	// Same prefix walk as checkPackageAccess, reading the package.restrict.definition properties
	// instead.
	for(int pos=pkg.indexOf('.'); pos>0; pos=pkg.indexOf('.', pos+1)) {
	    String patom = pkg.substring(0,pos);
	    if(Boolean.getBoolean("package.restrict.definition."+patom)) {
		block=true;
		break;
	    }
	}
	if(block) {
            throw new SecurityException("checkpackagedefinition " + pkg);
	}
    }


    public synchronized void checkSetFactory() {
        if( classLoaderDepth() != 2 )
            return;
        if( !isTrusted() )
            throw new SecurityException("cannotsetfactory");
    }

    public void checkPrintJobAccess() {
        if( !isTrusted() )
            throw new SecurityException("getPrintJob");
    }

    public void checkSystemClipboardAccess() {
	if(!isTrusted())
	    throw new SecurityException("checksystemclipboardaccess");
    }
    public void checkAwtEventQueueAccess() {
	if(!isTrusted())
	    throw new SecurityException("checkawteventqueueaccess");
    }

    public void checkMemberAccess(Class clazz, int which) {
	// Public members are open to everyone. Other members are open when no foreign frame is on the
	// stack, or when the most recent foreign loader is the one that loaded clazz.
	if(which == java.lang.reflect.Member.PUBLIC)
	    return;
	ClassLoader thisloader=currentClassLoader();
	if(thisloader == null || thisloader == clazz.getClassLoader())
	    return;
	throw new SecurityException("checkmemberaccess");
    }
    public void checkSecurityAccess(String target) {
	if(isTrusted())
	    return;
	throw new SecurityException("checksecurityaccess "+target);
    }

    /*
     * The JDK this manager was written for had no checkPermission: the checks above are its
     * whole policy and grant what they don't name. Replacing the manager, which that JDK refused
     * to everyone once one was set, stays refused to foreign code.
     */
    public void checkPermission(java.security.Permission perm) {
        if (perm instanceof RuntimePermission && perm.getName().equals("setSecurityManager")
            && !isTrusted())
            throw new SecurityException("setsecuritymanager");
    }

    public void checkPermission(java.security.Permission perm, Object context) {
        checkPermission(perm);
    }

    /*
     * JDK 1.1 members of SecurityManager that later JDKs dropped; these take their place, over
     * the same stack as classLoaderDepth.
     */
    protected boolean inCheck;

    /** The loader of the most recent frame whose class is foreign, or null. */
    protected ClassLoader currentClassLoader() {
        // Scans outward from index 0, the innermost frame, so the first match is the most recent
        // foreign class. Unlike classLoaderDepth, it does not count ScriptRuntime.
        Class[] cllist = getClassContext();
        for (int i = 0; i < cllist.length; i++) {
            ClassLoader cl = cllist[i].getClassLoader();
            if (cl != null && cl != jdkLoader && cl.getClass() != loaderClass)
                return cl;
        }
        return null;
    }

    /** Whether a method of the class named name is on the stack. */
    protected boolean inClass(String name) {
        Class[] cllist = getClassContext();
        for (int i = 0; i < cllist.length; i++) {
            // Matches by name alone, so a class of that name from any loader counts.
            if (cllist[i].getName().equals(name))
                return true;
        }
        return false;
    }

    protected boolean inClassLoader() {
        return currentClassLoader() != null;
    }

    public int classLoaderDepth() {
        Class[] cllist = getClassContext();
       /* Returns the depth just above the first frame that is either
        * ScriptRuntime or a class from a foreign class loader, or -1
        * if there is none.
        */
	for(int i=0;i< cllist.length;i++) {
		Class clz = cllist[i];
		ClassLoader		cl = clz.getClassLoader();
		String			name = clz.getName();
		// ScriptRuntime is tested before its loader, so it counts as foreign even when loaded
		// locally; a first match at index 3 returns 2.
		if( name.equals("org.mozilla.javascript.ScriptRuntime")) {
			return i-1;
		}
		if(cl != null && cl != jdkLoader && cl.getClass() != loaderClass) {
			return i-1;
		}
	}
	return -1;
    }
}

/*
 * Connects one APPLET element to a live applet object. The constructor builds a class loader over
 * the code base and the archive URLs, creates the applet and wraps it in a container from the
 * factory. A one-shot listener on that container starts a thread that runs init and start. The
 * same object serves as the applet's stub and its context: parameters come from the element's
 * children, while documents, status messages and sibling applets are reached through the pilot and
 * the element's document. The flags inited, active and disposed, guarded by the synchronized run
 * and dispose, keep init, start, stop and destroy in order whichever of those two methods runs
 * first.
 */
package ice.pilots.html4;

import ice.storm.PilotContext;
import ice.storm.URLClassLoader_jdk11;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

/**
 * Runs the applet of an APPLET element: loads the class named by code from the code base and
 * the archives, gives the applet this stub and context, and puts it into the page in an embedded
 * container that sits at the element's box. The applet's own thread calls init and start once
 * the container is first shown; dispose, when the page goes, calls stop and destroy.
 */
class AppletObjectPainter implements ObjectPainter, EmbeddedObject, AppletStub, AppletContext,
                                     Runnable {
    private DAppletElement element;
    private ThePilot pilot;
    private URL documentBase;
    private URL codeBase;
    private Applet applet;
    private Container container;
    private ObjectBox box;
    /**
     * These are -1 when the attribute is missing or not a number, and setSize replaces them with
     * whatever size it is given.
     */
    private int width, height;
    /**
     * inited is set before init runs and active only after start returns, so dispose knows which
     * of stop and destroy are owed; disposed stops a late run from starting the applet at all.
     */
    private boolean inited, active, disposed;

    /** A class that can't be loaded or made leaves no applet, and a message in the status line. */
    AppletObjectPainter(DAppletElement element, DDocument doc, ThePilot pilot,
                        ComponentFactory factory) {
        this.element = element;
        this.pilot = pilot;
        // toInt turns a null attribute into -1 as well, because the NullPointerException from trim
        // is caught with the parse errors.
        width = toInt(element.getAttribute(119));
        height = toInt(element.getAttribute(45));
        // The document base is read once, when the painter is made, and is not updated afterwards.
        documentBase = pilot.getCurrentLocationURL();
        String code = element.getAttribute(24);
        try {
            String cb = element.getAttribute(25);
            // A trailing slash is added so that relative archive names resolve inside the code
            // base rather than beside it. For example, "classes" becomes "classes/", and then
            // "a.jar" resolves to "classes/a.jar". With no attribute, "./" gives the document's
            // own directory.
            codeBase = doc.resolveURL(cb == null ? "./" : cb.endsWith("/") ? cb : cb + "/");
            Vector urls = new Vector();
            // The code base is the first entry of the search path, followed by the archives in the
            // order they are listed.
            urls.addElement(codeBase);
            String archive = element.getAttribute(9);
            if (archive != null) {
                // Commas, spaces or both separate archive names; StringTokenizer skips runs of
                // delimiters, so no empty name is ever resolved.
                for (StringTokenizer st = new StringTokenizer(archive, ", "); st.hasMoreTokens();) {
                    urls.addElement(new URL(codeBase, st.nextToken()));
                }
            }
            URL[] path = new URL[urls.size()];
            urls.copyInto(path);
            ClassLoader loader = new URLClassLoader_jdk11(path, getClass().getClassLoader());
            // For example, "pkg/Main.class" loses its six-character suffix and its slashes become
            // dots, giving "pkg.Main". A missing code attribute throws here, and the catch reports
            // it.
            String name = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
            // A class without a usable no-argument constructor, or one that is not an Applet,
            // throws here and lands in the catch below.
            applet = (Applet)loader.loadClass(name.replace('/', '.')).newInstance();
            // The stub is set before the applet is placed anywhere, so that getParameter,
            // getCodeBase and the context already work inside init.
            applet.setStub(this);
            element.setApplet(applet);
            // Hidden until started, so that it paints only after init.
            applet.setVisible(false);
            container = factory.createEmbeddedContainer(this, applet);
            // A size is applied only when both sides are at least one pixel; otherwise the
            // container keeps the size the factory gave it until setSize is called.
            if (width > 0 && height > 0) {
                container.setSize(width, height);
            }
            container.addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent e) {
                    // The listener removes itself, so the start thread is created once even if the
                    // container is hidden and shown again.
                    container.removeComponentListener(this);
                    String name = "applet " + applet.getClass().getName();
                    new Thread(AppletObjectPainter.this, name).start();
                }
            });
        } catch (Throwable e) {
            // Every failure, errors included, ends here instead of propagating out of the
            // constructor, so the page still lays out without the applet.
            applet = null;
            showStatus("applet " + code + ": " + e);
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** On the applet's thread: init and start, unless the page went first. */
    public synchronized void run() {
        // If dispose won the lock first, the applet is never inited or started.
        if (disposed) {
            return;
        }
        try {
            // This is set before init, so dispose still calls destroy when init throws part-way.
            inited = true;
            applet.init();
            applet.start();
            active = true;
            applet.setVisible(true);
            container.validate();
        } catch (Throwable e) {
            // When init or start throws, active stays false, so dispose skips stop but still calls
            // destroy.
            showStatus("applet " + applet.getClass().getName() + ": " + e);
        }
    }

    /** The page goes: stops and destroys the applet and takes its container out of the page. */
    public synchronized void dispose() {
        // A second call returns at once, so stop and destroy run at most once.
        if (disposed) {
            return;
        }
        disposed = true;
        // Stop always precedes destroy, and each runs only if its counterpart, start or init, was
        // reached; anything the applet throws is ignored, so the container is still removed.
        try {
            if (active) {
                active = false;
                applet.stop();
            }
            if (inited) {
                applet.destroy();
            }
        } catch (Throwable e) {
        }
        if (container != null && container.getParent() != null) {
            container.getParent().remove(container);
        }
        // With pilot null, later showStatus and showDocument calls from the applet do nothing.
        pilot = null;
    }

    // ObjectPainter and EmbeddedObject

    public void setBox(ObjectBox box) {
        this.box = box;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        if (container != null) {
            container.setSize(w, h);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    /** The container shows the applet; while it is hidden, a grey border marks the place. */
    public void draw(Graphics g) {
        // Nothing is drawn while the container is showing, because the applet paints that area
        // itself.
        if (container != null && container.isVisible()) {
            return;
        }
        g.setColor(Color.lightGray);
        g.drawRect(0, 0, width - 1, height - 1);
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /** The value of the element's PARAM child of that name, in any case; null if none. */
    public String getParameter(String name) {
        // Only direct children are searched, and the first match wins, so a repeated name yields
        // the earlier PARAM's value.
        for (DNode n = element.getFirstDChild(); n != null; n = n.next) {
            if (n.elementType == 65 && name.equalsIgnoreCase(((DElement)n).getAttribute(63))) {
                return ((DElement)n).getAttribute(114);
            }
        }
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /** The element's width and height keep the applet's size in the page. */
    public void appletResize(int w, int h) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /** The running applet of the page's APPLET element with that name, or null. */
    public Applet getApplet(String name) {
        // Every APPLET element of the document is searched, this one included. Names are compared
        // case-sensitively, unlike getParameter, and elements without a loaded applet are skipped.
        NodeList list = element.doc.getElementsByTagName("applet");
        for (int i = 0; i < list.getLength(); i++) {
            DAppletElement e = (DAppletElement)list.item(i);
            if (e.getApplet() != null && name.equals(e.getAttribute(63))) {
                return e.getApplet();
            }
        }
        return null;
    }

    public Enumeration getApplets() {
        Vector applets = new Vector();
        // Applets are listed in document order, leaving out the elements whose applet failed to
        // load.
        NodeList list = element.doc.getElementsByTagName("applet");
        for (int i = 0; i < list.getLength(); i++) {
            Applet a = ((DAppletElement)list.item(i)).getApplet();
            if (a != null) {
                applets.addElement(a);
            }
        }
        return applets.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /** Loads url into target ("_self", "_parent", "_top", "_blank" or a name). */
    public void showDocument(URL url, String target) {
        // After dispose the pilot is null, so navigation requests from a stopping applet are
        // dropped.
        PilotContext context = pilot != null ? pilot.getPilotContext() : null;
        if (context != null) {
            context.renderContent(url.toExternalForm(), null, target);
        }
    }

    public void showStatus(String status) {
        if (pilot != null) {
            pilot.firePropertyChange("statusLine", null, status);
        }
    }

    /** Streams are not kept between applets. */
    public void setStream(String key, InputStream stream) throws IOException {
        throw new IOException("streams are not kept");
    }

    /**
     * This matches setStream, which refuses every stream, so no key ever has a stream.
     */
    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return Collections.EMPTY_LIST.iterator();
    }
}

/*
 * Keeps one painter per element in a table and creates it on first request from the element type.
 * Image painters each get a Watch observer that lowers the count of loading images once the image
 * finishes, fails or shows a frame. clear starts a new page: it bumps the page number so observers
 * of the old page stop counting, and disposes all painters. Counting runs from the start, but
 * reports wait until resumeAll sets ready; it then sends the current count, and each later
 * finished image sends the new one.
 */
package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The painters of a document's images, form controls and applets, one per element, kept across
 * layouts. Once the page is ready it tells the pilot's listeners how many of its images still
 * load ("outstandingImages"), down to "0".
 */
class ObjectPool {
    private DDocument doc;
    private ComponentFactory factory;
    ThePilot pilot;
    /**
     * Keys are elements and values are their painters; an entry stays until clear.
     */
    private final Hashtable painters = new Hashtable();
    /** Images of the page still loading; whether the page is ready; the page's number. */
    private int outstanding;
    private boolean ready;
    /**
     * Bumped by clear; each Watch remembers the page it was made on.
     */
    private int page;

    ObjectPool(DDocument doc, ComponentFactory factory, ThePilot pilot) {
        this.doc = doc;
        this.factory = factory;
        this.pilot = pilot;
    }

    /**
     * The painter of element: an image for IMG and INPUT type=image, a control for the other form
     * elements, the applet of an APPLET once its end tag is read; null for others.
     */
    synchronized ObjectPainter getPainter(DElement element) {
        ObjectPainter painter = (ObjectPainter)painters.get(element);
        // Only non-null painters are cached (see the put below), so an APPLET asked for before it
        // is loaded gets its painter on a later call.
        if (painter != null) {
            return painter;
        }
        int type = element.elementType;
        if (type == 46 || (type == 47 && "image".equals(((DInputElement)element).getType()))) {
            URL url = doc.resolveURL(element.getAttribute(102));
            // Without a resolvable URL the painter gets a null image and is never counted as
            // loading.
            Image image = url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
            painter = new ImageObjectPainter(image);
            if (image != null) {
                watch(image);
            }
        } else if ((type == 47 || type == 71 || type == 82) && factory != null) {
            try {
                painter = factory.createFormControl(element);
            } catch (java.awt.HeadlessException e) {
                // With no display the element gets no control, and the next call tries again.
                painter = null;
            }
        } else if (type == 5 && factory != null && ((DAppletElement)element).isLoaded()) {
            painter = new AppletObjectPainter((DAppletElement)element, doc, pilot, factory);
        }
        if (painter != null) {
            painters.put(element, painter);
        }
        return painter;
    }

    /** Counts image as loading until it is complete, has a frame or fails. */
    private void watch(Image image) {
        // Counted before prepareImage, so an update that arrives from the loading thread finds the
        // image already counted.
        outstanding++;
        Watch w = new Watch();
        // true means the image is already complete and no update will follow, so the finishing
        // path runs here directly.
        if (Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, w)) {
            w.imageUpdate(image, ImageObserver.ALLBITS, 0, 0, 0, 0);
        }
    }

    private class Watch implements ImageObserver {
        private final int watched = page;
        private boolean done;

        public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
            // Returning true keeps the observer registered until one of these final flags arrives.
            if ((flags & (ALLBITS | FRAMEBITS | ERROR | ABORT)) == 0) {
                return true;
            }
            int n;
            synchronized (ObjectPool.this) {
                // done makes each image count down only once, even when a frame update is followed
                // by ALLBITS; an image of an earlier page leaves the new count alone.
                if (done || watched != page) {
                    return false;
                }
                done = true;
                n = --outstanding;
                // Before the page is ready the count drops silently; resumeAll reports the total
                // later. Example: of 3 images one finishes early, resumeAll reports "2", then the
                // others report "1" and "0".
                if (!ready) {
                    return false;
                }
            }
            // Fired outside the lock, so listeners do not run while holding the pool's monitor.
            reportImages(n);
            return false;
        }
    }

    private void reportImages(int n) {
        if (pilot != null) {
            pilot.firePropertyChange("outstandingImages", null, String.valueOf(n));
        }
    }

    /** Disposes all painters. */
    synchronized void clear() {
        // Bumping the page first stops any Watch still in flight from counting against the new
        // page.
        page++;
        outstanding = 0;
        ready = false;
        for (Enumeration e = painters.elements(); e.hasMoreElements();) {
            ((ObjectPainter)e.nextElement()).dispose();
        }
        painters.clear();
    }

    /** Stops loading the images. */
    synchronized void stopAll() {
        for (Enumeration e = painters.elements(); e.hasMoreElements();) {
            Object painter = e.nextElement();
            if (painter instanceof ImageObjectPainter) {
                ((ImageObjectPainter)painter).stop();
            }
        }
    }

    /** The page is ready: images that were stopped load again; the images loading are told. */
    void resumeAll() {
        int n;
        synchronized (this) {
            ready = true;
            for (Enumeration e = painters.elements(); e.hasMoreElements();) {
                Object painter = e.nextElement();
                if (painter instanceof ImageObjectPainter) {
                    ((ImageObjectPainter)painter).resume();
                }
            }
            // Read under the lock, then reported outside it.
            n = outstanding;
        }
        reportImages(n);
    }
}

package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The painters of a document's images, form controls and applets, one per element, kept across
 * layouts.
 */
class ObjectPool {
    private DDocument doc;
    private ComponentFactory factory;
    ThePilot pilot;
    private final Hashtable painters = new Hashtable();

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
        if (painter != null) {
            return painter;
        }
        int type = element.elementType;
        if (type == 46 || (type == 47 && "image".equals(((DInputElement)element).getType()))) {
            URL url = doc.resolveURL(element.getAttribute(102));
            Image image = url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
            painter = new ImageObjectPainter(image);
        } else if ((type == 47 || type == 71 || type == 82) && factory != null) {
            try {
                painter = factory.createFormControl(element);
            } catch (java.awt.HeadlessException e) {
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

    /** Disposes all painters. */
    synchronized void clear() {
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

    /** The page is ready: images that were stopped load again. */
    synchronized void resumeAll() {
        for (Enumeration e = painters.elements(); e.hasMoreElements();) {
            Object painter = e.nextElement();
            if (painter instanceof ImageObjectPainter) {
                ((ImageObjectPainter)painter).resume();
            }
        }
    }
}

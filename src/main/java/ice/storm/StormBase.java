package ice.storm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Vector;

/**
 * Loads content into named viewports through pilots, keeps their history and hands scripts to
 * scripters.
 */
public class StormBase {
    /** Key of the per-thread field that marks code acting for the engine as trusted. */
    public static final Object contextKey = new Object();

    private final DefaultFactory factory;
    private final HistoryManager historyManager;
    private final Vector listeners = new Vector();
    private final Vector topLevel = new Vector();
    private Viewport activeViewport;
    private int blankCount;
    boolean exitOnLastClose;

    public StormBase(DefaultFactory factory) {
        this.factory = factory;
        historyManager = factory.createHistoryManager(this);
        addPropertyChangeListener(historyManager);
    }

    /** Starts the program: shows the file or URL named on the command line in a window. */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java ice.storm.StormBase <file or URL>");
            System.exit(2);
        }
        StormBase base = new StormBase(new SimpleFactory());
        base.exitOnLastClose = true;
        base.renderContent(args[0], null, "main");
    }

    public DefaultFactory getFactory() {
        return factory;
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.addElement(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        listeners.removeElement(l);
    }

    /** Hands pce, whose source is a Viewport, to every listener. */
    public void firePropertyChangeEvent(PropertyChangeEvent pce) {
        Object[] ls;
        synchronized (listeners) {
            ls = new Object[listeners.size()];
            listeners.copyInto(ls);
        }
        for (int i = 0; i < ls.length; i++) {
            ((PropertyChangeListener)ls[i]).propertyChange(pce);
        }
    }

    /** The viewport named name in any window, or null. */
    public Viewport findViewportByName(String name) {
        if (name == null) {
            return null;
        }
        synchronized (topLevel) {
            for (int i = 0; i < topLevel.size(); i++) {
                Viewport found = ((Viewport)topLevel.elementAt(i)).findViewportByName(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Viewport[] getTopLevelViewports() {
        synchronized (topLevel) {
            Viewport[] result = new Viewport[topLevel.size()];
            topLevel.copyInto(result);
            return result;
        }
    }

    public Viewport getActiveViewport() {
        return activeViewport;
    }

    void setActiveViewport(Viewport vp) {
        activeViewport = vp;
    }

    /** The scripter for language, or null when none is known. */
    public Scripter getScripter(String language) {
        return null;
    }

    /** Turns a link target seen from the viewport from into a viewport name. */
    String resolveTarget(Viewport from, String target) {
        if (target == null || target.length() == 0 || target.equals("_self")) {
            return from.getId();
        }
        if (target.equals("_parent")) {
            return from.getParent() != null ? from.getParent().getId() : from.getId();
        }
        if (target.equals("_top")) {
            Viewport top = from;
            while (top.getParent() != null) {
                top = top.getParent();
            }
            return top.getId();
        }
        return target;
    }

    /** Lays the frame viewports of frames out in self. */
    boolean configureViewport(Viewport self, Viewport frames) {
        return false;
    }

    /** Loads location, with postData when not null, into the viewport named viewportName. */
    public void renderContent(String location, byte[] postData, String viewportName) {
        ContentLoader loader = new ContentLoader(location, false);
        if (postData != null) {
            loader.setPostData(null, postData);
        }
        renderContent(loader, viewportName);
    }

    /** Loads the loader's content into the viewport named viewportName, in the background. */
    public void renderContent(final ContentLoader loader, String viewportName) {
        final Viewport vp = getViewport(viewportName);
        Thread t = new Thread("load " + vp.getId()) {
            public void run() {
                load(vp, loader);
            }
        };
        t.start();
    }

    /** The viewport named name; "_blank" or an unknown name opens a new window. */
    private Viewport getViewport(String name) {
        Viewport vp = "_blank".equals(name) ? null : findViewportByName(name);
        if (vp == null) {
            if (name == null || name.equals("_blank")) {
                synchronized (this) {
                    name = "_blank" + (++blankCount);
                }
            }
            vp = new Viewport(name);
            synchronized (topLevel) {
                topLevel.addElement(vp);
            }
        }
        return vp;
    }

    private void load(Viewport vp, ContentLoader loader) {
        try {
            String type = loader.getContentType();
            Pilot pilot = vp.getPilot();
            if (pilot == null || !pilot.getClass().getName().equals(factory.getPilotClassName(type))) {
                pilot = createPilot(vp, type);
            }
            firePropertyChangeEvent(new PropertyChangeEvent(vp, "contentLoading", loader, "request"));
            pilot.clear(type);
            pilot.parse(loader);
        } catch (IOException e) {
            firePropertyChangeEvent(new PropertyChangeEvent(vp, "statusLine", null, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            firePropertyChangeEvent(new PropertyChangeEvent(vp, "contentLoading", loader, "end"));
        }
    }

    private Pilot createPilot(Viewport vp, String type) throws Exception {
        Pilot old = vp.getPilot();
        Pilot pilot = factory.createPilot(type);
        pilot.init(new PilotContext(this, vp), factory.getFlavor());
        vp.setPilot(pilot);
        if (old != null) {
            old.dispose();
        }
        if (!GraphicsEnvironment.isHeadless()) {
            Component c = pilot.createComponent();
            Container container = getContainer(vp);
            container.removeAll();
            container.add(c, BorderLayout.CENTER);
            container.validate();
        }
        return pilot;
    }

    /** The AWT container of vp; a top-level viewport gets a window. */
    private Container getContainer(final Viewport vp) {
        if (vp.container == null) {
            final Frame frame = new Frame(vp.getId());
            final Panel panel = new Panel(new BorderLayout());
            final Label status = new Label("");
            frame.add(panel, BorderLayout.CENTER);
            frame.add(status, BorderLayout.SOUTH);
            frame.setSize(800, 600);
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent pce) {
                    if (pce.getSource() != vp) {
                        return;
                    }
                    Object value = pce.getNewValue();
                    if ("title".equals(pce.getPropertyName())) {
                        frame.setTitle(value != null ? value.toString() : "");
                    } else if ("statusLine".equals(pce.getPropertyName())) {
                        status.setText(value != null ? value.toString() : "");
                    }
                }
            });
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    closeWindow(vp, frame);
                }
            });
            vp.container = panel;
            frame.setVisible(true);
        }
        return vp.container;
    }

    private void closeWindow(Viewport vp, Frame frame) {
        Pilot pilot = vp.getPilot();
        vp.setPilot(null);
        if (pilot != null) {
            pilot.dispose();
        }
        frame.dispose();
        boolean last;
        synchronized (topLevel) {
            topLevel.removeElement(vp);
            last = topLevel.isEmpty();
        }
        if (last && exitOnLastClose) {
            System.exit(0);
        }
    }
}

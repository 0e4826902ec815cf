package ice.storm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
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

    /**
     * Hands pce, whose source is a Viewport, to every listener; not when the viewport is no longer
     * shown (a closed window, a frame of a page left), whose loads may still be ending.
     */
    public void firePropertyChangeEvent(PropertyChangeEvent pce) {
        if (!topLevel.contains(top((Viewport)pce.getSource()))) {
            return;
        }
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
            return top(from).getId();
        }
        return target;
    }

    /** The top-level viewport above vp, or vp. */
    private static Viewport top(Viewport vp) {
        while (vp.getParent() != null) {
            vp = vp.getParent();
        }
        return vp;
    }

    /**
     * Makes the frame viewports of frames, a tree built by a pilot, the frames of self, in place
     * of any it had, and lays them out in self's window as frames' framesets say. An unnamed
     * frame is named after self and its place, so that history finds it again when the page is
     * shown anew.
     */
    boolean configureViewport(Viewport self, Viewport frames) {
        dropFrames(self);
        Viewport[] children = frames.getChildren();
        FramesetLayout frameset = frames.frameset;
        frames.removeChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i].getName().equals(children[i].getId())) {
                children[i].setName("_" + self.getName() + "." + i);
            }
            self.addChild(children[i]);
        }
        self.frameset = frameset;
        if (self.container != null && frameset != null) {
            show(self, framesetPanel(frameset));
        }
        return true;
    }

    /** A panel laid out by frameset, holding a container for each frame and nested frameset. */
    private Container framesetPanel(FramesetLayout frameset) {
        Panel panel = new Panel(frameset);
        for (int i = 0; i < frameset.cells.size(); i++) {
            Object cell = frameset.cells.elementAt(i);
            if (cell instanceof Viewport) {
                Panel frame = new Panel(new BorderLayout());
                ((Viewport)cell).container = frame;
                panel.add(frame);
            } else {
                panel.add(framesetPanel((FramesetLayout)cell));
            }
        }
        return panel;
    }

    /** Shows c alone in the window area of vp. */
    private static void show(Viewport vp, Component c) {
        vp.container.removeAll();
        vp.container.add(c, BorderLayout.CENTER);
        vp.container.validate();
    }

    /**
     * Takes the frames out of vp; their pilots are disposed once their loads have stopped, on the
     * event thread.
     */
    private void dropFrames(Viewport vp) {
        Viewport[] frames = vp.getChildren();
        vp.removeChildren();
        for (int i = 0; i < frames.length; i++) {
            dropFrames(frames[i]);
            final Viewport frame = frames[i];
            final int ticket = frame.requestLoad();
            new Thread("close " + frame.getId()) {
                public void run() {
                    try {
                        if (!frame.beginLoad(ticket)) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    final Pilot pilot = frame.getPilot();
                    frame.setPilot(null);
                    frame.endLoad();
                    if (pilot != null) {
                        // After the input events its component may still get.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                pilot.dispose();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /** Loads location, with postData when not null, into the viewport named viewportName. */
    public void renderContent(String location, byte[] postData, String viewportName) {
        ContentLoader loader = new ContentLoader(location, false);
        if (postData != null) {
            loader.setPostData(null, postData);
        }
        renderContent(loader, viewportName);
    }

    /**
     * Loads the loader's content into the viewport named viewportName, in the background. A load
     * still running there is asked to stop (PilotContext.isStopRequested), and this one starts
     * once it has; a load that was waiting for it is dropped.
     */
    public void renderContent(final ContentLoader loader, String viewportName) {
        final Viewport vp = getViewport(viewportName);
        final int ticket = vp.requestLoad();
        Thread t = new Thread("load " + vp.getId()) {
            public void run() {
                try {
                    if (!vp.beginLoad(ticket)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    load(vp, loader);
                } finally {
                    vp.endLoad();
                }
            }
        };
        t.start();
    }

    /** The viewport named name; "_blank" or an unknown name opens a new window. */
    private Viewport getViewport(String name) {
        Viewport vp;
        synchronized (topLevel) {
            vp = "_blank".equals(name) ? null : findViewportByName(name);
            if (vp != null) {
                return vp;
            }
            if (name == null || name.equals("_blank")) {
                name = "_blank" + (++blankCount);
            }
            vp = new Viewport(name, name);
            topLevel.addElement(vp);
        }
        if (!GraphicsEnvironment.isHeadless()) {
            openWindow(vp);
        }
        return vp;
    }

    /**
     * Fires "contentLoading" "request" while the old page is still shown, makes or reuses the
     * pilot for the content type, clears and parses, then fires "contentLoading" "end".
     */
    private void load(Viewport vp, ContentLoader loader) {
        firePropertyChangeEvent(new PropertyChangeEvent(vp, "contentLoading", loader, "request"));
        if (vp.getChildren().length > 0) {
            dropFrames(vp);
            if (vp.container != null && vp.view != null) {
                show(vp, vp.view);
            }
        }
        try {
            String type = loader.getContentType();
            Pilot pilot = vp.getPilot();
            if (pilot == null || !pilot.getClass().getName().equals(factory.getPilotClassName(type))) {
                pilot = createPilot(vp, type);
            }
            pilot.clear(type);
            pilot.parse(loader);
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
            firePropertyChangeEvent(new PropertyChangeEvent(vp, "statusLine", null, e.toString()));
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
        if (vp.container != null) {
            vp.view = pilot.createComponent();
            show(vp, vp.view);
        }
        return pilot;
    }

    /** Shows the top-level viewport vp in a window with a status line. */
    private void openWindow(final Viewport vp) {
        final Frame frame = new Frame(vp.getId());
        final Panel panel = new Panel(new BorderLayout());
        final Label status = new Label("");
        frame.add(panel, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.setSize(800, 600);
        final PropertyChangeListener titleAndStatus = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pce) {
                // The title is the page's; the status line also tells of its frames.
                Viewport source = (Viewport)pce.getSource();
                if (top(source) != vp) {
                    return;
                }
                Object value = pce.getNewValue();
                if ("title".equals(pce.getPropertyName()) && source == vp) {
                    frame.setTitle(value != null ? value.toString() : "");
                } else if ("statusLine".equals(pce.getPropertyName())) {
                    status.setText(value != null ? value.toString() : "");
                }
            }
        };
        addPropertyChangeListener(titleAndStatus);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                removePropertyChangeListener(titleAndStatus);
                closeWindow(vp, frame);
            }
        });
        vp.container = panel;
        frame.setVisible(true);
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
        historyManager.killHistories(vp.getId());
        if (last && exitOnLastClose) {
            System.exit(0);
        }
    }
}

package ice.storm;

import java.awt.Container;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named place where content is shown: a top-level window or a frame. Frames are child
 * viewports, laid out by framesets.
 */
public class Viewport {
    private static int generatedIds;

    private final String id;
    private Viewport parent;
    private final Vector children = new Vector();
    private final Hashtable properties = new Hashtable();
    private Pilot pilot;
    Container container;

    /** Loads asked for so far, the one running, and whether it still runs. */
    private int requestedLoads;
    private int runningLoad;
    private boolean loading;

    public Viewport() {
        this(null);
    }

    /** A viewport named id; a null id gets a generated unique one. */
    public Viewport(String id) {
        if (id == null) {
            synchronized (Viewport.class) {
                id = "_vp" + (++generatedIds);
            }
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The same as getId. */
    public String getName() {
        return id;
    }

    public Viewport getParent() {
        return parent;
    }

    public Pilot getPilot() {
        return pilot;
    }

    void setPilot(Pilot pilot) {
        this.pilot = pilot;
    }

    public Viewport[] getChildren() {
        Viewport[] result = new Viewport[children.size()];
        children.copyInto(result);
        return result;
    }

    /** This viewport or a descendant named name, or null. */
    public Viewport findViewportByName(String name) {
        if (id.equals(name)) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Viewport found = ((Viewport)children.elementAt(i)).findViewportByName(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addChild(Viewport child) {
        child.parent = this;
        children.addElement(child);
    }

    void removeChildren() {
        for (int i = 0; i < children.size(); i++) {
            ((Viewport)children.elementAt(i)).parent = null;
        }
        children.removeAllElements();
    }

    /** Opens a frameset: the children added up to endFrameset fill its rows and cols. */
    public void beginFrameset(int[] rowValues, int[] rowUnits, int[] colValues, int[] colUnits) {
    }

    public void endFrameset() {
    }

    /** Counts a new load: the running one is asked to stop. Returns the new load's ticket. */
    synchronized int requestLoad() {
        notifyAll();
        return ++requestedLoads;
    }

    /**
     * Waits until no load runs, then starts the load ticket. False, at once, when a newer load
     * has been asked for: this one is dropped.
     */
    synchronized boolean beginLoad(int ticket) throws InterruptedException {
        while (loading && ticket == requestedLoads) {
            wait();
        }
        if (ticket != requestedLoads) {
            return false;
        }
        loading = true;
        runningLoad = ticket;
        return true;
    }

    synchronized void endLoad() {
        loading = false;
        notifyAll();
    }

    /** True while a load runs and a newer one waits for it. */
    synchronized boolean isStopRequested() {
        return loading && runningLoad != requestedLoads;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return (String)properties.get(key);
    }
}

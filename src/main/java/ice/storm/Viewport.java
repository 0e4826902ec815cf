/*
 * Keeps a tree of viewports with their ids, names, pilots and string properties, and builds the
 * frameset layout as frames and framesets are added. Frames added between beginFrameset and
 * endFrameset become cells of the frameset that is open, and nested framesets are added as cells
 * too. Loads into one viewport are serialized on this object's monitor through requestLoad,
 * beginLoad and endLoad. A newer request makes any waiting older load give up, and makes a running
 * one see isStopRequested.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named place where content is shown: a top-level window or a frame. Frames are child
 * viewports, laid out by framesets. A top-level viewport's id is its name; a frame's id is its
 * own, so that what is kept by id (current locations) is not mixed up with an earlier frame of
 * the same name, while history follows the names.
 */
public class Viewport {
    /**
     * Shared by every instance; it is bumped under the class lock so that two constructors never
     * get the same id.
     */
    private static int generatedIds;

    private final String id;
    private String name;
    private Viewport parent;
    /**
     * Frames in the order added; getChildren hands out a copy, so callers cannot change this list.
     */
    private final Vector children = new Vector();
    private final Hashtable properties = new Hashtable();
    private Pilot pilot;
    Container container;
    /** The pilot's component, shown in container unless frames are. */
    Component view;
    /** The frameset laid out in this viewport, and the one open while frames are added. */
    FramesetLayout frameset;
    private FramesetLayout openFrameset;

    /** Loads asked for so far, the one running, and whether it still runs. */
    private int requestedLoads;
    private int runningLoad;
    private boolean loading;

    public Viewport() {
        this(null);
    }

    /** A frame named name, with a generated unique id; a null name is the id. */
    public Viewport(String name) {
        synchronized (Viewport.class) {
            id = "_vp" + (++generatedIds);
        }
        // A null name falls back to the generated id, so a frame made without a name can still be
        // found by that id.
        this.name = name != null ? name : id;
    }

    /** A top-level viewport. */
    Viewport(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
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

    /** This viewport or a descendant whose id or name is name, or null. */
    public Viewport findViewportByName(String name) {
        // The search is depth-first and checks the parent before its children, so when several
        // descendants share a name the first one reached wins.
        if (id.equals(name) || this.name.equals(name)) {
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

    /** Adds a frame, as the next cell of the open frameset if there is one. */
    public void addChild(Viewport child) {
        child.parent = this;
        children.addElement(child);
        // With no frameset open, the child is only a plain child and is placed in no layout cell.
        if (openFrameset != null) {
            openFrameset.cells.addElement(child);
        }
    }

    void removeChildren() {
        for (int i = 0; i < children.size(); i++) {
            ((Viewport)children.elementAt(i)).parent = null;
        }
        children.removeAllElements();
        // The frameset is cleared as well, because its cells hold the frames just removed.
        frameset = null;
    }

    /**
     * Opens a frameset, nested as the next cell of the open one if there is one: the frames and
     * framesets added up to endFrameset fill its rows and cols. Units: 0 pixels, 1 percent,
     * 2 relative.
     */
    public void beginFrameset(int[] rowValues, int[] rowUnits, int[] colValues, int[] colUnits) {
        // The new frameset keeps the open one as its parent so endFrameset can step back out. A
        // frameset opened while none is open becomes this viewport's frameset and replaces any
        // earlier one.
        FramesetLayout fs = new FramesetLayout(rowValues, rowUnits, colValues, colUnits, openFrameset);
        if (openFrameset != null) {
            openFrameset.cells.addElement(fs);
        } else {
            frameset = fs;
        }
        openFrameset = fs;
    }

    public void endFrameset() {
        // An endFrameset with no open frameset is ignored.
        if (openFrameset != null) {
            openFrameset = openFrameset.parent;
        }
    }

    /** Counts a new load: the running one is asked to stop. Returns the new load's ticket. */
    synchronized int requestLoad() {
        // Wakes a thread waiting in beginLoad so it rechecks its ticket. Tickets only grow: after
        // three requests the newest is 3, and tickets 1 and 2 are stale.
        notifyAll();
        return ++requestedLoads;
    }

    /**
     * Waits until no load runs, then starts the load ticket. False, at once, when a newer load
     * has been asked for: this one is dropped.
     */
    synchronized boolean beginLoad(int ticket) throws InterruptedException {
        // A load waits only while another load runs and its own ticket is still the newest. A
        // later requestLoad ends the wait through notifyAll.
        while (loading && ticket == requestedLoads) {
            wait();
        }
        // Covers a ticket that was already stale on entry as well as one that went stale while
        // waiting.
        if (ticket != requestedLoads) {
            return false;
        }
        loading = true;
        runningLoad = ticket;
        return true;
    }

    synchronized void endLoad() {
        // notifyAll lets the newest waiting load, if any, start.
        loading = false;
        notifyAll();
    }

    /** True while a load runs and a newer one waits for it. */
    synchronized boolean isStopRequested() {
        // For example, with running ticket 2 and requestedLoads 3 this is true, so the running
        // load can check it and stop early.
        return loading && runningLoad != requestedLoads;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return (String)properties.get(key);
    }
}

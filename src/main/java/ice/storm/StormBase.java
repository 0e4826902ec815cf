/*
 * Runs named viewports that show loaded content. renderContent finds or opens the viewport, takes
 * a load ticket on the caller's thread, and loads on a thread of its own once any earlier load
 * there has stopped. load opens the content, makes or reuses a pilot for its type and has it
 * parse; a pilot that builds frames calls back through configureViewport. Every event passes
 * through firePropertyChangeEvent, which drops events from viewports outside an open window before
 * listeners hear them. Scripters are described from properties at construction and made on first
 * use per language.
 */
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
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads content into named viewports through pilots, keeps their history and hands scripts to
 * scripters.
 */
public class StormBase {
    /** Key of the per-thread field that marks code acting for the engine as trusted. */
    public static final Object contextKey = new Object();

    /**
     * Supplies the history manager, the pilots and their class names for a content type, the
     * flavor handed to pilots, and the properties that describe the scripters.
     */
    private final DefaultFactory factory;
    private final HistoryManager historyManager;
    /**
     * Added to and removed from on any thread, including from inside a listener when a window
     * closes.
     */
    private final Vector listeners = new Vector();
    /**
     * Top-level viewports of open windows. A viewport counts as shown only while its topmost
     * ancestor is in here. Guarded by its own lock.
     */
    private final Vector topLevel = new Vector();
    /** The scripters the settings describe, and those made so far by name. */
    private final Vector scripterInfos = new Vector();
    private final Hashtable scripters = new Hashtable();
    /**
     * Counts generated window names, so they run "_blank1", "_blank2" and so on.
     */
    private int blankCount;
    boolean exitOnLastClose;

    public StormBase(DefaultFactory factory) {
        this.factory = factory;
        // The history manager is made and registered before any load can fire an event, so it
        // hears the first "location".
        historyManager = factory.createHistoryManager(this);
        addPropertyChangeListener(historyManager);
        readScripterInfos();
    }

    /**
     * Starts the program: shows the file or URL named on the command line in a new window. Its
     * generated "_blank" name is none a page may give a frame or window, so targets pass it by.
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java ice.storm.StormBase <file or URL>");
            System.exit(2);
        }
        StormBase base = new StormBase(new SimpleFactory());
        base.exitOnLastClose = true;
        // getViewport sees "_blank" and opens a window named "_blank1".
        base.renderContent(args[0], null, "_blank");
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
        // A viewport whose window closed, or a frame taken out of its parent, no longer leads up
        // to an entry here.
        if (!topLevel.contains(top((Viewport)pce.getSource()))) {
            return;
        }
        Object[] ls;
        // Listeners are copied under the lock and called outside it. A listener may therefore add
        // or remove listeners while being told, as the window-closing handler does, without
        // disturbing this loop.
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
        // Windows are searched in opening order and the first match wins, so a name used in two
        // windows finds the older one.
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

    /**
     * Describes the scripters named by "ice.storm.scripters": for each name N,
     * "ice.storm.scripter.N.class", ".aliases" and ".codebase" (URLs of its classes, separated by
     * spaces) and ".enabled".
     */
    private void readScripterInfos() {
        // Names are separated by spaces or commas. A value of "js, vb" gives the names js and vb,
        // read from keys such as "ice.storm.scripter.js.class".
        StringTokenizer names = new StringTokenizer(factory.getProperty("ice.storm.scripters", ""), " ,");
        while (names.hasMoreTokens()) {
            ScripterInfo info = new ScripterInfo();
            info.setName(names.nextToken());
            String key = "ice.storm.scripter." + info.getName() + ".";
            info.setClassName(factory.getProperty(key + "class", null));
            info.setAliases(split(factory.getProperty(key + "aliases", "")));
            String[] codeBase = split(factory.getProperty(key + "codebase", ""));
            URL[] urls = new URL[codeBase.length];
            try {
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = new URL(codeBase[i]);
                }
            } catch (IOException e) {
                System.err.println("scripter " + info.getName() + ": " + e);
                info.setEnabled(false);
            }
            info.setCodeBaseURLs(urls);
            // A missing "enabled" property keeps the state the URLs left; only the exact text
            // "false" turns it off.
            info.setEnabled(info.isEnabled() && !"false".equals(factory.getProperty(key + "enabled", null)));
            scripterInfos.addElement(info);
        }
    }

    private static String[] split(String list) {
        StringTokenizer t = new StringTokenizer(list, " ,");
        // An empty or separator-only list gives an empty array.
        String[] result = new String[t.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = t.nextToken();
        }
        return result;
    }

    /**
     * The scripter for language, its name or an alias in any case, or null when no enabled one is
     * known. It is made on first use, from its code base when it has one; one that cannot be made
     * is disabled, and the next one for the language is tried.
     */
    public Scripter getScripter(String language) {
        if (language == null) {
            return null;
        }
        // Lookup and creation happen under one lock, so two threads asking for the same language
        // at once make the scripter only once.
        synchronized (scripters) {
            for (int i = 0; i < scripterInfos.size(); i++) {
                ScripterInfo info = (ScripterInfo)scripterInfos.elementAt(i);
                // Infos are tried in the order the settings list them. One that fails to be made
                // is disabled inside createScripter, and the loop goes on to the next one that
                // answers the language.
                if (info.isEnabled() && answers(info, language)) {
                    Scripter scripter = (Scripter)scripters.get(info.getName());
                    if (scripter == null) {
                        scripter = createScripter(info);
                    }
                    if (scripter != null) {
                        return scripter;
                    }
                }
            }
        }
        return null;
    }

    private static boolean answers(ScripterInfo info, String language) {
        // Stops at the first match; "JavaScript" matches a name or alias written "javascript".
        boolean found = language.equalsIgnoreCase(info.getName());
        for (int i = 0; !found && i < info.aliases.length; i++) {
            found = language.equalsIgnoreCase(info.aliases[i]);
        }
        return found;
    }

    private Scripter createScripter(ScripterInfo info) {
        try {
            // The class loader is made once per info and kept on it. With code base URLs it is a
            // URLClassLoader_jdk11 given those URLs and StormBase's own loader.
            if (info.cl == null) {
                info.cl = info.codeBaseURLs.length > 0
                        ? new URLClassLoader_jdk11(info.codeBaseURLs, StormBase.class.getClassLoader())
                        : StormBase.class.getClassLoader();
            }
            // The class is initialized as it is loaded, and newInstance needs a public no-argument
            // constructor.
            Scripter scripter = (Scripter)Class.forName(info.className, true, info.cl).newInstance();
            scripter.init(this);
            // The scripter is kept, and marked loaded, only after init returns. Any Throwable,
            // whether a missing class or a failing init, disables the info instead.
            info.loaded = true;
            scripters.put(info.getName(), scripter);
            return scripter;
        } catch (Throwable e) {
            System.err.println("scripter " + info.getName() + " disabled: " + e);
            info.setEnabled(false);
            return null;
        }
    }

    /** The scripters made so far. */
    private Scripter[] loadedScripters() {
        // A copy taken under the lock lets callers loop over the scripters without holding the
        // lock while they clear or remove viewports.
        synchronized (scripters) {
            Scripter[] result = new Scripter[scripters.size()];
            Enumeration e = scripters.elements();
            for (int i = 0; i < result.length; i++) {
                result[i] = (Scripter)e.nextElement();
            }
            return result;
        }
    }

    /** Turns a link target seen from the viewport from into a viewport name. */
    String resolveTarget(Viewport from, String target) {
        // Empty, null and "_self" all mean the viewport itself. "_parent" from a top-level
        // viewport also gives its own id, and "_top" from a nested frame gives its window's id.
        // "_blank" or any other name comes back unchanged for getViewport to resolve.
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
        // Old frames go first, so their loads are stopped and their pilots disposed before the new
        // frames take their place.
        dropFrames(self);
        Viewport[] children = frames.getChildren();
        FramesetLayout frameset = frames.frameset;
        frames.removeChildren();
        for (int i = 0; i < children.length; i++) {
            // A name equal to the id marks a frame the page left unnamed; the third frame of a
            // viewport named "main" becomes "_main.2".
            if (children[i].getName().equals(children[i].getId())) {
                children[i].setName("_" + self.getName() + "." + i);
            }
            self.addChild(children[i]);
        }
        self.frameset = frameset;
        // Without a window area, as in a headless run, the frames exist but nothing is laid out.
        if (self.container != null && frameset != null) {
            show(self, framesetPanel(frameset));
        }
        // Always reports success.
        return true;
    }

    /** A panel laid out by frameset, holding a container for each frame and nested frameset. */
    private Container framesetPanel(FramesetLayout frameset) {
        Panel panel = new Panel(frameset);
        // Components are added in cells order, which is the order FramesetLayout.layoutContainer
        // hands out bounds.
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
        // validate lays the container out again so the new child gets its bounds.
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
            // Depth first: a frame's own frames are dropped before the frame itself.
            dropFrames(frames[i]);
            final Viewport frame = frames[i];
            // Closing takes a load ticket like any load. It waits for a running load in the frame
            // to stop, and a load that was waiting there is dropped.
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
                    // The pilot is detached before endLoad lets any later ticket in.
                    frame.setPilot(null);
                    frame.endLoad();
                    Scripter[] loaded = loadedScripters();
                    for (int i = 0; i < loaded.length; i++) {
                        loaded[i].removeViewport(frame);
                    }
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
        // The prefix test ignores case and its 11 characters are exactly "javascript:". So
        // "JavaScript:go()" runs "go()" in the named viewport and loads nothing.
        if (location != null && location.regionMatches(true, 0, "javascript:", 0, 11)) {
            runScriptURL(location.substring(11), viewportName);
            return;
        }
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
        // The ticket is taken on the caller's thread, so tickets follow the order of calls, not
        // the order the threads happen to start.
        final int ticket = vp.requestLoad();
        Thread t = new Thread("load " + vp.getId()) {
            public void run() {
                try {
                    // Blocks until the earlier load here has stopped. A dropped ticket or an
                    // interrupt ends the thread without loading.
                    if (!vp.beginLoad(ticket)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    load(vp, loader);
                } finally {
                    // endLoad runs even when load throws, so the next waiting load can start.
                    vp.endLoad();
                }
            }
        };
        t.start();
    }

    /** Runs the script of a javascript: URL in the page shown in the viewport named viewportName. */
    private void runScriptURL(String script, String viewportName) {
        // Only an existing viewport is used. An unknown name, a viewport without a pilot, or no
        // "ECMAScript" scripter runs nothing.
        Viewport vp = findViewportByName(viewportName);
        Pilot pilot = vp != null ? vp.getPilot() : null;
        Scripter scripter = getScripter("ECMAScript");
        if (pilot != null && scripter != null) {
            scripter.eval(null, script, vp.getId(), 0, pilot);
        }
    }

    /** The viewport named name; "_blank" or an unknown name opens a new window. */
    private Viewport getViewport(String name) {
        Viewport vp;
        synchronized (topLevel) {
            // "_blank" never matches an existing viewport. Lookup and adding share the topLevel
            // lock, so two loads into the same new name open only one window.
            vp = "_blank".equals(name) ? null : findViewportByName(name);
            if (vp != null) {
                return vp;
            }
            if (name == null || name.equals("_blank")) {
                // Only null and "_blank" get generated names. Any other unknown name, such as a
                // link target "help", becomes a window of that name, which later loads to "help"
                // reuse.
                name = "_blank" + (++blankCount);
            }
            vp = new Viewport(name, name);
            topLevel.addElement(vp);
        }
        // In a headless run no window opens and container stays null, so createPilot never asks
        // the pilot for a component.
        if (!GraphicsEnvironment.isHeadless()) {
            openWindow(vp);
        }
        return vp;
    }

    /**
     * Fires "contentLoading" "request" while the old page is still shown, opens the content (one
     * that cannot be opened leaves the old page shown), makes or reuses the pilot for the content
     * type, clears and parses, then fires "contentLoading" "end".
     */
    private void load(Viewport vp, ContentLoader loader) {
        firePropertyChangeEvent(new PropertyChangeEvent(vp, "contentLoading", loader, "request"));
        try {
            // Opening comes before anything is torn down: if it throws, the frames and pilot of
            // the old page stay as they were.
            loader.getInputStream();
            if (vp.getChildren().length > 0) {
                // When a frameset page is replaced, its frames go and the viewport's own pilot
                // view is shown again in their place.
                dropFrames(vp);
                if (vp.container != null && vp.view != null) {
                    show(vp, vp.view);
                }
            }
            String type = loader.getContentType();
            Pilot pilot = vp.getPilot();
            // The pilot is kept only when its class name is the one the factory names for the new
            // type.
            if (pilot == null || !pilot.getClass().getName().equals(factory.getPilotClassName(type))) {
                pilot = createPilot(vp, type);
            }
            pilot.clear(type);
            Scripter[] loaded = loadedScripters();
            for (int i = 0; i < loaded.length; i++) {
                // Scripters drop what they held for the old page before the new one is parsed.
                loaded[i].clearViewport(vp);
            }
            pilot.parse(loader);
        } catch (Exception e) {
            // IOExceptions only reach the status line; anything else also prints its stack trace.
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
            firePropertyChangeEvent(new PropertyChangeEvent(vp, "statusLine", null, e.toString()));
        } finally {
            // "end" is fired after failures too, so every "request" gets its "end".
            firePropertyChangeEvent(new PropertyChangeEvent(vp, "contentLoading", loader, "end"));
        }
    }

    private Pilot createPilot(Viewport vp, String type) throws Exception {
        Pilot old = vp.getPilot();
        Pilot pilot = factory.createPilot(type);
        pilot.init(new PilotContext(this, vp), factory.getFlavor());
        // The new pilot takes the viewport before the old one is disposed, so the viewport never
        // holds a disposed pilot.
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
        // The window starts titled with the viewport's id, such as "_blank1", until the page fires
        // a "title".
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
                // Every listener gets every event, so events from other windows reach this one too
                // and are skipped here.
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
                // The listener is removed first so no late event touches the window being
                // disposed.
                removePropertyChangeListener(titleAndStatus);
                closeWindow(vp, frame);
            }
        });
        // Setting container gives the viewport a window area, which createPilot and
        // configureViewport check for.
        vp.container = panel;
        frame.setVisible(true);
    }

    private void closeWindow(Viewport vp, Frame frame) {
        // Scripters forget the viewport and its pilot is disposed before the viewport leaves
        // topLevel; from then on firePropertyChangeEvent drops its events.
        Scripter[] loaded = loadedScripters();
        for (int i = 0; i < loaded.length; i++) {
            loaded[i].removeViewport(vp);
        }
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
        // History is keyed by the viewport's id.
        historyManager.killHistories(vp.getId());
        // With exitOnLastClose set, closing the last window ends the process with status 0.
        if (last && exitOnLastClose) {
            System.exit(0);
        }
    }
}

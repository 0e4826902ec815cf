/*
 * Base for a content viewer bound to one viewport through a PilotContext. StormBase's load thread
 * calls init, then createComponent when the viewport has a window area, then clear and parse for
 * each page. dispose drops the context; after that getViewportId returns null and
 * firePropertyChange sends nothing, so late events from a disposed pilot are lost. The default
 * hooks do nothing or report "not a member", so a pilot overrides only what its content supports.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

/**
 * Shows one kind of content in a viewport. StormBase creates a pilot for the content type, calls
 * init, puts createComponent() into the viewport's window, then clear and parse for each page.
 */
public abstract class Pilot {
    protected PilotContext context;

    public void init(PilotContext context, String flavor) {
        this.context = context;
    }

    public void dispose() {
        context = null;
    }

    public PilotContext getPilotContext() {
        return context;
    }

    public String getViewportId() {
        return context != null ? context.getViewportId() : null;
    }

    /** The location shown, as text, or null. */
    public String getCurrentLocation() {
        // Builds on getCurrentLocationURL; a null URL gives null.
        URL url = getCurrentLocationURL();
        return url != null ? url.toExternalForm() : null;
    }

    /** Tells the StormBase's listeners of a change, with the viewport as source. */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        if (context != null) {
            context.firePropertyChange(name, oldValue, newValue);
        }
    }

    public abstract Component createComponent();

    /** Drops the shown page before a page of contentType is parsed. */
    public abstract void clear(String contentType);

    public abstract void parse(ContentLoader loader) throws IOException;

    public abstract URL getCurrentLocationURL();

    public void stopLoading() {
    }

    public void gotoRef(String ref) {
    }

    public StormPrinter createPrinter() {
        return null;
    }

    public Point getScrollPosition(Point p) {
        // By default hands back the point it was given, unchanged.
        return p;
    }

    public void setScrollPosition(int x, int y) {
    }

    /** State of the page (form values) to keep in history, or null. */
    public Object getSnapshot() {
        return null;
    }

    public void applySnapshot(Object snapshot) {
    }

    // Members of the script window object that the pilot answers.

    public Object execDynamicMethodOnWindow(DynamicObject jThis, String name, Object[] args, DynEnv env) {
        // NOT_FOUND here and 0 in setDynamicValueOnWindow follow the DynamicObject rules, so a
        // window object that asks the pilot learns the name is not one it answers.
        return DynamicObject.NOT_FOUND;
    }

    public Object getDynamicValueOnWindow(DynamicObject jThis, String name) {
        return DynamicObject.NOT_FOUND;
    }

    public int setDynamicValueOnWindow(DynamicObject jThis, String name, Object value, DynEnv env) {
        return 0;
    }
}

/*
 * Base for a history store keyed by viewport name. propertyChange turns each "location" event
 * whose source is a Viewport into goingSomewhere, passing the viewport's id. Subclasses keep the
 * lists that the back, forward, reload and clear methods read and change. StormBase registers the
 * manager as a listener in its constructor and calls killHistories when a window closes. Events
 * from viewports no longer shown never arrive, because StormBase drops them before dispatch.
 */
package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps the navigation history of the viewports of a StormBase. It listens to the base's
 * property changes: each "location" is recorded through goingSomewhere.
 */
public abstract class HistoryManager implements PropertyChangeListener {
    protected StormBase base;

    /** The most entries kept back and forward. */
    int backHistorySize = 10;
    int forwardHistorySize = 10;

    public HistoryManager(StormBase base) {
        this.base = base;
    }

    public void propertyChange(PropertyChangeEvent pce) {
        // Other properties, and location values that are not Strings, are ignored here.
        if ("location".equals(pce.getPropertyName()) && pce.getSource() instanceof Viewport
                && pce.getNewValue() instanceof String) {
            goingSomewhere((String)pce.getNewValue(), ((Viewport)pce.getSource()).getId());
        }
    }

    public abstract String[] getBackHistory(String viewportName);

    public abstract String[] getForwardHistory(String viewportName);

    public abstract String getCurrentLocation(String viewportName);

    public abstract void reload(String viewportName);

    public abstract void goBack(String viewportName);

    public abstract void goForward(String viewportName);

    public abstract boolean canGoBack(String viewportName);

    public abstract boolean canGoForward(String viewportName);

    /** Records that location is being shown in the viewport. */
    public abstract void goingSomewhere(String location, String viewportName);

    public abstract void clearAllHistories();

    public abstract void clearHistoryForViewport(String viewportName);

    /** Drops all that is kept for a viewport that goes away. */
    abstract void killHistories(String viewportName);
}

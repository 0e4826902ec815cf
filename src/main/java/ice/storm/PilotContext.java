/*
 * Ties one pilot to its viewport and its StormBase. Queries go to the viewport; loads, scripter
 * lookups and events go to the base, with this viewport as the reference point. Targets given to
 * renderContent are resolved relative to this viewport before the base picks or opens the viewport
 * to load into. Every event fired here carries the viewport as its source, which lets the base
 * drop events from viewports no longer shown.
 */
package ice.storm;

import java.beans.PropertyChangeEvent;

/**
 * What a pilot sees of the StormBase: one per viewport.
 */
public class PilotContext {
    private final StormBase base;
    private final Viewport viewport;

    PilotContext(StormBase base, Viewport viewport) {
        this.base = base;
        this.viewport = viewport;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public String getViewportId() {
        return viewport.getId();
    }

    /** Renames the viewport (a script's window.name): "nameChange", so that history follows it. */
    public void setViewportName(String name) {
        // The old name is read before the change so the event can carry both names.
        String old = viewport.getName();
        viewport.setName(name);
        firePropertyChange("nameChange", old, name);
    }

    /** A property of the viewport ("scrolling", "marginwidth", ...), or null. */
    public Object getViewportProperty(String key) {
        return viewport.getProperty(key);
    }

    /** True once a newer load for this viewport waits for the running one to stop. */
    public boolean isStopRequested() {
        return viewport.isStopRequested();
    }

    /** Shows the frames of frames, a tree built by the pilot, in this viewport. */
    public boolean configureViewport(Viewport frames) {
        return base.configureViewport(viewport, frames);
    }

    /** Loads location into target: null or "_self", "_parent", "_top", "_blank" or a name. */
    public void renderContent(String location, byte[] postData, String target) {
        // resolveTarget returns "_blank" and unknown names unchanged, and the base then opens a
        // new window for them.
        base.renderContent(location, postData, base.resolveTarget(viewport, target));
    }

    public void renderContent(ContentLoader loader, String target) {
        base.renderContent(loader, base.resolveTarget(viewport, target));
    }

    /** Clears the named viewport for content of the given type. */
    public void clearContent(String contentType, String viewportId) {
        // Looks the name up across all windows. Nothing happens when no viewport has that name or
        // it has no pilot yet.
        Viewport vp = base.findViewportByName(viewportId);
        if (vp != null && vp.getPilot() != null) {
            vp.getPilot().clear(contentType);
        }
    }

    /** The scripter for language, or null when there is none. */
    public Scripter getScripter(String language) {
        return base.getScripter(language);
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        base.firePropertyChangeEvent(new PropertyChangeEvent(viewport, name, oldValue, newValue));
    }

    /** The viewport got the input focus. */
    public void becameActive() {
    }
}

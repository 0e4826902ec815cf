/*
 * Element holding an Applet supplied from outside and a loaded flag that markLoaded sets and
 * isLoaded reports; the shown code never clears it.
 */
package ice.pilots.html4;

import java.applet.Applet;

public class DAppletElement extends DElement {
    private boolean loaded = false;
    private Applet applet;

    protected DAppletElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    public Object javaReflectionTarget() {
	return null;
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
    }

    public Applet getApplet() {
        return applet;
    }

    void markLoaded() {
        loaded = true;
    }

    boolean isLoaded() {
        return loaded;
    }
}

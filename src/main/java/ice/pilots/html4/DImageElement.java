/*
 * Reports whether an IMG element is a server-side map, from whether attribute 51 is present.
 */
package ice.pilots.html4;

/**
 * IMG element.
 */
public class DImageElement extends DElement {

    protected DImageElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * Whether the image is a server-side map (ismap, 51).
     */
    public boolean getIsMap() {
        return getAttribute(51) != null;
    }
}

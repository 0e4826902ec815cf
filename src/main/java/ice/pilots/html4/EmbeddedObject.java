package ice.pilots.html4;

/**
 * An object embedded in a page, such as an applet, placed at its box.
 */
public interface EmbeddedObject {
    /** The box the object is placed at, or null before layout. */
    ObjectBox getBox();
}

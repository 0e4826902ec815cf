package ice.pilots.html4.awt;

/**
 * A component placed over the document at its box.
 */
interface Movable {
    /** Moves to the box's position in the document less the scroll offset. */
    void syncLocation(int xOffset, int yOffset);
}

package ice.pilots.html4.awt;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Panel;
import java.awt.Point;

class EmbeddedObjectContainer extends Panel implements Movable {

    EmbeddedObject emob;

    EmbeddedObjectContainer( EmbeddedObject _emob ) {
	super();
	emob = _emob;
    }

    /**
     * override setSize
     */
    public void setSize( int w, int h ) {
	super.setSize( w, h );
	// Lays out the children again at the new size.
	validate();
    }

    /**
     * Moves this container to the absolute position of the embedded
     * object's box, shifted by the given offsets.
     */
    public void syncLocation( int xOffset, int yOffset )
    {
 	ObjectBox ob = emob.getBox();
        // Without a box the container stays where it is. Example: box at (120,300), offsets
        // (0,80), gives location (120,220).
        if ( ob != null ) {
            Point p = new Point( 0, 0 );
            ob.findAbsolutePosition( p );
            setLocation( p.x - xOffset, p.y - yOffset );
        }
    }

}

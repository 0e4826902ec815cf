package ice.pilots.html4;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Outline style for one box. pointers collects the rectangles added with addPointer.
 */
class OutlinePainter$StyleNode {
	private OutlinePainter painter;

	int index;
	Color color;
	int width;
	CSSBox box;
	Vector pointers;
	// =====================================================================
	public OutlinePainter$StyleNode(OutlinePainter painter, CSSBox box, int index, 
		Color color, int width) {
		this.painter = painter;	   
		this.box = box;
		this.index = index;
		this.color = color;
		this.width = width;
		pointers = new Vector();
	}

	// =====================================================================
	public void addPointer(Rectangle pointer) {
		pointers.addElement(pointer);
	} 

	//=====================================================================
	public boolean equals(OutlinePainter$StyleNode styleNode) {
		if(this.box.equals(styleNode.box))
			return true;
		else
			return false;
	}
 }

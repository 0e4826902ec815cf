/*
 * Lays out and paints a block that keeps its own floats. layout obtains a fresh FloatManager for 0
 * to vw and adds the height that clearing both sides needs. It hands the manager's first box to
 * the FloatPainter before disposing the manager. paint draws the FloatPainter's two passes over
 * the block, and getBoxAt tries the floats before the block.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

class PositionedBox extends BlockBox 
{
	private FloatPainter floatPainter = new FloatPainter();  // show all floating boxes

	PositionedBox(DElement element, CSSAttribs style, CSSLayout cssLayout, byte dynamic) {
		super(element, style, cssLayout, dynamic);
		floatPainter = new FloatPainter();
	}

	void dispose() {
		super.dispose();
	}

	// ----------------------------------------------------------------------
	CSSBox getBoxAt(int x, int y, Point p) {
		CSSBox fb = floatPainter.getBoxAt(x, y, p);
		return (fb != null) ? fb : super.getBoxAt(x, y, p);
	}

	// ----------------------------------------------------------------------
	void layout(int vw, int vh) {
		floatPainter.clear();
		FloatManager fm = FloatManager.obtain(0, vw);
		super.layout(vw, vh, fm);
		height += fm.clearBoth(vw);
		CSSBox fb = fm.getFirstBox();
		if (fb != null)
			floatPainter.add(fb);
		fm.dispose();
	}

	// ----------------------------------------------------------------------
	public void paint(Graphics g) {
		super.paint(g);
		floatPainter.paintNegative(g);
		floatPainter.paintNonNegative(g);
	}
}

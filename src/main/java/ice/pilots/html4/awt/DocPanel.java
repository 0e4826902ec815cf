/*
 * Paints the laid-out document at scroll offset (sx, sy) through an offscreen image, and runs a
 * background thread that does the work other code asks for by setting flags. Each pass of the
 * thread removes children, revalidates the parent or lays out the content, in that order, and
 * sleeps only when no flag is set. Scrolling stores the target in pendingX and pendingY and hides
 * the child components; the next paint moves still-valid pixels with copyArea, repaints the
 * uncovered strip and commits the new offset. Hidden children come back after three idle passes,
 * moved to the committed offset.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;

class DocPanel extends Panel implements Runnable {

    private DocView docView;
    /**
     * sx and sy are the offset last painted; pendingX and pendingY are the offset the next paint
     * moves to.
     */
    int sx, sy;
    int pendingX, pendingY;
    private Image offscreen;
    private Graphics offscreenGraphics;
    /**
     * Idle passes of about 100 ms left before the hidden children are shown again.
     */
    private int hideTimer;
    boolean needsReflow = false;
    private boolean needsClear = false;
    boolean needsValidate = false;
    private Thread thread;
    private boolean running = false;
    private boolean childrenHidden = false;
    boolean selecting = false;
    /**
     * Idle passes until the next auto-layout check; the delay doubles after each check, giving
     * checks after 2, 4 and 8 passes.
     */
    int autoLayoutCountdown;
    int autoLayoutDelay = 2;

    DocPanel(DocView v) {
        docView = v;
        setLayout(null);
    }

    void stop() {
        running = false;
        thread = null;
    }

    public boolean isFocusTraversable() { return true; }

    /**
     * Each added component starts hidden; showChildren later shows it if it is Movable.
     */
    public Component add(Component c) {
        c.setVisible(false);
        return super.add(c);
    }

    /**
     * The thread lives from addNotify to removeNotify. stop only clears the flag, so the loop may
     * finish one more pass, including a 100 ms sleep; a thread that a later addNotify has replaced
     * ends too. A panel added to a shown window takes the keyboard focus, so keys scroll before
     * the first click.
     */
    public void addNotify() {
        super.addNotify();
	thread = new Thread(this, "html4-awt");
	running = true;
   	thread.start();
	requestFocus();
    }

    public void removeNotify() {
	stop();
	super.removeNotify();
    }

    /**
     * Comparing with the current thread also ends a thread that a later addNotify has replaced.
     */
    public void run() {
	while (running && thread == Thread.currentThread()) {
	    if (needsClear) {
		removeAll();
		needsClear = false;
	    }
	    if (needsValidate) {
	        needsValidate = false;
	        // needsReflow is reset here; if validation runs doLayout, that call requests the
	        // reflow again.
	        needsReflow = false;
		getParent().validate();
	    }
	    if (needsReflow) {
		// While the panel is hidden the flag stays set, so the layout runs once the panel is
		// visible.
		if (isVisible()){
		    needsReflow = false;
		    layoutContent(docView.layoutWidth);
		    repaint();
		}
	    }
	    if (!needsReflow && !needsValidate && !needsClear) {
	        try {
		    Thread.sleep(100);
		} catch (InterruptedException ie) {
		}
		// Timers advance only on idle passes, so pending layout work postpones them.
		if (hideTimer > 0) {
		    hideTimer--;
		    if (hideTimer == 0) showChildren();
		}
		if (autoLayoutCountdown > 0) {
		    autoLayoutCountdown--;
	            // The delay doubles even when it is 0, so after endAutoLayout the next expiry
	            // leaves the countdown at 0 and the checks stop.
	            if (autoLayoutCountdown == 0) {
	                docView.cssLayout.checkAutoLayout();
	                autoLayoutDelay *= 2;
	                autoLayoutCountdown = autoLayoutDelay;
	            }
		}
	    }
	}
    }

    private void hideChildren() {
	// The timer restarts even when the children are already hidden, so steady scrolling keeps them
	// hidden until about 300 ms after the last scroll.
	hideTimer = 3;
	synchronized (getTreeLock()) {
	    if (childrenHidden) return;
	    childrenHidden = true;
	    int count = getComponentCount();
	    for (int i = 0; i < count; i++) {
		Component comp = getComponent(i);
		if (comp.isVisible()) comp.setVisible(false);
	    }
        }
    }

    private void showChildren() {
	synchronized (getTreeLock()) {
    	    childrenHidden = false;
	    int count = getComponentCount();
	    for (int i = 0; i < count; i++) {
		Component comp = getComponent(i);
		// Only Movable children are moved to the current offset and shown; any other child stays
		// hidden.
		if (comp instanceof Movable) {
		    ((Movable)comp).syncLocation(sx, sy);
		    comp.setVisible(true);
		}
	    }
	}
    }

    public void doLayout() {
	Dimension dimension = getSize();
	int width = dimension.width;
	int height = dimension.height;
        // A buffer of the old size is dropped, with its graphics, and recreated at the next paint.
        if (offscreen != null && (offscreen.getWidth(null) != width
            || offscreen.getHeight(null) != height)) {
            offscreenGraphics.dispose();
            offscreen = null;
        }
        // During a drag selection the layout width is frozen; mouseReleased lays out again if the
        // size changed meanwhile.
        if (!selecting) docView.layoutWidth = width;
        docView.reqReflow();
    }

    void scrollTo(int x, int y) {
	// Only the comparison uses clamped values; the requested x and y are stored as given.
	if (isScrollChanged(x, y)) {
	    pendingX = x;
	    pendingY = y;
	    hideChildren();
	    repaint();
	}
    }

    private boolean isScrollChanged(int x, int y){
	// Clamps to 0 through document size minus panel size: a 1000-wide document in a 400-wide panel
	// allows x from 0 to 600, so x 700 compares as 600.
	int width = docView.cssLayout.getWidth() - getSize().width;
	if (width < 0) width = 0;
	int height = docView.cssLayout.getHeight() - getSize().height;
	if (height < 0) height = 0;
	if (x < 0) x = 0;
	else if (x >= width) x = width;
	if (y < 0) y = 0;
	else if (y >= height) y = height;
	if (x == sx && y == sy) return false;
	return true;
    }

    void layoutContent(int paraWidth) {
        CSSLayout cssLayout = docView.cssLayout;
	try {
	    cssLayout.layout(paraWidth, getSize().height);
    	} catch (Exception ex) {
    	    System.err.println("layout exception");
    	    ex.printStackTrace();
    	}
	Scrollbar vScrollbar = docView.vScrollbar;
	Scrollbar hScrollbar = docView.hScrollbar;
	// hScrollbar is used without a null check because DocView creates both scrollbars together or
	// neither.
	if (vScrollbar != null && isVisible()) {
	    int vpos = vScrollbar.getValue();
	    int docHeight = cssLayout.getHeight();
	    int height = getSize().height;
	    // The visible amount is capped at the document size, and a position past the end is pulled
	    // back: docHeight 1000, panel height 400 and vpos 800 give vpos 600, which also becomes sy
	    // and pendingY.
	    if (height >= docHeight) height = docHeight;
	    if (vpos + height >= docHeight) {
		vpos = docHeight - height;
		pendingY = sy = vpos;
	    }
	    vScrollbar.setValues(vpos, height, 0, docHeight);
	    vScrollbar.setBlockIncrement(height);
	    vScrollbar.setUnitIncrement(20);
	    int hpos = hScrollbar.getValue();
	    int docWidth = cssLayout.getWidth();
	    int width = getSize().width;
	    if (width >= docWidth) width = docWidth;
	    if (hpos + width >= docWidth) {
	    	hpos = docWidth - width;
		pendingX = sx = hpos;
            }
	    hScrollbar.setValues(hpos, width, 0, docWidth);
	    hScrollbar.setBlockIncrement(width);
	    hScrollbar.setUnitIncrement(20);
	    // Showing or hiding a scrollbar changes the panel size, so needsValidate makes the thread
	    // revalidate the parent and lay out again at the new width.
	    if (docHeight <= height) {
	        if (vScrollbar.isVisible()) {
		    vScrollbar.setVisible(false);
		    needsValidate = true;
		}
	    } else if (!vScrollbar.isVisible()) {
		vScrollbar.setVisible(true);
		needsValidate = true;
	    }
	    if (docWidth <= width) {
	        if (hScrollbar.isVisible()) {
		    hScrollbar.setVisible(false);
		    needsValidate = true;
		}
	    } else if (!hScrollbar.isVisible()) {
		hScrollbar.setVisible(true);
		needsValidate = true;
	    }
    	} 
	cssLayout.postLayout();
	showChildren();
    }

    /**
     * Calls paint without the default background clear.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
	// A clip lying wholly outside the panel paints nothing.
	Rectangle rr = g.getClipBounds();
	Dimension size = getSize();
	if (rr != null) {
	    if (rr.x >= size.width) return;
	    if (rr.y >= size.height) return;
	    if (rr.x + rr.width < 0) return;
	    if (rr.y + rr.height < 0) return;
	}
	// backbuffering - awt base
	if (offscreen == null) {
	    // If the buffer cannot be created nothing is painted, and the next paint tries again.
	    try {
	        offscreen = createImage(size.width, size.height);
	        offscreenGraphics = offscreen.getGraphics();
	    } catch (Exception e) {
		return;
	    }
	}

	// determine which areas need to be repainted
	if (docView.cssLayout.containsFixedBoxes() || pendingX != sx && pendingY != sy) {
	    sx = pendingX; sy = pendingY;
	} else if (rr == null || rr.contains(0, 0, size.width, size.height)) {
		if (pendingY < sy) {
		    if (sy - pendingY < size.height) {
		        g.copyArea(0, 0, size.width, size.height - (sy - pendingY), 0, sy - pendingY);
		        g.setClip(0, 0, size.width, sy - pendingY);
		    }
		} else if (pendingY > sy) {
		    	if (pendingY - sy < size.height) {
		            g.copyArea(0, pendingY - sy, size.width, size.height - (pendingY - sy), 0, sy - pendingY);
			    g.setClip(0, size.height - (pendingY - sy), size.width, pendingY - sy);
		    	}
		} else if (pendingX < sx) {
		    if (sx - pendingX < size.width) {
		        g.copyArea(0, 0, size.width - (sx - pendingX), size.height, sx - pendingX, 0);
		        g.setClip(0, 0, sx - pendingX, size.height);
		    }
		} else if (pendingX > sx) {
		    if (pendingX - sx < size.width) {
		        g.copyArea(pendingX - sx, 0, size.width - (pendingX - sx), size.height, sx - pendingX, 0);
		        g.setClip(size.width - (pendingX - sx), 0, pendingX - sx, size.height);
		    }
		}
		// rr is read again because the clip may have shrunk, and rr limits both the buffer paint
		// and the copy to screen.
		rr = g.getClipBounds();
		sy = pendingY; sx = pendingX; 
	}

	if (rr == null) {
	    g.setClip(0, 0, size.width, size.height);
    	    rr = g.getClipBounds();
    	}
	Graphics gr = offscreenGraphics;
        // The buffer is clipped in panel coordinates; paintContent shifts it to document
        // coordinates.
        gr.setClip(rr);
        
	paintContent(gr, rr);
	if (offscreen != null) {
	    g.drawImage(offscreen, rr.x, rr.y, rr.x + rr.width, rr.y + rr.height, 
								rr.x, rr.y, rr.x + rr.width, rr.y + rr.height, null);
	}
    }

    private void paintContent(Graphics g, Rectangle clip) {
	// The document is painted in document coordinates, so the clip is moved by the offset as well;
	// fixed boxes are painted after the translation is undone, keeping them at panel positions.
	g.translate(-sx, -sy);
	g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);
	docView.cssLayout.paint(g);
	g.translate(sx, sy);
	docView.cssLayout.paintFixed(g);
	g.setColor(Color.blue);
	// A blue line marks the layout width.
	g.drawLine(docView.layoutWidth, 0, docView.layoutWidth, getSize().height);
    }
}

/*
 * A background thread plays scroll animations by moving the view one pixel per frame through
 * setScrollPosition. The constructor starts the thread at once. scrollRequest(int) only records a
 * mode, which run() picks up on its 50 ms poll; a newer request overwrites one not yet served.
 * dispose() clears running, so the loop stops at its next check. scrollRequest(int, int) runs on
 * the caller's thread instead.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

public class SmoothScrollHandler extends Thread implements ScrollHandler
{
    DocumentView view;
    volatile boolean running = false;
    final int frameDelay = 15;
    /**
     * -1 means no request is pending, and run() tests for it.
     */
    volatile int pendingMode = -1;

    public SmoothScrollHandler(DocumentView view) {
	this.view = view;
	running = true;
	start();
    }
    public synchronized void scrollRequest(int mode) {
	pendingMode = mode;
    }

    private void animate(int mode) 
    {
	Point p = new Point();
	view.getScrollPosition(p);
	Dimension dim = new Dimension();
	view.getViewDimension(dim);
	switch(mode) {
	case SCROLL_UP:
	    // There are 50 frames of 15 ms, each offset from the starting position, so the view ends
	    // 49 pixels away after about 0.75 s.
	    for(int x=0;x < 50; x++) {
		view.setScrollPosition(p.x, p.y-x);
		try { sleep(frameDelay); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_DOWN:
	    for(int x=0;x < 50; x++) {
		view.setScrollPosition(p.x, p.y+x);
		try { sleep(frameDelay); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_LEFT:
	    for(int x=0;x < 50; x++) {
		view.setScrollPosition(p.x-x, p.y);
		try { sleep(frameDelay); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_RIGHT:
	    for(int x=0;x < 50; x++) {
		view.setScrollPosition(p.x+x, p.y);
		try { sleep(frameDelay); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_PGUP: // one view height up
	    // There is one frame per pixel of view height, so a 600-pixel view takes about 9 s.
	    for(int x=0;x < dim.height; x++) {
		view.setScrollPosition(p.x, p.y-x);
		try { sleep(frameDelay); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_PGDOWN: // one view height down
	    for(int x=0;x < dim.height; x++) {
		view.setScrollPosition(p.x, p.y+x);
		try { sleep(frameDelay); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_HOME: // back to the origin
	    // Each 10 ms frame moves x and y one pixel toward 0, so the path reaches the origin after
	    // max(p.x, p.y) frames.
	    int x = p.x, y = p.y;
	    long delay = 0;
	    while(x > 0 || y > 0) {
		if(x> 0) { x--; delay+=2; }
		if(y > 0) { y--; delay+=2; }
		view.setScrollPosition(x,y);
		try { sleep(10); } catch(Exception e) { }
	    }
	    break;
	case SCROLL_END: // to the end of the document, as SCROLL_HOME does towards the origin
	    // endY is the offset that shows the document's last view height; at or past it, no frames
	    // run.
	    int endY = view.getDocumentDimension(new Dimension()).height - dim.height;
	    for(int y2 = p.y; y2 < endY; ) {
		view.setScrollPosition(p.x, ++y2);
		try { sleep(10); } catch(Exception e) { }
	    }
	    break;
	}
    }

    private boolean isVisible(int x, int y) 
    {
	Point p = new Point();
	view.getScrollPosition(p);
	Dimension dim = new Dimension();
	view.getViewDimension(dim);
	// Points on the edges count as visible, so x equal to p.x + width is inside.
	if(x < p.x || x > (p.x+dim.width) || 
	   y < p.y || y > (p.y+dim.height)) {
	    return false;
	}
	return true;
    }

    /**
     * The point moves one pixel per step relative to the scroll position read at entry, becoming
     * the new scroll position, until isVisible accepts it.
     */
    public void scrollRequest(int x, int y) 
    {
	Point p = new Point();
	view.getScrollPosition(p);
	Dimension dim = new Dimension();
	view.getViewDimension(dim);
	while(isVisible(x,y) == false) {
	    if(x < p.x) x++;
	    else x--;
	    if(y < p.y) y++;
	    else y--;
	    view.setScrollPosition(x, y);

	    try { 
		yield();
		sleep(2); 
	    } catch(Exception e) { }
	}
    }
    public void run() {
	while(running) {
	    try { sleep(50); } catch(Exception e) { }
	    if(pendingMode != -1) {
		int mode;
		// Taken and cleared under the lock scrollRequest holds, so no request is lost between the
		// two; cleared before animate() so a request arriving mid-animation is kept for the next
		// poll.
		synchronized(this) {
		    mode = pendingMode;
		    pendingMode = -1;
		}
		animate(mode);
	    }
	}
    }
    public void dispose() {
	running = false;
    }
}

/*
 * Builds the document view from the painting panel and, unless disabled, a vertical and a
 * horizontal scrollbar, and serves as the DocumentView the CSS layout uses to read sizes and
 * scroll position and to request reflow and repaint, mostly by reading or setting the panel's
 * fields. DOM focus and key events become scroll requests through the chosen scroll handler, plus
 * clipboard copy and zoom steps. Mouse drags with the scroll button move the content, and drags
 * with the select button extend a selection from the press point. System properties choose the
 * buttons, CSS cursors, the scrollbars and smooth or default scrolling.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.DocumentView;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class DocView extends Panel implements EventListener, DocumentView, AdjustmentListener, MouseListener, MouseMotionListener, CSSLayoutListener {

    CSSLayout cssLayout;
    DDocument doc;

    Scrollbar vScrollbar;
    Scrollbar hScrollbar;
    DocPanel docPanel;
    ThePilot pilot;
    /**
     * Width passed to the layout; DocPanel.doLayout sets it from the panel width except during a
     * selection.
     */
    int layoutWidth = 1;
    /**
     * Buttons as read by matchesButton: 0 left, 1 right, -1 none. Selection defaults to left,
     * scrolling to right.
     */
    private int selectButton;
    private int scrollButton = 1;
	/**
	 * A value of -1 means no drag of that kind is under way.
	 */
	private int scrollDragX = -1;
	private int scrollDragY = -1;
	private int selectDragX = -1;
	private int selectDragY = -1;
	/**
	 * pjava suppresses the scrollbars; cssCursor false makes setCursor do nothing.
	 */
	private boolean pjava = false;
	private boolean cssCursor = true;
    private FocusManager focusManager;
    private ScrollHandler scrollHandler;

    DocView(ThePilot pilot, CSSLayout cssLayout, int scrolling) {
        this.pilot = pilot;
        this.doc = (DDocument)pilot.getDocument();
        this.cssLayout = cssLayout;
        pilot.addPersistentDOMEventListener("focus", this, false);
        setLayout(new BorderLayout());
   	docPanel = new DocPanel(this);
		// An exception while reading properties is ignored and the defaults stay; an unknown
		// button name also keeps the default.
		try {
			String pjavaVal = System.getProperty("ice.browser.pjava");
			if (pjavaVal != null && pjavaVal.equalsIgnoreCase("true")) pjava = true;
			String cssCursorVal = System.getProperty("ice.pilots.html4.cssCursor");
			if (cssCursorVal != null && cssCursorVal.equalsIgnoreCase("false")) cssCursor = false;
			String selectButtonStr = System.getProperty("ice.pilots.html4.selectButton");
			if (selectButtonStr != null) {
				if (selectButtonStr.equals("left")) selectButton = 0;
				else if (selectButtonStr.equals("right")) selectButton = 1;
				else if (selectButtonStr.equals("none")) selectButton = -1;
			}
			String scrollButtonStr = System.getProperty("ice.pilots.html4.scrollButton");
			if (scrollButtonStr != null) {
				if (scrollButtonStr.equals("left")) scrollButton = 0;
				else if (scrollButtonStr.equals("right")) scrollButton = 1;
				else if (scrollButtonStr.equals("none")) scrollButton = -1;
			}
		} catch (Exception ex) {
		}
		// Both scrollbars are created or neither, so other code tests vScrollbar alone.
		if (!pjava && scrolling != 2) {
	        vScrollbar = new Scrollbar(Scrollbar.VERTICAL);
	     	hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
	    }
    	docPanel.addMouseMotionListener(this);
    	docPanel.addMouseListener(this);
	add(docPanel, BorderLayout.CENTER);
	if (vScrollbar != null) {
	    add(vScrollbar, BorderLayout.EAST);
	    add(hScrollbar, BorderLayout.SOUTH);
	    vScrollbar.addAdjustmentListener(this);
	    hScrollbar.addAdjustmentListener(this);
	}
        cssLayout.addCSSLayoutListener(this);
        // The layout gets the same focus manager, and the pilot sends it keydown and mousedown
        // events.
        setFocusManager(new FocusManager(doc, cssLayout));
        pilot.addPersistentDOMEventListener("keydown", getFocusManager(), false);
        pilot.addPersistentDOMEventListener("mousedown", getFocusManager(), false);
        String scrollMode = null;
        try {
	    scrollMode = System.getProperty("ice.browser.scroll");
	} catch (RuntimeException rte) {
	}
	// Any value other than smooth, ignoring case, or no value, selects the default handler.
	if (scrollMode != null && scrollMode.equalsIgnoreCase("smooth")) setScrollHandler(new SmoothScrollHandler(this));
	else setScrollHandler(new DefaultScrollHandler(this));
        pilot.addPersistentDOMEventListener("keydown", this, false);
    }

    void dispose() {
	// Only stops the panel's thread; listeners stay registered.
	docPanel.stop();
    }

    /**
     * The view passes focus to the panel, which scrolls on keys.
     */
    public boolean isFocusTraversable() { return false; }

    public void setScrollHandler(ScrollHandler sh) {
        // The previous handler is disposed before it is replaced.
        if (scrollHandler != null) scrollHandler.dispose();
        scrollHandler = sh;
    }

    public ScrollHandler getScrollHandler() {
        return scrollHandler;
    }

    public void setFocusManager(FocusManager fm) {
        this.focusManager = fm;
        // The layout gets the same manager, so both share focus state.
        cssLayout.setFocusManager(focusManager);
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    /**
     * FOCUS scrolls to the event position. KEYDOWN is ignored when its default is cancelled or it
     * carries an object painter.
     */
    public void handleEvent(Event evt)
    {
        // The cast relies on only focus and keydown events being registered with this listener.
        DOMUIEvent uie = (DOMUIEvent)evt;
        ScrollHandler sh = getScrollHandler();
        switch (uie.getTypeId()) {
            case DOMEvent.FOCUS: {
                sh.scrollRequest(uie.getPosX(), uie.getPosY());
                break;
            }
            case DOMEvent.KEYDOWN: {
                if (uie.isDefaultCancelled()) break;
		if (uie.getObjectPainter() != null) break;
                switch ((int)uie.getKeyCode()) {
                    case KeyEvent.VK_UP:
                        sh.scrollRequest(ScrollHandler.SCROLL_UP);
                        break;
                    case KeyEvent.VK_DOWN:
                        sh.scrollRequest(ScrollHandler.SCROLL_DOWN);
                        break;
                    case KeyEvent.VK_LEFT:
                        sh.scrollRequest(ScrollHandler.SCROLL_LEFT);
                        break;
                    case KeyEvent.VK_RIGHT:
                        sh.scrollRequest(ScrollHandler.SCROLL_RIGHT);
                        break;
                    case KeyEvent.VK_PAGE_UP:
                        sh.scrollRequest(ScrollHandler.SCROLL_PGUP);
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        sh.scrollRequest(ScrollHandler.SCROLL_PGDOWN);
                        break;
                    case KeyEvent.VK_HOME:
                        sh.scrollRequest(ScrollHandler.SCROLL_HOME);
                        break;
                    case KeyEvent.VK_END:
                        sh.scrollRequest(ScrollHandler.SCROLL_END);
                        break;
					// Ctrl+C and Ctrl+X both only copy the selected text, which stays on the page;
					// an empty or null selection leaves the clipboard unchanged.
					case KeyEvent.VK_C:
					case KeyEvent.VK_X: {
	                	if (!uie.getCtrlKey()) break;
	                	String text = pilot.getSelectedText();
	                	if (text != null && text.length() > 0) {
	                		Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
	                		StringSelection cs = new StringSelection(text);
	                		clp.setContents(cs, cs);
	                	}
	                	break;
                	}
					case KeyEvent.VK_ADD: {
						// Numeric keypad plus and minus change the zoom in steps of 16, with no
						// bound set here.
						cssLayout.setZoom(cssLayout.getZoom() + 16);
						break;
					}
					case KeyEvent.VK_SUBTRACT: {
						cssLayout.setZoom(cssLayout.getZoom() - 16);
						break;
					}
                }
                break;
            }
        }
    }

    // DocumentView API
    public Point getScrollPosition(Point point){
	// Returns the committed offset, not one still pending a paint.
	if (docPanel != null) {
	    point.x = docPanel.sx;
	    point.y = docPanel.sy;
	}
	return point;
    }

    public Dimension getViewDimension(Dimension dim) {
	if (docPanel != null) {
	    Dimension pd = docPanel.getSize();
	    dim.width = pd.width;
	    dim.height = pd.height;
	}
	return dim;
    }

    public Dimension getDocumentDimension(Dimension dim) {
	dim.width = cssLayout.getWidth();
	dim.height = cssLayout.getHeight();
	return dim;
    }

    public void setScrollPosition(int x, int y) {
	// Scrollbar.setValue keeps each value within its range, so the panel gets a clamped position.
	if (vScrollbar != null) {
	    hScrollbar.setValue(x);
	    vScrollbar.setValue(y);
	    docPanel.scrollTo(hScrollbar.getValue(), vScrollbar.getValue());
	} else {
	    // Without scrollbars the same clamp is done here: a 1000-high document in a 400-high panel
	    // turns y 900 into 600.
	    int width = cssLayout.getWidth() - docPanel.getSize().width;
	    if (width < 0) width = 0;
	    int height = cssLayout.getHeight() - docPanel.getSize().height;
	    if (height < 0) height = 0;
	    if (x < 0) x = 0;
	    else if (x >= width) x = width;
	    if (y < 0) y = 0;
	    else if (y >= height) y = height;
	    docPanel.scrollTo(x, y);
	}
    }

    public boolean isVisibleOnScreen(int x, int y){
	Point scrollPos = new Point();
	getScrollPosition(scrollPos);
	Dimension viewDim = new Dimension();
	getViewDimension(viewDim);
	// Both edges count as visible, so x equal to the scroll position plus the view width passes.
	return x >= scrollPos.x && x <= (scrollPos.x + viewDim.width) && y >= scrollPos.y && y <= (scrollPos.y + viewDim.height);
    }

    public void setCursor(int cursor) {
		if (!cssCursor) return;
        // cursor is a predefined java.awt.Cursor type; the panel is updated only when the cursor
        // differs.
        Cursor c = Cursor.getPredefinedCursor(cursor);
        if (c != null && c != docPanel.getCursor()) {
            docPanel.setCursor(c);
        }
    }

    public void reqReflow(){
	docPanel.needsReflow = true;
    }

    public void reqRepaint() {
	docPanel.repaint();
    }

    public void reqRepaint(int rx, int ry, int rwidth, int rheight) {
		// Converts document coordinates to panel coordinates: ry 500 with sy 300 repaints from y
		// 200; an area wholly outside the panel is skipped.
		int x = rx - docPanel.sx;
		int y = ry - docPanel.sy;
		Dimension size = docPanel.getSize();
		if (x >= size.width || y >= size.height || x + rwidth < 0 || y + rheight < 0) return;
		docPanel.repaint(x, y, rwidth, rheight);
    }

    public void reqClear(){
	// Runs on the calling thread and resets both offsets and the scrollbars to 0.
	docPanel.removeAll();
	docPanel.sx = docPanel.sy = 0;
    	docPanel.pendingX = docPanel.pendingY = 0;
	if (vScrollbar != null) {
	    vScrollbar.setValue(0);
	    hScrollbar.setValue(0);
	}
    }

    public void beginAutoLayout() {
        // Restarts the checks from a delay of two idle passes, about 200 ms.
        docPanel.autoLayoutDelay = 2;
        docPanel.autoLayoutCountdown = docPanel.autoLayoutDelay;
    }

    public void endAutoLayout() {
        // The countdown under way still runs out once; the zero delay then ends the checks.
        docPanel.autoLayoutDelay = 0;
    }

    /**
     * Does nothing; doesAutoRepaint reports true.
     */
    public void setAutoRepaint(boolean repaint){
    }

    public boolean doesAutoRepaint(){
	return true;
    }

    // AdjustmentListener
    public void adjustmentValueChanged(AdjustmentEvent e) {
	// Both scrollbars are read, so either one moving scrolls to the full current position.
	docPanel.scrollTo(hScrollbar.getValue(), vScrollbar.getValue());
    }

    // MouseMotionListener
    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    	// The scroll button is tested first, so it wins when both settings name the same button.
    	// Content follows the pointer: dragging from y 200 to 180 with sy 100 asks for y 120. The
    	// first drag event only records the position.
    	if (matchesButton(scrollButton, e)) {
			if (scrollDragX >= 0) setScrollPosition(docPanel.sx + scrollDragX - e.getX(), docPanel.sy + scrollDragY - e.getY());
			scrollDragX = e.getX();
			scrollDragY = e.getY();
			return;
		}
	    if (matchesButton(selectButton, e)) {
			docPanel.selecting = true;
			// The press fixes the anchor (AWT sends no drag for the first pixels); a drag that
			// began elsewhere fixes it at its first event. Later events extend the selection from
			// it, using the current scroll offset.
			if (selectDragX >= 0) cssLayout.setSelection(selectDragX, selectDragY, e.getX(), e.getY(), docPanel.sx, docPanel.sy);
			else { 
				selectDragX = e.getX();
				selectDragY = e.getY();
			}
			return;
		} 
    }

    // MouseListener
    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // The press gives the panel focus, drops any selection and sets the selection anchor;
        // scrollDragX stays -1 until the first drag.
        docPanel.requestFocus();
        cssLayout.clearSelection();
        selectDragX = e.getX();
        selectDragY = e.getY();
    }

    public void mouseReleased(MouseEvent e) {
        // Ends the selection and both drags.
        docPanel.selecting = false;
        // A width the panel took during the selection is laid out now.
        if (layoutWidth != docPanel.getSize().width) docPanel.doLayout();
		scrollDragX = -1;
		selectDragX = -1;
    }

    public void mouseEntered(MouseEvent e) { }

    public void mouseExited(MouseEvent e) {
        // Leaving the panel ends the scroll drag but keeps the selection anchor.
        docPanel.selecting = false;
        scrollDragX = -1;
    }

    private boolean matchesButton(int button, InputEvent e) {
		if (button < 0) return false;
		int modifiers = e.getModifiers();
		// Button 0 also matches an event with no modifiers at all; button 1 matches only the third
		// button, and any other value never matches.
		if (button == 0 && (modifiers == 0 || (modifiers &InputEvent.BUTTON1_MASK) != 0)) { // awt.event.InputEvent.BUTTON1_MASK
	    	return true; 
		} else if (button == 1 && (modifiers & InputEvent.BUTTON3_MASK) != 0) { // awt.event.InputEvent.BUTTON3_MASK
		    return true;
		}
		return false;
    }
}

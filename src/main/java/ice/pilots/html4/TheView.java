/*
 * Maps document nodes to the CSS layout boxes that draw them and answers geometry, focus and style
 * requests through those boxes. Each lookup goes through getBox, which keeps boxes in a table
 * keyed by node and empties it when the document's version differs from cachedVersion. Sizes and
 * scroll positions are read from the layout and its view; applyStyle changes a box's style in
 * place and asks the view for a repaint.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.views.AbstractView;

public class TheView implements AbstractView {
    private DDocument doc;
    private CSSLayout cssLayout;
    private final Hashtable cache = new Hashtable();
    private int cachedVersion; // compared with the document version to invalidate the cache
    
    TheView(DDocument doc, CSSLayout cssLayout) {
	this.doc = doc;
	this.cssLayout = cssLayout;
    }
    
    void clear() {
	cache.clear();
    }

    void dispose() {
        clear();
        doc = null;
        cssLayout = null;
    }

    public org.w3c.dom.views.DocumentView getDocument() {
	return doc;
    }

    int getDocumentWidth() {
	return cssLayout.getWidth();
    }

    int getDocumentHeight() {
	return cssLayout.getHeight();
    }

    int getViewWidth() {
	Dimension dim = new Dimension();
	cssLayout.view.getViewDimension(dim);
	return dim.width;
    }

    int getViewHeight() {
	Dimension dim = new Dimension();
	cssLayout.view.getViewDimension(dim);
	return dim.height;
    }

    /**
     * Leaves rect as passed when the node has no box.
     */
    public void findBoundingBox(DNode element, Rectangle rect) {
        CSSBox box = getBox(element);
        if (box != null)
            box.findBoundingBox(rect);
    }

    public void findPosition(DNode element, Point location) {
        CSSBox box = getBox(element);
        if (box != null)
            box.findAbsolutePosition(location);
    }

    public void giveFocus(DElement element) {
        // A null element passes this check and goes to the focus manager; a non-focusable element
        // is ignored.
        if(element != null && !element.isFocusable()) return;
        FocusManager fm = cssLayout.getFocusManager();
        if (fm != null) {
            fm.setFocusedBox(element);
        }
    }
    
    /**
     * Walks the declaration chain, applying each one to the box style at the current zoom with the
     * parent box style for inheritance. Returns false when the element has no box, otherwise
     * whether a reflow is needed.
     */
    boolean applyStyle(DElement element, CSSDecl decl) {
	boolean reflowRequired = true;
        try {
            CSSBox box = getBox(element);
            if (box == null) return false;
    	    CSSAttribs parentStyle = null;
    	    if (box.parentBox != null) parentStyle = box.parentBox.style;
    	    while (decl != null) {
                int top = box.style.top;
                // A top or left of -123456 counts as 0, so the shift below is measured from 0.
                if (top == -123456) top = 0;
                int left = box.style.left;
                if (left == -123456) left = 0;
    		CSSLookup.applyDecl(box.style, decl, cssLayout.getZoom(), parentStyle);
    		switch (decl.id) {
			// Ids 52 and 94 move the box origin by the change in left or top: left going from 10
			// to 25 adds 15 to ox. Ids 39 and 46 clear reflowRequired for the whole call.
			case 52:
			    box.ox += (box.style.left - left);
			    break;
			case 94:
			    box.oy += (box.style.top - top);
			    break;
                        case 39:
                            reflowRequired = false;
                            break;
                        case 46:
                            reflowRequired = false;
                            break;
    		}
    		decl = decl.next;
    	    }
	    // On an exception the message is printed and the flag is returned as it stood, so
	    // declarations already applied keep their effect.
	    if (reflowRequired && cssLayout.view != null) cssLayout.view.reqRepaint();
        } catch (Exception ex) {
            System.out.println("style not changed");
        }
	return reflowRequired;
    }

    /**
     * On a miss the layout creates the box; a null result is not cached, so the next call tries
     * again.
     */
    final CSSBox getBox(DNode element) {
        if (doc.version != cachedVersion) {
	    cache.clear();
        }
        CSSBox ret = (CSSBox)cache.get(element);
	if (ret == null) {
	    ret = cssLayout.createBox(element);
	    if (ret != null) cache.put(element, ret);
	}
	return ret;
    }

    Point getScrollPosition(Point pnt) {
	pnt.y = 0;
	pnt.x = 0;
	cssLayout.view.getScrollPosition(pnt);
	return pnt;
    }
}

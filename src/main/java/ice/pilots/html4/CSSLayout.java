/*
 * Turns a DOM document into a tree of CSS boxes and keeps it current. A change only marks the
 * tree; the next layout(w, h) rebuilds it through the matcher, measures and lays out the top box,
 * then places absolute and fixed boxes apart from the flow. paint and paintFixed draw the same
 * boxes in document and view coordinates, and getBoxAt serves both hit testing and text selection.
 * Hover, press, focus and a pending anchor are kept between calls, so handleEvent depends on
 * receiving events in the order the view delivers them. layout, paint, hit testing and clear share
 * this object's lock, so a rebuild never runs during a paint.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.NodeList;

/**
 * Lays a document out for one medium: builds the box tree from the DOM through a CSSMatcher,
 * measures, lays out and paints it, and turns input events into DOM events on the boxes' nodes.
 * Requests for reflow and repaint go to the view, its CSSLayoutListener.
 */
public class CSSLayout {
    DDocument doc;
    CSSMatcher matcher;
    /**
     * Root of the box tree; null before the first rebuild and after disposeTree. Absolute boxes
     * get it as their parentBox.
     */
    PositionedBox topBox;

    /** Scale in 1/256: 256 is 100%. */
    int zoom = 256;
    /**
     * Reset to 0 at the start of every rebuild.
     */
    int maxZIndex;

    /** Element to its CSSAttribs[4]: plain, :hover, :active and :focus styles. */
    Hashtable dynamicStyles = new Hashtable();

    /** A box replaced while the tree was built (an inline turned block) to its replacement. */
    Hashtable boxMap = new Hashtable();

    /** Generated :before and :after content of the element whose box was just created. */
    CSSBox beforeBox, afterBox;

    /**
     * Painted last in both paint and paintFixed, so outlines lie over every box.
     */
    OutlinePainter outlinePainter = new OutlinePainter();

    /** Break positions of the flow being measured. */
    int[] buffer = new int[1000];

    /**
     * hasSelection tells whether it holds a range, so clearSelection repaints only when something
     * was selected.
     */
    Selection selection = new Selection(this);
    boolean hasSelection;

    /** The view this layout is shown in, or null. */
    DocumentView view;

    boolean animateImages = true;

    static boolean debugGc;

    private boolean printBack = true;
    /**
     * DOM node to the box first created for it; read through resolve, because that box may since
     * have been replaced.
     */
    private final Hashtable nodeBoxes = new Hashtable();
    private final Counters counters = new Counters();
    /**
     * Counter resets made while the current element's box is created; buildElement saves and
     * restores it around each element so nested scopes stay apart.
     */
    private Vector resets;
    /**
     * Boxes painted around the flow by z order: negative ones before topBox, the rest after it.
     */
    private final FloatPainter positioned = new FloatPainter();
    private final FloatPainter fixed = new FloatPainter();
    /**
     * Every absolute and fixed box; each is laid out after the flow and disposed one by one in
     * disposeTree besides topBox.
     */
    private final Vector positionedBoxes = new Vector();
    /**
     * Filled by invalidate from any thread and drained under its own lock when layout starts.
     */
    private final Vector invalidBoxes = new Vector();
    /**
     * Absolute box to the ancestor it is placed against.
     */
    private final Hashtable containingBoxes = new Hashtable();
    private ObjectPool pool;
    private FocusManager focusManager;
    private CSSBox hoverBox;
    private DNode hoverNode;
    private DNode pressedNode;
    private CSSBox focusedBox;
    /**
     * True at first, so the first layout builds the tree.
     */
    private boolean needsRebuild = true;
    /**
     * Set by every reflow request and cleared as layout starts, so a request made during a layout
     * stays pending.
     */
    private boolean pending;
    private boolean laidOut;
    /**
     * doc.version the tree was built from, -1 until a build.
     */
    private int builtVersion = -1;
    private int docWidth, docHeight;
    private String pendingRef;

    /**
     * Repaints once a whole image or a new animation frame has arrived, and returns false when the
     * image is complete, failed or aborted, which stops further updates.
     */
    private final ImageObserver imageObserver = new ImageObserver() {
        public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
            if ((flags & (ALLBITS | FRAMEBITS)) != 0) {
                reqRepaint();
            }
            return (flags & (ALLBITS | ERROR | ABORT)) == 0;
        }
    };

    public CSSLayout(DDocument doc, CSSMatcher matcher) {
        this.doc = doc;
        this.matcher = matcher;
    }

    void bindPool(ObjectPool pool) {
        this.pool = pool;
    }

    public void addCSSLayoutListener(CSSLayoutListener listener) {
        view = (DocumentView)listener;
    }

    public void setFocusManager(FocusManager fm) {
        focusManager = fm;
    }

    FocusManager getFocusManager() {
        return focusManager;
    }

    boolean getPrintBack() {
        return printBack;
    }

    void setPrintBack(boolean printBack) {
        this.printBack = printBack;
    }

    ImageObserver getImageObserver() {
        return imageObserver;
    }

    public int getWidth() {
        return docWidth;
    }

    public int getHeight() {
        return docHeight;
    }

    public int getZoom() {
        return zoom;
    }

    /** Lays the document out again at zoom/256 of its size. */
    public void setZoom(int zoom) {
        // Clamped so setZoom(10) stores 32, an eighth of full size.
        this.zoom = zoom < 32 ? 32 : zoom;
        layoutChanged();
    }

    // ------------------------------------------------------------------ requests

    /** The document changed: the boxes are built again at the next layout. */
    public void layoutChanged() {
        // Unlike reqReflow, the boxes are discarded and built again, not only laid out.
        needsRebuild = true;
        pending = true;
        if (view != null) {
            view.reqReflow();
        }
    }

    void reqReflow() {
        pending = true;
        if (view != null) {
            view.reqReflow();
        }
    }

    void reqRepaint() {
        if (view != null) {
            view.reqRepaint();
        }
    }

    /**
     * The measured widths of box's ancestors are forgotten when the next layout starts: reset
     * from another thread in the middle of a measure, they would be cached wrong.
     */
    void invalidate(CSSBox box) {
        invalidBoxes.addElement(box);
    }

    synchronized boolean hasPendingLayout() {
        return pending;
    }

    /** While the document loads: lays it out again when it grew. */
    public void checkAutoLayout() {
        // doc.version differs once the document changed after the last build, e.g. more content
        // arrived while loading.
        if (doc.version != builtVersion) {
            layoutChanged();
        }
    }

    // ------------------------------------------------------------------ building

    private void rebuild() {
        // Recorded before building, so a version change during the build still shows up at the
        // next checkAutoLayout.
        needsRebuild = false;
        builtVersion = doc.version;
        disposeTree();
        DElement root = (DElement)doc.getDocumentElement();
        if (root == null) {
            return;
        }
        // Runs before the first createBox call in buildElement.
        matcher.build();
        counters.clear();
        maxZIndex = 0;
        // The focused element is remembered and the focus list emptied, because buildElement adds
        // every focusable element afresh; keepFocus then gives focus back to the same element.
        DNode focused = null;
        if (focusManager != null) {
            focused = focusManager.getFocusedElement();
            focusManager.clear();
        }
        // The root style carries the zoom; buildElement then creates the root element's own box
        // under this top box.
        CSSAttribs rootStyle = new CSSAttribs(zoom);
        rootStyle.display = 41;
        topBox = new PositionedBox(root, rootStyle, this, (byte)0);
        buildElement(root, topBox);
        if (focused != null) {
            focusManager.keepFocus(focused);
        }
    }

    private void disposeTree() {
        if (topBox != null) {
            topBox.dispose();
        }
        for (int i = 0; i < positionedBoxes.size(); i++) {
            ((CSSBox)positionedBoxes.elementAt(i)).dispose();
        }
        topBox = null;
        positionedBoxes.removeAllElements();
        containingBoxes.clear();
        positioned.clear();
        fixed.clear();
        nodeBoxes.clear();
        boxMap.clear();
        dynamicStyles.clear();
        hoverBox = null;
        focusedBox = null;
        beforeBox = afterBox = null;
    }

    /** The box that took the place of b while building, or b. */
    private CSSBox resolve(CSSBox b) {
        // Follows chains of replacements: if a became b and b became c, resolve(a) returns c.
        for (Object r = boxMap.get(b); r != null; r = boxMap.get(b)) {
            b = (CSSBox)r;
        }
        return b;
    }

    private void buildElement(DElement element, CSSBox parent) {
        // resets, beforeBox and afterBox are filled by the matcher during createBox; they are
        // copied to locals and cleared because building the children below overwrites the same
        // fields.
        Vector outerResets = resets;
        resets = null;
        beforeBox = afterBox = null;
        // The parent is resolved because an earlier sibling may have caused it to be replaced.
        CSSBox box = matcher.createBox(element, resolve(parent), this);
        CSSBox before = beforeBox;
        CSSBox after = afterBox;
        beforeBox = afterBox = null;
        Vector elementResets = resets;
        resets = outerResets;
        // With no box the children are skipped, but the element's counter resets are still undone
        // below.
        if (box != null) {
            nodeBoxes.put(element, box);
            if (focusManager != null && element.isFocusable()) {
                focusManager.addFocusable(box, element);
            }
            if (before != null) {
                // Each add resolves box again, since building the children may have replaced it.
                resolve(box).addChild(before);
            }
            int type = element.elementType;
            ObjectPainter painter = null;
            // Painters come only from a pool bound through bindPool.
            if (pool != null
                && (type == 5 || type == 46 || type == 47 || type == 71 || type == 82)) {
                painter = pool.getPainter(element);
            }
            if (painter != null) {
                resolve(box).addChild(new ObjectBox(element, box.style, this, painter));
            }
            // The content of a SELECT or TEXTAREA is shown by its control; that of an APPLET
            // only while it has no painter.
            if (type != 71 && type != 82 && !(type == 5 && painter != null)) {
                for (DNode child = element.getFirstDChild(); child != null; child = child.next) {
                    if (child instanceof DElement) {
                        buildElement((DElement)child, box);
                    } else if (child instanceof DTextNode) {
                        TextBox text = new TextBox((DTextNode)child, this);
                        nodeBoxes.put(child, text);
                        resolve(box).addChild(text);
                    }
                }
            }
            if (after != null) {
                resolve(box).addChild(after);
            }
        }
        // Counters reset on this element are removed after its subtree, so its descendants see
        // them and its following siblings do not.
        if (elementResets != null) {
            for (int i = 0; i < elementResets.size(); i++) {
                counters.removeCounters((Vector)elementResets.elementAt(i));
            }
        }
    }

    /**
     * Called while an element's box is being created; the ids are recorded in resets so
     * buildElement can remove them when that element ends.
     */
    void applyCounterReset(Vector ids) {
        counters.addCounters(ids);
        if (resets == null) {
            resets = new Vector();
        }
        resets.addElement(ids);
    }

    void applyCounterIncrement(Vector ids) {
        counters.incrementCounters(ids);
    }

    String getCounterValue(String name, boolean nested, String separator, int listType) {
        return counters.getCounterValue(name, nested, separator, listType);
    }

    /** An absolutely positioned box; placed against the nearest positioned ancestor. */
    void addAbsolute(CSSBox box) {
        // Climbs past ancestors whose position is 124; the first other ancestor, or topBox,
        // becomes the box it is placed against.
        CSSBox container = box.parentBox;
        while (container != null && container != topBox && container.style != null
               && container.style.position == 124) {
            container = container.parentBox;
        }
        // From now on topBox is the parent, and painting and hit testing reach the box through
        // positioned.
        box.parentBox = topBox;
        positionedBoxes.addElement(box);
        if (container != null) {
            containingBoxes.put(box, container);
        }
        positioned.add(box);
    }

    /** A box fixed in the view. */
    void addFixed(CSSBox box) {
        positionedBoxes.addElement(box);
        fixed.add(box);
    }

    public boolean containsFixedBoxes() {
        return fixed.getFirst() != null;
    }

    /** The style of box's element in dynamic state index (1 hover, 2 active, 3 focus), or null. */
    CSSAttribs getPseudoAttribs(CSSBox box, int index) {
        DNode node = box.getNode();
        CSSAttribs[] styles = node != null ? (CSSAttribs[])dynamicStyles.get(node) : null;
        return styles != null ? styles[index] : null;
    }

    /** The style of box in dynamic state 0, 1, 2 or 4 (focus), or null. */
    CSSAttribs dynamicAttribs(InlineBox box, int state) {
        // State 4 reads styles[3], the :focus entry; states 0 to 2 index directly.
        return getPseudoAttribs(box, state == 4 ? 3 : state);
    }

    /** The box of node, or null before layout. */
    CSSBox createBox(DNode node) {
        CSSBox box = (CSSBox)nodeBoxes.get(node);
        return box != null ? resolve(box) : null;
    }

    // ------------------------------------------------------------------ layout

    /** Lays the document out to the width w of a view of height h. */
    public synchronized void layout(int w, int h) {
        // Cleared first, so a request arriving while this layout runs keeps it pending.
        pending = false;
        if (needsRebuild || topBox == null) {
            rebuild();
        }
        if (topBox == null) {
            docWidth = docHeight = 0;
            return;
        }
        synchronized (invalidBoxes) {
            for (int i = 0; i < invalidBoxes.size(); i++) {
                // Only the parent of each invalidated box is invalidated, not the box itself.
                CSSBox b = ((CSSBox)invalidBoxes.elementAt(i)).parentBox;
                if (b != null) {
                    b.invalidate();
                }
            }
            invalidBoxes.removeAllElements();
        }
        topBox.ox = topBox.oy = 0;
        topBox.measure();
        topBox.layout(w, h);
        // The document is never narrower than the view: w 800, box width 600, minWidth 950 gives
        // 950.
        int width = Math.max(w, Math.max(topBox.width, topBox.minWidth));
        int height = topBox.height;
        for (int i = 0; i < positionedBoxes.size(); i++) {
            CSSBox b = (CSSBox)positionedBoxes.elementAt(i);
            layoutPositioned(b, w, h);
            // Only position 6 boxes can make the document larger; the others stay where they are
            // and do not grow it.
            if (b.style.position == 6) {
                width = Math.max(width, b.ox + b.width);
                height = Math.max(height, b.oy + b.height);
            }
        }
        docWidth = width;
        docHeight = height;
        laidOut = true;
    }

    /** Sizes and places an absolute box in the document, or a fixed one in the view. */
    private void layoutPositioned(CSSBox b, int w, int h) {
        CSSAttribs s = b.style;
        // Unless a positioned container is found, the box is placed in a w by h area at the
        // origin.
        int cx = 0, cy = 0, cw = w, ch = h;
        CSSBox container = (CSSBox)containingBoxes.get(b);
        if (s.position == 6 && container != null && container != topBox) {
            Point p = new Point();
            container.findAbsolutePosition(p);
            cx = p.x;
            cy = p.y;
            cw = container.width;
            ch = container.height;
        }
        b.measure();
        int spaceX = s.borderLeftWidth + s.paddingLeft + s.borderRightWidth + s.paddingRight;
        int width;
        if (s.width != -123456) {
            // With flag bit 0x100000 set, width scales by cw: width 50 in an 800 wide container
            // gives 400 plus borders and padding.
            width = ((s.flags & 0x100000) != 0 ? s.width * cw / 100 : s.width) + spaceX;
        } else {
            // When s.width is -123456, the box shrinks to fit: cw 800 with left 100 and right also
            // -123456 leaves 700, and width is the smaller of maxWidth and 700.
            int avail = cw - (s.left != -123456 ? s.left : 0) - (s.right != -123456 ? s.right : 0);
            width = Math.min(b.maxWidth, avail);
        }
        if (width < b.minWidth) {
            width = b.minWidth;
        }
        // Origin reset before layout so the box lays out its content relative to itself.
        b.ox = b.oy = 0;
        if (b instanceof PositionedBox) {
            ((PositionedBox)b).layout(width, -1);
        } else {
            // Boxes other than PositionedBox get a float manager of their own width, released
            // right after.
            FloatManager fm = FloatManager.obtain(0, width);
            b.layout(width, -1, fm);
            fm.dispose();
        }
        // left wins over right: with right 20, cw 800 and width 300, ox is cx + 480.
        if (s.left != -123456) {
            b.ox = cx + s.left;
        } else if (s.right != -123456) {
            b.ox = cx + cw - s.right - b.width;
        } else {
            b.ox = cx;
        }
        if (s.top != -123456) {
            b.oy = cy + s.top;
        } else if (s.bottom != -123456) {
            b.oy = cy + ch - s.bottom - b.height;
        } else {
            b.oy = cy;
        }
    }

    /** After a layout, on the view's thread: scrolls to a pending anchor, tells the page is ready. */
    public void postLayout() {
        // If the anchor is not found yet, pendingRef stays set and a later postLayout tries again.
        if (pendingRef != null && laidOut) {
            int y = findAnchorY(pendingRef);
            if (y >= 0) {
                pendingRef = null;
                if (view != null) {
                    view.setScrollPosition(0, y);
                }
            }
        }
        // Fires after every postLayout, whether or not an anchor was scrolled to.
        if (pool != null && pool.pilot != null) {
            pool.pilot.fireContentReady();
        }
    }

    /** The y of the anchor named ref (an id, or the name of an A), or -1. */
    int findAnchorY(String ref) {
        if (ref == null) {
            return -1;
        }
        // An id match is tried before a named A.
        DNode target = (DNode)doc.getElementById(ref);
        if (target == null) {
            target = findNamedAnchor(doc, ref);
        }
        CSSBox box = target != null ? createBox(target) : null;
        if (box == null) {
            return -1;
        }
        Rectangle r = new Rectangle();
        box.findBoundingBox(r);
        return r.y;
    }

    private DNode findNamedAnchor(DNode node, String name) {
        for (DNode child = node.getFirstDChild(); child != null; child = child.next) {
            // Depth first in document order; the first match wins.
            if (child.elementType == 1 && name.equals(((DElement)child).getAttribute(63))) {
                return child;
            }
            DNode found = findNamedAnchor(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls to the anchor ref once the document is laid out. */
    void scrollToRef(String ref) {
        pendingRef = ref;
        // Scrolls now only when the current tree is laid out for the current version; otherwise
        // the next postLayout does it.
        if (laidOut && !pending && builtVersion == doc.version) {
            postLayout();
        }
    }

    // ------------------------------------------------------------------ painting

    /** Paints the document; g is in document coordinates. */
    public synchronized void paint(Graphics g) {
        Rectangle clip = g.getClipBounds();
        // With no clip, the clip is set to the document size, at least 1 by 1.
        if (clip == null) {
            g.setClip(0, 0, Math.max(docWidth, 1), Math.max(docHeight, 1));
            clip = g.getClipBounds();
        }
        // The whole clip is filled before any box paints, so areas without boxes show the canvas
        // colour.
        g.setColor(getCanvasColor());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        if (topBox == null) {
            return;
        }
        // Negative z boxes lie under the flow, the others over it.
        positioned.paintNegative(g);
        topBox.paint(g);
        positioned.paintNonNegative(g);
        outlinePainter.paint(g);
    }

    /** Paints the fixed boxes; g is in view coordinates. */
    public synchronized void paintFixed(Graphics g) {
        if (topBox != null && fixed.getFirst() != null) {
            fixed.paintNegative(g);
            fixed.paintNonNegative(g);
            outlinePainter.paint(g);
        }
    }

    /** The background of the root element, else of BODY, else white. */
    private Color getCanvasColor() {
        if (printBack && topBox != null) {
            // When printBack is false this loop is skipped and the canvas is white.
            DNode[] nodes = {(DNode)doc.getDocumentElement(), doc.getDBody()};
            for (int i = 0; i < nodes.length; i++) {
                CSSBox box = nodes[i] != null ? createBox(nodes[i]) : null;
                if (box != null && box.style != null && box.style.backgroundColor != null) {
                    return box.style.backgroundColor;
                }
            }
        }
        return Color.white;
    }

    public void paintCallback(Graphics g, ObjectPainter painter) {
        painter.draw(g);
    }

    // ------------------------------------------------------------------ hit testing and events

    /** The box at document point x, y (view point vx, vy for fixed boxes), p relative to it. */
    private synchronized CSSBox getBoxAt(int x, int y, int vx, int vy, Point p) {
        if (topBox == null) {
            return null;
        }
        // Fixed boxes are tried first, in view coordinates, since they lie over everything; then
        // absolute boxes, then the flow.
        CSSBox b = fixed.getBoxAt(vx, vy, p);
        if (b == null) {
            b = positioned.getBoxAt(x, y, p);
        }
        if (b == null) {
            b = topBox.getBoxAt(x, y, p);
        }
        return b;
    }

    /** The element a box stands for: the nearest box with a node, and a text node's parent. */
    private static DNode nodeOf(CSSBox box) {
        // A text box's node is a text node, so the loop climbs to its parent element.
        for (CSSBox b = box; b != null; b = b.parentBox) {
            DNode node = b.getNode();
            if (node != null) {
                while (node != null && !(node instanceof DElement)) {
                    node = node.getParentDNode();
                }
                return node;
            }
        }
        return null;
    }

    /**
     * Handles an input event from the view: keys go to the focused element, mouse events to the
     * element under the pointer, with mouseover and mouseout when it changes and a click when
     * the button is released over the element it was pressed on. The right button, which drags
     * the view (DocView), makes no click: the content under it stays the same.
     */
    public void handleEvent(DOMUIEvent e) {
        int type = e.getTypeId();
        if (type >= DOMEvent.KEYPRESS && type <= DOMEvent.KEYUP) {
            DNode target = focusManager != null ? focusManager.getFocusedElement() : null;
            // With nothing focused, keys go to BODY.
            e.target = target != null ? target : doc.getDBody();
            doc.dispatchEvent(e);
            return;
        }
        // Events outside the mouse range are dispatched as they are.
        if (type < DOMEvent.MOUSEDOWN || type > DOMEvent.MOUSEOUT) {
            doc.dispatchEvent(e);
            return;
        }
        Point p = new Point();
        CSSBox box = null;
        // The event came from an embedded component: the point is made relative to that
        // component's box, e.g. pos 50 plus scroll 100 minus box x 120 gives 30.
        if (e.objectPainter != null) {
            box = e.objectPainter.getBox();
            if (box != null) {
                box.findAbsolutePosition(p);
                p.x = e.getPosX() + e.getScrollX() - p.x;
                p.y = e.getPosY() + e.getScrollY() - p.y;
            }
        } else if (type != DOMEvent.MOUSEOUT) {
            box = getBoxAt(e.getPosX() + e.getScrollX(), e.getPosY() + e.getScrollY(),
                           e.getPosX(), e.getPosY(), p);
        }
        DNode node = areaAt(nodeOf(box), p);
        if (type == DOMEvent.MOUSEOVER || type == DOMEvent.MOUSEMOVE || type == DOMEvent.MOUSEOUT) {
            // Handles the change of hover only when the node differs; moving inside one element
            // dispatches no over or out.
            if (node != hoverNode) {
                if (hoverNode != null) {
                    if (hoverBox != null) {
                        hoverBox.handleEvent(DOMEvent.MOUSEOUT);
                    }
                    // Runs before hoverNode is reassigned, because mouseOut targets the old hover
                    // node.
                    mouseOut(e, node);
                }
                hoverNode = node;
                hoverBox = box;
                if (node != null) {
                    DOMUIEvent over = new DOMUIEvent(DOMEvent.MOUSEOVER, node, e);
                    setHit(over, node, p, e);
                    if (box != null) {
                        box.handleEvent(DOMEvent.MOUSEOVER);
                    }
                    doc.dispatchEvent(over);
                }
                setCursor(box);
            }
            // MOUSEOVER and MOUSEOUT end here; MOUSEMOVE goes on to be dispatched only over an
            // element.
            if (type != DOMEvent.MOUSEMOVE || node == null) {
                return;
            }
        }
        // Presses and releases on empty space go to BODY.
        if (node == null) {
            node = doc.getDBody();
            if (node == null) {
                return;
            }
        }
        e.target = node;
        setHit(e, node, p, e);
        if (box != null && (type == DOMEvent.MOUSEDOWN || type == DOMEvent.MOUSEUP)) {
            box.handleEvent(type);
        }
        doc.dispatchEvent(e);
        if (type == DOMEvent.MOUSEDOWN) {
            // Remembered so the release can tell whether it ended on the same element.
            pressedNode = node;
        } else if (type == DOMEvent.MOUSEUP) {
            DNode pressed = pressedNode;
            pressedNode = null;
            // A press on one element released on another makes no click.
            if (pressed == node && e.getButton() != 2) {
                DOMUIEvent click = new DOMUIEvent(DOMEvent.CLICK, node, e);
                setHit(click, node, p, e);
                click.detail = 1;
                doc.dispatchEvent(click);
                // Cancelling the click also cancels the default action of the MOUSEUP.
                if (click.isDefaultCancelled()) {
                    e.preventDefault();
                }
            }
        }
    }

    /**
     * The AREA at point p of an IMG whose usemap names a MAP (by name or id), else node. Shapes
     * rect, circle, poly and default, in the image's pixels; the first AREA that holds p wins.
     */
    private DNode areaAt(DNode node, Point p) {
        // Only an element of type 46 with attribute 112 set is searched for areas.
        String use = node != null && node.elementType == 46 ? ((DElement)node).getAttribute(112) : null;
        if (use == null) {
            return node;
        }
        // Keeps the text after the first '#': "#m" gives "m", and a value with no '#' stays whole.
        use = use.substring(use.indexOf('#') + 1);
        NodeList maps = doc.getElementsByTagName("map");
        for (int i = 0; i < maps.getLength(); i++) {
            DElement map = (DElement)maps.item(i);
            if (!use.equals(map.getAttribute(63)) && !use.equals(map.getAttribute(50))) {
                continue;
            }
            NodeList areas = map.getElementsByTagName("area");
            for (int j = 0; j < areas.getLength(); j++) {
                DElement area = (DElement)areas.item(j);
                if (areaContains(area.getAttribute(99), area.getAttribute(32), p.x, p.y)) {
                    return area;
                }
            }
            // Only the first MAP whose name or id matches is searched.
            break;
        }
        return node;
    }

    private static boolean areaContains(String shape, String coords, int x, int y) {
        // A missing shape counts as rect; prefixes match, so "circle" and "circ" agree.
        shape = shape != null ? shape.toLowerCase() : "rect";
        if (shape.startsWith("def")) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(coords != null ? coords : "", ", \t\n");
        int[] c = new int[st.countTokens()];
        try {
            for (int i = 0; i < c.length; i++) {
                c[i] = Integer.parseInt(st.nextToken().trim());
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (shape.startsWith("circ")) {
            // Centre 10,10, radius 5: the point 13,14 gives 9 + 16 = 25, within 25, so it hits.
            return c.length >= 3 && (x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) <= c[2] * c[2];
        }
        if (shape.startsWith("poly")) {
            Polygon poly = new Polygon();
            // An odd last coordinate is ignored.
            for (int i = 0; i + 1 < c.length; i += 2) {
                poly.addPoint(c[i], c[i + 1]);
            }
            return poly.contains(x, y);
        }
        // Edges are inclusive, and fewer than four coordinates never hit.
        return c.length >= 4 && x >= c[0] && x <= c[2] && y >= c[1] && y <= c[3];
    }

    /** Tells the element under the pointer that it left, for related (or null). */
    private void mouseOut(DOMUIEvent from, DNode related) {
        DOMUIEvent out = new DOMUIEvent(DOMEvent.MOUSEOUT, hoverNode, from);
        out.canBubble = out.cancelable = true;
        out.relatedNode = related;
        doc.dispatchEvent(out);
    }

    /** Gives ev the hit node, the point relative to its box and the view fields of from. */
    private static void setHit(DOMUIEvent ev, DNode node, Point p, DOMUIEvent from) {
        // Every synthesized or forwarded mouse event bubbles and can be cancelled.
        ev.canBubble = ev.cancelable = true;
        ev.sourceNode = node;
        ev.x = p.x;
        ev.y = p.y;
        ev.scrollX = from.scrollX;
        ev.scrollY = from.scrollY;
        ev.objectPainter = from.objectPainter;
    }

    /** Shows the CSS cursor of box or the nearest ancestor that has one. */
    private void setCursor(CSSBox box) {
        if (view == null) {
            return;
        }
        int cursor = Cursor.DEFAULT_CURSOR;
        for (CSSBox b = box; b != null; b = b.parentBox) {
            // A negative cursor means none set, so the search goes on to the parent; with none
            // found the default cursor shows.
            if (b.style != null && b.style.cursor >= 0) {
                cursor = b.style.cursor;
                break;
            }
        }
        view.setCursor(cursor);
    }

    /** The box that has the focus; its dynamic style changes to :focus. */
    void setFocusedBox(CSSBox box) {
        // Setting the same box again sends no blur and focus pair and no repaint.
        if (focusedBox == box) {
            return;
        }
        if (focusedBox != null) {
            focusedBox.handleEvent(DOMEvent.BLUR);
        }
        focusedBox = box;
        if (box != null) {
            box.handleEvent(DOMEvent.FOCUS);
        }
        reqRepaint();
    }

    // ------------------------------------------------------------------ selection

    /**
     * Selects the text from view point ax, ay to x, y, the view scrolled to sx, sy.
     */
    public synchronized void setSelection(int ax, int ay, int x, int y, int sx, int sy) {
        Point p1 = new Point();
        Point p2 = new Point();
        CSSBox b1 = getBoxAt(ax + sx, ay + sy, ax, ay, p1);
        CSSBox b2 = getBoxAt(x + sx, y + sy, x, y, p2);
        // Selection starts and ends only on text; any other hit leaves the selection as it was.
        if (!(b1 instanceof TextBox) || !(b2 instanceof TextBox)) {
            return;
        }
        TextBox t1 = (TextBox)b1;
        TextBox t2 = (TextBox)b2;
        boolean forward;
        if (t1 == t2) {
            forward = p1.x <= p2.x;
        } else {
            forward = false;
            // Walks forward in document order from the first text node; if the second is never
            // met, it comes first and the ends are swapped.
            for (DNode n = t1.getNode(); n != null; n = Selection.following(n)) {
                if (n == t2.getNode()) {
                    forward = true;
                    break;
                }
            }
        }
        if (!forward) {
            TextBox t = t1;
            t1 = t2;
            t2 = t;
            Point p = p1;
            p1 = p2;
            p2 = p;
        }
        // Offsets are taken after swapping, so the first pair always marks the start.
        selection.select(t1.getNode(), t1.offsetAt(p1.x, true), t2.getNode(), t2.offsetAt(p2.x, false));
        hasSelection = true;
        reqRepaint();
    }

    public void clearSelection() {
        if (hasSelection) {
            hasSelection = false;
            selection.clear();
            reqRepaint();
        }
    }

    // ------------------------------------------------------------------ life

    /** Drops the boxes of the old page; the element under the pointer goes with it. */
    synchronized void clear() {
        // The element under the pointer gets its mouseout before its boxes go.
        if (hoverNode != null) {
            mouseOut(null, null);
        }
        disposeTree();
        selection.clear();
        hasSelection = false;
        hoverNode = pressedNode = null;
        pendingRef = null;
        needsRebuild = true;
        laidOut = false;
        // -1 makes the next checkAutoLayout request a rebuild.
        builtVersion = -1;
        docWidth = docHeight = 0;
        if (view != null) {
            view.reqClear();
        }
    }

    synchronized void dispose() {
        // Unlike clear, no mouseout is sent and the view, pool and focus manager are dropped.
        disposeTree();
        view = null;
        pool = null;
        focusManager = null;
    }
}

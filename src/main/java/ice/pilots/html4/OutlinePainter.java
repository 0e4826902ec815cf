package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Gathers the rectangles of outlined boxes, keyed by the ancestor box that supplies style, color
 * and width, and paints each key's rectangles as one merged outline.
 */
class OutlinePainter{
    private LineComputer computer;
    private Hashtable nodes;
    private int offsetX; 
    private int offsetY; 
    
    OutlinePainter(){
        computer = new LineComputer(this);
        nodes = new Hashtable();
        offsetX = 0;
        offsetY = 0;
    }
    
    /**
     * Gives the same state as a new painter. paint ends with this call, so rectangles and
     * translation must be added again before every paint.
     */
    void clear(){
        computer = new LineComputer(this);
        nodes = new Hashtable();
        offsetX = 0;
        offsetY = 0;
    }//end clear()

    //whether the painter has anything to paint
    boolean hasNodes(){
        if(nodes.isEmpty()) return false;
        else return true;
    }//end hasNodes()
    
    //paint the outlines of all the boxes collected by the painter
    void paint(Graphics g){
        if(hasNodes()){
            Enumeration e = nodes.elements();
            while(e.hasMoreElements()){
                StyleNode node = (StyleNode)e.nextElement();
                // computeLines empties node.pointers, so a node's rectangles are painted only once.
                Vector lines = computeLines(node.pointers);
                Polygons polys = new Polygons(this, lines);
                Vector polygons = polys.getPolygons();
                // A null result returns at once and skips nodes.clear() and clear(), so the
                // remaining nodes and the offsets stay for the next paint.
                if(polygons == null) return;

                MyLine line = null;
                Polygon polygon = null;

                // A null color falls back to black, and the same choice is made again before each
                // stroke below.
                g.setColor(node.color);
                if(node.color == null){
                    g.setColor(Color.black);
                }
                int width = node.width;
                int style = node.style;
                boolean drawnAtOnce = false;
                int dx=1,dy=1;

                for(int count = 0; count<polygons.size(); ++count){
                    polygon = (Polygon)polygons.elementAt(count);
                    Vector polygonLines = new Polygons(this).toLines(polygon);
                    Enumeration lineEnumeration = polygonLines.elements();
                    int x1, x2;
                    int y1, y2;
                    while(lineEnumeration.hasMoreElements()){
                        line = (MyLine)lineEnumeration.nextElement();

                        x1 = line.getP1().x;
                        x2 = line.getP2().x;
                        y1 = line.getP1().y;
                        y2 = line.getP2().y;
                        
                        // Reset for every edge, so the side found for one edge does not carry over
                        // to the next.
                        dx = 1;
                        dy = 1;

                        int realWidth = node.width;
                        int realStyle = node.style;

                        //if the outline is wider than 1, find on which side
                        //of the line the inside of the polygon lies
                        if(realWidth > 1){
                            // Only widths above 1 need this, because the extra strokes must grow
                            // away from the inside. Example: a vertical edge at x = 10 with (11,
                            // centerY) inside gets dx = -1, so width 3 is stroked at x = 10, 9 and
                            // 8. Otherwise it is stroked at 10, 11 and 12.
                            int centerX = (x1 + x2)/2;
                            int centerY = (y1 + y2)/2;

                            //if the line is a vertical line
                            if(x1 == x2){
                                //check whether the inside lies to its right
                                if(polygon.contains(x1+1,centerY)){
                                    dx = -1;
                                }//end if
                            }//end if
                            else{//if the line is horizontal
                                //check whether the inside lies below it
                                if(polygon.contains(centerX,y1+1)){
                                    dy = -1;
									}//end if
                            }//end if
                        }//end if
                        //these two styles are drawn in a single call with the full width
                        drawnAtOnce = realStyle == 148 || realStyle == 149;
                        // Styles 148 and 149 go to CSSUtil.drawBorderSegment in one call with the full width,
                        // not as one-pixel strokes.
                        if(drawnAtOnce ){
                            // These locals hide the translation fields. When the inside lies right
                            // of or below the edge, the edge moves back by the full width: width 4
                            // moves a vertical edge at x = 10 to x = 6. A horizontal edge keeps dx
                            // = 1, so only its y can move.
                            int offsetX = (dx==-1)?-realWidth: 0;
                            int offsetY = (dy==-1)?-realWidth: 0;
                            CSSUtil.drawBorderSegment(g,x1+offsetX, y1+offsetY, x2+offsetX, y2+offsetY, realStyle, node.width);
                        }//end if
                        else {
                            // Every other style is drawn as the edge itself, then width - 1 more
                            // strokes, each one pixel further out.
                            int currentWidth = 1;
                            
                            if(node.color == null){
                                g.setColor(Color.black);
                            }
                            else {
                                g.setColor(node.color);
                            }
                            width = node.width;
                            CSSUtil.drawLineStyle(g,x1,y1,x2,y2,node.style);
                            if(width > 1){
                                // Each extra stroke also grows by one pixel at an end wherever the
                                // point just past that end is outside the polygon, so strokes of
                                // meeting edges close the corner.
                                for (currentWidth = 1; currentWidth < width ;  ++currentWidth) {
                                    if (x1 == x2) {
                                        x1 += dx;
                                        x2 += dx;
                                        if (y1 < y2) {
                                            if (!polygon.contains(x1, y1 - 1)) {
                                                y1 -= 1;
                                            }
                                            if (!polygon.contains(x2, y2 + 1)) {
                                                y2 += 1;
                                            }
                                        }//end if
                                        else {
                                            if (!polygon.contains(x1, y1 + 1)) {
                                                y1 += 1;
                                            }
                                            if (!polygon.contains(x2, y2 - 1)) {
                                                y2 -= 1;
                                            }
                                        }//end else
                                    }//end if
                                    else {
                                        y1 += dy;
                                        y2 += dy;
                                        if (x1 < x2) {
                                            if (!polygon.contains(x1 - 1, y1)) {
                                                x1 -= 1;
                                            }
                                            if (!polygon.contains(x2 + 1, y2)) {
                                                x2 += 1;
                                            }
                                        }//end if
                                        else {
                                            if (!polygon.contains(x1 + 1, y1)) {
                                                x1 += 1;
                                            }
                                            if (!polygon.contains(x2 - 1, y2)) {
                                                x2 -= 1;
                                            }
                                        }//end else
                                    }//end else
                                    if(node.color == null){
                                        g.setColor(Color.black);
                                    }
                                    else {
                                        g.setColor(node.color);
                                    }
                                    CSSUtil.drawLineStyle(g,x1,y1,x2,y2,node.style);
                                }//end for
                            }//end if
                        }
                    }//end while lineEnumeration
                    lineEnumeration = null;
                }//end for polygons
                polygons = null;
            }//end while nodes
            nodes.clear();
        }//end if hasNodes
        // This runs even when nothing was painted, so every paint resets the offsets.
        clear();
    }//end paint

    /**
     * A null box is ignored. box.parentBox and every ancestor reached by the loop must be
     * non-null.
     */
    void add( CSSBox box, int x, int y, int width, int height ) {
        if (box == null) return;

        // Climbs while bit 2 of state is set and outlineStyle is 0. The first ancestor failing either test
        // keys the hashtable, so rectangles of all boxes that reach it merge into one outline.
        CSSBox b = box.parentBox;
        // go up the parent chain while flag bit 2 is set and the style is 0
        while ((( b.style.state & 2) != 0) && ( b.style.outlineStyle == 0)) {
            b = b.parentBox;
        }
        // the style of the outline
        int style = b.style.outlineStyle;
        // the color of the outline
        Color color = b.style.outlineColor;
        if( color  == null ) color = Color.black;
        // the width of the outline
        short width2 = b.style.outlineWidth;

        Rectangle r = new Rectangle( x, y, width, height );
        StyleNode node = null;

        if( nodes != null ) node = (StyleNode)nodes.get(b);
        if( node == null ) {
            if( nodes == null ) nodes = new Hashtable();
            // The first rectangle for an ancestor fixes the node's width, color and style. Later
            // calls only add rectangles.
            node = new StyleNode( this, b, style, color, width2 );
            nodes.put( b, node );
        }
        node.addPointer( r );

        // The offset is added after addPointer has received r.
        r.x += offsetX;
        r.y += offsetY;
    }

    /**
     * Returns null when no node is held. Otherwise rectangles must hold at least one rectangle,
     * because merge takes four lines unchecked. The vector is emptied afterwards.
     */
    Vector computeLines(Vector rectangles){
    	Vector result = null;
	    if(hasNodes()){
			Vector lines = computer.digest(rectangles);			
			result = computer.merge(lines);			
			rectangles.removeAllElements();
		}
		return result;
	}

    /**
     * Accumulates across calls. Only clear(), which runs at the end of paint, resets it.
     */
    void translate(int dx, int dy){
        offsetX += dx;
        offsetY += dy;
    }

    /** Turns the rectangles of a box into merged outline lines */
    static class LineComputer {
        /**
         * Passed to every MyLine this computer creates.
         */
        private OutlinePainter painter;

        /** The set of elementary lines extracted from outline-rectangles. Filled by digest(). */
        Vector lines;

        /**
         * The set of merged lines.
         * Filled by merge().
         */
        Vector merged;

        /**
         * tolerance is used for the merging of lines. If two lines are parallel and very close to each
         * other, they will be merged into one.
         * the unit of tolerance is Pixel.
         */
        int toleranceX, toleranceY;

        public LineComputer(OutlinePainter painter ) {
            this.painter = painter;
            lines = null;
            merged = null;
            // With 5 pixels, parallel edges up to 5 apart may merge, and edges of length 5 or less never
            // merge.
            toleranceX = 5;
            toleranceY = 5;
        }

        /**
         * Computes lines and merged at once. A null vector prints a message and leaves both null.
         */
        public LineComputer(OutlinePainter painter, Vector rectangles) {
            this.painter = painter;
            lines = null;
            merged = null;
            toleranceX = 5;
            toleranceY = 5;
            if (rectangles != null) {
                // get all elementary lines from the vector of rectangles
                lines = digest(rectangles);
                merged = merge(lines);
            }//end if
            else System.err.println("rectangle vector is null");
        }

        /** Convert rectangles to edges (elementary lines), and record them */
        Vector digest(Vector rectangles) {
            // Each rectangle gives four edges in the order top, bottom, left, right. With non-negative
            // width and height, horizontal edges run left to right and vertical ones top to bottom.
            // Example: Rectangle(0, 0, 10, 4) gives (0,0)-(10,0), (0,4)-(10,4), (0,0)-(0,4) and
            // (10,0)-(10,4).
            MyLine line = null;
            Vector result = new Vector();
            Rectangle r = null;
            // go thru all rectangles
            for (Enumeration e = rectangles.elements(); e.hasMoreElements(); ) {
                r = (Rectangle)e.nextElement();
                // from the top, left -> right
                line = new MyLine(painter, r.x, r.y, r.x + r.width, r.y);
                result.addElement(line);
                // from the bottom, left -> right
                line = new MyLine(painter, r.x, r.y + r.height, r.x + r.width, r.y + r.height);
                result.addElement(line);
                // from the left, top -> bottom
                line = new MyLine(painter, r.x, r.y, r.x, r.y + r.height);
                result.addElement(line);
                // from the right, top -> bottom
                line = new MyLine(painter, r.x + r.width, r.y, r.x + r.width, r.y + r.height);
                result.addElement(line);
            }//end while
            // walk the result; the lines are not used
            for (Enumeration e = result.elements(); e.hasMoreElements(); ) {
                line = (MyLine)e.nextElement();
            }//end while
            return result;
        }

        /**
         * Merge the lines and get a vector of merged lines.
         */
        Vector merge(Vector oldLines) {
            // Works in passes. Each line either merges with the first mergeable line already in merged,
            // which is replaced by the pieces, or is added. A pass that merged anything feeds its result
            // to the next pass, and the loop ends after a pass with no merge. done is true while the last
            // pass merged something.
            MyLine line1,line2;
            boolean done = true;
            merged = null;

            while(done) {
                done = false;

                for (Enumeration e = oldLines.elements(); e.hasMoreElements(); ) {

                    // This happens on the first pass only, since later passes start with an empty, non-null
                    // merged. The first four lines, one rectangle from digest, are taken unchecked and not
                    // compared with each other. Fewer than four throws NoSuchElementException.
                    if (merged == null) {
                        merged = new Vector();
                        // take the first 4 edges and save them in the merged set
                        for (int count = 0; count < 4; ++count) {
                            line1 = (MyLine)e.nextElement();
                            merged.addElement(line1);
                        }//end for
                    }//end if

                    // check whether we have another element
                    if (e.hasMoreElements()) {
                        line1 = (MyLine)e.nextElement();
                    } else break;

                    boolean merge = false;
                    MyLine[] pieces = new MyLine[4];

                    // for each of the merged elements
                    Enumeration mergedEnu = merged.elements();
                    // check possibilities to merge the elementary line with merged line
                    while( mergedEnu.hasMoreElements() && !merge ) {
                        // Lines added earlier in this pass sit at the front, so they are checked first.
                        line2 = (MyLine)mergedEnu.nextElement();
                        // if the lines are vertical
                        if (canMergeVertical(line1,line2)) {
                            merge = true;
                            pieces = null;
                            // MyLine does not override equals, so this removes line2 itself. The enumeration is
                            // not advanced after the removal, because merge ends the loop.
                            merged.removeElement(line2);
                            pieces = mergeVertical(line1,line2);
                        }//end if
                        // if the lines are horizontal
                        else if (canMergeHorizontal(line1,line2)) {
                            merge = true;
                            pieces = null;
                            merged.removeElement(line2);
                            pieces = mergeHorizontal(line1,line2);
                        }//end else
                    }//end while mergedEnu

                    if (!merge) {
                        // insert a new line into merged vector
                        merged.insertElementAt(line1,0);
                    }//end if
                    else {
                        // insert all non-null pieces at the front of merged
                        done = true;
                        // All-null pieces drop both lines. For rectangles (0,0,10,10) and (10,0,10,10), the
                        // edges x = 10, y 0..10 cancel, and the top edges join into (0,0)-(20,0).
                        for (int i = 0; i < pieces.length; ++i)
                            if (pieces[i] != null) {
                                merged.insertElementAt(pieces[i],0);
                            }//end if
                        pieces = null;
                    }//end else
                }//end while oldLines

                // The next pass starts from this result with an empty merged.
                if(done){
                    oldLines = merged;
                    merged = new Vector();
                }//end if
            }//end while done

            // clean up
            line1 = line2 = null;
            return merged;
        }//end merge()

        // check if two lines can be merged vertically
        boolean canMergeVertical(MyLine line1,MyLine line2){
            // Both lines must be exactly vertical, no more than toleranceX apart in x, each longer than
            // toleranceX, and overlapping or touching in y. Lines at different x that only touch end to
            // end are rejected, e.g. x = 10, y 0..20 and x = 12, y 20..40.
            if ((line1.getP1().x != line1.getP2().x)
                || (line2.getP1().x != line2.getP2().x))
                return false;
            // if the lines are not too far on x-axis
            int x1 = line1.getP1().x;
            int x2 = line2.getP1().x;
            if (Math.abs(x1-x2) > toleranceX) return false;

            int y1_start = line1.getP1().y;
            int y1_end = line1.getP2().y;
            if (y1_end < y1_start) {
                int i = y1_end;
                y1_end = y1_start;
                y1_start = i;
            }//end if

            int y2_start = line2.getP1().y;
            int y2_end = line2.getP2().y;
            if (y2_end < y2_start) {
                int i = y2_end;
                y2_end = y2_start;
                y2_start = i;
            }//end if

            if (((y1_end - y1_start) <= toleranceX) | ((y2_end - y2_start) <= toleranceX))
                return false;

            // check if the lines overlap on the y-axis
            if (((y1_start <= y2_start) && (y2_start <= y1_end))
                | ((y2_start < y1_start) && (y1_start <= y2_end))){
                // lines at different x that only touch end to end are not merged
                if (toleranceX > 0 && line1.getP1().x != line2.getP1().x
                    && ((y2_start == y1_end) | (y1_start == y2_end)))
                    return false;

                return true;
            }//end if
            else
                return false;
        }//end canMergeVertical()

        // check if two lines can be merged horizontally
        boolean canMergeHorizontal(MyLine line1,MyLine line2){
            // Mirrors canMergeVertical with x and y swapped, using toleranceY both for distance and for
            // length.
            if ((line1.getP1().y != line1.getP2().y)
                || (line2.getP1().y != line2.getP2().y)) return false;

            // check if the lines are not too far on y-axis
            int y1 = line1.getP1().y;
            int y2 = line2.getP1().y;
            if(Math.abs(y1-y2) > toleranceY) return false;

            int x1_start = line1.getP1().x;
            int x1_end = line1.getP2().x;
            if(x1_end < x1_start){
                int i = x1_end;
                x1_end = x1_start;
                x1_start = i;
            }//end if

            int x2_start = line2.getP1().x;
            int x2_end = line2.getP2().x;
            if(x2_end < x2_start){
                int i = x2_end;
                x2_end = x2_start;
                x2_start = i;
            }//end if

            if(((x1_end - x1_start) <= toleranceY) | ((x2_end - x2_start) <= toleranceY))
                return false;

            if(((x1_start <= x2_start) && (x2_start <= x1_end))
                | ((x2_start < x1_start) && (x1_start <= x2_end))){
                if(toleranceY > 0 && line1.getP1().y != line2.getP1().y
                    && ((x2_start == x1_end) | (x1_start == x2_end)))
                    return false;

                return true;
            }//end if
            else return false;
        }//end canMergeHorizontal()

        /** Merge two lines which can be merged vertically */
        MyLine[] mergeVertical(MyLine line1,MyLine line2){
            // Returns four slots, where null adds nothing. At the same x it keeps the parts covered by
            // only one line: y 0..20 and y 5..20 at x = 10 leave y 0..5. At different x it keeps the
            // uncovered parts plus horizontal connectors between the two x positions.
            MyLine[] result = new MyLine[4];
            //make sure that line 1 is longer than line2
            if (java.lang.Math.abs(line1.getP2().y-line1.getP1().y)
                < java.lang.Math.abs(line2.getP2().y-line2.getP1().y)) {
                // Equal lengths keep the given order.
                MyLine i = line1;
                line1 = line2;
                line2 = i;
                i = null;
            }//end if
            // Ends are reordered so each start has the smaller y. Pieces built from these Points share the
            // Point objects of the input lines.
            Point y1_start = line1.getP1();
            Point y1_end = line1.getP2();
            Point y2_start = line2.getP1();
            Point y2_end = line2.getP2();
            // if the begin is below the end, change them places
            if (y1_start.y > y1_end.y) {
                Point p = y1_start;
                y1_start = y1_end;
                y1_end = p;
                p = null;
            }//end
            if (y2_start.y > y2_end.y) {
                Point p = y2_start;
                y2_start = y2_end;
                y2_end = p;
                p = null;
            }//end
            int original1_s = y1_start.y;
            int original1_e = y1_end.y;
            int original2_s = y2_start.y;
            int original2_e = y2_end.y;
            for(int i = 0; i< result.length; ++i) result[i] = null;

            // if start of 2nd is inside 1st
            if ((original1_s <= original2_s) && (original2_s <= original1_e)) {
                // if the begin of 2nd is at same y as 1st
                if (original2_s == original1_s) {
                    // With an identical span, the same x gives no pieces, so both lines cancel. A different x
                    // gives only the two horizontal connectors.
                    if (original2_e == original1_e) {
                        if (toleranceX > 0 && y1_start.x!= y2_start.x) {
                            result[0] = new MyLine(painter, y1_start.x, y1_start.y, y2_start.x, y2_start.y);
                            result[1] = new MyLine(painter, y1_end.x, y1_end.y, y2_end.x, y2_end.y);
                        }//end if
                    }//end if
                    else {
                        if (toleranceX > 0 && y1_start.x!= y2_start.x) {
                            //original1_s = original2_s, original2_e, original1_e
                            result[1] = new MyLine(painter, y1_start.x, y1_start.y, y2_start.x, y2_start.y);
                            result[2] = new MyLine(painter, y2_end.x, y2_end.y, y1_end.x, y2_end.y);
                            result[3] = new MyLine(painter, y1_start.x, y2_end.y, y1_end.x, y1_end.y);
                        }//end if
                        else { // original1_s = original2_s, original2_e, original1_e
                            result[0] = new MyLine(painter, y2_end,y1_end);
                        }//end else
                    }//end else
                }//enf if
                else if(original2_s == original1_e){
                    // End touching start at the same x joins into one line from y1_start to y2_end.
                    if (!(toleranceX > 0 && y1_start.x!= y2_start.x))
                            result[0] = new MyLine(painter, y1_start,y2_end);
                }//end else if
                else {
                    if (toleranceX > 0 && y1_start.x!= y2_start.x) {
                        result[0] = new MyLine(painter, y1_start.x, y1_start.y, y1_start.x, y2_start.y);
                        result[1] = new MyLine(painter, y2_start.x, y2_start.y, y1_start.x, y2_start.y);
                        //original1_s, original2_s, original2_e, original1_e
                        if(original1_e > original2_e){
                            result[2] = new MyLine(painter, y2_end.x, y2_end.y, y1_start.x, y2_end.y);
                            result[3] = new MyLine(painter, y1_start.x, y2_end.y, y1_end.x, y1_end.y);
                        }//end if
                        else {
                            //original1_s, original2_s, original1_e, original2_e
                            result[2] = new MyLine(painter, y1_end.x, y1_end.y, y2_end.x, y1_end.y);
                            if(original1_e != original2_e)
                                result[3] = new MyLine(painter, y2_end.x, y1_end.y, y2_end.x, y2_end.y);
                        }//end else
                    }//end if
                    else {
                        //original1_s, original2_s, original1_e, original2_e or original1_s, original2_s,original2_e, original1_e
                        result[0] = new MyLine(painter, y1_start,y2_start);
                        // When the ends are equal, only the part above line2's start remains.
                        if(original1_e == original2_e)
                            result[1] = null;
                        else
                            result[1] = new MyLine(painter, y1_end,y2_end);
                    }//end else
                }//end else
            }//end if
            //case 2: 1_start inside line 2
            else if((original2_s < original1_s) && (original1_s <= original2_e)){
                if(original1_s == original2_e){
                    if(!(toleranceX > 0 && y1_start.x!= y2_start.x))
                        result[0] = new MyLine(painter, y2_start,y1_end);
                }//end if
                else if(toleranceY > 0 && y1_start.x!= y2_start.x){
                    //original2_s, original1_s, original2_e, original1_e
                    result[0] = new MyLine(painter, y2_start.x,y2_start.y,y2_start.x,y1_start.y);
                    result[1] = new MyLine(painter, y2_start.x,y1_start.y,y1_start.x,y1_start.y);
                    result[2] = new MyLine(painter, y2_end.x,y2_end.y,y1_end.x,y2_end.y);
                    result[3] = new MyLine(painter, y1_end.x,y2_end.y,y1_end.x,y1_end.y);
                }//end else if
                else{
                    result[0] = new MyLine(painter, y2_start,y1_start);
                    result[1] = new MyLine(painter, y2_end,y1_end);
                }//end else
            }//end else if

            return result;
        }//end mergeVertical

        //merge two lines which can be merged horizontally
        MyLine[] mergeHorizontal(MyLine line1,MyLine line2){
            // Mirrors mergeVertical with x and y swapped. Different y adds vertical connectors.
            MyLine[] result = new MyLine[4];

            //make sure that line 1 is longer than line2
            if(java.lang.Math.abs(line1.getP2().x-line1.getP1().x)
                < java.lang.Math.abs(line2.getP2().x-line2.getP1().x)){
                MyLine i = line1;
                line1 = line2;
                line2 = i;
                i = null;
            }//end if

            Point x1_start = line1.getP1();
            Point x1_end = line1.getP2();
            Point x2_start = line2.getP1();
            Point x2_end = line2.getP2();

            if(x1_start.x>x1_end.x){
                Point p = x1_start;
                x1_start = x1_end;
                x1_end = p;
                p = null;
            }//end

            if(x2_start.x>x2_end.x){
                Point p = x2_start;
                x2_start = x2_end;
                x2_end = p;
                p = null;
            }//end

            int original1_s = x1_start.x;
            int original1_e = x1_end.x;
            int original2_s = x2_start.x;
            int original2_e = x2_end.x;

            for(int i = 0; i< result.length; ++i){
                result[i] = null;
            }//end for

            //case 1: 2_start inside 1
            if((original1_s <= original2_s) && (original2_s <= original1_e)){

                if(original2_s == original1_s){
                    if(original2_e == original1_e){
                        if(toleranceY > 0 && x1_start.y!= x2_start.y){
                            result[0] = new MyLine(painter, x1_start.x,x1_start.y,x2_start.x,x2_start.y);
                            result[1] = new MyLine(painter, x1_end.x,x1_end.y,x2_end.x,x2_end.y);
                        }

                    }//end if
                    else{
                        if(toleranceY > 0 && x1_start.y!= x2_start.y){
                            //original1_s = original2_s, original2_e, original1_e
                            result[1] = new MyLine(painter, x1_start.x,x1_start.y,x2_start.x,x2_start.y);
                            result[2] = new MyLine(painter, x2_end.x,x2_end.y,x2_end.x,x1_end.y);
                            result[3] = new MyLine(painter, x2_end.x,x1_end.y,x1_end.x,x1_end.y);
                        }
                        else{//original1_s = original2_s, original2_e, original1_e
                            result[0] = new MyLine(painter, x2_end,x1_end);
                        }
                    }
                }//enf if
                else if(original2_s == original1_e){
                    if(toleranceY > 0 && x1_start.y!= x2_start.y){

                    }//end if
                    else{
                        result[0] = new MyLine(painter, x1_start,x2_end);
                    }
                }
                else{
                    if(toleranceY > 0 && x1_start.y!= x2_start.y){
                        result[0] = new MyLine(painter, x1_start.x,x1_start.y,x2_start.x,x1_start.y);
                        result[1] = new MyLine(painter, x2_start.x,x1_start.y,x2_start.x,x2_start.y);
                        //original1_s, original2_s, original2_e, original1_e
                        if(original1_e > original2_e){
                            result[2] = new MyLine(painter, x2_end.x,x2_end.y,x2_end.x,x1_end.y);
                            result[3] = new MyLine(painter, x2_end.x,x1_end.y,x1_end.x,x1_end.y);
                        }//endif
                        else{
                            //original1_s, original2_s, original1_e, original2_e
                            result[2] = new MyLine(painter, x1_end.x,x1_end.y,x1_end.x,x2_end.y);
                            if(original1_e != original2_e)
                                result[3] = new MyLine(painter, x1_end.x,x2_end.y,x2_end.x,x2_end.y);
                        }
                    }//end if
                    else{
                        //original1_s, original2_s, original1_e, original2_e or original1_s, original2_s,original2_e, original1_e
                        result[0] = new MyLine(painter, x1_start,x2_start);
                        if(original1_e == original2_e){
                            result[1] = null;
                        }//end if
                        else{
                            result[1] = new MyLine(painter, x1_end,x2_end);
                        }
                    }
                }//end else
            }//end if
            //case 2: 1_start inside line 2
            else if((original2_s < original1_s) && (original1_s <= original2_e)){
                if(original1_s == original2_e){
                    if(toleranceY > 0 && x1_start.y!= x2_start.y){
                        result[0] = line1;
                        result[1] = line2;
                    }//end if
                    else{
                        result[0] = new MyLine(painter, x2_start,x1_end);
                    }//end else
                }//end if
                else if(toleranceY > 0 && x1_start.y!= x2_start.y){
                    //original2_s, original1_s, original2_e, original1_e
                    result[0] = new MyLine(painter, x2_start.x,x2_start.y,x1_start.x,x2_start.y);
                    result[1] = new MyLine(painter, x1_start.x,x2_start.y,x1_start.x,x1_start.y);
                    result[2] = new MyLine(painter, x2_end.x,x2_end.y,x2_end.x,x1_end.y);
                    result[3] = new MyLine(painter, x2_end.x,x1_end.y,x1_end.x,x1_end.y);
                }//end else if
                else{
                    result[0] = new MyLine(painter, x2_start,x1_start);
                    result[1] = new MyLine(painter, x2_end,x1_end);
                }
            }//end else if

            return result;
        }//end mergeHorizontal()
    };

    static class MyLine {
        private OutlinePainter painter;
        private Point P1;
        private Point P2;

        public MyLine(OutlinePainter painter){
            this.painter = painter;
            this.P1 = this.P2 = null;
        }//end constructor1

        /**
         * Keeps the given Point objects, so a later change to either Point moves this line.
         */
        public MyLine(OutlinePainter painter, Point p1, Point p2){
            this.painter = painter;
            this.P1 = p1;
            this.P2 = p2;
        }//end constructor2

        public MyLine(OutlinePainter painter, int x1, int y1, int x2, int y2){
            this.painter = painter;
            this.P1 = new Point(x1,y1);
            this.P2 = new Point(x2,y2);
        }//end constructor3

        public Point getP1(){
            return this.P1;
        }//end getP1

        public Point getP2(){
            return this.P2;
        }//end getP2
    }

    /**
     * Chains line segments that share endpoints into polygons. Each point is keyed by its x digits,
     * a comma and its y digits.
     */
    static class Polygons {    	// represent multiple polygons
        private OutlinePainter painter;

        // hash table of point nodes
        private Hashtable pointNodes;
        private Vector polygons;

        // =====================================================================
        public Polygons(OutlinePainter painter, Vector lines) {
            this.painter = painter;
            // With no lines, pointNodes and polygons both stay null, so getPolygons returns null.
            if(lines == null) {
                return;
            }

            // pointNodes must exist first, because buildPolygons reads it and removes entries from
            // it as it traces.
            buildPointNodes(lines);
            buildPolygons(lines);
        }

        /**
         * Both pointNodes and polygons stay null, so getPolygons returns null.
         */
        public Polygons(OutlinePainter painter) {	// for null polygon
            this.painter = painter;
        }

        // =====================================================================
        public Vector getPolygons() {
            return polygons;
        }

        //=====================================================================
        private void buildPolygons(Vector lines) {
            polygons = new Vector();
            Enumeration lineEnumeration = lines.elements();
            if(!lineEnumeration.hasMoreElements()) {
                return;
            }

            // The first line is taken before the loop, so a single line never enters it and yields
            // no polygon.
            MyLine line = (MyLine) lineEnumeration.nextElement();
            while(lineEnumeration.hasMoreElements()) {
                // Tracing removes each visited point from pointNodes, so once it is empty no
                // further polygon can start.
                if(!pointNodes.isEmpty()) {
                    boolean wayHead = true;
                    // This skips lines from the shared enumeration until one starts where slot 0
                    // of its point node is this line's end point.
                    while(wayHead && lineEnumeration.hasMoreElements()) {	// search for junction point or a pure-line's point
                        String pKey = new String(
                                String.valueOf(line.getP1().x)).concat(",").concat(String.valueOf(line.getP1().y));
                        if(pointNodes.containsKey(pKey) 	// on junction point
                                && ((PointNode)pointNodes.get(pKey)).points[0].
                                equals(line.getP2())) {
                            wayHead = false;
                        }else {
                            line = (MyLine) lineEnumeration.nextElement();
                        }
                    }

                    Point headPoint = line.getP1();	// find a start point of the polygon
                    Point tailPoint = line.getP2();	// end point of the current line
                    String headKey = new String(String.valueOf(
                            headPoint.x)).concat(",").concat(String.valueOf(headPoint.y));
                    String tailKey = new String(String.valueOf(
                            tailPoint.x)).concat(",").concat(String.valueOf(tailPoint.y));
                    PointNode node = (PointNode) pointNodes.get(tailKey);

                    Polygon polygon = new Polygon();
                    polygon.addPoint(headPoint.x, headPoint.y);// start point of polygon
                    // The start point is removed so that the walk stops when it comes back round
                    // to it.
                    pointNodes.remove(headKey);
                    // The walk ends at a point that was already removed or that has no node.
                    while(node != null) {
                        polygon.addPoint(tailPoint.x, tailPoint.y);
                        pointNodes.remove(tailKey);	// remove tail node
                        Point point=tailPoint;
                        // follow the neighbour that is not the point we came from
                        if(!node.points[0].equals(headPoint)) {
                            tailPoint = node.points[0];
                        }else {
                            tailPoint = node.points[1];
                        }
                        headPoint=point;
                        // the end of an open chain has no second neighbour
                        if(tailPoint == null) break;
                        tailKey = new String(String.valueOf(
                                tailPoint.x)).concat(",").concat(String.valueOf(tailPoint.y));
                        node = (PointNode) pointNodes.get(tailKey);
                    }
                    polygons.addElement(polygon);
                }else {
                    return;
                }
            }
        }

        //=====================================================================
        private void buildPointNodes(Vector lines) {
            // Each endpoint gets a node. Its first neighbour goes in slot 0 of points and later ones
            // in slot 1, so a third line at the same point replaces slot 1.
            pointNodes = new Hashtable();
            Enumeration lineEnumeration = lines.elements();
            while(lineEnumeration.hasMoreElements()) {
                MyLine line = (MyLine) lineEnumeration.nextElement();
                Point headPoint = line.getP1();	// start point of the line
                Point tailPoint = line.getP2();	// end point of the line
                String headKey = new String(String.valueOf(
                        headPoint.x)).concat(",").concat(String.valueOf(headPoint.y));
                String tailKey = new String(String.valueOf(
                        tailPoint.x)).concat(",").concat(String.valueOf(tailPoint.y));

                PointNode node = null;
                if(pointNodes.containsKey(headKey)) {
                    node = (PointNode) pointNodes.get(headKey);
                    node.points[1] = tailPoint;	// other node points to the current node
                }else {
                    node = new PointNode(this, headKey);
                    node.points[0] = tailPoint;
                    pointNodes.put(headKey, node);
                }

                if(pointNodes.containsKey(tailKey)) {
                    node = (PointNode) pointNodes.get(tailKey);
                    node.points[1] = headPoint;	// other node points to the current node
                }else {
                    node = new PointNode(this, tailKey);
                    node.points[0] = headPoint;	// other node points to the current node
                    pointNodes.put(tailKey, node);
                }
            }
        }

        // for selection
        //=============================================================
        Vector toLines(Polygon polygon) {
            Vector lines = new Vector();
            // A polygon with fewer than two points gives an empty vector.
            if(polygon.npoints >=2) {
                for(int i = 1; i < polygon.npoints; i++) {
                    lines.addElement(new MyLine(painter,
                            polygon.xpoints[i-1],polygon.ypoints[i-1],
                                    polygon.xpoints[i],polygon.ypoints[i]));
                }
                // This adds the closing edge from the last point back to the first, so n points
                // give n lines; a triangle gives 3.
                lines.addElement(new MyLine(painter,
                        polygon.xpoints[polygon.npoints-1], polygon.ypoints[polygon.npoints-1],
                                polygon.xpoints[0], polygon.ypoints[0]));
            }
            return lines;
        }

        /**
         * Holds a location string and two points; belongs to a Polygons instance.
         */
        static class PointNode {
            private Polygons owner;

            String location;
            Point[] points;

            public PointNode(Polygons parent, String location) {
                owner = parent;
                this.location = location;
                // Always holds two slots, both null until assigned.
                points = new Point[2];
            }
        }
    }

    /**
     * Outline style for one box. pointers collects the rectangles added with addPointer.
     */
    static class StyleNode {
        private OutlinePainter painter;

        int style;
        Color color;
        int width;
        CSSBox box;
        Vector pointers;
        // =====================================================================
        public StyleNode(OutlinePainter painter, CSSBox box, int style,
            Color color, int width) {
            this.painter = painter;
            this.box = box;
            this.style = style;
            this.color = color;
            this.width = width;
            pointers = new Vector();
        }

        // =====================================================================
        public void addPointer(Rectangle pointer) {
            pointers.addElement(pointer);
        }

        //=====================================================================
        public boolean equals(StyleNode styleNode) {
            if(this.box.equals(styleNode.box))
                return true;
            else
                return false;
        }
    }
};

package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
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
    private OutlinePainter$LineComputer computer;
    private Hashtable nodes;
    private int offsetX; 
    private int offsetY; 
    
    OutlinePainter(){
        computer = new OutlinePainter$LineComputer(this);
        nodes = new Hashtable();
        offsetX = 0;
        offsetY = 0;
    }
    
    /**
     * Gives the same state as a new painter. paint ends with this call, so rectangles and
     * translation must be added again before every paint.
     */
    void clear(){
        computer = new OutlinePainter$LineComputer(this);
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
                OutlinePainter$StyleNode node = (OutlinePainter$StyleNode)e.nextElement();
                // computeLines empties node.pointers, so a node's rectangles are painted only once.
                Vector lines = computeLines(node.pointers);
                OutlinePainter$Polygons polys = new OutlinePainter$Polygons(this, lines);
                Vector polygons = polys.getPolygons();
                // A null result returns at once and skips nodes.clear() and clear(), so the
                // remaining nodes and the offsets stay for the next paint.
                if(polygons == null) return;

                OutlinePainter$MyLine line = null;
                Polygon polygon = null;

                // A null color falls back to black, and the same choice is made again before each
                // stroke below.
                g.setColor(node.color);
                if(node.color == null){
                    g.setColor(Color.black);
                }
                int width = node.width;
                int style = node.index;
                boolean drawnAtOnce = false;
                int dx=1,dy=1;

                for(int count = 0; count<polygons.size(); ++count){
                    polygon = (Polygon)polygons.elementAt(count);
                    Vector polygonLines = new OutlinePainter$Polygons(this).toLines(polygon);
                    Enumeration lineEnumeration = polygonLines.elements();
                    int x1, x2;
                    int y1, y2;
                    while(lineEnumeration.hasMoreElements()){
                        line = (OutlinePainter$MyLine)lineEnumeration.nextElement();

                        x1 = line.getP1().x;
                        x2 = line.getP2().x;
                        y1 = line.getP1().y;
                        y2 = line.getP2().y;
                        
                        // Reset for every edge, so the side found for one edge does not carry over
                        // to the next.
                        dx = 1;
                        dy = 1;

                        int realWidth = node.width;
                        int realStyle = node.index;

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
                            CSSUtil.drawLineStyle(g,x1,y1,x2,y2,node.index);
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
                                    CSSUtil.drawLineStyle(g,x1,y1,x2,y2,node.index);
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
        OutlinePainter$StyleNode node = null;

        if( nodes != null ) node = (OutlinePainter$StyleNode)nodes.get(b);
        if( node == null ) {
            if( nodes == null ) nodes = new Hashtable();
            // The first rectangle for an ancestor fixes the node's width, color and style. Later
            // calls only add rectangles.
            node = new OutlinePainter$StyleNode( this, b, style, color, width2 );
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

};

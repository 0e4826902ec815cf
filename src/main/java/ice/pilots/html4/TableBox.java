package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

// =================================================================
//    <TABLE> layout
// =================================================================

/** This class implements an HTML table.
 *
 *  The main challenge in table layout is to do well when there is less space
 *  than the table needs (ie you have to compromise) and to do well when there's
 *  more space than required (have to resize without making things look worse).
 *
 *  And this when all the specifications are often inconsistent.
 *
 *  The main thing to keep in mind is:
 *     fixed width columns should be given as much room as possible
 *     percent columns shouldn't allocate more than the allowed percentage
 *     and stretchy columns should fill the rest, up to their max (if specified).
 *
 */
class TableBox extends CSSBox 
{
    private DElement element;
    private BlockBox caption;
    private CSSBox firstRowGroup;
    private CSSBox lastRowGroup;
    private CSSBox firstCol;
    private CSSBox lastCol;
    private TableRowGroupBox anonRowGroup;
    /**
     * Per-column arrays, all of length colCount, indexed by column number.
     */
    int[] minWidths;
    int[] maxWidths;
    int[] finalWidths;

    int[] colX;
    boolean[] fixed;
    int[] percents;
    int percentTotal;
    int colCount;

    TableBox(DElement element, CSSAttribs style, CSSLayout cssLayout) {
	super(style, cssLayout);
	this.element = element;
    }
    void dispose() {
	if(caption != null) caption.dispose();
	caption = null;
	for(CSSBox b = firstRowGroup; b != null; ) {
	    // next is saved before dispose() so the walk does not depend on the box's state
	    // afterwards.
	    CSSBox next = b.next;
	    b.dispose();
	    b = next;
	}
	lastRowGroup = null;
	firstRowGroup = null;
	anonRowGroup = null;
	for(CSSBox b = firstCol; b != null;) {
	    CSSBox next = b.next;
	    b.dispose();
	    b = next;
	}
	firstCol = null;
	lastCol = null;
	super.dispose();
	element = null;
    }
    int getType() { return 1; }
    CSSBox getFirstChild() { return firstRowGroup; }
    /**
     * Points in the left or right border, or outside every row group, return the table itself with
     * p set to the local point. A caption hit that yields null falls through to the row groups.
     */
    CSSBox getBoxAt(int x, int y, Point p) {
	// Adjust for left/right border width.
	int lb = style.borderLeftWidth + style.paddingLeft;
	int rb = style.borderRightWidth + style.paddingRight;
	if(x >= lb && x < width - rb) {
	    if(caption != null) {
		CSSBox box = caption;
		if(y >= box.oy && y < (box.oy+box.height)) {
		    box = box.getBoxAt(x, y - box.oy, p);
		    if(box != null) return box;
		}
	    }
	    for(CSSBox box = firstRowGroup; box != null; box = box.next) {
		if(y >= box.oy && y < (box.oy+box.height)) {
		    return box.getBoxAt(x, y - box.oy, p);
		}
	    }
	}
	p.x = x; p.y = y;
	return this;
    }
    DNode getNode()
    {
	return element;
    }
    private boolean resizeColumnArrays()
    {
	// The column count is the largest rowSpanCount of any row group. The arrays are reallocated, and so
	// zeroed, only when that count changes.
	int cols = 0;
	for(TableRowGroupBox g = (TableRowGroupBox)firstRowGroup; g != null; 
	    g = (TableRowGroupBox)g.next) {
	    if(g.rowSpanCount > cols) cols = g.rowSpanCount;
	}
	if(cols != colCount) {
	    colCount = cols;
	    minWidths = new int[cols];
	    maxWidths = new int[cols];
	    finalWidths = new int[cols];
	    colX = new int[cols];
	    fixed = new boolean[cols];
	    percents = new int[cols];
	    return true;
	}
	return false;
    }

    CSSBox getFirstRowGroup() { return firstRowGroup; }

    void measure() 
    {
	resizeColumnArrays();
	maxWidth = minWidth = 0;


	if(caption != null) {
	    caption.measure();
	}

	// Compute the  min,max, and percent widths of each column:

	for(int c = 0; c < colCount; c++) {
	    minWidths[c] = 0;
	    maxWidths[c] = 0;
	    percents[c] = 0;
	}
	// Keep these two passes separate: every row's measureCells runs before any row's distributeSpans.
	for(CSSBox rowg = firstRowGroup; rowg != null; rowg = rowg.next) {
	    for(CSSBox row = ((TableRowGroupBox)rowg).firstRow; row != null; row = row.next) {
		((TableRowBox)row).measureCells();
	    }
	}
	for(CSSBox rowg = firstRowGroup; rowg != null; rowg = rowg.next) {
	    for(CSSBox row = ((TableRowGroupBox)rowg).firstRow; row != null; row = row.next) {
		((TableRowBox)row).distributeSpans();
	    }
	}
	// Stays true only if every column has a percent. It also stays true when there are no columns.
	boolean anyPercents = true;
	percentTotal = 0;


	// Now if any columns widths are specified as percentages, then we need to 
	// handle adjusting the max width of the table, because the percentages are
	// applied to the table, and thus the total percentages cannot be greater
	// than 100.

	for(int i = 0; i<colCount; i++) {
	    minWidth += minWidths[i]; // sum of minimum column widths
	    maxWidth += maxWidths[i]; // sum of maximum column widths

	    // check for percentages
	    if(percents[i] > 0) {
		// Example: 60, 50, 30 gives 60, then 0 (60+50 exceeds 100), then 30, for a total of 90. A
		// first percent above 100 is cut to 100.
		if(percentTotal+percents[i] > 100) {
		    if(percentTotal==0) 
			percents[i] = 100; // anything over 100 is not allowed
		    else
			percents[i] = 0; // this percentage is not allowed
		}
		percentTotal += percents[i];
	    }
	    if(percents[i] == 0) anyPercents = false; // not all columns have percent widths
	}
	// One gap per column plus one more. Three columns with hSpacing 2 give 8.
	int spacing = ((colCount + 1) * style.hSpacing);
	maxWidth += spacing;
	minWidth += spacing;

	int cssTableWidth = 0;
	if(style.width != -123456 && (style.flags & 0x100000) == 0) {
	    cssTableWidth = style.width;
	}
	// Runs only when every column has a percent. Example: 20, 20, 20 scales to 33 each, sum 99, so
	// the first percent column gets 34.
	if(anyPercents && percentTotal < 100 && colCount > 0) {
	    // Scale the percentages so that they add up to 100.
	    int sum = 0;
	    for(int i = 0; i<colCount; i++) {
		if(percents[i] > 0) {
		    int percent = (percents[i]*100)/percentTotal;
		    percents[i] = percent;
		    sum += percent;
		}	
	    }
	    if(sum != 100) {
		for(int i = 0; i<colCount; i++) {
		    if(percents[i] > 0) {
			int diff = 100-sum;
			percents[i] += diff;
			sum += diff;
			break;
		    }
		}
	    }
	    percentTotal = sum;
	}
	if(cssTableWidth > minWidth) {
	    // Sweet. We've got room to spare; we can distribute disproportionately
	    // in order to pick the best sizes for all the columns...
	    if(percentTotal > 0) {
		// Reserve the space for percentage sized columns, and then
		// distribute the rest proportionally.
		
		int availableWidth = cssTableWidth - spacing;
		int reservedWidth = 0; // total amount of space given to percentage columns
		int[] tmp = new int[colCount];
		int totalReserved = 0; // minimum widths of the percentage columns given their share
		int nonPercentReserved = 0; // minimum widths of percentage columns too narrow for their share
		int nonPercentWidth = 0;// total minimum width for all non-percented columns.
		int nonPercentCount = 0;// number of non-percented columns.
		for(int i = 0; i<colCount; i++) {
		    tmp[i] = 0;
		    if(percents[i] > 0) {
			// Example: 500 available at 30 percent gives 150.
			int colWidth = (availableWidth * percents[i]) / 100;
			if(colWidth >= minWidths[i]) {
			    reservedWidth += colWidth;
			    totalReserved += minWidths[i];
			    tmp[i] = colWidth;
			} else {
			    nonPercentReserved += minWidths[i];
			}
		    } else {
			nonPercentWidth += minWidths[i];
			nonPercentCount++;
		    }
		}
		if(nonPercentWidth + reservedWidth + nonPercentReserved - availableWidth > 0) {
		    // Ugh, the columns don't fit because we've over-reserved for percented
		    // columns.  See if we can re-arrange.
		    int c = reservedWidth + nonPercentReserved + nonPercentWidth - availableWidth;
		    if(availableWidth - (totalReserved + nonPercentWidth + nonPercentReserved) >= c) {
			// yup, the non-percented columns fit into their minimum
			// widths and enough space to reclaim some space from the 
			// percent columns.
			int i =0;
			// Takes one pixel at a time from each percent column that got its share, cycling until
			// the overshoot c is gone.
			while(c > 0) {
			    if(percents[i] > 0 && tmp[i] > 0) {
				tmp[i]--;
				reservedWidth--;
				c--;
			    }
			    i++;
			    if(i >= colCount) i=0;
			}
		    }
		}
		if(nonPercentWidth + reservedWidth + nonPercentReserved <= availableWidth) {
		    // Request will fit so re-arrange accordingly.
		    int available = availableWidth - (reservedWidth + nonPercentReserved);
		    for(int i = 0; i<colCount; i++) {
			if(percents[i] > 0) {
			    if(tmp[i] == 0) {
				tmp[i] = minWidths[i];
			    }		    
			} else {
			    // Non-percent columns split the leftover in proportion to their minimums. With 300
			    // left and minimums 50 and 100, they get 100 and 200. Minimums all 0 split it evenly.
			    tmp[i] = nonPercentWidth > 0 ? (available * minWidths[i]) / nonPercentWidth
				: available / nonPercentCount;
			}
			// Min and max are pinned equal so layout() sees these as final widths.
			maxWidths[i] = minWidths[i] = tmp[i];
		    }		
		} else {
		    // scale everything to fit in the space available.
		    int total = 0;
		    for(int i = 0; i<colCount; i++) {
			total += minWidths[i];
		    }
		    if(total <= availableWidth) {
			for(int i = 0; i<colCount; i++) {
			    tmp[i] = (minWidths[i] * availableWidth) / total;
			    maxWidths[i] = minWidths[i] = tmp[i];
			}
		    }
		}

	    } else {
		if(cssTableWidth >= maxWidth) {
		    // Now back to the non-percentage based sizes.
		    // Re-scale the maximum column widths so that they
		    // sum to the table width.
		    
		    int availableWidth = (cssTableWidth - spacing);
		    // c counts down the unassigned max width, so rounding losses carry into later columns.
		    // Example: 400 available and maxes 100, 100 give 200 and 200.
		    int c = maxWidth - spacing;
		    for(int i = 0; i<colCount; i++) {
			int mw = maxWidths[i];
			if(c > 0) {
			    maxWidths[i] = (availableWidth * mw) / c;
			    minWidths[i] = maxWidths[i];
			}
			availableWidth -= maxWidths[i];
			c -= mw;
		    }
		
		} else {
		    // N.B. minWidth < cssTableWidth < maxWidth.
		    // adjust the minimum widths upwards...
		    int availableWidth = cssTableWidth - minWidth;
		    int c = maxWidth - minWidth;
		    for(int i = 0; i<colCount; i++) {
			int nw = minWidths[i];
			int ow = maxWidths[i];
		    
			if(c > 0) {
			    minWidths[i] += ((ow - nw) * availableWidth) / c;
			    maxWidths[i] = minWidths[i];
			}
			c += -ow + nw;
			availableWidth += -maxWidths[i] + nw;
		    }
		
		}
	    }
	    // With both equal to cssTableWidth, layout() uses exactly that width.
	    maxWidth = cssTableWidth;
	    minWidth = cssTableWidth;
	} else if(cssTableWidth != 0) {
	    // cssTableWidth is below the minimum sum, so every column is locked at its minimum.
	    maxWidth = minWidth;
	    for(int c = 0; c<colCount; c++) {
		maxWidths[c] = minWidths[c];
	    }
	} else if(style.width != -123456 && (style.flags & 0x100000) != 0) {
	    // Percentage table width: no column is fixed.
	    for(int c = 0; c<colCount; c++) {
		fixed[c] = false;
	    }
	}
	// The same border values getBoxAt() uses. They are added last so the sums above hold columns
	// and spacing only.
	int sumSpace = (style.borderLeftWidth + style.paddingLeft + style.borderRightWidth + style.paddingRight);
	maxWidth += sumSpace;
	minWidth += sumSpace;
    }

    /**
       Lays the table out within checkW.

       If the table width is at least maxWidth and there are no percent columns,
       any excess width is distributed out to the columns.
       If the table width is at most minWidth, every column gets its minimum width.
       Otherwise the columns *compromise* between their minimum and maximum
       widths, with percent columns aiming at their share of the table width.
    */
    void layout(int checkW, int availH, FloatManager floats) 
    {
	// The table is never laid out narrower than minWidth.
	if(checkW < minWidth) checkW = minWidth;
	int maxHeight = availH;
	int forceHeight = -1;
	int lb = style.borderLeftWidth + style.paddingLeft;
	int rb = style.borderRightWidth + style.paddingRight; 

	if((style.flags&8) != 0) {
	    // Example: 50 with availH 600 gives 300.
	    maxHeight = (availH * style.height) / 100;
	} else if(style.height > 0) {
	    maxHeight = style.height; // fixed height required
	    forceHeight = style.height;
	}

	int ml=0, mr=0;
	// When style.width is -123456, the table fills checkW less the margins, clamped between minWidth and
	// maxWidth.
	if(style.width == -123456) {
	    // stretch out to IFC extent, but maxWidth/minWidth serve as constraints.
	    if(style.marginLeft != -123456) ml = style.marginLeft;
	    if(style.marginRight != -123456) mr = style.marginRight;
	    width = (checkW - ml - mr);
	    if(width < minWidth) width = minWidth;
	    if(width > maxWidth) width = maxWidth;
	} else if((style.flags & 0x100000) != 0) {
	    // Example: 50 with checkW 800 and borders totalling 10 gives 10 + 395 = 405.
	    width = lb + rb + (style.width*(checkW - lb - rb)/100);
	    if(width < minWidth) 
		width = minWidth;
	    if(style.marginLeft != -123456 && style.marginRight != -123456) {
		ml = style.marginLeft;
		mr = style.marginRight;
	    } else {
		// Center up. 
		ml = mr = (checkW - width)/2;
	    }
	} else {
	    width = style.width + lb + rb;
	    if(width < minWidth) 
		width = minWidth;
	    if(style.marginLeft != -123456 && style.marginRight != -123456) {
		ml = style.marginLeft;
		mr = style.marginRight;
	    } else if(width > checkW) {
		// Center up. 
		ml = mr = (checkW - width)/2;
	    }
	}

	// Only the left margin moves the box.
	ox += ml;

	int ob = style.borderTopWidth + style.paddingTop;
	int bb = style.borderBottomWidth + style.paddingBottom;

	int computedHeight = maxHeight - (ob + bb);

	int leftFloat = floats.leftUsed();
	int rightFloat = floats.availableWidth();
	if(leftFloat > 0) {
	    ox += leftFloat;
	}
	// A right float narrows the table only when hasFloats() is true and the float is narrower, and never
	// below minWidth.
	if(floats.hasFloats()) {
	    if(rightFloat > 0 && rightFloat < width) {
		// Not quite sure what to do in this case!?
		width = rightFloat;
		if(width < minWidth) width = minWidth;
	    }	    
	}
	// Now compute column sizes the columns...
	height = 0;
	int tableWidth = width;
	// Matches spacing in measure() plus the left and right borders.
	int totalColumnSpacing = lb + rb + (style.hSpacing * (colCount + 1));

	// 1. Prune that which will not fit	
	if(tableWidth >= maxWidth && percentTotal==0) {
	    if(style.width == 0 || tableWidth==maxWidth) {
		// size column exactly to its maximum
		for(int i = 0; i<colCount; i++) {
		    finalWidths[i] = maxWidths[i];
		}
	    } else {
		int remWidth = tableWidth - totalColumnSpacing;
		int c = maxWidth - totalColumnSpacing;
		for(int i = 0; i<colCount; i++) {
		    int mw = maxWidths[i];
		    // Fixed columns keep their max. The others share the remainder by max, with c counting
		    // down as above.
		    if(c <= 0 || fixed[i]) {
			finalWidths[i] = maxWidths[i];
		    } else {
			finalWidths[i] = (remWidth * mw) / c;
		    }
		    remWidth -= finalWidths[i];
		    c -= mw;
		}
	    }
	} else if(tableWidth <= minWidth) {
	    // size column exactly to its minimum
	    for(int i = 0; i<colCount; i++) {
		finalWidths[i] = minWidths[i];
	    }
	} else if(percentTotal != 0) {
	    // neededWidth is the width needed with percent columns at their share, never under their minimum,
	    // and the others at their max.
	    int neededWidth = totalColumnSpacing;
	    for(int i = 0; i<colCount; i++) {
		if(percents[i] > 0) {
		    int total =  (percents[i]*(tableWidth - totalColumnSpacing))/100;
		    if(total < minWidths[i]) {
			// system rule: can't be smaller than minWidth!
			total = minWidths[i];
		    }
		    neededWidth += total;
		} else {
		    neededWidth += maxWidths[i];
		}
	    }
	    
	    if(tableWidth >= neededWidth) {
		// 2a. Size it all up...nothing is compromised...
		int remWidth = tableWidth - totalColumnSpacing;
		int c = maxWidth - totalColumnSpacing;
		for(int i = 0; i<colCount; i++) {
		    int mw = maxWidths[i];
		    if(c <= 0 || fixed[i]) {
			finalWidths[i] = maxWidths[i];
		    } else {
			if(percents[i]>0) {
			    int r = (percents[i]*(tableWidth - totalColumnSpacing))/100;
			    if(r < minWidths[i]) {
				// system rule: can't be smaller than minWidth!
				r = minWidths[i];
			    }
			    finalWidths[i] = r;
			} else {
			    finalWidths[i] = (remWidth * mw) / c;
			}
		    }
		    remWidth -= finalWidths[i];
		    c -= mw;
		}
	    } else {
		// 2b. Size all columns at start of compromise region
		int remWidth = tableWidth - minWidth;
		int c = neededWidth - minWidth;
		for(int i = 0; i<colCount; i++) {
		    int nw = minWidths[i];
		    int ow = maxWidths[i];
		    if(percents[i]>0) {
			int r = (percents[i]*(tableWidth - totalColumnSpacing))/100;
			if(r < nw) {
			    r = nw;
			}
			ow = r;
		    } 
		    if(c > 0) {
			finalWidths[i] = nw + ((ow - nw) * remWidth) / c;
		    } else {
			finalWidths[i] = minWidths[i];
		    }		
		    c += -ow + nw;
		    remWidth += -finalWidths[i] + nw;
		}
	    }
	} else {
	    int remWidth = tableWidth - minWidth;
	    int c = maxWidth - minWidth;
	    for(int i = 0; i<colCount; i++) {
		int nw = minWidths[i];
		int ow = maxWidths[i];
		if(c > 0) {
		    finalWidths[i] = nw + ((ow - nw) * remWidth) / c;
		} else {
		    finalWidths[i] = minWidths[i];
		}
		c += -ow + nw;
		remWidth += -finalWidths[i] + nw;
	    }
	}
	
	// Now we can cell-position the columns...
	int cx = lb + style.hSpacing;
	for(int i = 0; i<colCount; i++) {	
	    colX[i] = cx;
	    cx += finalWidths[i] + style.hSpacing;
	}
	int tableInnerWidth = cx + rb;
	
	height += ob + style.vSpacing;

	if(caption != null) {
	    caption.oy = 0;
	    caption.ox = lb;
	    ((TableCellBox)caption).layout(tableInnerWidth - lb - rb, -1);
	    height += caption.height;
	}
	for(TableRowGroupBox g = (TableRowGroupBox)firstRowGroup; g != null; 
	    g = (TableRowGroupBox)g.next) {
	    g.ox = lb + style.hSpacing;
	    g.width = width - lb - rb - (2 * style.hSpacing);
	    g.oy = height;
	    g.layout(computedHeight);
	    height += g.height;
	}
	// A forced height only ever grows the table.
	if(forceHeight > height) {
	    height = forceHeight;
	}
	// Must run after the forced height and before the bottom border is added, so a sole row group
	// takes that height less what lies above it.
	syncRowGroupHeight();
	height += bb + style.vSpacing;
	floats.advance(height);
    }

    private void syncRowGroupHeight() {
	TableRowGroupBox rowg = (TableRowGroupBox)firstRowGroup;
	// Applied only when there is exactly one row group.
	if(rowg != null && rowg.next == null) {
	    rowg.height = height - rowg.oy;
	    rowg.stretchSingleRow();
	}
    }

    void paint(Graphics g) 
    {
	if((style.state & 1) == 0) {
	    // not visible...
	    return;
	}
	Rectangle clip = g.getClipBounds();
	int captionHeight = 0;

	if(caption != null) captionHeight = caption.height;
	// Background and borders start below the caption, so the caption sits outside them.
	paintBackground(g, clip, 0, captionHeight, width, height-captionHeight, 0);

	paintBorders(g, clip, 0, captionHeight, width, height-captionHeight, 
		     style.borderTopWidth > 0 && style.borderTopStyle != 8,
		     style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
		     style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
		     style.borderRightWidth > 0 && style.borderRightStyle != 8);

	for(TableRowGroupBox g2 = (TableRowGroupBox)firstRowGroup; g2 != null; 
	    g2 = (TableRowGroupBox)g2.next) {
	    g2.paint(g);
	}

	if(caption != null) {
	    // The Graphics and the outline painter are shifted together and restored together. Keep them paired.
	    g.translate(caption.ox, caption.oy); 
	    this.cssLayout.outlinePainter.translate(caption.ox, caption.oy);
	    caption.paint(g);
	    g.translate(-caption.ox, -caption.oy); 
	    this.cssLayout.outlinePainter.translate(-caption.ox, -caption.oy);
	}
    }
    CSSBox addChild(CSSBox b) {
	if(b instanceof TableRowGroupBox) {
	    if(firstRowGroup == null) {
		lastRowGroup = b;
		firstRowGroup = b;
		b.next = null;
	    } else if(lastRowGroup.style.display == 50 && 
		      b.style.display != 50) {
		// Insert it before the first group with display 50...
		if(firstRowGroup != lastRowGroup) {
		    CSSBox last = firstRowGroup;
		    while(last.next != null && last.next.style.display != 50) {
			last = last.next;
		    }
		    // link-in before that group...
	    	    b.next = last.next;
		    last.next = b;
		} else { // only one group...
		    firstRowGroup = b;
		    b.next = lastRowGroup;
		}
	    } else {
		// append 
		lastRowGroup.next = b;
		b.next = null;
		lastRowGroup = b;
	    }
	    b.setParent(this);
	    // An explicit row group ends the current anonymous group, so later loose children start a
	    // new one.
	    anonRowGroup = null;
	} else if(b instanceof TableColBox) {
	    if(firstCol == null) {
		lastCol = b;
		firstCol = b;
		b.next = null;
	    } else {
		lastCol.next = b;
		b.next = null;
		lastCol = b;
	    }
	} else if(b instanceof BlockBox && b.style.display == 55) {
	    caption = (BlockBox)b;
	    b.setParent(this);	    
	} else if(b instanceof TextBox && ((TextBox)b).isBlank()) {
	  // ignore whitespace.
	} else {
	    // Loose children collect in one anonymous display-48 group, itself added through
	    // addChild().
	    TableRowGroupBox g = anonRowGroup;
	    if(g == null) {
		CSSAttribs a = new CSSAttribs(style);
		a.display = 48;
		g = new TableRowGroupBox(null, a, cssLayout);
		this.addChild(g);		
		anonRowGroup = g;
	    }
	    g.addChild(b); // add to anon row group...
	}    	    
	return this;
    }
    TableColBox getColumnAt(int x) {
	for(CSSBox child = firstCol; child != null; ) {
	    TableColBox col = (TableColBox)child;
	    // x is reduced by each column's span until it falls inside one. A column with children is
	    // descended into. Returns null past the last column.
	    if(col.span > x) {
		if(col.firstChild != null) {
		    child = col.firstChild;
		} else {
		    return col;
		}
	    } else {
		x -= col.span;
		child = child.next;
	    }
	}
	return null;
    }

    public String toString() {
	return new StringBuffer("table").append(super.toString()).toString();
    }

    void findBoundingBox(Rectangle r) {  
	Point p = new Point();
	p.y = 0; p.x = 0;
	findAbsolutePosition(p);
	r.x = p.x;
	r.y = p.y;
	r.width = this.width;
	r.height = this.height;
    }
}

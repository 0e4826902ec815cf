/*
 * A CSS block box that holds either a stack of child boxes or a single inline text flow that it
 * breaks into lines. addChild settles which of the two modes applies: once a block child arrives,
 * inline content is moved into anonymous wrapper blocks. measure computes the minimum and maximum
 * widths. layout uses those widths and a shared FloatManager to place children, or to cut the flow
 * into lines stored in the lines array. findAbsolutePosition, findLineRect, getBoxAt and paint
 * then read the children's offsets or that lines array, so they give correct results only after
 * layout has run.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class BlockBox extends InlineBox
{
    /**
     * True once a block child has been added; from then on every child is a block or a float, and
     * inline content sits in wrapper blocks.
     */
    protected boolean isPureBlock;
    /**
     * Line records from the last layout, three ints per line plus one trailing int, filled only
     * when isPureBlock is false.
     */
    protected int     lines[];
    protected int     sizeLines;
    /**
     * Laid out beside this block at its own maximum width and painted to its left, at a negative x
     * offset.
     */
    CSSBox  sideBox;

    /**
     * Set only for the length of a layout call, so addLine and layoutFloat can reach the caller's
     * float state; it is null at other times.
     */
    private FloatManager floatManager;
    /**
     * The wrapper block that currently collects inline children of a pure block; adding a block or
     * float resets it, so later inline content starts a new wrapper.
     */
    private BlockBox innerBlock;
    /**
     * Content width from the last layout, that is, width without borders and padding; layoutFloat
     * gives floats this width.
     */
    private int innerWidth;

    BlockBox(DElement el, CSSAttribs style, CSSLayout layoutEngine, byte dynamic)
    {
	super(el, style, layoutEngine, dynamic);
	isPureBlock = false;
	// Room for seven line triples plus the trailing entry; addLine doubles it as needed, and
	// layout halves it again when it is mostly empty.
	lines = new int[24];
    }
    void dispose()
    {
	sideBox = null;
	super.dispose();
    }
    int getType() { return 1; }
    CSSBox addChild(CSSBox b)
    {
	if(b.getType() == 1)
	{
	    if(!isPureBlock)
	    {
		if(first != null)
		{
		    // The first block child turns this box into a pure block: the inline children it
		    // already holds move into an anonymous BlockBox, which becomes its only child.
		    CSSAttribs newStyle = new CSSAttribs(style);
		    newStyle.display = 41;
		    InlineBox newBlock = 
			new BlockBox(element, newStyle, cssLayout, (byte) 0);
		    newBlock.first = first;
		    newBlock.last = last;
		    // Each moved child must point to the wrapper as its parent, or parentBox walks such as
		    // findAbsolutePosition would skip the wrapper's offsets.
		    for(CSSBox b2 = first; b2 != null; b2 = b2.next)
			b2.setParent(newBlock);
		    first = last = null;
		    super.addChild(newBlock);
		}
		isPureBlock = true;
	    }
	}
	else if(b.getType() != 2)
	{
	    // A lone single-space text node is dropped when it would open a new wrapper or would be
	    // this box's first child, so whitespace between blocks makes no empty line.
	    if((isPureBlock && innerBlock == null) || first == null)
	    {
		DNode node = b.getNode();
		if(node != null && node.elementType == 92)
		{
		    DTextNode textNode = (DTextNode) node;
		    if(textNode.chars.length == 1
		       && textNode.chars[0] == ' ')
			return this;
		}
	    }
	    if(isPureBlock)
	    {
		if(innerBlock == null)
		{
		    CSSAttribs newStyle = new CSSAttribs(style);
		    newStyle.display = 41;
		    innerBlock = new BlockBox(element, newStyle, cssLayout, (byte) 0);
		    super.addChild(innerBlock);
		}
		innerBlock.addChild(b);
		return this;
	    }
	}
	// Block and float children are appended directly, which also ends the current wrapper.
	innerBlock = null;
	super.addChild(b);
	return this;
    }
    void measure()
    {
        // Have box been seen before?
        if(minWidth > 0)
            return;
	if(sideBox != null)
	    sideBox.measure();
        maxWidth = minWidth = 1;
        int sumSpaceLeft = style.borderLeftWidth + style.paddingLeft;
        int sumSpaceRight = style.borderRightWidth + style.paddingRight;
	int specWidth = 0;
	// Only a fixed width counts here; a width with flag 0x100000 is resolved against the available
	// width in layout.
	if(style.width != -123456 && ( style.flags & 0x100000) == 0)
	    specWidth = style.width;

	if(isPureBlock)
	{
	    for(CSSBox b = first; b != null; b = b.next)
	    {
		CSSBox b2 = b;
		if(b.getType() == 2) // Float?
		    b2 = ((FloatBox) b).getBlock();
		b2.measure();
		int pad = 0;
		// Margins flagged as percentages add nothing, because their size is only known in layout.
		if(b2.style.marginLeft != -123456
		   && (b2.style.flags & 0x80) == 0)
		    pad += b2.style.marginLeft;
		if(b2.style.marginRight != -123456
		   && (b2.style.flags & 0x100) == 0)
		    pad += b2.style.marginRight; 
		if(b2.minWidth+pad > minWidth)
		    minWidth = b2.minWidth+pad;
		if(b2.maxWidth+pad > maxWidth)
		    maxWidth = b2.maxWidth+pad;
	    }
	    // A table cell keeps its content minimum and only takes the given width as its maximum;
	    // other blocks grow to the given width, or have style.width raised to the content minimum
	    // when that width is too small.
	    if(specWidth > 0)
	    {
		if(this instanceof TableCellBox)
		{
		    if(specWidth >= this.minWidth)
			this.maxWidth = specWidth;
		    else
			this.maxWidth = this.minWidth;
		}
		else if(specWidth >= this.minWidth)
		{
		    this.minWidth = specWidth;
		    if(specWidth > maxWidth)
			maxWidth = specWidth;
		}
		else
		    style.width = this.minWidth;
	    }

	    if(minWidth > maxWidth)
		maxWidth = minWidth;
	    minWidth += sumSpaceLeft+sumSpaceRight;
	    maxWidth += sumSpaceLeft+sumSpaceRight;
	    // With state bit 4 the box cannot shrink below its preferred width.
	    if((style.state & 4) != 0)
	    	minWidth = maxWidth;
	    return;
	}
	// The breaks array holds cumulative flow positions of possible breaks; a negative entry marks
	// a break that layout always takes.
	findLineBreaks();
	if(rows >= cssLayout.buffer.length)
	    cssLayout.buffer = new int[rows+10];
	int breaks[] = cssLayout.buffer;
	fillRows(breaks, 0);
	if(rows > 0)
	{
	    // maxWidth is the longest run between forced breaks. With breaks 5, 12, -20, 30 and
	    // flowWidth 40, the forced break at 20 gives a run of 20, the tail 40-20 also gives 20, so
	    // maxWidth is 20.
	    int currentWidth = 0;	    
	    for(int i = 0; i < rows; i++)
	    {
		if(breaks[i] < 0)
		{
		    currentWidth = -breaks[i]-currentWidth;
		    if(currentWidth > maxWidth)
			maxWidth = currentWidth;
		    currentWidth = -breaks[i];
		}
	    }
	    if(flowWidth-currentWidth > maxWidth)
		maxWidth = flowWidth-currentWidth;
	    // The first run, from position 0 to the first entry, seeds minWidth.
	    currentWidth = breaks[0];
	    if(currentWidth < 0)
		currentWidth = -currentWidth;
	    minWidth = currentWidth;
	    // Widest gap between any two consecutive entries. For the same example: 5, 7, 8, 10, tail
	    // 10, so minWidth is 10 (9 after the decrement below, since maxWidth != flowWidth).
	    for(int i = 1; i < rows; i++)
	    {
		int width = breaks[i];
		if(width < 0)
		    width = -width;
		if(width-currentWidth > minWidth)
		    minWidth = width-currentWidth;
		currentWidth = width;
	    }
	    if(flowWidth-currentWidth > minWidth)
		minWidth = flowWidth-currentWidth;

	    if(maxWidth != flowWidth)
		minWidth--;
	}
	else if(flowWidth > minWidth)
	    minWidth = maxWidth = flowWidth;	    

	// Depth-first walk over all inline descendants, climbing parentBox links when a subtree ends,
	// so that a float at any depth can widen minWidth to its own minimum.
	CSSBox b = first;
	while(b != null)
	{
	    if(b.getType() == 2) // Float?
	    {
		CSSBox cb = ((FloatBox) b).getBlock();
		cb.measure();
		if(cb.minWidth > minWidth)
		    minWidth = cb.minWidth;
	    }
	    if(b instanceof InlineBox && ((InlineBox) b).first != null)
		b = ((InlineBox) b).first;
	    else if(b.next != null)
		b = b.next;
	    else
	    {
		CSSBox b2 = b.parentBox;
		while(b2 != this && b2.next == null)
		    b2 = b2.parentBox;
 		if(b2 == this)
		    break;
 		b = b2.next;
	    }
	}

	// Unlike the pure-block branch above, a given width narrower than the content here has
	// style.width reset to -123456.
	if(specWidth > 0)
	{
	    if(this instanceof TableCellBox)
	    {
		if(specWidth >= this.minWidth)
		    this.maxWidth = specWidth;
		else
		    this.maxWidth = this.minWidth;
	    }
	    else if(specWidth >= this.minWidth)
	    {
		this.minWidth = specWidth;
		if(specWidth > maxWidth)
		    this.maxWidth = specWidth;
	    }
	    else
		style.width = -123456;
	}

	if(minWidth > maxWidth)
	    maxWidth = minWidth;
	minWidth += sumSpaceLeft+sumSpaceRight;
	maxWidth += sumSpaceLeft+sumSpaceRight;
	if((style.state & 4) != 0)
		minWidth = maxWidth;
    }
    /**
     * w is the available width, and h is the available height or -1. The FloatManager is narrowed
     * by this box's margins, borders and padding for the duration of the call and widened again
     * before it returns.
     */
    public void layout(int w, int h, FloatManager floatManager)
    {
	this.floatManager = floatManager;
	int sumSpaceLeft = style.borderLeftWidth+style.paddingLeft;
	int sumSpaceRight = style.borderRightWidth+style.paddingRight;

	int marginX = 0;
	int marginXRight = 0;

	if(style.position == 6)
	{
	    // Set width so that block-contents fills up width
	    width = w;
	}
	else if(style.width != -123456 && style.display != 54)
	{
	    if((style.flags & 0x100000) != 0)
	    {
		// Percentage width: with w 400, a style.width of 50 and 10 pixels of side borders and
		// padding, width is 10+200 = 210.
		width = sumSpaceLeft+sumSpaceRight+style.width*w/100;
		// When both margins hold -123456, the box is centred; otherwise the right margin absorbs
		// the leftover, e.g. w 500, width 300 and left margin 50 give a right margin of 150.
		if(style.marginLeft == -123456
		   && style.marginRight == -123456)
		    marginX =  marginXRight
			= (w - width)/2;
		else
		{
		    if(style.marginLeft != -123456)
			marginX = style.marginLeft;
		    if(style.marginRight != -123456)
			marginXRight = style.marginRight;
		    if(width+marginX+marginXRight < w)
			marginXRight = w - width-marginX;
		    else if(width+marginX+marginXRight > w)
		    {
			// If the margins overflow w, the right margin is cut first, then the left one; a box
			// as wide as w gets no margins at all.
			if(width >= w)
			    marginX = marginXRight = 0;
			else if(width+marginX>= w)
			{
			    marginXRight = 0;
			    marginX = w-width;
			}
			else
			    marginXRight = w - width-marginX;
		    }
		}
		// Never narrower than minWidth. The extra width is taken from the right margin, which may go
		// negative.
		if(width < minWidth)
		{
		    marginXRight -= minWidth-width;
		    width = minWidth;
		}
	    }
	    else
	    {
		width = style.width+sumSpaceLeft+sumSpaceRight;
		if(width < minWidth)
		    width = minWidth;
		if(style.marginLeft == -123456
		   && style.marginRight == -123456)
		    marginX = marginXRight
			= (w - width)/2;
		else
		{
		    if(style.marginLeft != -123456)
			marginX = style.marginLeft;
		    if(style.marginRight != -123456)
			marginXRight = style.marginRight;
		    if(width+marginX+marginXRight < w)
			marginXRight = w - width-marginX;
		    else if(width+marginX+marginXRight > w)
		    {
			if(width >= w)
			    marginX = marginXRight = 0;
			else if(width+marginX>= w)
			{
			    marginXRight = 0;
			    marginX = w-width;
			}
			else
			    marginXRight = w - width-marginX;
		    }
		}
	    }
	}
	else
	{
	    if(style.marginLeft == -123456
	       && style.marginRight == -123456)
		width = w;
	    else
	    {
		if(style.marginLeft != -123456)
		{
		    marginX = style.marginLeft;
		    if((style.flags & 0x80) != 0)
			marginX = marginX*w/100;
		}
		if(style.marginRight != -123456)
		{
		    marginXRight = style.marginRight;
		    if((style.flags & 0x100) != 0)
			marginXRight = marginXRight*w/100;
		}
		width = w - marginX - marginXRight;
	    }
	    // When floating bits 1 or 2 are set, the box shrinks to its measured maximum width and the
	    // freed space goes to the right margin.
	    if((style.floating & 3) != 0)
		if(width > maxWidth)
		{
		    marginXRight += width-maxWidth;
		    width = maxWidth;
		}
	}
	ox += marginX;
	innerWidth = width-sumSpaceLeft-sumSpaceRight;
	// Undone by the matching shift near the end of layout; both calls must stay paired, or the
	// caller's FloatManager would keep this box's insets.
	floatManager.shift(marginX+sumSpaceLeft, -marginXRight-sumSpaceRight);

	int offY = style.borderTopWidth + style.paddingTop;
	int bottomMark = style.borderBottomWidth + style.paddingBottom;
	int forcedHeight = -1;
	if(style.height != -123456)
	{
	    // A percentage height resolves only against a known height (h >= 0), and never for a table
	    // cell.
	    if((style.flags & 8) != 0)
	    {
		if(h >= 0 && ! (this instanceof TableCellBox))
		    forcedHeight = style.height*h/100;
	    }
	    else
		forcedHeight = style.height;
	    // style.height is the content height; the box holds its padding and borders too. A table
	    // cell's height stays a height for its row.
	    if(forcedHeight >= 0 && ! (this instanceof TableCellBox))
		forcedHeight += offY+bottomMark;
	}
	sizeLines = 0;
	if(sideBox != null)
	{
	    // The side box gets its own FloatManager, so floats inside it leave this block's float
	    // state untouched.
	    FloatManager floatManager2 = FloatManager.obtain(0, sideBox.maxWidth);
	    sideBox.layout(sideBox.maxWidth, -1, floatManager2);
	    floatManager2.dispose();
	    sideBox.ox = -sideBox.width;
	    sideBox.oy = 0;
	}
	if(isPureBlock)
	{
	    int innerW = width-sumSpaceLeft-sumSpaceRight;
	    height = offY;
	    floatManager.advance(offY);
	    int marginBottom = 0;
	    for(CSSBox b = first; b != null; b = b.next)
	    {
		if(b.getType() == 2) // Float?
		{
		    layoutFloat(((FloatBox) b).getBlock());
		    floatManager.advance(0);
		}
		else
		{
		    // Floating bits 4 and 8 clear left and right floats, and the space they skip becomes
		    // part of this block's height.
		    if((b.style.floating & 4) != 0)
			height += floatManager.clearLeft();
		    if((b.style.floating & 8) != 0)
			height += floatManager.clearRight();
		    int freeSpaceW = innerW;
		    if(floatManager.hasFloats())
			freeSpaceW = floatManager.availableWidth();
		    if(freeSpaceW > innerW)
			freeSpaceW = innerW;
		    // Adjacent vertical margins collapse to the larger of the two: a bottom margin of 20
		    // followed by a top margin of 10 leaves a gap of 20.
		    if(marginBottom < b.style.marginTop)
			marginBottom = b.style.marginTop;
		    height += marginBottom;
		    floatManager.advance(marginBottom);
		    b.oy = height;
		    b.ox = sumSpaceLeft;
		    int forcedHeight2 = forcedHeight;
		    if(forcedHeight2 < 0)
			forcedHeight2 = h;
		    b.layout(innerW, forcedHeight2-offY-bottomMark, floatManager);
		    // Position 125 shifts the child by left or top, or by the negated right or bottom,
		    // after normal placement and before alignment.
		    if(b.style.position == 125)
		    {
			b.ox += b.style.left != -123456 ? b.style.left : b.style.right != -123456 ? -b.style.right : 0;
			b.oy += b.style.top != -123456 ? b.style.top : b.style.bottom != -123456 ? -b.style.bottom : 0;
		    }
		    if(style.textAlign == 3
		       && b.width < freeSpaceW)
			b.ox += freeSpaceW-b.width;
		    else if((style.textAlign == 2
			     || (b instanceof TableBox
				 && b.style.textAlign == 2))
			    && b.width < freeSpaceW)
			b.ox += (freeSpaceW-b.width)/2;
		    // A negative top margin pulls the child up over the content above it and reduces the
		    // height it adds.
		    if(b.style.marginTop < 0 && b.style.marginTop != -123456)
		    {
			b.oy += b.style.marginTop;
			height += b.height+b.style.marginTop;
			floatManager.advance(b.style.marginTop);
		    }
		    else
			height += b.height;

		    // A negative bottom margin is treated as 0 when collapsing with the next child.
		    if(b.style.marginBottom >= 0)
			marginBottom = b.style.marginBottom;
		    else
			marginBottom = 0;
		}
	    }
	    height += marginBottom;
	    floatManager.advance(marginBottom);
	}
	else
	{
	    int calcedHeight = forcedHeight;
	    if(calcedHeight < 0)
		calcedHeight = h;
	    height = calcedHeight-offY-bottomMark;

	    // findLineBreaks runs while width is the content width; the outer width is restored right
	    // after.
	    width -= sumSpaceLeft+sumSpaceRight;
	    findLineBreaks();
	    width += sumSpaceLeft+sumSpaceRight;
	    height = offY;
	    floatManager.advance(offY);
	    int lastBreak = 0;
	    int numBreaks = rows;
	    if(numBreaks >= floatManager.buffer.length)
		floatManager.buffer = new int[numBreaks+10];
	    int breaks[] = floatManager.buffer;
	    fillRows(breaks, 0);
	    int i = 0;
	    while(i < numBreaks)
	    {
		int pos = breaks[i];
		if(pos < 0)
		{
		    pos = -pos;
		    // A forced break whose span does not fit (one pixel of tolerance) first breaks at the
		    // previous candidate; i is stepped back, so the forced break is tried again on the
		    // next line.
		    if(pos-lastBreak > floatManager.availableWidth()+1)
		    {
			if(i > 0)
			{
			    int pos2 = breaks[i-1];
			    if(pos2 < 0)
				pos2 = -pos2;
			    if(lastBreak != pos2)
			    {
				// Break at the previous position and retry this one
				i--;
				pos = pos2;
			    }
			}
		    }
		    addLine(lastBreak, pos, true);
		    lastBreak = pos;
		    i++;
		    continue;
		}
		// At an ordinary candidate, the line is only closed once the span from lastBreak no longer
		// fits; it then ends at the previous candidate, unless that candidate is lastBreak itself.
		if(pos-lastBreak > floatManager.availableWidth())
		{
		    int tempPos = i;
		    if(tempPos > 0)
		    {
			int pos2 = breaks[tempPos-1];
			if(pos2 < 0)
			    pos2 = -pos2;
			if(lastBreak != pos2)
			{
			    tempPos--;
			    pos = pos2;
			}
		    }
		    if(tempPos == i && floatManager.hasFloats())
		    {
			// Nothing fits beside the floats, move down past them
			if(sizeLines+4 > lines.length)
			{
			    int l[] = new int[lines.length*2];
			    System.arraycopy(lines, 0, l, 0, lines.length);
			    lines = l;
			}
			// This records an empty line at lastBreak whose height slot holds dy, the vertical
			// space skipped below the floats; i is not advanced, so the same candidate is retried
			// lower down.
			int dy = floatManager.clearBoth(pos-lastBreak);
			lines[sizeLines] = lastBreak;
			lines[sizeLines+1] = 0;
			lines[sizeLines+2] = dy;
			height += dy;
			sizeLines += 3;
			continue;
		    }
		    // If nothing fits and no floats are present, the line overflows up to pos instead, so
		    // the loop still moves forward.
		    addLine(lastBreak, pos, false);
		    lastBreak = pos;
		    i = tempPos+1;
		    continue;
		}
		i++;
	    }
	    // The last entry is handled apart: a trailing forced break closes its own line, and a
	    // remainder too wide for the free space is split at the last candidate.
	    if(numBreaks > 0)
	    {
		int pos = breaks[numBreaks-1];
		if(pos < 0 && -pos-lastBreak > 0)
		{
		    if(pos < 0)
			pos = -pos;
		    addLine(lastBreak, pos, true);
		    lastBreak = pos;
		}
		else if(flowWidth-lastBreak > floatManager.availableWidth()
			&& pos-lastBreak > 0)
		{
		    addLine(lastBreak, pos, false);
		    lastBreak = pos;
		}
	    }
	    // Whatever is left up to flowWidth forms the final line; an empty flow still gets one
	    // line.
	    if(flowWidth > lastBreak || numBreaks == 0)
		addLine(lastBreak, flowWidth, false);
	    // Sentinel entry. Lines are stored as triples (start position, x offset, packed height),
	    // and the entry after the last triple holds flowWidth, so lines[i+3] always gives a line's end.
	    // Readers in findAbsolutePosition, findLineRect, getBoxAt and paint depend on this.
	    lines[sizeLines] = flowWidth;
	    // Arrays that have grown past their initial size are halved when fewer than half their
	    // slots are in use.
	    if(sizeLines+4 < lines.length/2 && lines.length > 24)
	    {
		int newlines[] = new int[lines.length/2];
		System.arraycopy(lines, 0, newlines, 0, sizeLines+1);
		lines = newlines;
	    }
	}
	height += bottomMark;
	floatManager.advance(bottomMark);
	// A forced height only adds space at the bottom; it never cuts content. It is skipped for a
	// percentage height inside a table cell, and a table cell also records its natural height.
	if(forcedHeight >= 0 && forcedHeight > height
	   && (parentBox == null
	       || !(parentBox instanceof TableCellBox)
	       || (style.flags & 8) == 0))
	{
	    floatManager.advance(forcedHeight-height);
	    if(this instanceof TableCellBox)
		((TableCellBox) this).naturalHeight = height;
	    height = forcedHeight;
	}
	floatManager.shift(-marginX-sumSpaceLeft, marginXRight+sumSpaceRight);
	this.floatManager = null;
	// For this element type, textAlign also moves the whole box within w: 3 aligns it right and 2
	// centres it.
	if(element != null && element.elementType == 42)
	{
	    if(style.textAlign == 3
	       && width < w)
		ox += w - width;
	    else if(style.textAlign == 2
		    && width < w)
		ox += (w - width)/2;
	}
    }
    // Records a line from firstPos to lastPos, aligned within the free space
    private final void addLine(int firstPos, int lastPos, boolean newlinePenalty)
    {
	// Four free slots are needed: the new triple plus the trailing entry that layout writes after
	// the last line.
	if(sizeLines+4 > lines.length)
	{
	    int l[] = new int[lines.length*2];
	    System.arraycopy(lines, 0, l, 0, lines.length);
	    lines = l;
	}
	// The offset starts at the left float edge; textAlign 3 pushes the line to the right end of
	// the free space, and 2 centres it.
	int leftIndent = this.floatManager.leftUsed();
	int freeSpace = this.floatManager.availableWidth();
	lines[sizeLines] = firstPos;
	int width = lastPos-firstPos;
	if(style.textAlign == 3
	   && width < freeSpace)
	    lines[sizeLines+1] = leftIndent+freeSpace-width;
	else if(style.textAlign == 2
	   && width < freeSpace)
	    lines[sizeLines+1] = leftIndent+(freeSpace-width)/2;
	else
	    lines[sizeLines+1] = leftIndent;
	// The local width changes here from the line's flow length to the packed ascent and descent of
	// that range.
	width = measure(firstPos, width);
	lines[sizeLines+2] = width;
	// The packed value is descent << 16 | ascent, as getBoxAt and paint unpack it. Their sum is
	// this line's height.
	int sumHeight = (width >> 16)+(width&0xffff);
	floatManager.advance(sumHeight);
	height += sumHeight;
	sizeLines += 3;
    }
    final void layoutFloat(CSSBox b)
    {
	// The content width from layout: while the inline flow is laid out, width holds its position.
	int dx = innerWidth;
	b.ox = 0;
	b.oy = 0;
	if(b.style.marginTop > 0)
	    b.oy += b.style.marginTop;
	// Measured first, because layout of a floating block shrinks it to its maxWidth.
	b.measure();
	FloatManager floatManager2 = FloatManager.obtain(0, dx);
	b.layout(dx, -1, floatManager2);
	floatManager2.dispose();
	// floatManager is null outside layout, so a float laid out then is not registered anywhere.
	if(floatManager != null)
	    floatManager.addBox(b);
    }

    void findAbsolutePosition(Point p)
    {
	if(parentBox == null)
	    return;
	if(!isPureBlock)
	{
	    int dy = 0;
	    for(int i2 = 0; i2 < sizeLines; i2 += 3)
	    {
		if(p.x >= lines[i2] && p.x < lines[i2+3])
		{
		    p.x -= lines[i2];
		    p.x += lines[i2+1];
		    p.y += dy;
		    break;		    
		}
		dy += (lines[i2+2] >> 16)+(lines[i2+2]&0xffff);
	    }
	    p.x += style.paddingLeft+style.borderLeftWidth;
	    p.y += style.paddingTop+style.borderTopWidth;
	}
	p.x += ox;
	p.y += oy;
	// Positions 126 and 6 stop the climb, leaving p relative to this box's parent.
	if(style.position == 126)
	    return;
	if(style.position == 6)
	    return;
	if(parentBox != null)
	    parentBox.findAbsolutePosition(p);
    }
    void findBoundingBox(java.awt.Rectangle r)
    {
	// The block's own corner: findAbsolutePosition would read p as a position in its text.
	Point p = new Point(ox, oy);
	if(parentBox != null && style.position != 126 && style.position != 6)
	    parentBox.findAbsolutePosition(p);
	r.x = p.x;
	r.y = p.y;
	r.width = width;
	r.height = height;
    }
    /**
     * Finds the rectangle covering noChars flow positions from pos: a range inside one line gets
     * its exact x and width, while a range spanning lines takes the full box width from the first
     * line's top to the last line's bottom.
     */
    void findLineRect(java.awt.Rectangle r, int pos, int noChars)
    {
	int dy = 0;
	int topOfRect = -1;
	for(int i2 = 0; i2 < sizeLines; i2 += 3)
	{
	    int firstPos = lines[i2];
	    int lastPos = lines[i2+3];
	    if(topOfRect >= 0)
	    {
		if(lastPos+1 >= pos+noChars)
		{
		    r.x = 0;
		    r.width = width;
		    r.y = topOfRect;
		    r.height = dy+(lines[i2+2] >> 16)+(lines[i2+2]&0xffff)
			-topOfRect;
		    break;
		}
	    }
	    else
	    {
		if(pos >= firstPos && pos < lastPos)
		{
		    if(pos+noChars <= lastPos+1)
		    {
			r.x = 0+pos-firstPos
			    +lines[i2+1];
			r.width = noChars;
			r.y = dy;
			r.height = (lines[i2+2] >> 16)+(lines[i2+2]&0xffff);
			break;
		    }
		    else
			topOfRect = dy;
		}
	    }
	    dy += (lines[i2+2] >> 16)+(lines[i2+2]&0xffff);
	}
	// r is moved into parent coordinates only when a rectangle was filled in; otherwise it stays
	// as passed.
	if(r.width > 0)
	{
	    r.x += ox+style.borderLeftWidth+style.paddingLeft;
	    r.y += oy+style.borderTopWidth+style.paddingTop;
	}
    }
    /**
     * x and y are relative to this box. A hit in an inline line is converted back to a flow
     * position for InlineBox.getBoxAt; when no child claims the point, p receives the local point
     * and the box itself is returned.
     */
    CSSBox getBoxAt(int x, int y, Point p)
    {
	if(isPureBlock)
	{
            for(CSSBox b = first; b != null; b = b.next)
	    {
		// Children are stacked top to bottom, so the scan skips boxes above y and stops at the
		// first box below it.
		if(b.oy+b.height < y)
		    continue;
		if(b.oy > y)
		    break;
		CSSBox b2 = b.getBoxAt(x-b.ox, y-b.oy, p);
		if(b2 != null)
		    return b2;
		boolean  found;
		if(b.style.clip != null)
		    found = x >= b.ox+b.style.clip.left
			&& x < b.ox+b.style.clip.right
			&& y >= b.oy+b.style.clip.top
			&& y < b.oy+b.style.clip.bottom;
		else
		    found = x >= b.ox
			&& x < b.ox+b.width
			&& y >= b.oy
			&& y < b.oy+b.height;
		// The point lies in this child but not in any of its descendants, so the search ends and
		// this block is the answer.
		if(found)
	            break;
            }
	}
	else
	{
	    int x1 = style.borderLeftWidth+style.paddingLeft;
	    int y1 = style.borderTopWidth+style.paddingTop;
	    for(int i2 = 0; i2 < sizeLines; i2 += 3)
	    {
		int x2 = style.borderLeftWidth+style.paddingLeft+lines[i2+1];
		int startPos = lines[i2];
		int width = lines[i2+3]-startPos;
		int c = lines[i2+2];
		int descent = c >> 16;
		int ascent = c&0xffff;
		if(x >= x2 && x < x2+width
		   && y >= y1 && y < y1+ascent+descent)
		    return super.getBoxAt(x-x2+startPos, y-y1, p);
		y1 += ascent+descent;
	    }
	}
	p.x = x;
	p.y = y;
	return this;
    }
    public void paint(Graphics g)
    {
	// State bit 1 must be set for anything to be painted, side box included.
	if((style.state & 1) == 0)
	    return;
	Graphics g2 = g;
	if(style.clip != null)
	{
	    // A clip set in the style paints into a copy of g, clipped to the style's clip area; the
	    // copy is disposed at the end.
	    g2 = g.create(0, 0, width, height);
	    g2.clipRect(style.clip.left, style.clip.top,
			style.clip.right-style.clip.left,
			style.clip.bottom-style.clip.top);
	}
	java.awt.Rectangle clip = g2.getClipBounds();
	paintBackground(g2, clip, 0, 0, width, height, 0);
	paintBorders(g2, clip, 0, 0, width, height,
		     style.borderTopWidth > 0 && style.borderTopStyle != 8,
		     style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
		     style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
		     style.borderRightWidth > 0 && style.borderRightStyle != 8);

	OutlinePainter outlinePainter = cssLayout.outlinePainter;
	if(isPureBlock)
	{
	    for(CSSBox b = first; b != null; b = b.next)
	    {
		if(b.oy+b.height < clip.y)
		    continue;
		else if(b.oy > clip.y+clip.height)
		    break;
		// The outline painter is translated in step with g2, so outlines share the child's
		// coordinate space.
		g2.translate(b.ox, b.oy);
		outlinePainter.translate(b.ox, b.oy);
		b.paint(g2);
		g2.translate(-b.ox, -b.oy);
		outlinePainter.translate(-b.ox, -b.oy);
	    }
	}
	else
	{
	    int dx = style.borderLeftWidth+style.paddingLeft;
	    int dy = style.borderTopWidth+style.paddingTop;
	    for(int i2 = 0; i2 < sizeLines; i2 += 3)
	    {
		int startPos = lines[i2];
		int c = lines[i2+2];
		int descent = c >> 16;
		int ascent = c&0xffff;
		if(dy+descent+ascent < clip.y)
		{ // Skip
		    dy += ascent+descent;
		    continue;
		}
		else if(dy > clip.y+clip.height)
		    break;
		// Lines of zero length, such as space skipped below floats, only add their height.
		if(lines[i2+3] == startPos)
		{
		    dy += ascent+descent;
		    continue;
		}
		// The translation maps flow position startPos to the line's x offset, so paintChildren can
		// draw in flow coordinates.
		g2.translate(dx-startPos+lines[i2+1], dy);
		outlinePainter.translate(dx-startPos+lines[i2+1], dy);
		paintChildren(g2, startPos, lines[i2+3]-startPos,
			      descent, ascent);
		g2.translate(-dx+startPos-lines[i2+1], -dy);
		outlinePainter.translate(-dx+startPos-lines[i2+1], -dy);
		dy += ascent+descent;
	    }
	}
	if(sideBox != null)
	{
	    g2.translate(sideBox.ox, sideBox.oy);
	    outlinePainter.translate(sideBox.ox, sideBox.oy);
	    sideBox.paint(g2);
	    g2.translate(-sideBox.ox, -sideBox.oy);
	    outlinePainter.translate(-sideBox.ox, -sideBox.oy);
	}
	if(g != g2)
	    g2.dispose();
    }
}

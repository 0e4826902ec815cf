package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class BlockBox extends InlineBox
{
    protected boolean isPureBlock;
    protected int     lines[];
    protected int     sizeLines;
    CSSBox  sideBox;

    private FloatManager floatManager;
    private BlockBox innerBlock;

    BlockBox(DElement el, CSSAttribs cd, CSSLayout layoutEngine, byte direction)
    {
	super(el, cd, layoutEngine, direction);
	isPureBlock = false;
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
		// The first block child turns this into a pure block. Inline children already present are
		// moved under a new BlockBox with display 41, so every direct child is then block-level.
		if(first != null)
		{
		    CSSAttribs newCD = new CSSAttribs(cd);
		    newCD.display = 41;
		    InlineBox newBlock = 
			new BlockBox(element, newCD, cssLayout, (byte) 0);
		    newBlock.first = first;
		    newBlock.last = last;
		    for(CSSBox b2 = first; b2 != null; b2 = b2.next)
			b2.$9c(newBlock);
		    first = last = null;
		    super.addChild(newBlock);
		}
		isPureBlock = true;
	    }
	}
	else if(b.getType() != 2)
	{
	    // A lone space text node is dropped when it would start a new inline run or this box is
	    // empty.
	    if((isPureBlock && innerBlock == null) || first == null)
	    {
		DNode node = b.$8b();
		if(node != null && node.$mf == 92)
		{
		    DTextNode textNode = (DTextNode) node;
		    if(textNode.$Qh.length == 1
		       && textNode.$Qh[0] == ' ')
			return this;
		}
	    }
	    if(isPureBlock)
	    {
		if(innerBlock == null)
		{
		    CSSAttribs newCD = new CSSAttribs(cd);
		    newCD.display = 41;
		    innerBlock = new BlockBox(element, newCD, cssLayout, (byte) 0);
		    super.addChild(innerBlock);
		}
		innerBlock.addChild(b);
		return this;
	    }
	}
	// A block or float child ends the current inline run, so the next inline child starts a new
	// innerBlock.
	innerBlock = null;
	super.addChild(b);
	return this;
    }
    void measure()
    {
        // Have box been seen before?
        if($fd > 0)
            return;
	if(sideBox != null)
	    sideBox.measure();
        // Non-zero values make later calls return at the check above.
        $gd = $fd = 1;
        int sumSpaceX = cd.$uc + cd.$Kc;
        int sumSpaceY = cd.$vc + cd.$Lc;
	int minWidth = 0;
	if(cd.width != -123456 && ( cd.$nc & 0x100000) == 0)
	    minWidth = cd.width;

	if(isPureBlock)
	{
	    for(CSSBox b = first; b != null; b = b.next)
	    {
		CSSBox b2 = b;
		if(b.getType() == 2) // Float?
		    b2 = ((FloatBox) b).getBlock();
		b2.measure();
		int pad = 0;
		if(b2.cd.$Gc != -123456
		   && (b2.cd.$nc & 0x80) == 0)
		    pad += b2.cd.$Gc;
		if(b2.cd.$Hc != -123456
		   && (b2.cd.$nc & 0x100) == 0)
		    pad += b2.cd.$Hc; 
		if(b2.$fd+pad > $fd)
		    $fd = b2.$fd+pad;
		if(b2.$gd+pad > $gd)
		    $gd = b2.$gd+pad;
	    }
	    if(minWidth > 0)
	    {
		if(this instanceof TableCellBox)
		{
		    if(minWidth >= this.$fd)
			this.$gd = minWidth;
		    else
			this.$gd = this.$fd;
		}
		else if(minWidth >= this.$fd)
		{
		    this.$fd = minWidth;
		    if(minWidth > $gd)
			$gd = minWidth;
		}
		else
		    cd.width = this.$fd;
	    }

	    if($fd > $gd)
		$gd = $fd;
	    $fd += sumSpaceX+sumSpaceY;
	    $gd += sumSpaceX+sumSpaceY;
	    if((cd.$2c & 4) != 0)
	    	$fd = $gd;
	    return;
	}
	findLineBreaks();
	if($dd >= cssLayout.$vd.length)
	    cssLayout.$vd = new int[$dd+10];
	int breaks[] = cssLayout.$vd;
	findWordBreaks(breaks, 0);
	if($dd > 0)
	{
	    int currentWidth = 0;	    
	    for(int i = 0; i < $dd; i++)
	    {
		if(breaks[i] < 0)
		{
		    currentWidth = -breaks[i]-currentWidth;
		    if(currentWidth > $gd)
			$gd = currentWidth;
		    currentWidth = -breaks[i];
		}
	    }
	    if($ed-currentWidth > $gd)
		$gd = $ed-currentWidth;
	    currentWidth = breaks[0];
	    if(currentWidth < 0)
		currentWidth = -currentWidth;
	    $fd = currentWidth;
	    // Widest gap between any two consecutive entries. For the same example: 5, 7, 8, 10, tail
	    // 10, so $fd is 10 (9 after the decrement below, since $gd != $ed).
	    for(int i = 1; i < $dd; i++)
	    {
		int width = breaks[i];
		if(width < 0)
		    width = -width;
		if(width-currentWidth > $fd)
		    $fd = width-currentWidth;
		currentWidth = width;
	    }
	    if($ed-currentWidth > $fd)
		$fd = $ed-currentWidth;

	    if($gd != $ed)
		$fd--;
	}
	else if($ed > $fd)
	    $fd = $gd = $ed;	    

	CSSBox b = first;
	while(b != null)
	{
	    if(b.getType() == 2) // Float?
	    {
		CSSBox cb = ((FloatBox) b).getBlock();
		cb.measure();
		if(cb.$fd > $fd)
		    $fd = cb.$fd;
	    }
	    if(b instanceof InlineBox && ((InlineBox) b).first != null)
		b = ((InlineBox) b).first;
	    else if(b.next != null)
		b = b.next;
	    else
	    {
		CSSBox b2 = b.parentBox;
 		if(b2 == this)
		    break;
 		b = b2.next;
	    }
	}

	if(minWidth > 0)
	{
	    if(this instanceof TableCellBox)
	    {
		if(minWidth >= this.$fd)
		    this.$gd = minWidth;
		else
		    this.$gd = this.$fd;
	    }
	    else if(minWidth >= this.$fd)
	    {
		this.$fd = minWidth;
		if(minWidth > $gd)
		    this.$gd = minWidth;
	    }
	    else
		cd.width = -123456;
	}

	if($fd > $gd)
	    $gd = $fd;
	$fd += sumSpaceX+sumSpaceY;
	$gd += sumSpaceX+sumSpaceY;
	if((cd.$2c & 4) != 0)
		$fd = $gd;
    }
    public void layout(int w, int h, FloatManager floatManager)
    {
	this.floatManager = floatManager;
	int sumSpaceX = cd.$uc+cd.$Kc;
	int sumSpaceY = cd.$vc+cd.$Lc;

	int marginX = 0;
	int marginXRight = 0;

	if(cd.position == 6)
	{
	    // Set width so that block-contents fills up width
	    width = w;
	}
	else if(cd.width != -123456 && cd.display != 54)
	{
	    if((cd.$nc & 0x100000) != 0)
	    {
		// Percentage width. For example, 50% of w 600 with 4 of borders and padding gives 304, and
		// with both margins unset each margin becomes (600-304)/2 = 148.
		width = sumSpaceX+sumSpaceY+cd.width*w/100;
		if(cd.$Gc == -123456
		   && cd.$Hc == -123456)
		    marginX =  marginXRight
			= (w - width)/2;
		else
		{
		    if(cd.$Gc != -123456)
			marginX = cd.$Gc;
		    if(cd.$Hc != -123456)
			marginXRight = cd.$Hc;
		    // Over-constrained or short margins are resolved by moving the right margin. The left
		    // margin is kept unless the box itself would overflow w.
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
		// Never narrower than $fd. The extra width is taken from the right margin, which may go
		// negative.
		if(width < $fd)
		{
		    marginXRight -= $fd-width;
		    width = $fd;
		}
	    }
	    else
	    {
		width = cd.width+sumSpaceX+sumSpaceY;
		if(width < $fd)
		    width = $fd;
		if(cd.$Gc == -123456
		   && cd.$Hc == -123456)
		    marginX = marginXRight
			= (w - width)/2;
		else
		{
		    if(cd.$Gc != -123456)
			marginX = cd.$Gc;
		    if(cd.$Hc != -123456)
			marginXRight = cd.$Hc;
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
	    if(cd.$Gc == -123456
	       && cd.$Hc == -123456)
		width = w;
	    else
	    {
		if(cd.$Gc != -123456)
		{
		    marginX = cd.$Gc;
		    if((cd.$nc & 0x80) != 0)
			marginX = marginX*w/100;
		}
		if(cd.$Hc != -123456)
		{
		    marginXRight = cd.$Hc;
		    if((cd.$nc & 0x100) != 0)
			marginXRight = marginXRight*w/100;
		}
		width = w - marginX - marginXRight;
	    }
	    if((cd.$qc & 3) != 0)
		if(width > $gd)
		{
		    marginXRight += width-$gd;
		    width = $gd;
		}
	}
	ox += marginX;
	// Paired with the negated call near the end of layout. Both calls must change together.
	floatManager.$6h(marginX+sumSpaceX, -marginXRight-sumSpaceY);

	int offY = cd.$sc + cd.$Ic;
	int bottomMark = cd.$tc + cd.$Jc;
	int forcedHeight = -1;
	if(cd.height != -123456)
	{
	    if((cd.$nc & 8) != 0)
	    {
		// A percentage height needs a known h and is ignored for table cells.
		if(h >= 0 && ! (this instanceof TableCellBox))
		    forcedHeight = cd.height*h/100;
	    }
	    else
		forcedHeight = cd.height;
	}
	sizeLines = 0;
	if(sideBox != null)
	{
	    FloatManager floatManager2 = FloatManager.$Yh(0, sideBox.$gd);
	    sideBox.layout(sideBox.$gd, -1, floatManager2);
	    floatManager2.dispose();
	    sideBox.ox = -sideBox.width;
	    sideBox.oy = 0;
	}
	if(isPureBlock)
	{
	    int innerW = width-sumSpaceX-sumSpaceY;
	    height = offY;
	    floatManager.$5h(offY);
	    int marginBottom = 0;
	    for(CSSBox b = first; b != null; b = b.next)
	    {
		if(b.getType() == 2) // Float?
		{
		    layoutFloat(((FloatBox) b).getBlock());
		    floatManager.$5h(0);
		}
		else
		{
		    if((b.cd.$qc & 4) != 0)
			height += floatManager.$2h();
		    if((b.cd.$qc & 8) != 0)
			height += floatManager.$3h();
		    int freeSpaceW = innerW;
		    if(floatManager.$7h())
			freeSpaceW = floatManager.$1h();
		    if(freeSpaceW > innerW)
			freeSpaceW = innerW;
		    if(marginBottom < b.cd.$Ec)
			marginBottom = b.cd.$Ec;
		    height += marginBottom;
		    floatManager.$5h(marginBottom);
		    b.oy = height;
		    b.ox = sumSpaceX;
		    int forcedHeight2 = forcedHeight;
		    if(forcedHeight2 < 0)
			forcedHeight2 = h;
		    b.layout(innerW, forcedHeight2-offY-bottomMark, floatManager);
		    if(cd.$Pc == 3
		       && b.width < freeSpaceW)
			b.ox += freeSpaceW-b.width;
		    else if((cd.$Pc == 2
			     || (b instanceof TableBox
				 && b.cd.$Pc == 2))
			    && b.width < freeSpaceW)
			b.ox += (freeSpaceW-b.width)/2;
		    // A negative top margin pulls the child up and shrinks this box's height by the same
		    // amount.
		    if(b.cd.$Ec < 0 && b.cd.$Ec != -123456)
		    {
			b.oy += b.cd.$Ec;
			height += b.height+b.cd.$Ec;
			floatManager.$5h(b.cd.$Ec);
		    }
		    else
			height += b.height;

		    if(b.cd.$Fc >= 0)
			marginBottom = b.cd.$Fc;
		    else
			marginBottom = 0;
		}
	    }
	    height += marginBottom;
	    floatManager.$5h(marginBottom);
	}
	else
	{
	    int calcedHeight = forcedHeight;
	    if(calcedHeight < 0)
		calcedHeight = h;
	    height = calcedHeight-offY-bottomMark;

	    // findLineBreaks runs with width set to the content width. It is restored right after.
	    width -= sumSpaceX+sumSpaceY;
	    findLineBreaks();
	    width += sumSpaceX+sumSpaceY;
	    height = offY;
	    floatManager.$5h(offY);
	    int lastBreak = 0;
	    int numBreaks = $dd;
	    if(numBreaks >= floatManager.$vd.length)
		floatManager.$vd = new int[numBreaks+10];
	    int breaks[] = floatManager.$vd;
	    findWordBreaks(breaks, 0);
	    int i = 0;
	    while(i < numBreaks)
	    {
		int pos = breaks[i];
		// A negative entry ends a line unconditionally at -entry. If that line is wider than the
		// free space, the code first breaks at the previous entry, then retries this one.
		if(pos < 0)
		{
		    pos = -pos;
		    if(pos-lastBreak > floatManager.$1h()+1)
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
		// The run no longer fits, so break at the previous entry unless that would give an empty
		// line.
		if(pos-lastBreak > floatManager.$1h())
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
		    if(tempPos == i && floatManager.$7h())
		    {
			// Nothing fits beside the floats, move down past them
			if(sizeLines+4 > lines.length)
			{
			    int l[] = new int[lines.length*2];
			    System.arraycopy(lines, 0, l, 0, lines.length);
			    lines = l;
			}
			// Spacer entry. Its start equals lastBreak, and so does the next line's start, so
			// paint skips it as empty but still adds dy to the running y. dy reads back unchanged
			// only while it stays below 65536. No i++ here, so the same break is retried below the
			// floats.
			int dy = floatManager.$4h(pos-lastBreak);
			lines[sizeLines] = lastBreak;
			lines[sizeLines+1] = 0;
			lines[sizeLines+2] = dy;
			height += dy;
			sizeLines += 3;
			continue;
		    }
		    addLine(lastBreak, pos, false);
		    lastBreak = pos;
		    i = tempPos+1;
		    continue;
		}
		i++;
	    }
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
		else if($ed-lastBreak > floatManager.$1h()
			&& pos-lastBreak > 0)
		{
		    addLine(lastBreak, pos, false);
		    lastBreak = pos;
		}
	    }
	    if($ed > lastBreak || numBreaks == 0)
		addLine(lastBreak, $ed, false);
	    // Sentinel entry. Lines are stored as triples (start position, x offset, packed height),
	    // and the entry after the last triple holds $ed, so lines[i+3] always gives a line's end.
	    // Readers in findAbsolutePosition, findLineRect, getBoxAt and paint depend on this.
	    lines[sizeLines] = $ed;
	    // Halves the array when under half full, but never below the initial 24 slots.
	    if(sizeLines+4 < lines.length/2 && lines.length > 24)
	    {
		int newlines[] = new int[lines.length/2];
		System.arraycopy(lines, 0, newlines, 0, sizeLines+1);
		lines = newlines;
	    }
	}
	height += bottomMark;
	floatManager.$5h(bottomMark);
	// The padding to forcedHeight is also reported to the float manager, so floats below see the
	// full height.
	if(forcedHeight >= 0 && forcedHeight > height
	   && (parentBox == null
	       || !(parentBox instanceof TableCellBox)
	       || (cd.$nc & 8) == 0))
	{
	    floatManager.$5h(forcedHeight-height);
	    if(this instanceof TableCellBox)
		((TableCellBox) this).$Ak = height;
	    height = forcedHeight;
	}
	floatManager.$6h(-marginX-sumSpaceX, marginXRight+sumSpaceY);
	this.floatManager = null;
	if(element.$mf == 42)
	{
	    if(cd.$Pc == 3
	       && width < w)
		ox += w - width;
	    else if(cd.$Pc == 2
		    && width < w)
		ox += (w - width)/2;
	}
    }
    // Records a line from firstPos to lastPos, aligned within the free space
    private final void addLine(int firstPos, int lastPos, boolean newlinePenalty)
    {
	// Grows the array when a triple plus the sentinel would not fit. For example, 24 slots with
	// sizeLines 21 needs 25, so the array doubles to 48.
	if(sizeLines+4 > lines.length)
	{
	    int l[] = new int[lines.length*2];
	    System.arraycopy(lines, 0, l, 0, lines.length);
	    lines = l;
	}
	int leftIndent = this.floatManager.$0h();
	int freeSpace = this.floatManager.$1h();
	lines[sizeLines] = firstPos;
	int width = lastPos-firstPos;
	if(cd.$Pc == 3
	   && width < freeSpace)
	    lines[sizeLines+1] = leftIndent+freeSpace-width;
	else if(cd.$Pc == 2
	   && width < freeSpace)
	    lines[sizeLines+1] = leftIndent+(freeSpace-width)/2;
	else
	    lines[sizeLines+1] = leftIndent;
	width = $bc(firstPos, width);
	lines[sizeLines+2] = width;
	// The packed value is ascent << 16 | descent, as getBoxAt and paint unpack it. Their sum is
	// this line's height.
	int sumHeight = (width >> 16)+(width&0xffff);
	floatManager.$5h(sumHeight);
	height += sumHeight;
	sizeLines += 3;
    }
    final void layoutFloat(CSSBox b)
    {
	int sumSpaceX = cd.$uc+cd.$Kc;
	int sumSpaceY = cd.$vc+cd.$Lc;
	int dx = this.width-sumSpaceX-sumSpaceY;
	b.ox = 0;
	b.oy = 0;
	if(b.cd.$Ec > 0)
	    b.oy += b.cd.$Ec;
	b.measure();
	// The float is laid out in its own manager, which is disposed before the float is registered
	// with the enclosing one.
	FloatManager floatManager2 = FloatManager.$Yh(0, dx);
	b.layout(dx, -1, floatManager2);
	floatManager2.dispose();
	if(floatManager != null)
	    floatManager.$6b(b);
    }

    void findAbsolutePosition(Point p)
    {
	if(parentBox == null)
	    return;
	// On entry p.x is a position in the text flow. The line containing it converts it to an x
	// offset, and the heights of the lines above are added to p.y.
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
	    p.x += cd.$Kc+cd.$uc;
	    p.y += cd.$Ic+cd.$sc;
	}
	p.x += ox;
	p.y += oy;
	// Positions 126 and 6 stop the walk up the parent chain here.
	if(cd.position == 126)
	    return;
	if(cd.position == 6)
	    return;
	if(parentBox != null)
	    parentBox.findAbsolutePosition(p);
    }
    void findBoundingBox(java.awt.Rectangle r)
    {
	Point p = new Point();
	findAbsolutePosition(p);
	r.x = p.x;
	r.y = p.y;
	r.width = width;
	r.height = height;
    }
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
	// Offsets are applied only when a matching line set r.width.
	if(r.width > 0)
	{
	    r.x += ox+cd.$uc+cd.$Kc;
	    r.y += oy+cd.$sc+cd.$Ic;
	}
    }
    CSSBox getBoxAt(int x, int y, Point p)
    {
	if(isPureBlock)
	{
            for(CSSBox b = first; b != null; b = b.next)
	    {
		if(b.oy+b.height < y)
		    continue;
		// Children are laid out top to bottom, so once one starts below y no later one can contain
		// it.
		if(b.oy > y)
		    break;
		CSSBox b2 = b.getBoxAt(x-b.ox, y-b.oy, p);
		if(b2 != null)
		    return b2;
		boolean  found;
		if(b.cd.$rc != null)
		    found = x >= b.ox+b.cd.$rc.left
			&& x < b.ox+b.cd.$rc.$pc
			&& y >= b.oy+b.cd.$rc.top
			&& y < b.oy+b.cd.$rc.$oc;
		else
		    found = x >= b.ox
			&& x < b.ox+b.width
			&& y >= b.oy
			&& y < b.oy+b.height;
		if(found)
	            break;
            }
	}
	else
	{
	    int x1 = cd.$uc+cd.$Kc;
	    int y1 = cd.$sc+cd.$Ic;
	    for(int i2 = 0; i2 < sizeLines; i2 += 3)
	    {
		int x2 = cd.$uc+cd.$Kc+lines[i2+1];
		int startPos = lines[i2];
		int width = lines[i2+3]-startPos;
		int c = lines[i2+2];
		int ascent = c >> 16;
		int descent = c&0xffff;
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
	if((cd.$2c & 1) == 0)
	    return;
	Graphics g2 = g;
	if(cd.$rc != null)
	{
	    g2 = g.create(0, 0, width, height);
	    g2.clipRect(cd.$rc.left, cd.$rc.top,
			cd.$rc.$pc-cd.$rc.left,
			cd.$rc.$oc-cd.$rc.top);
	}
	java.awt.Rectangle clip = g2.getClipBounds();
	paintBackground(g2, clip, 0, 0, width, height, 0);
	paintBorders(g2, clip, 0, 0, width, height,
		     cd.$sc > 0 && cd.$Ac != 8,
		     cd.$tc > 0 && cd.$Bc != 8,
		     cd.$uc > 0 && cd.$Cc != 8,
		     cd.$vc > 0 && cd.$Dc != 8);

	OutlinePainter outlinePainter = cssLayout.$yd;
	if(isPureBlock)
	{
	    for(CSSBox b = first; b != null; b = b.next)
	    {
		if(b.oy+b.height < clip.y)
		    continue;
		else if(b.oy > clip.y+clip.height)
		    break;
		// The outline painter is shifted in step with g2 and shifted back after each child.
		g2.translate(b.ox, b.oy);
		outlinePainter.$6h(b.ox, b.oy);
		b.paint(g2);
		g2.translate(-b.ox, -b.oy);
		outlinePainter.$6h(-b.ox, -b.oy);
	    }
	}
	else
	{
	    int dx = cd.$uc+cd.$Kc;
	    int dy = cd.$sc+cd.$Ic;
	    for(int i2 = 0; i2 < sizeLines; i2 += 3)
	    {
		int startPos = lines[i2];
		int c = lines[i2+2];
		int ascent = c >> 16;
		int descent = c&0xffff;
		if(dy+descent+ascent < clip.y)
		{ // Skip
		    dy += ascent+descent;
		    continue;
		}
		else if(dy > clip.y+clip.height)
		    break;
		if(lines[i2+3] == startPos)
		{
		    dy += ascent+descent;
		    continue;
		}
		g2.translate(dx-startPos+lines[i2+1], dy);
		outlinePainter.$6h(dx-startPos+lines[i2+1], dy);
		paintChildren(g2, startPos, lines[i2+3]-startPos,
			      ascent, descent);
		g2.translate(-dx+startPos-lines[i2+1], -dy);
		outlinePainter.$6h(-dx+startPos-lines[i2+1], -dy);
		dy += ascent+descent;
	    }
	}
	if(sideBox != null)
	{
	    g2.translate(sideBox.ox, sideBox.oy);
	    outlinePainter.$6h(sideBox.ox, sideBox.oy);
	    sideBox.paint(g2);
	    g2.translate(-sideBox.ox, -sideBox.oy);
	    outlinePainter.$6h(-sideBox.ox, -sideBox.oy);
	}
	// Only the clipped copy made above is disposed. The caller's Graphics is left alone.
	if(g != g2)
	    g2.dispose();
    }
}

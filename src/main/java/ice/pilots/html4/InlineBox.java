/*
 * Lays out, hit-tests and paints a box whose children form a singly linked chain from first to
 * last through each child's next field. Content begins after a leading edge: left margin, border
 * and padding when getType() is 0, or textIndent otherwise. layout walks the chain once, storing
 * each child's x offset in ox and accumulating this box's width. fillRows, measure, getBoxAt and
 * paintChildren then walk the same chain from the same leading edge, skipping children that end
 * before a requested x. Adding a type-1 child to a box that is not a BlockBox converts this box
 * into a BlockBox and rebuilds the parent's chain. Mouse and focus events swap in a dynamic style.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class InlineBox extends CSSBox {
  /**
   * Node this box renders; getNode returns it and dispose sets it to null.
   */
  protected DElement element;

  /**
   * Head of the child chain, or null when there are no children.
   */
  protected CSSBox first;
  /**
   * Tail of the child chain, kept so addChild appends without walking the list.
   */
  protected CSSBox last;

  //-----------------------------------------------------------------------------
  InlineBox
  (final DElement element_, 
   final CSSAttribs style, 
   final CSSLayout cssLayout_,
   final byte dynamic_
   ) {
    super(style, cssLayout_);
    // Any value above 0 makes handleEvent switch styles instead of passing events to the base
    // class.
    dynamic = dynamic_;

    element = element_;
    last = null;
    first = null;
  }

  //-----------------------------------------------------------------------------
  void dispose()
  {
    // dispose children
    CSSBox c = first;
    while (c != null)
    {
      // next is saved before the child is disposed, so the walk does not depend on the child's
      // fields after disposal.
      CSSBox nextBox = c.next;
      c.dispose();
      c = nextBox;
    }

    first = null;
    last = null;
    // Children are released before the base class disposes this box.
    super.dispose();

    element = null;
  }

  //-----------------------------------------------------------------------------
  DNode getNode(){
    return element;
  }

  //-----------------------------------------------------------------------------
  int getType() {
    //inline box
    return 0;
  }

  //-----------------------------------------------------------------------------
  CSSBox getFirstChild() {
    return first;
  }



  //-----------------------------------------------------------------------------
  protected BlockBox inline2Block(InlineBox inlineBox) 
  {
    // The style object itself is changed, and the new block gets the same object, so both boxes
    // see the new display value.
    inlineBox.style.display = 41;
    // The block takes over this box's element, style, layout, dynamic flag, parent, child chain
    // and next link; the parent's own chain still points at the old box until addChild rebuilds
    // it.
    BlockBox blockBox = new BlockBox(inlineBox.element, inlineBox.style, inlineBox.cssLayout, inlineBox.dynamic);
    blockBox.parentBox = inlineBox.parentBox;
    blockBox.first = inlineBox.first;
    blockBox.last = inlineBox.last;
    blockBox.next = inlineBox.next;
    CSSBox nextBox = blockBox.first;
    while (nextBox != null) 
    {
      // Each moved child is re-parented to the block, so later parent lookups reach the block and
      // not the emptied inline box.
      nextBox.setParent(blockBox);
      nextBox = nextBox.next;
    }

    // The old box is left with no children and no parent, so the chain is owned by the block
    // alone.
    inlineBox.last = null;
    inlineBox.first = null;
    inlineBox.parentBox = null;

    // Records old box to replacement block in boxMap.
    cssLayout.boxMap.put(inlineBox, blockBox);
    return blockBox;
  }
  
  //-----------------------------------------------------------------------------
  CSSBox addChild(final CSSBox child) {
    if (child.getType() == 1 && !(this instanceof BlockBox)) {
      // turn this box into a block and re-add all children of the parent,
      // with this box replaced by the new block
      CSSBox anonParent = this.parentBox;
      // The parent and its first child are read before inline2Block runs, because it sets this
      // box's parentBox to null.
      CSSBox nextBox = anonParent.getFirstChild();
      BlockBox newParent = inline2Block(this);
      // The type-1 child goes into the new block, not into this box.
      newParent.addChild(child);
      Vector adoptees = new Vector();
      while(nextBox != null) {
        CSSBox movedChild = nextBox;
        nextBox = nextBox.next;
        // Each child is unlinked before being re-added, since addChild builds a fresh chain from
        // the next fields.
        movedChild.next = null;
        // The converted box takes the old box's place, keeping the sibling order.
        if (movedChild == this) movedChild = newParent;
        adoptees.addElement(movedChild);
      }
      if (anonParent instanceof InlineBox) {
        ((InlineBox)anonParent).last = null;
        ((InlineBox)anonParent).first = null;
      }
      for (int i = 0; i < adoptees.size(); i++) {
        CSSBox adoptee = (CSSBox) adoptees.elementAt(i);
        // addChild returns the box that now holds the child, which can itself be a converted
        // block, so later siblings are added there.
        anonParent = anonParent.addChild(adoptee);
      }
      // The caller gets the block so that further children go into it.
      return newParent;
    } else {
      if (first == null) {
        // last is null here, so the new child's next becomes null and it is both head and tail.
        child.next = last;
        last = child;
        first = child;
      } else {
        // The child takes over the tail's next link, which keeps the chain ending where it did.
        child.next = last.next;
        last.next = child;
        last = child;
      }
      // The child is linked before setParent is called.
      child.setParent(this);
      return this;
    }
  }

  //-----------------------------------------------------------------------------
  void findAbsolutePosition(Point p) {
    // Inline boxes start their content after left margin, border and padding; other types use
    // textIndent.
    if (getType() == 0)
      p.x += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
    else
      p.x += style.textIndent;

    // The base class then adds the rest of the position.
    super.findAbsolutePosition(p);
  }

  //-----------------------------------------------------------------------------
  void findBoundingBox(Rectangle rect) {
    // Sums the leading edges of the boxes from this one upward; inline boxes also add their own
    // ox, the offset layout gave them inside their parent.
    int deltaX = 0;
    CSSBox box = this;
    while (box.parentBox != null) {
      if (box.getType() == 0)
        deltaX += box.style.marginLeft + box.style.borderLeftWidth + box.style.paddingLeft
          + box.ox;
      else
        deltaX += box.style.textIndent;
        // This check runs for every box in the walk, whatever the indentation suggests, so the
        // walk ends at the first type-1 ancestor.
        if (box.getType() == 1) {
          BlockBox bb = (BlockBox) box;
          // This box's width, not the block's, sets how much of the line is measured.
          bb.findLineRect(rect, deltaX, width);
          // A zero width after findLineRect means nothing of the box is on the line, so the block's
          // own bounding box is used instead.
          if (rect.width == 0) {
            //the box was clipped
            rect.height = rect.width = rect.y = rect.x = 0;
            bb.findBoundingBox(rect);
            return;
          }
          // Position 126 leaves the rectangle as the block reported it; position 6 returns it too,
          // but via a return.
          if (box.style.position == 126) break;
          if (box.style.position == 6) return;
          // shift by the absolute position of the block's parent
          Point p = new Point();
          CSSBox parent = box.parentBox;
          if (parent != null) parent.findAbsolutePosition(p);
          rect.x += p.x;
          rect.y += p.y;
          return;
        } 
      
      box = box.parentBox;
    }
  }

  //-----------------------------------------------------------------------------
  CSSBox getBoxAt(int absoluteX, int y, Point relativePos) {
    // Starts at the leading edge; each child then covers the span from deltaX up to, but not
    // including, deltaX plus its width.
    int deltaX = 0;
    if (getType() == 0)
      deltaX = style.marginLeft + style.borderLeftWidth + style.paddingLeft;
    else
      deltaX = style.textIndent;
    CSSBox child = first;
    while (child != null) {
      if (absoluteX >= deltaX && absoluteX < deltaX + child.width) {
        // The child gets the x relative to its own left side: with a leading edge of 6 and
        // children 10 and 20 wide, x 20 reaches the second child as 20 - 16 = 4.
        CSSBox found = child.getBoxAt(absoluteX - deltaX, y, relativePos);
        if (found != null) return found;
        // When the child under x returns null, no later sibling is tried; the base class answers
        // instead.
        break;
      }
      deltaX += child.width;
      child = child.next;
    }
    return super.getBoxAt(absoluteX, y, relativePos);
  }

  //-----------------------------------------------------------------------------
  protected final boolean changeDynamicStyle(int newDynamic) {
    CSSAttribs newStyle = cssLayout.dynamicAttribs(this, newDynamic);
    // A null style means no style exists for that state; nothing changes and false is returned.
    if (newStyle == null) return false;
      style = newStyle;
      // States 0 and 4 are passed down to inline children; other states change this box alone.
      if (newDynamic == 0 || newDynamic == 4) {
        CSSBox child = first;
        while (child != null) {
          if (child instanceof InlineBox)
            ((InlineBox)child).changeDynamicStyle(newDynamic);
            // This step runs every pass, whatever the indentation suggests, so non-inline children
            // are skipped rather than looping.
            child = child.next;
        }
        return true;
      }
      return true;
  }

  //-----------------------------------------------------------------------------
  void handleEvent(int eventId) {
    // Boxes with no dynamic flag leave events to the base class.
    if (dynamic > 0) {
      // switch to the dynamic style matching the event
      if (eventId == DOMEvent.MOUSEOVER) {
        if (changeDynamicStyle(1))
          reqRepaint();
      } else if (eventId == DOMEvent.MOUSEDOWN) {
        if (changeDynamicStyle(2))
          reqRepaint();
      } else if (eventId == DOMEvent.MOUSEUP) {
        // On mouse up the state-1 style is tried first, and state 0 only when no state-1 style
        // exists.
        if (changeDynamicStyle(1))
          reqRepaint();
        else
          if (changeDynamicStyle(0))
            reqRepaint();
      } else if (eventId == DOMEvent.FOCUS) {
        if (changeDynamicStyle(4))
          reqRepaint();
      } else if (eventId == DOMEvent.MOUSEOUT || eventId == DOMEvent.BLUR) {
        // A cursor value of 0 or more means this style set a cursor, so the view is switched back
        // to the default one.
        if (style.cursor >= 0) {
          cssLayout.view.setCursor(java.awt.Cursor.DEFAULT_CURSOR);
        }
        //give default
        if (changeDynamicStyle(0))
          reqRepaint();
      }
    }
    else
      super.handleEvent(eventId);
  }

  //-----------------------------------------------------------------------------
  int layout() {

    int deltaX = 0;
    int decW = 0;
    if (getType() == 0) {
      deltaX += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
      // Trailing edge, added to the width after all children.
      decW += style.marginRight + style.borderRightWidth + style.paddingRight;
    } else
      deltaX += style.textIndent;
    // width runs as the x position: it starts at the leading edge, gives each child its ox,
    // then gains the trailing edge. Example: margin 2, border 1, padding 3 and children 10 and 20
    // wide give offsets 6 and 16 and width 36 plus the right side.
    width = deltaX;
    rows = 0;
    CSSBox child = first;
    while (child != null) {
      // The child is laid out before its width is read, and its row count is added to this box's
      // total.
      rows += child.layout();
      child.ox = width;
      width += child.width;
      child = child.next;
    }
    width += decW;
    return rows;
  }

  //-----------------------------------------------------------------------------
  int fillRows(int[] rowDiff, int idx) {
    int from = idx;
    int deltaX = 0;
    if (getType() == 0) {
      deltaX += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
    } else
      deltaX += style.textIndent;

    int dx = deltaX;
    CSSBox child = first;
    while (child != null) {
      // Each child first fills its own rows starting at idx and reports how many it filled.
      int rr = child.fillRows(rowDiff, idx);
      int firstShifted = 0;
      // When the leading offset is positive and the first child's first entry is 0, that entry is
      // left at 0 and only later rows are shifted.
      if ((child == first) && (dx > 0) && (rr > 0) && 
          (rowDiff[idx] == 0))
        firstShifted = 1;
      // Shifts the entries by this child's offset while keeping their sign: with dx 6, an entry of
      // 5 becomes 11 and -5 becomes -11.
      for (int i = firstShifted; i < rr; i++)
        if (rowDiff[idx + i] >= 0)
          rowDiff[idx + i] += dx;
        else
          rowDiff[idx + i] -= dx;
      dx += child.width;
      idx += rr;
      child = child.next;
    }
    // Under nowrap (state bit 4) a soft break moves back to the box start or the last forced one.
    for (int i = from, last = 0; (style.state & 4) != 0 && i < idx; i++)
      if (rowDiff[i] < 0) last = -rowDiff[i]; else rowDiff[i] = last;
    // Returns the count from layout, not idx minus from.
    return rows;
  }
  
  /**
     @return int containing the descent in the high word and the ascent in the low word
   */
  //-----------------------------------------------------------------------------
  int measure(int width_, int widthRest){

    // Shadows the width field; it holds one child's capped width during the loops.
    int width = 0;

    // we have to expand xstart to contain full box
    int deltaX = 0;
    boolean isInline = getType() == 0;
    if (isInline){
      deltaX += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
      // When the requested span ends inside the leading edge no content is reached and 0 is
      // returned.
      if (width_+widthRest <= deltaX) return 0;
    } else {
      deltaX += style.textIndent;
      if (width_+widthRest <= deltaX) return 0;
    }
    int minRows = 0;
    int maxRows = 0;
    int widthx2 = 0;
    int dx = deltaX;
    CSSBox child2 = first;
    //find first child on xstart
    while ((child2!=null) && (dx+child2.width <= width_) &&
           !((dx==width_)&&(child2.width==0))){
      dx+= child2.width;
      child2 = child2.next;
    }
    // No child reaches the requested x, so 0 is returned.
    if (child2==null) return 0;
    // width_ becomes the start offset inside the first measured child.
    width_ -= dx;
    
    // Width measured in that child, capped by widthRest: a child 30 wide starting at 10 gives 20,
    // lowered to 15 when widthRest is 15.
    int tw = child2.width - width_;
    if (tw > widthRest) tw = widthRest;
    int ww = 0;
    // For vertical-align 16 both halves of each child's result are summed, and the largest sum
    // goes in the low half with 0 in the high half.
    if (isInline && (style.verticalAlign == 16)){
      // rows and width are combined into a single extent
      widthx2 = child2.measure(width_, tw);
      ww = (widthx2>>16)+(widthx2&0xffff);
      dx += child2.width;
      widthRest -= tw;
      child2 = child2.next;
      while ((child2!=null) && (widthRest > 0)){
        width = child2.width;
        if (width > widthRest) width = widthRest;
        widthx2= child2.measure(0, width);
        minRows = widthx2>>16;
        widthx2 = widthx2&0xffff;
        if (widthx2+minRows > ww){
          ww=widthx2+minRows;
        }
        dx += child2.width;
        widthRest -= width;
        child2 = child2.next;
      }
      widthx2 = ww;
      
    } else if (isInline && (style.verticalAlign == 17)){
      
      // For vertical-align 17 the high half comes from the first child, and the low half is the
      // largest sum of both halves over all children minus that value.
      widthx2 = child2.measure(width_, tw);
      maxRows = widthx2>>16;
      ww = maxRows+(widthx2&0xffff);
      dx += child2.width;
      widthRest -= tw;
      child2 = child2.next;
      while ((child2!=null) && (widthRest > 0)){
        width = child2.width;
        if (width > widthRest) width = widthRest;
        widthx2= child2.measure(0, width);
        minRows = widthx2>>16;
        widthx2 = widthx2&0xffff;
        if (minRows+widthx2 > ww){
          ww=widthx2+minRows;
        }
        widthRest -= width;
        dx += child2.width;
        child2 = child2.next;
      }
      widthx2 = ww-maxRows;
      
    } else {
      // Otherwise each half is the largest of that half over all measured children.
      widthx2 = child2.measure(width_, tw);
      minRows = widthx2>>16;
      widthx2 = widthx2&0xffff;
      dx += child2.width;
      widthRest -= tw;
      child2 = child2.next;
      // Later children are measured from their start until widthRest is used up.
      while ((child2!=null) && (widthRest > 0)){
        width = child2.width;
        if (width > widthRest) width = widthRest;
        int widthy2= child2.measure(0, (width>widthRest)?widthRest:width);
        if ((widthy2&0xffff) > widthx2) widthx2 = widthy2&0xffff;
        if (widthy2>>16 > minRows) minRows = widthy2>>16;
        widthRest -= width;
        dx += child2.width;
        child2 = child2.next;
      }
      maxRows = minRows;
    }
    
    // The high half is shifted up 16 bits and the low half added, matching how callers split it
    // with >> 16 and & 0xffff.
    return (maxRows<<16)+widthx2;
  }
  
  
  
  
//-----------------------------------------------------------------------------
void paint(Graphics g, final int fromX, int width, final int y, final int height) {
  
  
  // Nothing is painted, children included, when bit 1 of state is clear.
  if ((style.state & 1) == 0) return;  

  int translateX =0;
  int translateY =0;
  // For position 125 the box is shifted by left and top; right and bottom are used, negated, only
  // when the offset so far is 0: left 0 and right 10 give -10. Values equal to -123456 are not
  // used.
  if (style.position == 125) {
    if (style.left != -123456) translateX = style.left;
    if (style.top != -123456) translateY = style.top;
    if (translateX == 0 && style.right != -123456)
      translateX = -style.right;
    if (translateY == 0 && style.bottom != -123456)
      translateY = -style.bottom;
  }
  // The same shift goes to the graphics and the outline painter and is undone at the end, so
  // callers keep their coordinates.
  g.translate(translateX, translateY);
  cssLayout.outlinePainter.translate(translateX, translateY);

  Rectangle clip = g.getClipBounds();

  int x = fromX;
  int newWidth = width;
  // The left margin is cut only from the fragment starting at 0 and the right margin only from the
  // fragment ending at this.width, so a box split across lines keeps its margins at its outer
  // ends.
  if (fromX == 0)
{    x = style.marginLeft;
    newWidth -= x;}
  if (fromX + width == this.width)
    newWidth -= style.marginRight;

  // Borders start above the content by the top margin and border, and the height reaches past it
  // by the bottom margin and border.
  int vy = -style.marginTop - style.borderTopWidth;
  int vHeight = -vy + height + y +style.marginBottom + style.borderBottomWidth;
  paintBackground(g, clip, x, 0, newWidth, height+y, 0);
  // Left and right borders are drawn only on the first and last fragment; a style of 8 or a width
  // of 0 suppresses a side.
  paintBorders(g, clip, x, vy, newWidth, 
               vHeight,
               style.borderTopWidth > 0 && (style.borderTopStyle != 8),
               style.borderBottomWidth > 0 && (style.borderBottomStyle != 8),
               style.borderLeftWidth > 0 && (style.borderLeftStyle != 8) && fromX == 0,
               style.borderRightWidth > 0 && (style.borderRightStyle != 8) && fromX + width == this.width
              );
  paintChildren(g, fromX, width, y, height);
  g.translate(-translateX, -translateY);
  cssLayout.outlinePainter.translate(-translateX, -translateY);
}

  //-----------------------------------------------------------------------------
  protected void paintChildren(final Graphics g, final int fromX, int width, final int y, final int height) {
  
    int deltaX = 0;
    int newWidth = width;
    int decW = 0;
    if (getType() == 0) {
      deltaX += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
      decW = style.marginRight + style.borderRightWidth + style.paddingRight;
      // When the requested span ends inside the leading edge there is nothing to paint.
      if (fromX+width <= deltaX){
        return;
      }
    } else {
      deltaX += style.textIndent;
      if (fromX+width <= deltaX)
        return;
    }
    // The trailing edge is taken from the last fragment and the leading edge from the first.
    if (fromX+width == this.width)
        newWidth -= decW;
    if (fromX==0) newWidth -= deltaX;
  
  
    int dx = deltaX;
    CSSBox child = first;
    //find first child on xstart
    while (child!=null && fromX >= dx+child.width) {
        dx+= child.width;
        child = child.next;
    }
    if (child==null) {
      return;
    }
    
    // Offset inside the first painted child where painting starts, never below 0.
    int childStart = fromX-dx;
    if (childStart < 0) childStart = 0;
    int childW = newWidth;
    // Width still to paint; the first child's part is subtracted after it is painted.
    int childWR = childW;

    {if (childW > child.width-childStart) childW = child.width-childStart;}
    
    
    OutlinePainter outline = cssLayout.outlinePainter;
    // Both the graphics and the outline painter are moved to the child's left side so the child
    // paints in its own coordinates, then moved back.
    g.translate(dx, 0);
    outline.translate(dx, 0);
    child.paint(g, childStart, childW, y, height);
    g.translate(-dx, 0);
    outline.translate(-dx, 0);
    
    dx += child.width;
    child = child.next;

    childWR-= childW;
    // Later children are painted from their start until the remaining width is used up.
    while ((child!=null) && (childWR > 0)){
      childW = child.width;
      if (childW > childWR) childW = childWR;
      
      g.translate(dx, 0);
      outline.translate(dx, 0);
      child.paint(g, 0, childW, y, height);
      g.translate(-dx, 0);
      outline.translate(-dx, 0);
      
      childWR -= childW;
      dx += child.width;
      child = child.next;
    }
  
  
  }
}

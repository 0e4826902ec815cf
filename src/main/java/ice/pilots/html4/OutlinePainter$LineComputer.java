package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/** Turns the rectangles of a box into merged outline lines */
class OutlinePainter$LineComputer {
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

  public OutlinePainter$LineComputer(OutlinePainter painter ) {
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
  public OutlinePainter$LineComputer(OutlinePainter painter, Vector rectangles) {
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
    OutlinePainter$MyLine line = null;
    Vector result = new Vector();
    Rectangle r = null;
    // go thru all rectangles
    for (Enumeration e = rectangles.elements(); e.hasMoreElements(); ) {
      r = (Rectangle)e.nextElement();
      // from the top, left -> right
      line = new OutlinePainter$MyLine(painter, r.x, r.y, r.x + r.width, r.y);
      result.addElement(line);
      // from the bottom, left -> right
      line = new OutlinePainter$MyLine(painter, r.x, r.y + r.height, r.x + r.width, r.y + r.height);
      result.addElement(line);
      // from the left, top -> bottom
      line = new OutlinePainter$MyLine(painter, r.x, r.y, r.x, r.y + r.height);
      result.addElement(line);
      // from the right, top -> bottom
      line = new OutlinePainter$MyLine(painter, r.x + r.width, r.y, r.x + r.width, r.y + r.height);
      result.addElement(line);
    }//end while
    // walk the result; the lines are not used
    for (Enumeration e = result.elements(); e.hasMoreElements(); ) {
      line = (OutlinePainter$MyLine)e.nextElement();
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
    OutlinePainter$MyLine line1,line2;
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
            line1 = (OutlinePainter$MyLine)e.nextElement();
            merged.addElement(line1);
          }//end for
        }//end if

        // check whether we have another element
        if (e.hasMoreElements()) {
          line1 = (OutlinePainter$MyLine)e.nextElement();
        } else break;

        boolean merge = false;
        OutlinePainter$MyLine[] pieces = new OutlinePainter$MyLine[4];

        // for each of the merged elements
        Enumeration mergedEnu = merged.elements();
        // check possibilities to merge the elementary line with merged line
        while( mergedEnu.hasMoreElements() && !merge ) {
          // Lines added earlier in this pass sit at the front, so they are checked first.
          line2 = (OutlinePainter$MyLine)mergedEnu.nextElement();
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
  boolean canMergeVertical(OutlinePainter$MyLine line1,OutlinePainter$MyLine line2){
    // Both lines must be exactly vertical, no more than toleranceX apart in x, each longer than
    // toleranceX, and overlapping or touching in y. Lines at different x that only touch end to
    // end are rejected, e.g. x = 10, y 0..20 and x = 12, y 20..40.
    if ((line1.getP1().x != line1.getP2().x)
      || (line2.getP1().x != line2.getP2().x))
      return false;
    // if the lines are not too far on x-axis
    int x1 = line1.getP1().x;
    int x2 = line2.getP1().x;
    int tempx1 = Math.abs(x1-x2);
    if (tempx1 > toleranceX) return false;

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
  boolean canMergeHorizontal(OutlinePainter$MyLine line1,OutlinePainter$MyLine line2){
    // Mirrors canMergeVertical with x and y swapped, using toleranceY both for distance and for
    // length.
    if ((line1.getP1().y != line1.getP2().y)
      || (line2.getP1().y != line2.getP2().y)) return false;

    // check if the lines are not too far on y-axis
    int y1 = line1.getP1().y;
    int y2 = line2.getP1().y;
    int tempy1 = Math.abs(y1-y2);
    if(tempy1 > toleranceY) return false;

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
  OutlinePainter$MyLine[] mergeVertical(OutlinePainter$MyLine line1,OutlinePainter$MyLine line2){
    // Returns four slots, where null adds nothing. At the same x it keeps the parts covered by
    // only one line: y 0..20 and y 5..20 at x = 10 leave y 0..5. At different x it keeps the
    // uncovered parts plus horizontal connectors between the two x positions.
    OutlinePainter$MyLine[] result = new OutlinePainter$MyLine[4];
    //make sure that line 1 is longer than line2
    if (java.lang.Math.abs(line1.getP2().y-line1.getP1().y)
      < java.lang.Math.abs(line2.getP2().y-line2.getP1().y)) {
      // Equal lengths keep the given order.
      OutlinePainter$MyLine i = line1;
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
            result[0] = new OutlinePainter$MyLine(painter, y1_start.x, y1_start.y, y2_start.x, y2_start.y);
            result[1] = new OutlinePainter$MyLine(painter, y1_end.x, y1_end.y, y2_end.x, y2_end.y);
          }//end if
        }//end if
        else {
          if (toleranceX > 0 && y1_start.x!= y2_start.x) {
            //original1_s = original2_s, original2_e, original1_e
            result[1] = new OutlinePainter$MyLine(painter, y1_start.x, y1_start.y, y2_start.x, y2_start.y);
            result[2] = new OutlinePainter$MyLine(painter, y2_end.x, y2_end.y, y1_end.x, y2_end.y);
            result[3] = new OutlinePainter$MyLine(painter, y1_start.x, y2_end.y, y1_end.x, y1_end.y);
          }//end if
          else { // original1_s = original2_s, original2_e, original1_e
            result[0] = new OutlinePainter$MyLine(painter, y2_end,y1_end);
          }//end else
        }//end else
      }//enf if
      else if(original2_s == original1_e){
        // End touching start at the same x joins into one line from y1_start to y2_end.
        if (!(toleranceX > 0 && y1_start.x!= y2_start.x))
            result[0] = new OutlinePainter$MyLine(painter, y1_start,y2_end);
      }//end else if
      else {
        if (toleranceX > 0 && y1_start.x!= y2_start.x) {
          result[0] = new OutlinePainter$MyLine(painter, y1_start.x, y1_start.y, y1_start.x, y2_start.y);
          result[1] = new OutlinePainter$MyLine(painter, y2_start.x, y2_start.y, y1_start.x, y2_start.y);
          //original1_s, original2_s, original2_e, original1_e
          if(original1_e > original2_e){
            result[2] = new OutlinePainter$MyLine(painter, y2_end.x, y2_end.y, y1_start.x, y2_end.y);
            result[3] = new OutlinePainter$MyLine(painter, y1_start.x, y2_end.y, y1_end.x, y1_end.y);
          }//end if
          else {
            //original1_s, original2_s, original1_e, original2_e
            result[2] = new OutlinePainter$MyLine(painter, y1_end.x, y1_end.y, y2_end.x, y1_end.y);
            if(original1_e != original2_e)
              result[3] = new OutlinePainter$MyLine(painter, y2_end.x, y1_end.y, y2_end.x, y2_end.y);
          }//end else
        }//end if
        else {
          //original1_s, original2_s, original1_e, original2_e or original1_s, original2_s,original2_e, original1_e
          result[0] = new OutlinePainter$MyLine(painter, y1_start,y2_start);
          // When the ends are equal, only the part above line2's start remains.
          if(original1_e == original2_e)
            result[1] = null;
          else
            result[1] = new OutlinePainter$MyLine(painter, y1_end,y2_end);
        }//end else
      }//end else
    }//end if
    //case 2: 1_start inside line 2
    else if((original2_s < original1_s) && (original1_s <= original2_e)){
      if(original1_s == original2_e){
        if(!(toleranceX > 0 && y1_start.x!= y2_start.x))
          result[0] = new OutlinePainter$MyLine(painter, y2_start,y1_end);
      }//end if
      else if(toleranceY > 0 && y1_start.x!= y2_start.x){
        //original2_s, original1_s, original2_e, original1_e
        result[0] = new OutlinePainter$MyLine(painter, y2_start.x,y2_start.y,y2_start.x,y1_start.y);
        result[1] = new OutlinePainter$MyLine(painter, y2_start.x,y1_start.y,y1_start.x,y1_start.y);
        result[2] = new OutlinePainter$MyLine(painter, y2_end.x,y2_end.y,y1_end.x,y2_end.y);
        result[3] = new OutlinePainter$MyLine(painter, y1_end.x,y2_end.y,y1_end.x,y1_end.y);
      }//end else if
      else{
        result[0] = new OutlinePainter$MyLine(painter, y2_start,y1_start);
        result[1] = new OutlinePainter$MyLine(painter, y2_end,y1_end);
      }//end else
    }//end else if

    return result;
  }//end mergeVertical

  //merge two lines which can be merged horizontally
  OutlinePainter$MyLine[] mergeHorizontal(OutlinePainter$MyLine line1,OutlinePainter$MyLine line2){
    // Mirrors mergeVertical with x and y swapped. Different y adds vertical connectors.
    OutlinePainter$MyLine[] result = new OutlinePainter$MyLine[4];

    //make sure that line 1 is longer than line2
    if(java.lang.Math.abs(line1.getP2().x-line1.getP1().x)
      < java.lang.Math.abs(line2.getP2().x-line2.getP1().x)){
      OutlinePainter$MyLine i = line1;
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
            result[0] = new OutlinePainter$MyLine(painter, x1_start.x,x1_start.y,x2_start.x,x2_start.y);
            result[1] = new OutlinePainter$MyLine(painter, x1_end.x,x1_end.y,x2_end.x,x2_end.y);
          }

        }//end if
        else{
          if(toleranceY > 0 && x1_start.y!= x2_start.y){
            //original1_s = original2_s, original2_e, original1_e
            result[1] = new OutlinePainter$MyLine(painter, x1_start.x,x1_start.y,x2_start.x,x2_start.y);
            result[2] = new OutlinePainter$MyLine(painter, x2_end.x,x2_end.y,x2_end.x,x1_end.y);
            result[3] = new OutlinePainter$MyLine(painter, x2_end.x,x1_end.y,x1_end.x,x1_end.y);
          }
          else{//original1_s = original2_s, original2_e, original1_e
            result[0] = new OutlinePainter$MyLine(painter, x2_end,x1_end);
          }
        }
      }//enf if
      else if(original2_s == original1_e){
        if(toleranceY > 0 && x1_start.y!= x2_start.y){

        }//end if
        else{
          result[0] = new OutlinePainter$MyLine(painter, x1_start,x2_end);
        }
      }
      else{
        if(toleranceY > 0 && x1_start.y!= x2_start.y){
          result[0] = new OutlinePainter$MyLine(painter, x1_start.x,x1_start.y,x2_start.x,x1_start.y);
          result[1] = new OutlinePainter$MyLine(painter, x2_start.x,x1_start.y,x2_start.x,x2_start.y);
          //original1_s, original2_s, original2_e, original1_e
          if(original1_e > original2_e){
            result[2] = new OutlinePainter$MyLine(painter, x2_end.x,x2_end.y,x2_end.x,x1_end.y);
            result[3] = new OutlinePainter$MyLine(painter, x2_end.x,x1_end.y,x1_end.x,x1_end.y);
          }//endif
          else{
            //original1_s, original2_s, original1_e, original2_e
            result[2] = new OutlinePainter$MyLine(painter, x1_end.x,x1_end.y,x1_end.x,x2_end.y);
            if(original1_e != original2_e)
              result[3] = new OutlinePainter$MyLine(painter, x1_end.x,x2_end.y,x2_end.x,x2_end.y);
          }
        }//end if
        else{
          //original1_s, original2_s, original1_e, original2_e or original1_s, original2_s,original2_e, original1_e
          result[0] = new OutlinePainter$MyLine(painter, x1_start,x2_start);
          if(original1_e == original2_e){
            result[1] = null;
          }//end if
          else{
            result[1] = new OutlinePainter$MyLine(painter, x1_end,x2_end);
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
          result[0] = new OutlinePainter$MyLine(painter, x2_start,x1_end);
        }//end else
      }//end if
      else if(toleranceY > 0 && x1_start.y!= x2_start.y){
        //original2_s, original1_s, original2_e, original1_e
        result[0] = new OutlinePainter$MyLine(painter, x2_start.x,x2_start.y,x1_start.x,x2_start.y);
        result[1] = new OutlinePainter$MyLine(painter, x1_start.x,x2_start.y,x1_start.x,x1_start.y);
        result[2] = new OutlinePainter$MyLine(painter, x2_end.x,x2_end.y,x2_end.x,x1_end.y);
        result[3] = new OutlinePainter$MyLine(painter, x2_end.x,x1_end.y,x1_end.x,x1_end.y);
      }//end else if
      else{
        result[0] = new OutlinePainter$MyLine(painter, x2_start,x1_start);
        result[1] = new OutlinePainter$MyLine(painter, x2_end,x1_end);
      }
    }//end else if

    return result;
  }//end mergeHorizontal()
};

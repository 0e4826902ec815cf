package ice.pilots.html4;

import java.awt.Point;

class OutlinePainter$MyLine {
  private OutlinePainter painter;
  private Point P1;
  private Point P2;

  public OutlinePainter$MyLine(OutlinePainter painter){
    this.painter = painter;
    this.P1 = this.P2 = null;
  }//end constructor1

  /**
   * Keeps the given Point objects, so a later change to either Point moves this line.
   */
  public OutlinePainter$MyLine(OutlinePainter painter, Point p1, Point p2){
    this.painter = painter;
    this.P1 = p1;
    this.P2 = p2;
  }//end constructor2

  public OutlinePainter$MyLine(OutlinePainter painter, int x1, int y1, int x2, int y2){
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

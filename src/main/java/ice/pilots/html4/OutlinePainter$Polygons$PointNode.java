package ice.pilots.html4;

import java.awt.Point;

/**
 * Holds a location string and two points; belongs to a Polygons instance.
 */
class OutlinePainter$Polygons$PointNode {
  private OutlinePainter$Polygons owner;

  String location;
  Point[] points;

  public OutlinePainter$Polygons$PointNode(OutlinePainter$Polygons parent, String location) {
    owner = parent;
    this.location = location;
    // Always holds two slots, both null until assigned.
    points = new Point[2];
  }
}

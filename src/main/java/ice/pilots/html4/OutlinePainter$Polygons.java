package ice.pilots.html4;

import java.awt.Point;
import java.awt.Polygon;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Chains line segments that share endpoints into polygons. Each point is keyed by its x digits,
 * a comma and its y digits.
 */
class OutlinePainter$Polygons {    	// represent multiple polygons
		private OutlinePainter painter;
		
		// hash table of point nodes
		private Hashtable pointNodes;
		private Vector polygons;

		// =====================================================================
		public OutlinePainter$Polygons(OutlinePainter painter, Vector lines) {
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
		public OutlinePainter$Polygons(OutlinePainter painter) {	// for null polygon
			this.painter = painter;
		}

		// =====================================================================
		public Vector getPolygons() {
			return polygons;
		}

		//=====================================================================
		private void buildPolygons(Vector lines) {
			polygons = new Vector();
			Enumeration enum1 = lines.elements();
			if(!enum1.hasMoreElements()) {
				return;
			}

			// The first line is taken before the loop, so a single line never enters it and yields
			// no polygon.
			OutlinePainter$MyLine line = (OutlinePainter$MyLine) enum1.nextElement();
			while(enum1.hasMoreElements()) {
				// Tracing removes each visited point from pointNodes, so once it is empty no
				// further polygon can start.
				if(!pointNodes.isEmpty()) {
					boolean wayHead = true;
					// This skips lines from the shared enumeration until one starts where slot 0
					// of its point node is this line's end point.
					while(wayHead && enum1.hasMoreElements()) {	// search for junction point or a pure-line's point 
						String pKey = new String(
								String.valueOf(line.getP1().x)).concat(",").concat(String.valueOf(line.getP1().y));
						if(pointNodes.containsKey(pKey) 	// on junction point
								&& ((OutlinePainter$Polygons$PointNode)pointNodes.get(pKey)).points[0].
								equals(line.getP2())) {
							wayHead = false;
						}else {
							line = (OutlinePainter$MyLine) enum1.nextElement();				
						}
					}

					Point headPoint = line.getP1();	// find a start point of the polygon 
					Point tailPoint = line.getP2();	// end point of the current line
					String headKey = new String(String.valueOf(
							headPoint.x)).concat(",").concat(String.valueOf(headPoint.y));
					String tailKey = new String(String.valueOf(
							tailPoint.x)).concat(",").concat(String.valueOf(tailPoint.y));
					OutlinePainter$Polygons$PointNode node = (OutlinePainter$Polygons$PointNode) pointNodes.get(tailKey);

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
						node = (OutlinePainter$Polygons$PointNode) pointNodes.get(tailKey);					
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
			Enumeration enum1 = lines.elements();
			while(enum1.hasMoreElements()) {
				OutlinePainter$MyLine line = (OutlinePainter$MyLine) enum1.nextElement();
				Point headPoint = line.getP1();	// start point of the line
				Point tailPoint = line.getP2();	// end point of the line
				String headKey = new String(String.valueOf(
						headPoint.x)).concat(",").concat(String.valueOf(headPoint.y));
				String tailKey = new String(String.valueOf(
						tailPoint.x)).concat(",").concat(String.valueOf(tailPoint.y));

				OutlinePainter$Polygons$PointNode node = null;
				if(pointNodes.containsKey(headKey)) {
					node = (OutlinePainter$Polygons$PointNode) pointNodes.get(headKey);
					node.points[1] = tailPoint;	// other node points to the current node
				}else {
					node = new OutlinePainter$Polygons$PointNode(this, headKey);
					node.points[0] = tailPoint;
					pointNodes.put(headKey, node);
				}

				if(pointNodes.containsKey(tailKey)) {
					node = (OutlinePainter$Polygons$PointNode) pointNodes.get(tailKey);
					node.points[1] = headPoint;	// other node points to the current node
				}else {
					node = new OutlinePainter$Polygons$PointNode(this, tailKey);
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
					lines.addElement(new OutlinePainter$MyLine(painter, 
							polygon.xpoints[i-1],polygon.ypoints[i-1],
									polygon.xpoints[i],polygon.ypoints[i]));
				}
				// This adds the closing edge from the last point back to the first, so n points
				// give n lines; a triangle gives 3.
				lines.addElement(new OutlinePainter$MyLine(painter,
						polygon.xpoints[polygon.npoints-1], polygon.ypoints[polygon.npoints-1],
								polygon.xpoints[0], polygon.ypoints[0])); 
			}
			return lines;
		}
	}

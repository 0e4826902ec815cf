package ice.storm;

import java.awt.Point;
import java.util.Vector;

/**
 * Helper class to store subviewport state in PseudoHistoryManager.
 */

class PseudoViewport {
	/** Viewport id. */
	int id;

	/** Viewport location. */
	String url;

	/** Viewport snapshot. */
	Object snapshot;

	/** Viewport postData. */
	byte[] postData;

	/** Scroll position. */
	Point scrollPosition;

	/** Child Viewports. */
	Vector children;

	/**
	 * Snapshot, post data, scroll position and children start null and are filled in by
	 * PseudoHistoryManager.
	 */
	PseudoViewport(int id, String url) {
		this.url = url;
		this.id = id;
	}
}

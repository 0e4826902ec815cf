/*
 * Receives scroll requests, either as one of the eight SCROLL_ step kinds declared here or as
 * horizontal and vertical deltas, and can be disposed.
 */
package ice.pilots.html4;

public interface ScrollHandler {
	public static final int SCROLL_UP	= 1;
	public static final int SCROLL_DOWN	= 2;
	public static final int SCROLL_LEFT	= 3;
	public static final int SCROLL_RIGHT	= 4;
	public static final int SCROLL_PGUP	= 5;
	public static final int SCROLL_PGDOWN	= 6;
	public static final int SCROLL_HOME	= 7;
	public static final int SCROLL_END	= 8;

	public void scrollRequest(int type);
	public void scrollRequest(int hDelta, int vDelta);
    
	public void dispose();
}

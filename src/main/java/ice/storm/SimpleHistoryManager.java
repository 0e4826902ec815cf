/*
 * Keeps, for each viewport id, its current URL and stacks of back and forward URLs, plus global
 * backStack and forwardStack of viewport ids in the order they navigated. goBack and goForward use
 * findWithHistory to pick the viewport inside the given one that most recently navigated and has
 * history. They pop its URL, move the current URL onto the opposite history and ask the base to
 * render the popped URL. hackLoc marks that render, so the goingSomewhere call that reports it
 * does not record history a second time.
 */
package ice.storm;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/** Keeps back and forward history for each viewport, plus global stacks
	recording the order in which viewports were navigated, so that back
	and forward work across all viewports.
*/
public class SimpleHistoryManager extends HistoryManager {

	public SimpleHistoryManager(StormBase base) {
		super(base);
	}




	/* Returns the back history of this viewport, oldest entry first,
	   or null if there is none.
	*/
	public String[] getBackHistory( String viewportName ) {
		return do_getHistory(viewportName, backHistory);
	}
	public String[] getForwardHistory(String viewportName) {
		return do_getHistory(viewportName, forwardHistory);
	}
	public String getCurrentLocation(String id) {
		return (String)currentLocation.get(id);
	}
	void killHistories(String name) {
		this.clearHistoryForViewport(name);
		// Unlike clearHistoryForViewport, this also forgets the current location, so reload does
		// nothing for this viewport until it renders again.
		currentLocation.remove(name);
	}

	public void reload(String id) {
		String loc= getCurrentLocation(id);
		if(loc == null) return;

		directionFlag = RELOAD;
		// If the render is reported to goingSomewhere, the URL equals the old one, so no back
		// entry is added, though the id is still pushed onto backStack.
		base.renderContent( loc , null, id );
	}

	/* A fairly simple call - go backward */
	public void goBack(String id) {
		Viewport v = findWithHistory(id, backHistory);
		if( v != null ) {
			do_go(v.getId(), backHistory, forwardHistory);
		}
	}
	public void goForward(String id) {
		Viewport v = findWithHistory( id, forwardHistory);
		if( v != null ) {
			do_go(v.getId(), forwardHistory, backHistory);
		}
	}
	public boolean canGoBack(String id) {
		Viewport v = findWithHistory( id, backHistory );
		if( v == null)
			return false;
		else
			return true;
	}
	public boolean canGoForward(String id) {
		Viewport v = findWithHistory( id, forwardHistory );
		if( v == null)
			return false;
		else
			return true;
	}
	/* Records that url is being rendered in the viewport id. */
	public void goingSomewhere(String url, String id) {
		if( url == null ) 
			return;
		String old = (String)currentLocation.get(id);
		currentLocation.put(id,url);
		// A render started by do_go returns here, skipping the histories and backStack, which
		// do_go has already updated.
		if( hackLoc != null && hackLoc.equals(url)  ) {
			hackLoc=null;
			return;
		}
		// A different URL moves the old one onto the back history and drops this viewport's
		// forward history.
		if( old != null && !old.equals(url) ) {
			putit(old, id, backHistory);
			forwardHistory.remove(id);
		}
		base.findViewportByName(id);
		backStack.push(id);
		hackLoc=null;
	}
	public void clearAllHistories() {
		backHistory.clear();
		forwardHistory.clear();
		currentLocation.clear();
		backStack.removeAllElements();
		forwardStack.removeAllElements();
	}
	public void clearHistoryForViewport(String id) {
		backHistory.remove(id);
		forwardHistory.remove(id);
	}
	protected String[] do_getHistory(String id, Hashtable table) {
		// Copies from bottom to top, so index 0 is the oldest entry.
		Stack tstack = (Stack)table.get(id);
		if( tstack == null || tstack.size() <= 0 ) 
			return null;
		int count = tstack.size();
		String[] hents = new String[ count ];
		for( int i=0; i<count; i++ )
			hents[i] = (String)tstack.elementAt(i);
		return hents;
	}	

	protected void do_go(String id, Hashtable fromArg, Hashtable toArg) {
		/* add the current location to the right hashtable so
		   that you can go back again, 
		*/
		Stack s = (Stack)fromArg.get(id);
		String location=null;
		// Example: with back history [a, b] and current c, going back pops b, pushes c onto the
		// forward history and renders b.
		if( s != null )
			location = (String)s.pop();
		if( location != null ) {
			String curLoc = getCurrentLocation(id);
			putit(curLoc, id, toArg);
			if( fromArg == forwardHistory ) {
				directionFlag = FORWARD;
				popLastForViewport(forwardStack, id);
				backStack.push(id);
			} else {
				directionFlag = -1;
				popLastForViewport(backStack, id);
				forwardStack.push(id);
			}
			hackLoc = location;
			base.renderContent( location, null, id );
		}
	}
	protected void popLastForViewport(Stack table, String viewportName) {
		// Scans from the top and removes only the newest id naming this viewport or one found
		// inside it.
		for( int i=table.size()-1; i>=0; i-- ) {
			Viewport v = base.findViewportByName(viewportName);
			if( v.findViewportByName((String)table.elementAt(i)) != null) {
				table.removeElementAt(i);
				return;
			}
		}
	}
	protected void putit( String location, String id, Hashtable table ) {
		int hsz = backHistorySize;
		if( table == forwardHistory )
			hsz = forwardHistorySize;

		Stack s = (Stack)table.get(id);
		if( s == null ) {
			s = new Stack();
			table.put(id,s);
		}

		// drop the oldest entry once the size limit is reached
		if( s.size() >= hsz )
			s.removeElementAt(0);
		s.push(location);
	}	

	// find a viewport by this name with history entries
	protected Viewport findWithHistory( String name, Hashtable table ) {
		Stack tstack = backStack;
		if( table == forwardHistory )
			tstack = forwardStack;
		if( tstack.empty() )
			return null;
		int count = 50;
		// Keeps only the 50 most recent viewport ids in the global stack.
		while( tstack.size() > count )
			tstack.removeElementAt(0);
		Viewport v = base.findViewportByName(name);
		Viewport check_child=null;
		for(int i=tstack.size()-1; i>=0; i-- ) {
			check_child = v.findViewportByName((String)tstack.elementAt(i));
			if( check_child != null ) {
				/* found this viewport */
				for( Viewport tv = check_child; tv != null; tv = tv.getParent() ) {
				Stack tt = (Stack)table.get(tv.getId());
					if( tt != null && tt.size() > 0 ) {
						return tv;
					}
				}
			}
		}
		return null;
	}


	protected int BACK;
	protected final int FORWARD=1;
	protected final int RELOAD = 2;
	protected final int NORMAL = 3;

	protected int directionFlag=NORMAL;

	/* backHistory maps the viewport id to a stack of URLs it has rendered */
	protected Hashtable backHistory = new Hashtable();
	protected Hashtable forwardHistory = new Hashtable();

	/* currentLocation is changed to the URL being rendered if goingSomewhere is called. */
	protected Hashtable currentLocation = new Hashtable();

	/**
	 * Ids of viewports in navigation order, newest on top; do_go moves an id between this and
	 * forwardStack.
	 */
	protected Stack backStack = new Stack();
	protected Stack forwardStack = new Stack();
	protected String hackLoc; // location being rendered by back/forward
}

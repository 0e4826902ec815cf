/*
 * Keeps per-window browser history as whole frame trees: each top-level viewport's current tree of
 * PseudoViewport nodes sits in rootViewports, and earlier or later trees sit on back and forward
 * stacks keyed by that root's id. goingSomewhere records each new location into the current tree
 * and pushes the previous tree onto the back stack. Before replacing an existing frame node it
 * copies the tree, so trees already on a stack stay unchanged. goBack and goForward pop a stored
 * tree, find the first frame whose location differs from what is shown, and reload it. Work that
 * must wait for a load (restoring child frames, applying snapshots and scroll positions, attaching
 * post data) is parked in the pending tables and finished from propertyChange when the matching
 * event arrives.
 */
package ice.storm;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * HistoryManager that keeps history of whole subviewport trees.
 */

public class PseudoHistoryManager extends HistoryManager 
{
	/** Back and forward histories. */
	private IntHash backHistories;
	/**
	 * Both map a root viewport id to a Stack of PseudoViewport trees, oldest at index 0 and newest
	 * on top.
	 */
	private IntHash forwardHistories;

	/** Map from 'root Viewport id' to 'current top level PseudoViewport object'. */
	private IntHash rootViewports;

	/** Current location for Viewports. */
	private Hashtable currentLocation;

	/** Viewports which hierarchy should be restored from history. */
	private IntHash pendingHistory;

	/** Viewports which browserState should be changed. */
	private IntHash pendingSnapshots;

	/** PostData of pending requests. */
	private IntHash pendingPostData;
	
	/** Viewports whose scroll position should be restored. */
	private IntHash pendingScroll;
	
	/** Last locations requested for Viewports. */
	private Hashtable lastLocations;
	
	/**
	 * Constructor.
	 *
	 * @param base parent <code>StormBase</code> instance.
	 */

	public PseudoHistoryManager(StormBase base)
	{
		super(base);

		backHistories = new IntHash();
		forwardHistories = new IntHash();
		rootViewports = new IntHash();
		currentLocation = new Hashtable();
		pendingHistory = new IntHash();
		pendingSnapshots = new IntHash();
		pendingPostData = new IntHash();
		pendingScroll = new IntHash();
		lastLocations = new Hashtable();
	}

	/**
	 * Returns the root URL of each tree on the root viewport's stack, oldest first; the get call
	 * may first drop the oldest entry when the stack is over its size limit.
	 */
	private String[] do_getHistory(String viewport_name, IntHash hash) {
		Viewport v = base.findViewportByName(viewport_name);
		Vector vv = get(Map.getInstance().getId(v.getName()), hash);

		int n = vv.size();
		String results[] = new String[n];

		for (int i = 0; i < n; i++) {
			PseudoViewport w = (PseudoViewport) vv.elementAt(i);
			results[i] = w.url;
		}

		return results;
	}

	public String[] getBackHistory(String viewport_name) {
		return do_getHistory(viewport_name, backHistories);
	}
	
	public void clearAllHistories() {
	}
	
	public void clearHistoryForViewport(String viewport_name) {
	}

	public String[] getForwardHistory(String viewport_name) {
		return do_getHistory(viewport_name, forwardHistories);
	}

	public void killHistories(String viewport_name) {
	}

	public String getCurrentLocation(String viewport_name) {
		return (String) currentLocation.get(viewport_name);
	}

	public void reload(String viewport_name) {
		Viewport v = base.findViewportByName(viewport_name);
		int id = Map.getInstance().getId(v.getName());
		// A frame's node is found in the tree of its top-level viewport.
		PseudoViewport ph = currentRoot(id);
		if (ph == null || (ph = findNode(ph, id)) == null)
			return;
	
		reloadViewport(ph);
	}

	/**
	 * Record location of viewport in the history tree of its root viewport.
	 */

	private void record(int w_id, String url) {
		String containerName = null;
		String w_name = Map.getInstance().getName(w_id);

		// top level?
		Viewport w = base.findViewportByName(w_name);
		boolean topLevel = true;
		// After the loop containerName holds the immediate parent's name and w is the top-level
		// viewport, so a frame nested two deep attaches under its parent frame, not under the
		// root.
		while (w.getParent() != null) {
			w = w.getParent();
			if (topLevel)
				containerName = w.getName();
			topLevel = false;
		}

		PseudoViewport ph = new PseudoViewport(w_id, url);

		// get postData info
		byte[] postData = (byte[]) pendingPostData.get(w_id);
		// Post data parked by the contentLoading request event moves onto the new node only once,
		// so a later back or forward can resend it.
		if (postData != null) {
			ph.postData = postData;
			pendingPostData.remove(w_id);
		}

		// A top-level location starts a fresh one-node tree; the previous tree is not discarded
		// here, because goingSomewhere took a reference to it before this call for the back stack.
		if (topLevel) {
			rootViewports.put(w_id, ph);
		} else {
			int rootId = Map.getInstance().getId(w.getName());

			// find current root history
			PseudoViewport rootViewport = currentRoot(rootId);
			// If the root or the container has no node yet, it is first recorded with its current
			// location, so the path down to this frame exists before the frame is attached.
			if (rootViewport == null) {
				// init
				record(rootId, (String) currentLocation.get(w.getId()));
				rootViewport = currentRoot(rootId);
			}

			// locate container then locate child in container
			int containerId = Map.getInstance().getId(containerName);
			PseudoViewport containerNode = findNode(rootViewport, containerId);
			if (containerNode == null) {
				// init
				record(containerId, (String) currentLocation.get(base.findViewportByName(containerName).getId()));
				containerNode = findNode(rootViewport, containerId);
			}

			// Replacing the frame inside a copy leaves the old tree, which may already sit on a
			// back stack, unchanged; copyViewport carries only id and url, so snapshots, post data
			// and scroll positions are not in the new current tree.
			if (findNode(containerNode, w_id) != null) {
				// copy old root
				PseudoViewport rootR = copyViewport(rootViewport);
				PseudoViewport containerR = findNode(rootR, containerId);

				// replace old node
				replaceChild(containerR, findNode(containerR, w_id), ph);

				rootViewports.put(rootId, rootR);
			} else {
				// attach new node
				attachViewport(containerNode, ph);
			}
		}
	}

	/**
	 * A direct hit means w_id is itself a root; otherwise the lookup repeats with the top-level
	 * ancestor's id, so frames and their window share one tree. Returns null before anything is
	 * recorded for that root.
	 */
	private PseudoViewport currentRoot(int w_id) {
		String w_name = Map.getInstance().getName(w_id);

		Viewport w = base.findViewportByName(w_name);
		PseudoViewport pw;
		if ((pw = (PseudoViewport) rootViewports.get(w_id)) == null) {
			// go to root
			while (w.getParent() != null)
				w = w.getParent();
			return (PseudoViewport) rootViewports.get(Map.getInstance().getId(w.getName()));
		}

		return pw;
	}

	/**
	 * The stack is keyed by the top-level ancestor, so a frame and its window share one history,
	 * and a missing stack is created empty.
	 */
	private Stack get(int w_id, IntHash hash) {
		String w_name = Map.getInstance().getName(w_id);
		Viewport w = base.findViewportByName(w_name);

		// root viewport
		while (w.getParent() != null)
			w = w.getParent();

		int id = Map.getInstance().getId(w.getName());
		Stack v = (Stack) hash.get(id);
		if (v == null) {
			v = new Stack();
			hash.put(id, v);
		} else {
			// cull old history
			int size = hash == backHistories ? backHistorySize : forwardHistorySize;
			// Only one entry is culled per call: with a limit of 10 and 11 entries, the oldest
			// tree is discarded and 10 remain. Read-only callers such as canGoBack trigger this
			// too.
			if (v.size() > size) {
				discardViewport((PseudoViewport) v.elementAt(0));
				v.removeElementAt(0);
			}
		}

		return v;
	}

	public void goBack(String viewport_name) {
		if (!canGoBack(viewport_name))
			return;

		do_go(viewport_name, backHistories, forwardHistories);
	}

	/**
	 * Shared by goBack and goForward with the two stacks swapped.
	 */
	private void do_go(String viewport_name, IntHash from, IntHash to) {
		Viewport v = base.findViewportByName(viewport_name);
		int id = Map.getInstance().getId(v.getName());
		Stack ss = get(id, from);

		if (!ss.isEmpty()) {
			// Only the first differing frame, depth first, is restored; if every frame already
			// shows its stored location, the popped tree is dropped and nothing is pushed to the
			// other stack.
			PseudoViewport request = findChangedViewport((PseudoViewport) ss.pop());
			if (request == null)
				return;

			// store currently root
			get(id, to).push(currentRoot(id));

			// restore viewports
			restoreViewport(request);
		}
	}

	public void goForward(String viewport_name) {
		if (!canGoForward(viewport_name))
			return;

		do_go(viewport_name, forwardHistories, backHistories);
	}

	/**
	 * Stores new (current) location for viewport.
	 */

	public void goingSomewhere(String location, String viewport_name) {
		// A null location is ignored, leaving the current location and history untouched.
		if (location == null)
			return;

		String old_location = (String) currentLocation.get(viewport_name);
		currentLocation.put(viewport_name, location);

		// add new current location
		Viewport v = base.findViewportByName(viewport_name);
		int id = Map.getInstance().getId(v.getName());
		// vh must be taken before record, since record may put a new tree in rootViewports; it is
		// null when nothing was recorded yet for this root.
		PseudoViewport vh = currentRoot(id);
		record(id, location);

		// A location equal to one requested by restoreViewport or reloadViewport is a history
		// move: nothing is pushed, forward stacks are kept and lastLocations stays as is.
		// Otherwise the old tree goes on the back stack when the location really changed, every
		// forward stack of every root is emptied and its trees discarded, and lastLocations is
		// cleared.
		if (lastLocations.get(viewport_name) == null || !lastLocations.get(viewport_name).equals(location)) {
			// store prev history into backlist
			if (old_location != null && !old_location.equals(location)) {
				get(id, backHistories).push(vh);
				for (Enumeration e = forwardHistories.elements(); e.hasMoreElements();) {
					Stack s = (Stack) e.nextElement();
					while (!s.isEmpty())
						discardViewport((PseudoViewport) s.pop());
				}
				forwardHistories.clear();
			}

			lastLocations.clear();
		}

		// notify listeners
		base.firePropertyChangeEvent(new PropertyChangeEvent(v, "history", null, "modified"));
	}

	public boolean canGoBack(String viewport_name) {
		// get never returns null, so the answer rests on isEmpty alone.
		Vector v = get(Map.getInstance().getId(base.findViewportByName(viewport_name).getName()), backHistories);
		if (v == null)
			return false;
		if (v.isEmpty())
			return false;

		return true;
	}

	public boolean canGoForward(String viewport_name) {
		Vector v = get(Map.getInstance().getId(base.findViewportByName(viewport_name).getName()), forwardHistories);
		if (v == null)
			return false;
		if (v.isEmpty())
			return false;

		return true;
	}

	/**
	 * Events from viewports without a pilot are ignored. Keys mix two schemes: id comes from Map
	 * by getName, while currentLocation is looked up by getId.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		super.propertyChange(pce);

		Viewport w = (Viewport) pce.getSource();
		Pilot pilot = w.getPilot();
		if (pilot == null)
			return;
		String viewport_name = w.getId();
		
		int id = Map.getInstance().getId(w.getName());
		String prop_name = pce.getPropertyName();
		String old_location = getCurrentLocation(viewport_name);
		String location = pce.getNewValue() instanceof String ? (String) pce.getNewValue() : "";
		PseudoViewport ph;
		Point point;

		// An outstandingImages count of 0 is when a scroll position queued by restoreViewport or
		// reloadViewport is applied and dequeued.
		if (prop_name.equals("outstandingImages") && location.equals("0")) {
			if ((ph = (PseudoViewport) pendingScroll.get(id)) != null) {
				if ((point = ph.scrollPosition) != null)
					pilot.setScrollPosition(point.x, point.y);

				pendingScroll.remove(id);
			}

			return;

		} else if (prop_name.equals("nameChange")) {
			String oldName = (String) pce.getOldValue();
			String newName = (String) pce.getNewValue();
			Map.getInstance().rename(oldName, newName);
			return;

		} else if (prop_name.equals("contentLoading")) {
			// Scroll position is stored on the viewport's node, and only when it is not at 0,0.
			if (location.equals("request")) {
				// Nothing is saved before the first load, when no current location exists yet.
				if (old_location == null)
					return;

				ph = findNode(currentRoot(id), id);

				// store scroll position
				Point p = pilot.getScrollPosition(new Point());
				if ((p != null) && ((p.x != 0) || (p.y != 0)))
					ph.scrollPosition = p;

				// store postData of the request
				ContentLoader cl = (ContentLoader) pce.getOldValue();
				// The old value carries the request's ContentLoader; its post data waits in
				// pendingPostData until record builds the node for the new location.
				if (cl == null)
					return;

				if (cl.getPostData() != null) {
					pendingPostData.put(id, cl.getPostData());
				}

				// The whole tree's snapshots are captured only when a top-level viewport is about
				// to load a different location, so the tree headed for the back stack holds each
				// frame's state.
				if (old_location.equals(cl.getLocation()))
					return;
				if (w.getParent() != null)
					return;

				// capture viewport snapshot
				if (ph != null)
					captureSnapshots(ph);

			} else if (location.equals("end")) {
				// At load end the new document's frames exist, so deferred child restores run
				// first; then a queued snapshot is applied.
				if ((ph = (PseudoViewport) pendingHistory.get(id)) != null) {
					restoreChildren(ph);
					pendingHistory.remove(id);
				}

				if ((ph = (PseudoViewport) pendingSnapshots.get(id)) != null) {
					pilot.applySnapshot(ph.snapshot);
					pendingSnapshots.remove(id);
				}
			}
		}
	}

	/**
	 * Fill PseudoViewport tree with snapshots to be able to restore it later.
	 */

	private void captureSnapshots(PseudoViewport ph) {
		// Walks the tree depth first; a node whose viewport has no pilot stops the walk for its
		// whole subtree, and a null snapshot leaves the older one in place.
		String w_name = Map.getInstance().getName(ph.id);
		Pilot pilot = base.findViewportByName(w_name).getPilot();
		if (pilot == null)
			return;

		// Store latest browserState
		Object snapshot =  pilot.getSnapshot();
		if (snapshot != null)
			ph.snapshot = snapshot;

		// do children processing recursive
		if (ph.children != null)
			for (Enumeration e = ph.children.elements(); e.hasMoreElements();)
				captureSnapshots((PseudoViewport) e.nextElement());
		else
			return;
	}

	/**
	 * Returns the first node, depth first, whose viewport's current location differs from the
	 * stored url; a branch whose viewport no longer exists yields null. Example: root matches,
	 * first child matches, second child differs, so the second child is returned.
	 */
	private PseudoViewport findChangedViewport(PseudoViewport request) {
		if (request == null)
			return null;

		PseudoViewport r = null;
		String w_name = Map.getInstance().getName(request.id);
		Viewport w = base.findViewportByName(w_name);

		if (w != null) {
			String location = getCurrentLocation(w.getId());

			// viewport is ok?
			if (location != null && location.equals(request.url)) {
				// do children testing
				if (request.children != null) {
					for (Enumeration e = request.children.elements(); e.hasMoreElements();) {
						r = findChangedViewport((PseudoViewport) e.nextElement());
						if (r != null)
							break;
					}
				}
			} else {
				r = request;
			}
		}

		return r;
	}

	/**
	 * Snapshot and scroll are queued for the end and outstandingImages events, and the url goes
	 * into lastLocations so goingSomewhere treats the coming load as a history move.
	 */
	private void restoreViewport(PseudoViewport ph) {
		String w_name = Map.getInstance().getName(ph.id);
		Viewport w = base.findViewportByName(w_name);
		if (w == null)
			return;

		// viewport has snapshot data?
		if (ph.snapshot != null) {
			pendingSnapshots.put(ph.id, ph);
		}

		// viewport has scroll position?
		if (ph.scrollPosition != null) {
			pendingScroll.put(ph.id, ph);
		}

		// remember requested location
		lastLocations.put(w.getId(), ph.url);

		String location = getCurrentLocation(w.getId());
		// If the viewport already shows this url, only its children are restored and nothing
		// loads; otherwise the children wait in pendingHistory until the new document's frames
		// exist.
		boolean match = (location != null && location.equals(ph.url));

		// set up to restore viewport snapshot tree
		if (ph.children != null && ph.children.size() > 0) {
			if (match) {
				restoreChildren(ph);
				return;
			}

			pendingHistory.put(ph.id, ph);
		}

		// reload document
		if (!match) {
			// Stored post data, if any, is set on the loader so the same submission is sent again.
			ContentLoader cl = new ContentLoader(ph.url, true);
			if (ph.postData != null) {
				cl.setPostData(null, ph.postData);
			}
			base.renderContent(cl, w_name);
		}
	}

	/**
	 * Called directly when the parent already matches, or from the end event for a deferred
	 * parent; in both cases the pending entry is cleared.
	 */
	private void restoreChildren(PseudoViewport vh) {
		if (vh.children != null) {
			for (Enumeration e = vh.children.elements(); e.hasMoreElements();) {
				restoreViewport((PseudoViewport) e.nextElement());
			}
		}

		pendingHistory.remove(vh.id);
	}

	/**
	 * Unlike restoreViewport, queues only the scroll position: no snapshot, no child restores and
	 * no post data.
	 */
	private void reloadViewport(PseudoViewport vh) {
		String w_name = Map.getInstance().getName(vh.id);
		Viewport w = base.findViewportByName(w_name);
		if (w == null)
			return;

		// viewport has scroll position?
		if (vh.scrollPosition != null) {
			pendingScroll.put(vh.id, vh);
		}

		// remember requested location
		lastLocations.put(w.getId(), vh.url);

		base.renderContent(vh.url, null, w_name);
	}

	/**
	 * Copies the tree's structure only; each new node gets just id and url.
	 */
	private PseudoViewport copyViewport(PseudoViewport vh) {
		PseudoViewport res = new PseudoViewport(vh.id, vh.url);
		if (vh.children != null)
			for (Enumeration e = vh.children.elements(); e.hasMoreElements();)
				attachViewport(res, copyViewport((PseudoViewport) e.nextElement()));
		else
			return res;

		return res;
	}

	/**
	 * A node with the same id anywhere under parentNode is replaced rather than duplicated; the
	 * children vector is created on first attach.
	 */
	private void attachViewport(PseudoViewport parentNode, PseudoViewport child) {
		if (parentNode == null || child == null)
			return;

		// already exist
		PseudoViewport r;
		if ((r = findNode(parentNode, child.id)) != null) {
			replaceChild(parentNode, r, child);
			return;
		}

		if (parentNode.children == null)
			parentNode.children = new Vector();

		parentNode.children.addElement(child);
	}

	private void replaceChild(PseudoViewport parent, PseudoViewport old_child, PseudoViewport new_child) {
		if (old_child == null || new_child == null)
			return;

		if (parent.children == null)
			return;

		// The old child is discarded before removal, so any other holder of it sees a node with no
		// url or children.
		discardViewport(old_child);
		parent.children.removeElement(old_child);
		parent.children.addElement(new_child);
	}

	/**
	 * Recursive viewhistory remover.
	 */

	private void discardViewport(PseudoViewport vh) {
		// Clears children and url recursively, so a culled or cleared tree keeps no nested nodes.
		if (vh.children != null) {
			for (Enumeration e = vh.children.elements(); e.hasMoreElements();)
				discardViewport((PseudoViewport) e.nextElement());
			vh.children = null;
		}
		vh.url = null;
	}

	/**
	 * Recursive viewhistory search by Viewport id.
	 */

	private PseudoViewport findNode(PseudoViewport vh, int w_id) {
		// Pre-order depth-first search returning the first match or null; vh must be non-null.
		PseudoViewport r = null;

		if (w_id == vh.id)
			return vh;

		if (vh.children != null) {
			for (Enumeration e = vh.children.elements(); e.hasMoreElements();) {
				if ((r = findNode((PseudoViewport) e.nextElement(), w_id)) != null)
					break;
			}
		}

		return r;
	}
}

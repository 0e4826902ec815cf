package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * This class implements keyword searching for HTML documents.
 * It uses HTML text content to find matches and CSSLayout to highlight them.
 */

public class Search 
{
	// ............................................................ Fields ....
	
	private DDocument          doc;
	private CSSLayout      cssLayout;
	/**
	 * Holds the value of doc.version at the last init. A mismatch makes the search rebuild its text.
	 */
	private int            docVersion;


	private char[]         searchChars;
	/**
	 * The lower-cased pattern is compared against text characters that are lower-cased one at a
	 * time.
	 */
	private char[]         searchLower;
	private boolean        matchCase = false;

	/**
	 * The contents of all text nodes joined without separators, so a match can span nodes. Only
	 * the first textLength entries are valid.
	 */
	private char[]         text;
	private int            textLength;
	/**
	 * nodeOffsets[i] is where textNodes[i] starts in text. Both arrays share nodeCount.
	 */
	private int[]          nodeOffsets;
	private DTextNode[]     textNodes;
	private int            nodeCount;

        /**
         * The index where the next forward search starts or the next backward search resumes.
         */
        private int            searchPos;

	// ...................................................... Constructor ....

	/**
         * Creates a new searcher for the given document.
         */
	Search(DDocument doc, CSSLayout cssLayout) {
		this.doc = doc;
		this.cssLayout = cssLayout;
		init();
	}

	// ---------------------------------------------------------- dispose ----

	/**
         * Clears the selection and resets the search position.
         */
	public void dispose() {
		cssLayout.clearSelection();
		searchPos = 0;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public void setSearchPosToStart() {
		searchPos = 0;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        /**
         * Sets the current search text.
         */
	public void setSearchText(String str) {
		// str must not be null.
		searchChars = str.toCharArray();
		searchLower = str.toLowerCase().toCharArray();
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	public boolean getMatchCase() {
		return matchCase;
	}

	// --------------------------------------------------------- findNext ----

        /**
         * Searches for another match of the current text.
         */
	public boolean findNext() {

		if (searchChars == null) return false;
		if (doc.version != docVersion) {
			init();
		}

		int match = 0;
		// searchPos is -1 after a backward match at the very start; the forward search starts at 0.
		for (int i=Math.max(searchPos, 0); i<=textLength-searchChars.length; i++) {

                        if (matchCase) {
				for(match=0; match < searchChars.length
					&& text[i+match] == searchChars[match]; match++);
			} else {
                             	for(match=0; match < searchChars.length &&
                                               Character.toLowerCase(
						text[i+match])== searchLower[match]; match++);
                        }

			if (match == searchChars.length) {
                                select(i, i + searchChars.length);
				// The next search starts one past this match, so overlapping matches are found;
				// "aa" in "aaa" matches at 0 and then at 1.
				searchPos = i+1;
                                return true;
			}
		}

		// With no further match, the highlight is cleared and the next search starts from the
		// beginning.
		cssLayout.clearSelection();
		searchPos = 0;
		return false;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 * Searches for the previous match of the current text.
	 */
	public boolean findPrevious() {

		if (searchChars == null) return false;
		if (doc.version != docVersion) {
			init();
		}

		int match = 0;
		for (int i=searchPos; i>=0; i--) {

                        if (matchCase) {
				for(match=0; match < searchChars.length
					&& text[i+match] == searchChars[match]; match++);
			} else {
                             	for(match=0; match < searchChars.length &&
                                               Character.toLowerCase(
						text[i+match])== searchLower[match]; match++);
                        }

			if (match == searchChars.length) {
				select(i, i + searchChars.length);
				// The next backward search resumes one position before this match.
				searchPos = i-1;
				return true;
			}
		}

		cssLayout.clearSelection();
		// After a failed backward search, the next one starts from the end.
		searchPos = textLength - searchChars.length;
		return false;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/** 
	 * Converts the given positions to DOM range, as a highlight.
	 */
	private final void select(int start, int end) {

		// Maps text indexes to a node and an offset. An end equal to a node's end stays in that
		// node, so a match at the end of the text is selected too. If no node holds start or end,
		// nothing is selected.
		DTextNode startNode = null;
		DTextNode endNode = null;
		int startOffset = 0;
		int endOffset = 0;
		
		for (int i=0; i<nodeCount; i++) {
			DTextNode node = textNodes[i];
			int offs = nodeOffsets[i];
			if (start >= offs && start < offs + node.chars.length) { 
				startNode = node;
				startOffset = start - offs;
			}
			if (end > offs && end <= offs + node.chars.length) {
				endNode = node;
				endOffset = end - offs;
			}
		}
		
		if (startNode != null && endNode != null) {
                        TheView view = (TheView) doc.getDefaultView();
			if (view != null) {
			    Rectangle bbox = new Rectangle();
                            view.findBoundingBox(startNode, bbox);
                            // Scroll only when the box has width and either its top-left or its
                            // bottom-right corner is off screen.
                            if (bbox.width > 0) {
                                    DocumentView v = cssLayout.view;
                                    if (!v.isVisibleOnScreen(bbox.x, bbox.y)
						|| !v.isVisibleOnScreen(bbox.x + bbox.width,
							bbox.y + bbox.height)) {
                                            v.setScrollPosition(bbox.x, bbox.y);
                                    }
                            }
			}
			cssLayout.selection.select(startNode, startOffset, endNode, endOffset);
			cssLayout.hasSelection = true;
			cssLayout.view.reqRepaint();
		}
	}

	// --------------------------------------------------------------- init ----

	/**
	 * Gathers all the text from the current document into memory.
	 */
	private final void init() {

		// Buffers start at 1024 characters and 16 nodes, and both grow by doubling.
		docVersion = doc.version;
		text = new char[1024];
		textLength = 0;
		nodeOffsets = new int[16];
		textNodes = new DTextNode[16];
		nodeCount = 0;
		collectText((DNode) doc.getDocumentElement());
	}

	// ------------------------------------------------------- collectText ----

	/**
	 * Recursively collects all text nodes into a string for searching.
	 */
	private final void collectText(DNode node) {

		if (node instanceof DTextNode) {
			if (nodeCount >= textNodes.length) {
				DTextNode[] newTextNodes = new DTextNode[
					textNodes.length * 2];
				System.arraycopy(textNodes, 0, newTextNodes, 0, nodeCount);
				textNodes = newTextNodes;
				// This is sized from the already doubled textNodes length. Only the first
				// nodeCount entries are used.
				int[] newOffsets = new int[textNodes.length * 2];
				System.arraycopy(nodeOffsets, 0, newOffsets, 0, nodeCount);
				nodeOffsets = newOffsets;
			}
			textNodes[nodeCount] = (DTextNode)node;
			nodeOffsets[nodeCount] = textLength;
			nodeCount++;
			char[] chars = ((DTextNode)node).chars;
			// With textLength 1000, 3000 new characters and a buffer of 1024, the size goes 2048
			// and then 4096. Because the test is >=, at least one slot always stays free.
			if (textLength + chars.length >= text.length) {
				int size = text.length * 2;
				while (textLength + chars.length >= size) {
					size *= 2;
				}
				char[] newText = new char[size];
				System.arraycopy(text, 0, newText, 0, text.length);
				text = newText;
			}
			System.arraycopy(chars, 0, text, textLength, chars.length);
			textLength += chars.length;
		} else {
			// Children are visited depth-first in order, so text follows document order.
			DNode child = node.getFirstDChild();
			while (child != null) {
				collectText(child);
				child = child.next;
			}
		}
	}

}

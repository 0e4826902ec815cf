/*
 * Holds one simple selector: a tag code, an optional id, attribute selectors and pseudo-classes.
 * match tests a single element against them. It checks the tag, then first-child and last-child,
 * then the link and visited states, then the id, and then each attribute selector, returning false
 * at the first miss. addPseudoClass sorts each name into flags, the first-child and last-child
 * booleans, or pseudoFlags. match never reads flags; the enclosing Selector ORs them into its
 * kind.
 */
package ice.pilots.html4;

import java.util.Vector;

/** 
 * Represents an element type, id, class or pseudo-class selector.
 */

class SimpleSelector
{
	// ............................................................... Fields ....
        int tagCode;
        String id;    // usually null
        Vector attributes = new Vector();
        private int pseudoCount; // only used to compute specificity;
	/**
	 * Bits 1, 2, 4, 8 and 16 stand for hover, active, focus, before and after.
	 */
	byte flags;
	private boolean firstChild = false;
	private boolean lastChild = false;
	/**
	 * Bits 1 link, 2 visited, 4 first-letter, 8 first-line, and 64 for any unrecognised name.
	 */
	private byte pseudoFlags;

	// ........................................................ Constructor ....

	SimpleSelector(int tagCode) {
		this.tagCode = tagCode;
	}

	// ........................................................ addPseudoClass ....

	void addPseudoClass(String pseudo) {
		String s = Names.toLowerCase(pseudo);
		if (s.equals("hover")) {
			flags |= 1;
		} else if (s.equals("active")) {
			flags |= 2;
		} else if (s.equals("focus")) {
			flags |= 4;
		} else if (s.equals("before")) {
			flags |= 8;
		} else if (s.equals("after")) {
			flags |= 16;
		} else if (s.equals("first-child")) {
			firstChild = true;
		} else if (s.equals("last-child")) {
			lastChild = true;
		} else if (s.equals("link")) {
			pseudoFlags |= 1;
		} else if (s.equals("visited")) {
			pseudoFlags |= 2;
		} else if (s.equals("first-letter")) {
			pseudoFlags |= 4;
		} else if (s.equals("first-line")) {
			pseudoFlags |= 8;
		} else {
			// Bit 64 makes match return false for every element.
			pseudoFlags |= 64;
		}

                // Every pseudo-class counts here, including those stored only in flags.
                pseudoCount++;
	}

	// .......................................................... addAttribute ....

        void addAttribute(AttributeSelector asel) {
                attributes.addElement(asel);
        }

	// .............................................................. setId ....

        void setId(String id) {
                this.id = id;
        }

	// ....................................................... computeSpecificity ....

	int computeSpecificity() {
		int specificity = 0;
		if (tagCode > 0) {
			specificity++;
		}
		// For example, a tag code, one attribute selector, one pseudo-class and an id give 1 + (1
		// + 1) * 10 + 100 = 121.
		specificity += (attributes.size() + pseudoCount) * 10;
		if (id != null) {
			specificity += 100;
		}
		return specificity;
	}

	// ................................................................ match ....

        boolean match(DElement element) {

		// tagCode 0 matches any element. A positive code must equal element.elementType, and a negative
		// one never matches.
		if (tagCode > 0 && tagCode != element.elementType) {
			return false;
		}

		if (tagCode < 0) return false;

		// Element siblings before this element are allowed only when their elementType is 70. Other nodes
		// are skipped.
		if (firstChild) {
			DNode parent = element.getParentDNode();
			if (parent == null) return false;
			DNode s = parent.getFirstDChild();
			while (s != null && s != element) {
				if (s instanceof DElement) {
					if (s.elementType != 70) {
						return false;
					}
				}
				s = s.next;
			}
			// s differs from element only when the walk passed the last child without finding it.
			if (s != element) return false;
		}

		// Walks backward from the last child; any element after this one fails the test, while
		// other nodes are skipped.
		if (lastChild) {
			DNode parent = element.getParentDNode();
			if (parent == null) return false;
			DNode s = parent.getLastDChild();
			while (s != null && s != element) {
				if (s instanceof DElement) {
					return false;
				}
				s = s.prev;
			}
			if (s != element) return false;
		}

		if (pseudoFlags != 0) {

			if ((pseudoFlags & 64) != 0) {
				return false;
			}

			// first-letter or first-line without link or visited therefore never matches.
			if ((pseudoFlags & (1 | 2)) == 0) {
				return false;
			}

			// A link needs elementType 1, attribute 46 and a DAnchorElement that has not been visited.
			if ((pseudoFlags & 1) != 0) {

				if (element.elementType != 1) {
					return false;
				}
                                if (element.getAttribute(46) == null) {
					return false;
				}
				if (!(element instanceof DAnchorElement)) {
					return false;
				}
				if (((DAnchorElement)element).getVisited()) {
					return false;
				}
			}

			// Since link requires an unvisited anchor and visited a visited one, a selector with
			// both never matches.
			if ((pseudoFlags & 2) != 0) {
				if (!(element instanceof DAnchorElement)) {
					return false;
				}
				if (!((DAnchorElement)element).getVisited()) {
					return false;
				}
			}
		}

		if (id != null) {
			String eid = element.getId();
			if (eid == null) {
				return false;
			}
			// Outside STRICT, both ids go through Names.toLowerCase before the comparison, and the id
			// field keeps the converted value.
			if (!DDocument.STRICT) {
				id = Names.toLowerCase(id);
				eid = Names.toLowerCase(eid);
			}
			if (!eid.equals(id)) {
				return false;
			}
		}

		// Attribute selectors are tested in the order added, and all must match; an empty list
		// passes.
		for (int i=0; i<attributes.size(); i++) {
			AttributeSelector sel = (AttributeSelector) attributes.elementAt(i);
			if (!sel.match(element)) return false;
		}
		return true;
        
	}

	// .............................................................. toString ....

	public String toString() {
		StringBuffer b = new StringBuffer();
		// A tag code of zero or below prints as "*". first-letter, first-line and unrecognised
		// pseudo-classes are not printed.
		String tagName = "*";
		if (tagCode > 0) {
			tagName = Names.instance.getTagName(tagCode);
		}
		b.append(tagName);

		int len = attributes.size();
		for (int i=0; i<len; i++) {
			b.append(attributes.elementAt(i).toString());
		}

		if (id != null) {
			b.append("#");
			b.append(id);
		}

		if ((flags & 1) != 0) {
			b.append(":hover");
		}
		if ((flags & 2) != 0) {
			b.append(":active");
		}
		if ((flags & 4) != 0) {
			b.append(":focus");
		}
		if ((flags & 8) != 0) {
			b.append(":before");
		}
		if ((flags & 16) != 0) {
			b.append(":after");
		}
		if (firstChild) {
			b.append(":first-child");
		}
		if (lastChild) {
			b.append(":last-child");
		}
		if ((pseudoFlags & 1) != 0) {
			b.append(":link");
		}
		if ((pseudoFlags & 2) != 0) {
			b.append(":visited");
		}
		
		return b.toString();
	}

}

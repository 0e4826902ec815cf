/*
 * Holds a compound selector as simple selectors in source order with combinators between them, and
 * matches an element right to left. The last simple selector must match the element itself.
 * matchFrom then walks back through the earlier simple selectors: for '>' it moves to the parent,
 * for '+' to the nearest preceding element sibling, and for ' ' it tries each element ancestor in
 * turn, backtracking when needed. kind ORs the flags of every added simple selector.
 */
package ice.pilots.html4;

import java.util.Vector;

/** 
 * Represents a sequence of simple selectors separated by combinators.
 */

class Selector
{
	// ............................................................... Fields ....

	Vector simples = new Vector();
	byte kind;
	int specificity;
	/**
	 * Grows by doubling when full; combinatorCount is the number of slots in use.
	 */
	private char[] combinators = new char[32];
	private int combinatorCount;

	// ................................................................ Add ....

	void add(SimpleSelector simple) {
		kind |= simple.flags;
		simples.addElement(simple);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        void add(char combinator, SimpleSelector simple)
        {
		kind |= simple.flags;
                if (combinatorCount >= combinators.length) {
                        char[] newCombinators = new char[combinators.length * 2];
                        System.arraycopy(combinators, 0, newCombinators, 0, combinatorCount);
                        combinators = newCombinators;
                }
                // combinators[i] joins simples[i] and simples[i+1], so the first simple selector
                // goes through add(SimpleSelector) and each later one through this overload. For
                // example, "div > p" stores simples [div, p] and combinators ['>'].
                combinators[combinatorCount++] = combinator;
                simples.addElement(simple);
        }

	// ....................................................... computeSpecificity ....

	int computeSpecificity() {
		for (int i=0; i<simples.size(); i++) {
			SimpleSelector simple = (SimpleSelector) simples.elementAt(i);
			specificity += simple.computeSpecificity();
		}
		return specificity;
	}

	// ................................................................ match ....

        /**
         * Returns true if the given element matches this selector.
         */
        boolean match(DElement element) {

		int len = simples.size();
		// Needs at least one simple selector; with none, elementAt(-1) throws.
		SimpleSelector last = (SimpleSelector) simples.elementAt(len-1);

                if (!last.match(element)) {
			return false;
		}
                if (len == 1) {
			return true;
		}

		return matchFrom(element, len-2);

	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	private final boolean matchFrom(DElement element, int pos) {

		char combinator = combinators[pos];
		SimpleSelector simple = (SimpleSelector) simples.elementAt(pos);

                if (combinator == '>') {

                        DNode parent = element.getParentDNode();
                        if (parent instanceof DElement) {
				element = (DElement) parent;
				if (!simple.match(element)) {
					return false;
				}
			} else {
				return false;
			}

			}else if (combinator == '+') {
                        DNode s = element.getPreviousDSibling();
                        while(s!=null && !(s instanceof DElement)) {
                                s = s.getPreviousDSibling();
			}

			if (s != null) {
				element = (DElement) s;
				if (!simple.match(element)) {
					return false;
				}
			} else {
				return false;
			}

			}else if (combinator == ' ') {

			// A matching ancestor continues with pos-1, and if that fails the loop keeps climbing.
			// So in "a b c" the a may sit above the first b that matches. Reaching a non-element
			// parent ends the search with no match.
			DNode parent = element.getParentDNode();
			while (parent != null) {

				if (parent instanceof DElement) {
					if (simple.match((DElement) parent)) {
						if (pos == 0) {
							return true;
						}
						if (matchFrom((DElement) parent, pos-1)) {
							return true;
						}
						// try again
					}
				} else {
					return false;
				}
				parent = parent.getParentDNode();
			}

			return false;
		}

		// Here element has already moved to the matched parent or sibling, and pos 0 means every
		// earlier simple selector has matched.
		if (pos == 0) { 
			return true;
		}
		return matchFrom(element, pos-1);

	}

	// .............................................................. toString ....

	public String toString() {
		StringBuffer b = new StringBuffer();
		int len = simples.size();
		for (int i=0; i<len; i++) {
			b.append(simples.elementAt(i).toString());
			if (i < len-1) {
				b.append(combinators[i]);
			}
		}
		return b.toString();
	}

}

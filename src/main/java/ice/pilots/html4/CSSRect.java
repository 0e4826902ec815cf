/*
 * Holds the four edges of a CSS rect() value, as integers and optionally as the declarations they
 * came from, and prints it back in rect() form.
 */
package ice.pilots.html4;

public class CSSRect {

	int top;
	int right;
	int bottom;
	int left;

	CSSDecl topDecl;
	CSSDecl rightDecl;
	CSSDecl bottomDecl;
	CSSDecl leftDecl;

	public boolean equals(Object object) {
		return false;
	}

	/**
	 * Prints the declarations only when all four are set; otherwise it prints the integer edges in
	 * top, right, bottom, left order, e.g. rect(0px, 10px, 20px, 0px).
	 */
	public String toString() {
		if (topDecl != null && rightDecl != null && bottomDecl != null
				&& leftDecl != null) {
			return new StringBuffer("rect(").
						append(topDecl).append(", ").
						append(rightDecl).append(", ").
						append(bottomDecl).append(", ").
						append(leftDecl).append(")").
						toString();
		}
		return new StringBuffer("rect(").
					append(top).append("px, ").
					append(right).append("px, ").
					append(bottom).append("px, ").
					append(left).append("px)").
					toString();
	}
}

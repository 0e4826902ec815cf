package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

/**
 * CSSAttribs -- the CSS attributes assigned to a box in the HTML tree.
 */

class CSSAttribs {

	static final Color BLACK = new Color(0,0,0);

	int flags;
	
	int
	   display,
      position = 124;


	int
	   top = -123456,
		right = -123456,
		left = -123456,
		bottom = -123456;

   byte
      floating;

   CSSRect clip;

	int
   /*
    *    paddingLeft, paddingRight, paddingTop, paddingBottom -- padding
    *  values for box
    */
		paddingTop, paddingRight,
		paddingLeft, paddingBottom;

	Color
		borderTopColor,
		borderRightColor,
		borderBottomColor,
		borderLeftColor;

	int
		borderTopWidth,
		borderRightWidth,
		borderBottomWidth,
		borderLeftWidth;

	/*
	 *   Border style keyword ids; 8 is none.
	 */
	int
		borderTopStyle = 8,
		borderRightStyle = 8,
		borderBottomStyle = 8,
		borderLeftStyle = 8;

	/*
	 *   Outline style keyword id, 0 for none; a null color paints black.
	 */
	int
		outlineStyle;

	Color
		outlineColor;

	short
		outlineWidth;

	int
		cornerTopLeft,  // corner-top-left
		cornerTopRight,
		cornerBottomRight,
		cornerBottomLeft;

	int
		marginTop,
		marginRight,
		marginLeft,
		marginBottom;


	Color
		backgroundColor;


	Object
		backgroundImage;


	byte
		backgroundFlags;

	int
		zIndex = 0,
		opacity = 140;

	int
		clear,
		width = -123456,
		height = -123456,
		hSpacing = 3,
		vSpacing = 3,
		verticalAlign = -1;

	Color
		color = Color.black;

	short
		textAlign;

	int
		textIndent;


	byte
		textDecoration = 0;

	int
		letterSpacing;

	/*
	 *   0 is normal; a percentage when flag 0x200000 is set, else pixels.
	 */
	int
		lineHeight;

	/*
	 *   java.awt.Cursor type, -1 for the default.
	 */
	int
		cursor = -1;

	/*
	 *   list-style-type keyword id, 0 when unset; a marker takes it.
	 */
	int
		listStyleType;

	Color
		shadowColor;


	short
		fontWeight = 8;

	byte
		state = 1;

	/*
	 *   Packed three-bit values, one per field index; see setField and
	 *  getField.
	 */
	int
		fields;

	int
		fontFamily = FontCache.sansSerifIndex,
		fontSize = 12;

	int
		fontStyle = 0;

	/**
	 * Each field takes 3 bits, so value must be 0..7, or it overwrites neighbouring fields. Field
	 * 2 with value 5 clears bits 6-8 and sets 5 << 6 = 320. Indexes 0..9 fit fully in the int.
	 */
	void setField(int field, int value) {
		int shift = field*3;
		fields = (fields & ~(7<<shift)) | (value<<shift);
	}
	/**
	 * The argument is a field index, not a bit shift; it is multiplied by 3 here.
	 */
	int getField(int field) {
		return (fields>>(field*3))&7;
	}

	private Font font;
	private FontMetrics metrics;
	int[] charWidths;

	/*\
	|*| Construction - Disposal
	\*/

	/*
	 * Generate the base 'backdrop' for our stylesheet.
	 */
	CSSAttribs(int zoom) {
		// construct CSS defaults
		fontSize = FontCache.getFontSize(3, zoom);
		// The family index is known once getFontSize has set FontCache up
		fontFamily = FontCache.sansSerifIndex;
	}

	/*
	 * Construct a attribute set which directly inherits from our enclosing box
	 * parent.
	 */
	CSSAttribs(CSSAttribs parentMap) {
		/*
		 * You will notice that we provide defaults for everything even though we
		 * inherit from a parent.
		 */
		if (parentMap == null)
			return;
		// Only the fields below are inherited. Margins, padding, borders, sizes and positions keep
		// their own defaults, as do all fields when parentMap is null.
		textIndent = parentMap.textIndent;
		color = parentMap.color;
		verticalAlign = parentMap.verticalAlign;
		fontFamily = parentMap.fontFamily;
		fontStyle = parentMap.fontStyle;
		fontSize = parentMap.fontSize;
		textDecoration |= parentMap.textDecoration;
		zIndex = parentMap.zIndex;
		textAlign = parentMap.textAlign;
		clear = parentMap.clear;
		lineHeight = parentMap.lineHeight;
		cursor = parentMap.cursor;
		listStyleType = parentMap.listStyleType;

		// Only flag bit 0x200000 and state bit 2 pass down; state still starts at 1.
		flags |= parentMap.flags & 0x200000;
		state |= parentMap.state & 2;
	}

	/**
	 * Font, metrics and charWidths are computed on the first call and kept, so later attribute
	 * changes do not refresh them. When the widths table reports 0 for 'a', the first 256
	 * characters are measured one by one. This assumes the table has at least 256 entries.
	 */
	Font getFont() {
		if (font == null) {
			metrics = FontCache.getFontMetrics(this);
			font = metrics.getFont();
			charWidths = metrics.getWidths();
			if (charWidths['a'] == 0) {
				for (int i = 0; i < 256; i++) {
					charWidths[i] = metrics.stringWidth(String.valueOf((char) i));
				}
			}
		}
		return font;
	}

	/**
	 * metrics stays null until getFont has run, so this call triggers it.
	 */
	FontMetrics getMetrics() {
		if (font == null) {
			getFont();
		}
		return metrics;
	}



	/**
	 * The image is flushed only when backgroundFlags bit 8 is set.
	 */
	public void finalize() {
		if (backgroundImage != null && (backgroundImage instanceof Image) && (backgroundFlags & 8) != 0)
			((Image) backgroundImage).flush();
	}


	/**
	 * Every field used here is also compared in equals, so equal objects hash alike.
	 */
	public int hashCode() {
		// quick and dirty, but very effective and sufficent
		// for a small hash cache
		return display ^ fontSize ^ fontStyle;
	}


	/**
	 * Colors and the background image are compared by identity. The cached font, metrics and
	 * widths are ignored.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof CSSAttribs))
			return false;
		CSSAttribs a = (CSSAttribs) obj;
		if (flags != a.flags)
			return false;
		if (display != a.display)
			return false;
		if (position != a.position)
			return false;
		if (top != a.top)
			return false;
		if (right != a.right)
			return false;
		if (left != a.left)
			return false;
		if (bottom != a.bottom)
			return false;
		if (floating != a.floating)
			return false;
		// Two null clips count as equal; a single null does not.
		if (clip != null || a.clip != null)
			if (clip == null || a.clip == null || !clip.equals(a.clip))
				return false;
		if (paddingTop != a.paddingTop)
			return false;
		if (paddingRight != a.paddingRight)
			return false;
		if (paddingLeft != a.paddingLeft)
			return false;
		if (paddingBottom != a.paddingBottom)
			return false;
		if (borderTopColor != a.borderTopColor)
			return false;
		if (borderRightColor != a.borderRightColor)
			return false;
		if (borderBottomColor != a.borderBottomColor)
			return false;
		if (borderLeftColor != a.borderLeftColor)
			return false;
		if (borderTopWidth != a.borderTopWidth)
			return false;
		if (borderRightWidth != a.borderRightWidth)
			return false;
		if (borderBottomWidth != a.borderBottomWidth)
			return false;
		if (borderLeftWidth != a.borderLeftWidth)
			return false;
		if (cornerTopLeft != a.cornerTopLeft)
			return false;
		if (cornerTopRight != a.cornerTopRight)
			return false;
		if (cornerBottomRight != a.cornerBottomRight)
			return false;
		if (cornerBottomLeft != a.cornerBottomLeft)
			return false;
		if (marginTop != a.marginTop)
			return false;
		if (marginRight != a.marginRight)
			return false;
		if (marginLeft != a.marginLeft)
			return false;
		if (marginBottom != a.marginBottom)
			return false;
		if (backgroundColor != a.backgroundColor)
			return false;
		if (backgroundImage != a.backgroundImage)
			return false;
		if (backgroundFlags != a.backgroundFlags)
			return false;
		if (zIndex != a.zIndex)
			return false;
		if (opacity != a.opacity)
			return false;
		if (clear != a.clear)
			return false;
		if (width != a.width)
			return false;
		if (height != a.height)
			return false;
		if (hSpacing != a.hSpacing)
			return false;
		if (vSpacing != a.vSpacing)
			return false;
		if (verticalAlign != a.verticalAlign)
			return false;
		if (color != a.color)
			return false;
		if (textAlign != a.textAlign)
			return false;
		if (textIndent != a.textIndent)
			return false;
		if (textDecoration != a.textDecoration)
			return false;
		if (letterSpacing != a.letterSpacing)
			return false;
		if (shadowColor != a.shadowColor)
			return false;
		if (fontWeight != a.fontWeight)
			return false;
		if (state != a.state)
			return false;
		if (fields != a.fields)
			return false;
		if (fontFamily != a.fontFamily)
			return false;
		if (fontSize != a.fontSize)
			return false;
		if (fontStyle != a.fontStyle)
			return false;
		return true;
	}	
}

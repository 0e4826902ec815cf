/*
 * Translates presentational HTML attributes of an element into fields of a CSSAttribs set,
 * choosing by the element's numeric type which attributes to read. applyHtmlStyle dispatches on
 * that type and hands off to small helpers for alignment, vertical alignment, size, spacing and
 * colours, which write a field only when the attribute is present and parses. Lengths pass through
 * parseLength, which returns a scaled pixel count, a negated percentage or the UNSET sentinel, and
 * callers branch on that sign. Within one element type later steps overwrite earlier ones, so the
 * order of calls sets which attribute wins.
 */
package ice.pilots.html4;

import java.awt.Color;

/**
 * A class for converting (translating) some HTML attributes to
 * corresponding CSS property values.  This is necessary only
 * for some obsolete but widely used HTML attributes such as BGCOLOR,
 * WIDTH etc.
 */
final class HtmlToCss
{
    /**
     * Sentinel returned by parseLength when the attribute is absent or does not parse as a number;
     * callers compare against it to tell "no value" apart from a negative percentage.
     */
    private static int UNSET = -12345;

    /**
     * Converts some HTML attributes to corresponding CSS property values
     * for a given element and puts them into the specified CSS attribute set.
     * @param element the element
     * @param attribs the attribute set
     * @param box the CSS box model generated for the element
     * @param scale the scale value for computing lengths
     */
    static void applyHtmlStyle(DElement element, CSSAttribs attribs,
                             CSSBox box, int scale) {
        // Element types not listed reach the default case and leave attribs untouched.
        switch(element.elementType) {
        case 13: // BODY
            applyBgColor(element, attribs);
            applyColor(element, attribs, 109);
            String bg = element.getAttribute(11);
            // The image is taken only if attribs has none yet, whereas the table and cell cases
            // below replace any existing value.
            if (bg != null && attribs.backgroundImage == null) {
                attribs.backgroundImage = bg;
            }
            // Margins are applied in order: the attribute read here sets left and right, the next
            // sets top and bottom, and the four named margin attributes after them override single
            // sides. A zero length is accepted here, unlike in applySpacing, while percentages and
            // UNSET are negative and skipped.
            int mg = parseLength(element, 58, scale);
            if (mg >= 0) {
                attribs.marginRight = mg;
                attribs.marginLeft = mg;
            }
            mg = parseLength(element, 57, scale);
            if (mg >= 0) {
                attribs.marginBottom = mg;
                attribs.marginTop = mg;
            }
            mg = parseLength(element, Names.instance.getAttrId(2,"topmargin"), scale);
            if (mg >= 0) {
                attribs.marginTop = mg;
            }
            mg = parseLength(element, Names.instance.getAttrId(2,"bottommargin"), scale);
            if (mg >= 0) {
                attribs.marginBottom = mg;
            }
            mg = parseLength(element, Names.instance.getAttrId(2,"leftmargin"), scale);
            if (mg >= 0) {
                attribs.marginLeft = mg;
            }
            mg = parseLength(element, Names.instance.getAttrId(2,"rightmargin"), scale);
            if (mg >= 0) {
                attribs.marginRight = mg;
            }
            break;
        case 79: // TABLE
        {
            String background = element.getAttribute(11);
            if (background != null) {
                attribs.backgroundImage = background;
            }
            applyWidthHeight(element, attribs, scale);
            applyAlignFlags(element, attribs);
            String bgc = element.getAttribute(12);
            if (bgc != null) {
                char[] chars = bgc.toCharArray();
                Color c = CSSUtil.parseColor(chars, 0, chars.length);
                if (c != null) {
                    attribs.backgroundColor = c;
                }
            }
            // When the spacing attribute is present but gives a negative result (a percentage or
            // unparsable text) nothing is set; when it is absent, a non-synthetic table gets 3 on
            // both axes and a synthetic one gets nothing.
            if (element.getAttribute(15) != null) {
                int spacing = parseLength(element, 15, scale);
                if (spacing >= 0) {
                    attribs.hSpacing = spacing;
                    attribs.vSpacing = spacing;
                }
            } else if (!element.getSynthetic()) {
                attribs.hSpacing = 3;
                attribs.vSpacing = 3;
            }
            // An absent border gives width 0; a present value that is not an integer, such as an
            // empty one, gives 1; otherwise the parsed number is used, so "4" gives 4.
            int borderWidth = 0;
            String border = element.getAttribute(13);
            if (border != null) {
                borderWidth = 1;
                try {
                    borderWidth = Integer.parseInt(border);
                } catch (Exception ex) {}
            }
            // Style and width are written on all four sides even when the width is 0.
            attribs.borderTopStyle = 155;
            attribs.borderRightStyle = 155;
            attribs.borderBottomStyle = 155;
            attribs.borderLeftStyle = 155;
            attribs.borderTopWidth = borderWidth;
            attribs.borderRightWidth = borderWidth;
            attribs.borderBottomWidth = borderWidth;
            attribs.borderLeftWidth = borderWidth;
            break;
        }
        case 81: // table cells
        case 84:
        {
            String background = element.getAttribute(11);
            if (background != null) {
                attribs.backgroundImage = background;
            }
            applyAlign(element, attribs);
            applyVAlign(element, attribs, 113);
            applyWidthHeight(element, attribs, scale);
            applyBgColor(element, attribs);
            // the enclosing table element
            DElement table = (DElement) element.getParentDNode().getParentDNode().getParentDNode();
            String border = table.getAttribute(13);
            int borderWidth = 0;
            if (border != null) {
                borderWidth = 1;
                try {
                    borderWidth = Integer.parseInt(border);
                } catch (Exception ex) {}
            }
            // Border parsing matches the table case, but here it only decides whether the cell
            // gets borders: any width above 0 gives every cell side a width of 1, not the table's
            // value.
            if (borderWidth > 0) {
                attribs.borderTopStyle = 154;
                attribs.borderRightStyle = 154;
                attribs.borderBottomStyle = 154;
                attribs.borderLeftStyle = 154;
                attribs.borderTopWidth = 1;
                attribs.borderRightWidth = 1;
                attribs.borderBottomWidth = 1;
                attribs.borderLeftWidth = 1;
                // The border colour is the background colour of the box two levels above the
                // cell's box; if that is null the border colours keep their previous values.
                Color c = box.parentBox.parentBox.style.backgroundColor;
                if (c != null) {
                    attribs.borderTopColor = c;
                    attribs.borderRightColor = c;
                    attribs.borderBottomColor = c;
                    attribs.borderLeftColor = c;
                }
            }
            // The padding is read from the enclosing table, not the cell, and is applied as the
            // cell's four paddings.
            int padding = parseLength(table, 14, scale);
            // Only non-negative results apply, so a percentage or unparsable padding leaves the
            // paddings unchanged.
            if (padding >= 0) {
                attribs.paddingTop = padding;
                attribs.paddingBottom = padding;
                attribs.paddingLeft = padding;
                attribs.paddingRight = padding;
            }
            break;
        }
        case 20:
        case 21:
            applyAlign(element, attribs);
            applyVAlign(element, attribs, 113);
            applyBgColor(element, attribs);
            applyWidthHeight(element, attribs, scale);
            break;
        case 87:
            applyAlign(element, attribs);
            applyVAlign(element, attribs, 113);
            applyBgColor(element, attribs);
            break;
        case 26:
            applyAlign(element, attribs);
            applyBgColor(element, attribs);
            break;
        case 80:
        case 83:
        case 85:
            applyAlign(element, attribs);
            applyVAlign(element, attribs, 113);
            break;

        case 42:
            applyAlign(element, attribs);
            applyWidthHeight(element, attribs, scale);
            break;
        case 5:
        case 45:
        case 60:
            applyWidthHeight(element, attribs, scale);
            applySpacing(element, attribs, scale);
            applyAlignFlags(element, attribs);
            break;
        case 64:
            applyAlign(element, attribs);
            break;
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            applyAlign(element, attribs);
            break;
        case 47:
            applyAlign(element, attribs);
            applyWidthHeight(element, attribs, scale);
            break;
        case 46:
            applyWidthHeight(element, attribs, scale);
            applySpacing(element, attribs, scale);
            applyAlignFlags(element, attribs);
            // Both vertical-alignment attributes are tried, 6 and then 113; when both hold a
            // recognised value the second one wins.
            applyVAlign(element, attribs, 6);
            applyVAlign(element, attribs, 113);
            break;
        case 31: // FONT
        {
            String color = element.getAttribute(27);
            if (color != null) {
                char[] chars = color.toCharArray();
                Color c = CSSUtil.parseColor(chars, 0, chars.length);
                if (c != null) {
                    attribs.color = c;
                }
            }
            String face = element.getAttribute(40);
            if (face != null) {
                attribs.fontFamily = FontCache.findFontIndex(face);
            }
            // A leading + or - steps from the box's current font size, so "+2" calls
            // stepFontSize(2, base) and "-1" calls it with -1; a bare number such as "3" is mapped
            // through getFontSize with the scale. Any parse failure, including an empty string
            // failing at charAt, leaves fontSize unchanged.
            String size = element.getAttribute(100);
            if (size != null) {
                try {
                    char c = size.charAt(0);
                    int base = box.style.fontSize;
                    if (c == '+' || c == '-') {
                        int s = Integer.parseInt(size.substring(1));
                        if (c=='-') s = -s;
                        base = FontCache.stepFontSize(s,base);
                    } else {
                        base = Integer.parseInt(size);
                        base = FontCache.getFontSize(base,scale);
                    }
                    attribs.fontSize = base;
                }
                catch (Exception ex) {}
            }
            // Read after the size attribute, so when both are present point-size decides the font
            // size.
            size = element.getAttribute("point-size");
            if (size != null) {
                try {
                    int base = Integer.parseInt(size);
                    // Points are converted by 120/72 and then scaled, with the shift binding
                    // looser than the multiplication: "12" with scale 256 gives 12*120/72 = 20,
                    // then 20*256>>8 = 20, and with scale 512 gives 40. Results below minFontSize
                    // are raised to it.
                    base = (base*120/72)*scale>>8;
                    if (base < FontCache.minFontSize)
                        base = FontCache.minFontSize;
                    attribs.fontSize = base;
                }
                catch (Exception ex) {}
            }
            break;
        }
        case 14:
        {
            // Matching ignores case: left sets bit 4, right sets bit 8, and both or all set both
            // bits (0xc), each OR-ed into the existing floating value.
            String align = element.getAttribute(23);
            if (align != null) {
                if (align.equalsIgnoreCase("left")) {
                    // Each branch returns from applyHtmlStyle directly; an unrecognised value also
                    // returns without setting a flag.
                    attribs.floating |= 4;
                    return;
                }
                if (align.equalsIgnoreCase("right")) {
                    attribs.floating |= 8;
                    return;
                }
                if (align.equalsIgnoreCase("both") || align.equalsIgnoreCase("all")){
                    attribs.floating |= 0xc;
                    return;
                }
                return;
            }
            break;
        }
        case 1: // A
            // Only when attribute 46 is present is a link colour applied; the document's visited
            // or unvisited colour is chosen from the anchor's visited state, and a null or
            // unparsable colour leaves the color field alone.
            if (element.getAttribute(46) != null){
                String clr = null;
                DAnchorElement a = (DAnchorElement) element;
                if (a.getVisited()) {
                    clr = element.doc.getVlinkColor();
                } else {
                    clr = element.doc.getLinkColor();
                }
                if (clr != null) {
                    char[] chars = clr.toCharArray();
                    Color c = CSSUtil.parseColor(chars, 0, chars.length);
                    if (c != null) {
                        attribs.color = c;
                    }
                }
            }
            break;
        default:
            {
                break;
            }
        }
    }

    /**
     * Only right, center and middle are recognised by name; any other present value, including
     * left or an unknown word, sets textAlign to 1.
     */
    private static void applyAlign(DElement element, CSSAttribs attribs) {
        String align = element.getAttribute(6);
        if (align != null) {
            if (align.equalsIgnoreCase("right")) {
                attribs.textAlign = 3;
            } else if (align.equalsIgnoreCase("center") || align.equalsIgnoreCase("middle")) {
                attribs.textAlign = 2;
            } else {
                attribs.textAlign = 1;
            }
        }
    }

    /**
     * Unrecognised values leave verticalAlign unchanged, unlike applyAlign, which falls back to a
     * default for any present value.
     */
    private static void applyVAlign(DElement element, CSSAttribs attribs, int attrId) {
        String valign = element.getAttribute(attrId);
        if (valign != null) {
            if (valign.equalsIgnoreCase("top")) {
                attribs.verticalAlign = 16;
            } else if (valign.equalsIgnoreCase("bottom")) {
                attribs.verticalAlign = 17;
            } else if (valign.equalsIgnoreCase("middle")) {
                attribs.verticalAlign = 144;
            } else if (valign.equalsIgnoreCase("baseline")) {
                attribs.verticalAlign = 140;
            }
        }
    }

    /**
     * Unlike applyAlign, left and right set float bits (1 and 2, OR-ed into the existing flags)
     * rather than textAlign; center sets textAlign 2 and any other value does nothing.
     */
    private static void applyAlignFlags(DElement element, CSSAttribs attribs){
        String align = element.getAttribute(6);
        if (align != null) {
            if (align.equalsIgnoreCase("right")) {
                attribs.floating |= 2;
            } else if (align.equalsIgnoreCase("left")) {
                attribs.floating |= 1;
            } else if (align.equalsIgnoreCase("center")) {
                attribs.textAlign = 2;
            }
        }
    }

    private static void applyWidthHeight(DElement element, CSSAttribs attribs, int scale) {
        // A negative result other than UNSET is a percentage: "50%" parses to -50, so width
        // becomes 50 and bit 0x100000 is set in flags; height is handled the same way with bit 8.
        int width = parseLength(element, 119, scale);
        if (width >= 0) {
            attribs.width = width;
        }
        else if (width != UNSET) {
            attribs.width = -width;
            attribs.flags |= 0x100000;
        }
        int height = parseLength(element, 45, scale);
        if (height >= 0) {
            attribs.height = height;
        } else if (height != UNSET) {
            attribs.height = -height;
            attribs.flags |= 8;
        }
    }

    /**
     * Only values above 0 are applied, so zero, percentages and UNSET leave the margins untouched;
     * the first attribute sets left and right, the second top and bottom.
     */
    private static void applySpacing(DElement element, CSSAttribs attribs, int scale) {
        int spacing = parseLength(element, 48, scale);
        if (spacing > 0) {
            attribs.marginRight = spacing;
            attribs.marginLeft = spacing;
        }
        spacing = parseLength(element, 118, scale);
        if (spacing > 0) {
            attribs.marginBottom = spacing;
            attribs.marginTop = spacing;
        }
    }

    /**
     * The whole attribute text is handed to parseColor; a null result leaves backgroundColor
     * unchanged.
     */
    private static void applyBgColor(DElement element, CSSAttribs attribs) {
        String bgcol = element.getAttribute(12);
        if (bgcol != null) {
            char[] chars = bgcol.toCharArray();
            Color c = CSSUtil.parseColor(chars, 0, chars.length);
            if (c != null) {
                attribs.backgroundColor = c;
            }
        }
    }

    private static void applyColor(DElement element, CSSAttribs attribs, int attrId) {
        String color = element.getAttribute(attrId);
        if (color != null) {
            char[] chars = color.toCharArray();
            Color c = CSSUtil.parseColor(chars, 0, chars.length);
            if (c != null) {
                attribs.color = c;
            }
        }
    }

    // positive value stands for absolute length, negative for relative (percents)
    private static int parseLength(DElement element, int attrId, int scale)
    {
        // Starting from UNSET makes an absent attribute return the sentinel.
        int result = UNSET;
        String lenstr = element.getAttribute(attrId);
        if (lenstr != null) {
            try {
                if ( lenstr.endsWith("%") ) {
                    // Percentages are negated and not scaled, so "50%" returns -50.
                    result = -Integer.parseInt(lenstr.substring(0,lenstr.length()-1));
                } else {
                    // scale is fixed point with 256 meaning 1:1, so "100" with scale 256 returns
                    // 100 and with scale 384 returns 150.
                    result = (Integer.parseInt(lenstr) * scale) >> 8;
                }
            } catch (Exception ex) {
                // A value that fails to parse but starts with "60" returns 60; any other failure
                // keeps UNSET.
                if (lenstr.startsWith("60"))
                    result = 60;
            }
        }
        return result;
    }

}

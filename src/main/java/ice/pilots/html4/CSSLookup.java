/*
 * Maps CSS property and keyword names to the small integer ids that a CSSDecl carries, and maps
 * ids back to names, using two tables whose array index is the id. applyDecl turns one parsed
 * declaration into fields of a CSSAttribs. d.id picks the property; d.type is either a keyword id
 * (above 0) or a negative value kind whose parsed value sits in d.value. A value that does not fit
 * the property leaves the field as it was, and inherit (type 1) copies the field from the parent
 * through inherit. Several properties share packed fields (floating, fontStyle, state, flags), so
 * each case masks only its own bits.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The property and keyword ids of CSSDecl, and the computing of a declaration into CSSAttribs.
 */
class CSSLookup {

    /**
     * Property names by id. Ids 44 and 45 are unused.
     */
    private static final String[] properties = {
        null,
        "background", "background-attachment", "background-color", "background-image",       // 1
        "background-position", "background-repeat", "border", "border-bottom",                // 5
        "border-bottom-color", "border-bottom-style", "border-bottom-width", "border-collapse", // 9
        "border-color", "border-left", "border-left-color", "border-left-style",             // 13
        "border-left-width", "border-right", "border-right-color", "border-right-style",     // 17
        "border-right-width", "border-spacing", "border-style", "border-top",                // 21
        "border-top-color", "border-top-style", "border-top-width", "border-width",          // 25
        "bottom", "caption-side", "clear", "clip",                                           // 29
        "color", "content", "counter-increment", "counter-reset",                            // 33
        "cursor", "direction", "display", "empty-cells",                                     // 37
        "float", "font", "font-family", null,                                                // 41
        null, "font-size", "font-stretch", "font-style",                                     // 45
        "font-variant", "font-weight", "height", "left",                                     // 49
        "letter-spacing", "line-height", "list-style", "list-style-image",                   // 53
        "list-style-position", "list-style-type", "margin", "margin-bottom",                 // 57
        "margin-left", "margin-right", "margin-top", "marker-offset",                        // 61
        "max-height", "max-width", "min-height", "min-width",                                // 65
        "orphans", "outline", "outline-color", "outline-style",                              // 69
        "outline-width", "overflow", "padding", "padding-bottom",                            // 73
        "padding-left", "padding-right", "padding-top", "page",                              // 77
        "page-break-after", "page-break-before", "page-break-inside", "position",            // 81
        "quotes", "right", "size", "table-layout",                                           // 85
        "text-align", "text-decoration", "text-indent", "text-shadow",                       // 89
        "text-transform", "top", "unicode-bidi", "vertical-align",                           // 93
        "visibility", "white-space", "widows", "width",                                      // 97
        "word-spacing", "z-index"                                                            // 101
    };

    /**
     * Keyword names by id; a CSSDecl type above 0 is one of these.
     */
    private static final String[] keywords = {
        null,
        "inherit", "scroll", "repeat", "repeat-x", "repeat-y",                               // 1
        "absolute", "no-repeat", "none", "transparent", "left",                              // 6
        "center", "right", "collapse", "separate", "auto",                                   // 11
        "top", "bottom", "both", "thin", "medium",                                           // 16
        "thick", "normal", "crosshair", "default", "pointer",                                // 21
        "move", "e-resize", "ne-resize", "nw-resize", "n-resize",                            // 26
        "se-resize", "sw-resize", "s-resize", "w-resize", "text",                            // 31
        "wait", "help", "ltr", "rtl", "inline",                                              // 36
        "block", "list-item", "run-in", "compact", "marker",                                 // 41
        "table", "inline-table", "table-row-group", "table-header-group", "table-footer-group", // 46
        "table-row", "table-column-group", "table-column", "table-cell", "table-caption",   // 51
        "show", "hide", "caption", "icon", "menu",                                           // 56
        "message-box", "small-caption", "status-bar", "xx-small", "x-small",                 // 61
        "small", "large", "x-large", "xx-large", "larger",                                   // 66
        "smaller", "wider", "narrower", "ultra-condensed", "extra-condensed",                // 71
        "condensed", "semi-condensed", "semi-expanded", "expanded", "extra-expanded",        // 76
        "ultra-expanded", "italic", "oblique", "small-caps", "bold",                         // 81
        "bolder", "lighter", "inside", "outside", "invert",                                  // 86
        "visible", "hidden", "always", "avoid", "crop",                                      // 91
        "cross", "disc", "circle", "square", "decimal",                                      // 96
        "decimal-leading-zero", "lower-roman", "upper-roman", "lower-greek", "lower-alpha",  // 101
        "lower-latin", "upper-alpha", "upper-latin", "hebrew", "armenian",                   // 106
        "georgian", "cjk-ideographic", "hiragana", "katakana", "hiragana-iroha",             // 111
        "katakana-iroha", "portrait", "landscape", "open-quote", "close-quote",              // 116
        "no-open-quote", "no-close-quote", "justify", "static", "relative",                  // 121
        "fixed", "underline", "overline", "line-through", "blink",                           // 126
        "capitalize", "uppercase", "lowercase", "embed", "bidi-override",                    // 131
        "pre", "nowrap", null, null, "baseline",                                             // 136
        "sub", "super", "text-top", "middle", "text-bottom",                                 // 141
        null, null, "dotted", "dashed", "solid",                                             // 146
        "double", "groove", "ridge", "inset", "outset",                                      // 151
        null, null, null, "hand"                                                             // 156
    };

    private static final Hashtable propertyIds = new Hashtable();
    private static final Hashtable keywordIds = new Hashtable();
    static {
        // Both loops start at 1 because slot 0 of each table is null, and null slots are skipped,
        // so 0 can mean not found; e.g. "color" at index 33 maps to Integer 33.
        for (int i = 1; i < properties.length; i++)
            if (properties[i] != null) propertyIds.put(properties[i], new Integer(i));
        for (int i = 1; i < keywords.length; i++)
            if (keywords[i] != null) keywordIds.put(keywords[i], new Integer(i));
    }

    /**
     * The id of a lowercase property name, or 0.
     */
    static int getPropertyId(String name) {
        // Only an exact match is found: "Color" or " color" gives 0.
        Integer id = (Integer) propertyIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    static String getPropertyName(int id) {
        // Out-of-range ids and the null slots give the empty string instead of null or an
        // exception.
        return id > 0 && id < properties.length && properties[id] != null ? properties[id] : "";
    }

    /**
     * The id of a lowercase keyword, or 0.
     */
    static int getKeywordId(String name) {
        // Mixed case also misses here: "Bold" gives 0, while "bold" gives 85.
        Integer id = (Integer) keywordIds.get(name);
        return id == null ? 0 : id.intValue();
    }

    static String getKeywordName(int id) {
        // A negative value kind such as -3, 0 and the null slots all give "" rather than throwing.
        return id > 0 && id < keywords.length && keywords[id] != null ? keywords[id] : "";
    }

    /**
     * The list-style-type id of a marker name: 97-99 are bullets, any other gives counter text.
     * An unknown name is decimal (100).
     */
    static int getListStyle(String name) {
        // The name is lowercased first, so "Circle" finds 98.
        int id = getKeywordId(Names.toLowerCase(name));
        // Only none (8) and disc through katakana-iroha (97-116) pass; any other keyword, such as
        // "bold" (85), becomes decimal just like an unknown name.
        if (id == 8 || (id >= 97 && id <= 116)) return id;
        return 100;
    }

    /**
     * The font size of a font-size declaration against the size in base.
     */
    static int resolveFontSize(CSSDecl d, CSSAttribs base, int zoom) {
        // This overload reads base.fontSize; applyDecl calls the private overload directly with
        // the parent's size.
        return resolveFontSize(d, base.fontSize, zoom);
    }

    private static int resolveFontSize(CSSDecl d, int base, int zoom) {
        // The absolute keywords xx-small (64) to xx-large (69), with medium (20) in the middle,
        // pick FontCache steps 0 to 6 and ignore base; larger (70) and smaller (71) step up or
        // down from base.
        switch (d.type) {
        case 64: return FontCache.getFontSize(0, zoom); // xx-small
        case 65: return FontCache.getFontSize(1, zoom);
        case 66: return FontCache.getFontSize(2, zoom);
        case 20: return FontCache.getFontSize(3, zoom); // medium
        case 67: return FontCache.getFontSize(4, zoom);
        case 68: return FontCache.getFontSize(5, zoom);
        case 69: return FontCache.getFontSize(6, zoom); // xx-large
        case 70: return FontCache.stepFontSize(1, base); // larger
        case 71: return FontCache.stepFontSize(-1, base); // smaller
        // A percentage of base, truncated toward zero: 150 with base 16 gives 24, and 33 with base
        // 15 gives 4.
        case -4: return (int) (base * ((Float) d.value).floatValue() / 100);
        // Kind -5 scales base by the number, so 1.5 with base 12 gives 18; kind -6 uses half the
        // number, so 2 with base 16 gives 16.
        case -5: return (int) (base * ((Float) d.value).floatValue());
        case -6: return (int) (base * ((Float) d.value).floatValue() / 2);
        }
        // Kinds -7 to -14 are converted by CSSUtil.toPixels with no CSSAttribs; a result of 0 or
        // less, like any keyword or kind not listed above, leaves the size at base.
        if (d.type < -6 && d.type > -15) {
            int size = CSSUtil.toPixels(d, null, zoom);
            if (size > 0) return size;
        }
        return base;
    }

    /**
     * Computes declaration d into t. parent, null at the root, gives inherit values and the base
     * of a relative font size.
     */
    static void applyDecl(CSSAttribs t, CSSDecl d, int zoom, CSSAttribs parent) {
        // When type is a value kind, d.value holds a Color for -3, a Float for -4 to -7 and for
        // -14, and a String for -15.
        int type = d.type;
        if (type == 1) { // inherit
            // At the root there is nothing to inherit from, so t stays untouched; an inherit value
            // never reaches the switch below.
            if (parent != null) inherit(t, d.id, parent);
            return;
        }
        // Each case changes only its own property; a value that does not fit, and any property id
        // without a case, such as margin (59) or font (42), leaves t unchanged.
        switch (d.id) {
        case 3: // background-color
            t.backgroundColor = toColor(d, t.backgroundColor);
            break;
        case 4: // background-image
            // Only kind -2 sets an image, stored as d.value without conversion; none (8) clears
            // it, and any other value keeps the old one.
            if (type == -2) t.backgroundImage = d.value;
            else if (type == 8) t.backgroundImage = null;
            break;
        case 9: // border-bottom-color
            t.borderBottomColor = toColor(d, t.borderBottomColor);
            break;
        case 15:
            t.borderLeftColor = toColor(d, t.borderLeftColor);
            break;
        case 19:
            t.borderRightColor = toColor(d, t.borderRightColor);
            break;
        case 25:
            t.borderTopColor = toColor(d, t.borderTopColor);
            break;
        // A style shown with no width set gets the initial medium width
        case 10: // border-bottom-style
            t.borderBottomStyle = toBorderStyle(d, t.borderBottomStyle);
            // The check reads the style just set: none (8) leaves the width alone, while any other
            // style raises a zero width to 3, the medium width of toWidth.
            if (t.borderBottomStyle != 8 && t.borderBottomWidth == 0) t.borderBottomWidth = 3;
            break;
        case 16:
            t.borderLeftStyle = toBorderStyle(d, t.borderLeftStyle);
            if (t.borderLeftStyle != 8 && t.borderLeftWidth == 0) t.borderLeftWidth = 3;
            break;
        case 20:
            t.borderRightStyle = toBorderStyle(d, t.borderRightStyle);
            if (t.borderRightStyle != 8 && t.borderRightWidth == 0) t.borderRightWidth = 3;
            break;
        case 26:
            t.borderTopStyle = toBorderStyle(d, t.borderTopStyle);
            if (t.borderTopStyle != 8 && t.borderTopWidth == 0) t.borderTopWidth = 3;
            break;
        case 11: // border-bottom-width
            t.borderBottomWidth = toWidth(d, t, zoom, t.borderBottomWidth);
            break;
        case 17:
            t.borderLeftWidth = toWidth(d, t, zoom, t.borderLeftWidth);
            break;
        case 21:
            t.borderRightWidth = toWidth(d, t, zoom, t.borderRightWidth);
            break;
        case 27:
            t.borderTopWidth = toWidth(d, t, zoom, t.borderTopWidth);
            break;
        case 22: // border-spacing: one or two lengths
            // Only a String value (-15) is read; each whitespace-separated token is parsed as a
            // length of its own.
            if (type == -15) {
                StringTokenizer st = new StringTokenizer((String) d.value);
                int n = 0;
                while (st.hasMoreTokens() && n < 2) {
                    char[] c = st.nextToken().toCharArray();
                    // A scratch declaration receives the parsed length so that it can go through
                    // toPixels like any other declaration.
                    CSSDecl len = new CSSDecl(0, 0, null);
                    CSSUtil.parseLength(len, c, 0, c.length);
                    // A token that does not parse ends applyDecl at once, and spacing set from an
                    // earlier token stays; "3px x" leaves both spacings at the first token's
                    // value.
                    if (len.type == 0) return;
                    int px = CSSUtil.toPixels(len, t, zoom);
                    // One token sets both spacings, and a second overrides only vSpacing, so "2px
                    // 4px" takes hSpacing from 2px and vSpacing from 4px; tokens after the second
                    // are ignored.
                    if (n++ == 0) t.hSpacing = t.vSpacing = px;
                    else t.vSpacing = px;
                }
            }
            break;
        case 29: // bottom
            // toOffset turns auto (15) into -123456, the same value used below for auto width,
            // height and side margins.
            t.bottom = toOffset(d, t, zoom, t.bottom);
            break;
        case 52:
            t.left = toOffset(d, t, zoom, t.left);
            break;
        case 86:
            t.right = toOffset(d, t, zoom, t.right);
            break;
        case 94:
            t.top = toOffset(d, t, zoom, t.top);
            break;
        case 31: // clear
            // clear uses bits 4 (left) and 8 (right) of floating, and float uses bits 1 and 2, so
            // neither disturbs the other; both (18) sets 12.
            if (type == 8) t.floating &= ~0xc;
            else if (type == 10) t.floating = (byte) ((t.floating & ~0xc) | 4);
            else if (type == 12) t.floating = (byte) ((t.floating & ~0xc) | 8);
            else if (type == 18) t.floating |= 0xc;
            break;
        case 32: // clip
            // Kind -16 hands the CSSRect to CSSUtil.applyClip along with t and zoom; auto (15)
            // removes the clip.
            if (type == -16) CSSUtil.applyClip((CSSRect) d.value, t, zoom);
            else if (type == 15) t.clip = null;
            break;
        case 33: // color
            // Only a Color value applies here; unlike background-color, transparent and every
            // other keyword are ignored.
            if (type == -3) t.color = (Color) d.value;
            break;
        case 37: // cursor
            // Any keyword is passed to CSSUtil.mapKeyword, and its result, not the keyword id, is
            // stored.
            if (type > 0) t.cursor = CSSUtil.mapKeyword(type);
            break;
        case 39: // display
            // none (8) and inline (40) through table-caption (55) are stored as the keyword id
            // itself.
            if (type == 8 || (type >= 40 && type <= 55)) t.display = type;
            break;
        case 41: // float
            if (type == 8) t.floating &= ~3;
            else if (type == 10) t.floating = (byte) ((t.floating & ~3) | 1);
            else if (type == 12) t.floating = (byte) ((t.floating & ~3) | 2);
            break;
        case 43: // font-family
            // The whole family string goes to FontCache.findFontIndex, and t keeps the returned
            // index rather than the name.
            if (type == -15) t.fontFamily = FontCache.findFontIndex((String) d.value);
            break;
        case 46: // font-size, against the parent so that em does not compound
            // With no parent, the base is FontCache step 3, the same size that medium (20) gives.
            t.fontSize = resolveFontSize(d,
                    parent != null ? parent.fontSize : FontCache.getFontSize(3, zoom), zoom);
            break;
        case 48: // font-style
            // italic (82) and oblique (83) both set Font.ITALIC and normal (22) clears it; the
            // other bits of fontStyle, such as BOLD, stay.
            if (type == 82 || type == 83) t.fontStyle |= Font.ITALIC;
            else if (type == 22) t.fontStyle &= ~Font.ITALIC;
            break;
        case 50: // font-weight
            // bold (85) and bolder (86) set Font.BOLD, and a numeric weight sets it at 600 or
            // more, so 700 is bold and 500 is not; normal (22), lighter (87) and numbers below 600
            // clear it.
            if (type == 85 || type == 86
                    || ((type == -14 || type == -7) && ((Float) d.value).floatValue() >= 600))
                t.fontStyle |= Font.BOLD;
            else if (type == 22 || type == 87 || type == -14 || type == -7)
                t.fontStyle &= ~Font.BOLD;
            break;
        case 51: // height
            // auto (15) stores -123456 and clears flag 8; a length stores pixels, and flag 8
            // records whether it was a percentage (-4).
            if (type == 15) {
                t.height = -123456;
                t.flags &= ~8;
            } else if (isLength(type)) {
                t.height = CSSUtil.toPixels(d, t, zoom);
                t.flags = type == -4 ? t.flags | 8 : t.flags & ~8;
            }
            break;
        case 100: // width
            // Same scheme as height, with flag 0x100000 recording a percentage width.
            if (type == 15) {
                t.width = -123456;
                t.flags &= ~0x100000;
            } else if (isLength(type)) {
                t.width = CSSUtil.toPixels(d, t, zoom);
                t.flags = type == -4 ? t.flags | 0x100000 : t.flags & ~0x100000;
            }
            break;
        case 53: // letter-spacing
            // normal (22) means no extra spacing and is stored as 0.
            if (type == 22) t.letterSpacing = 0;
            else if (isLength(type)) t.letterSpacing = CSSUtil.toPixels(d, t, zoom);
            break;
        case 54: // line-height: a number is kept as a percentage
            // Flag 0x200000 set means lineHeight is a percentage: the number 1.5 gives 150 and
            // 120% gives 120; normal gives 0 and a length gives pixels, both with the flag clear.
            if (type == 22) {
                t.lineHeight = 0;
                t.flags &= ~0x200000;
            } else if (type == -14) {
                t.lineHeight = (int) (((Float) d.value).floatValue() * 100);
                t.flags |= 0x200000;
            } else if (type == -4) {
                t.lineHeight = (int) ((Float) d.value).floatValue();
                t.flags |= 0x200000;
            } else if (isLength(type)) {
                t.lineHeight = CSSUtil.toPixels(d, t, zoom);
                t.flags &= ~0x200000;
            }
            break;
        case 58: // list-style-type
            // Accepts the same range as getListStyle, but other keywords leave the type unchanged
            // instead of becoming decimal.
            if (type == 8 || (type >= 97 && type <= 116)) t.listStyleType = type;
            break;
        case 60: // margin-bottom
            // Top and bottom margins have no flag, and auto becomes 0 rather than -123456.
            if (type == 15) t.marginBottom = 0;
            else if (isLength(type)) t.marginBottom = CSSUtil.toPixels(d, t, zoom);
            break;
        case 63:
            if (type == 15) t.marginTop = 0;
            else if (isLength(type)) t.marginTop = CSSUtil.toPixels(d, t, zoom);
            break;
        case 61: // margin-left
            // Side margins mark auto with -123456 as width does, with flags 0x80 and 0x100
            // recording a percentage.
            if (type == 15) {
                t.marginLeft = -123456;
                t.flags &= ~0x80;
            } else if (isLength(type)) {
                t.marginLeft = CSSUtil.toPixels(d, t, zoom);
                t.flags = type == -4 ? t.flags | 0x80 : t.flags & ~0x80;
            }
            break;
        case 62: // margin-right
            if (type == 15) {
                t.marginRight = -123456;
                t.flags &= ~0x100;
            } else if (isLength(type)) {
                t.marginRight = CSSUtil.toPixels(d, t, zoom);
                t.flags = type == -4 ? t.flags | 0x100 : t.flags & ~0x100;
            }
            break;
        case 71: // outline-color
            // invert (90) is stored as null.
            if (type == -3) t.outlineColor = (Color) d.value;
            else if (type == 90) t.outlineColor = null;
            break;
        case 72: // outline-style; state bit 2 marks an outline
            // none (8) and hidden (92) turn the outline off and dotted (148) to outset (155) turn
            // it on; other keywords leave both the style and the bit as they were.
            if (type == 8 || type == 92) {
                t.outlineStyle = 0;
                t.state &= ~2;
            } else if (type >= 148 && type <= 155) {
                t.outlineStyle = type;
                t.state |= 2;
            }
            break;
        case 73: // outline-width
            // toWidth returns an int, and the cast to short keeps its low 16 bits.
            t.outlineWidth = (short) toWidth(d, t, zoom, t.outlineWidth);
            break;
        case 76: // padding-bottom
            // Padding takes any length kind, and keywords are ignored.
            if (isLength(type)) t.paddingBottom = CSSUtil.toPixels(d, t, zoom);
            break;
        case 77:
            if (isLength(type)) t.paddingLeft = CSSUtil.toPixels(d, t, zoom);
            break;
        case 78:
            if (isLength(type)) t.paddingRight = CSSUtil.toPixels(d, t, zoom);
            break;
        case 79:
            if (isLength(type)) t.paddingTop = CSSUtil.toPixels(d, t, zoom);
            break;
        case 81: // page-break-after
            // Field 1 holds page-break-after and field 0 holds page-break-before, each coded by
            // toPageBreak.
            t.setField(1, toPageBreak(type, t.getField(1)));
            break;
        case 82: // page-break-before
            t.setField(0, toPageBreak(type, t.getField(0)));
            break;
        case 84: // position
            // absolute (6), static (124), relative (125) and fixed (126) keep their keyword id.
            if (type == 6 || (type >= 124 && type <= 126)) t.position = type;
            break;
        case 89: // text-align
            // left, center, right and justify are coded 1 to 4; other keywords keep the old value.
            if (type == 10) t.textAlign = 1;
            else if (type == 11) t.textAlign = 2;
            else if (type == 12) t.textAlign = 3;
            else if (type == 123) t.textAlign = 4;
            break;
        case 90: // text-decoration
            // A String value is split on whitespace and each known word is ORed in, so "underline
            // overline" gives 5; the result replaces the old value even when no word is known.
            if (type == -15) {
                byte v = 0;
                StringTokenizer st = new StringTokenizer((String) d.value);
                while (st.hasMoreTokens())
                    v |= toDecoration(getKeywordId(Names.toLowerCase(st.nextToken())));
                t.textDecoration = v;
            } else if (type > 0) {
                // A single keyword replaces the value, and none, blink or any keyword toDecoration
                // does not know gives 0.
                t.textDecoration = toDecoration(type);
            }
            break;
        case 91: // text-indent
            if (isLength(type)) t.textIndent = CSSUtil.toPixels(d, t, zoom);
            break;
        case 96: // vertical-align
            // top (16), bottom (17) and baseline (140) to text-bottom (145) are stored as keyword
            // ids.
            if (type == 16 || type == 17 || (type >= 140 && type <= 145)) t.verticalAlign = type;
            break;
        case 97: // visibility; state bit 1
            // Bit 1 of state set means visible (91); hidden (92) and collapse (13) clear it.
            if (type == 91) t.state |= 1;
            else if (type == 92 || type == 13) t.state &= ~1;
            break;
        case 98: // white-space; state bit 4 keeps lines unbroken
            if (type == 136 || type == 137) t.state |= 4;
            else if (type == 22) t.state &= ~4;
            break;
        case 102: // z-index
            // auto (15) gives 0, and a number is truncated toward zero, so 2.7 gives 2 and -2.7
            // gives -2.
            if (type == 15) t.zIndex = 0;
            else if (type == -14 || type == -7) t.zIndex = (int) ((Float) d.value).floatValue();
            break;
        }
    }

    /**
     * Copies the value of property id from p into t.
     */
    private static void inherit(CSSAttribs t, int id, CSSAttribs p) {
        // Mirrors the cases of applyDecl: plain fields are copied, and packed bits or paired flags
        // are copied under the same masks, so the rest of t keeps its values.
        switch (id) {
        case 3: t.backgroundColor = p.backgroundColor; break;
        case 4: t.backgroundImage = p.backgroundImage; break;
        case 9: t.borderBottomColor = p.borderBottomColor; break;
        case 15: t.borderLeftColor = p.borderLeftColor; break;
        case 19: t.borderRightColor = p.borderRightColor; break;
        case 25: t.borderTopColor = p.borderTopColor; break;
        case 10: t.borderBottomStyle = p.borderBottomStyle; break;
        case 16: t.borderLeftStyle = p.borderLeftStyle; break;
        case 20: t.borderRightStyle = p.borderRightStyle; break;
        case 26: t.borderTopStyle = p.borderTopStyle; break;
        case 11: t.borderBottomWidth = p.borderBottomWidth; break;
        case 17: t.borderLeftWidth = p.borderLeftWidth; break;
        case 21: t.borderRightWidth = p.borderRightWidth; break;
        case 27: t.borderTopWidth = p.borderTopWidth; break;
        case 22:
            t.hSpacing = p.hSpacing;
            t.vSpacing = p.vSpacing;
            break;
        case 29: t.bottom = p.bottom; break;
        case 52: t.left = p.left; break;
        case 86: t.right = p.right; break;
        case 94: t.top = p.top; break;
        case 31: t.floating = (byte) ((t.floating & ~0xc) | (p.floating & 0xc)); break;
        case 41: t.floating = (byte) ((t.floating & ~3) | (p.floating & 3)); break;
        case 32: t.clip = p.clip; break;
        case 33: t.color = p.color; break;
        case 37: t.cursor = p.cursor; break;
        case 39: t.display = p.display; break;
        case 43: t.fontFamily = p.fontFamily; break;
        case 46: t.fontSize = p.fontSize; break;
        // Only the ITALIC bit comes from p and t keeps its BOLD bit; case 50 does the reverse.
        case 48: t.fontStyle = (t.fontStyle & ~Font.ITALIC) | (p.fontStyle & Font.ITALIC); break;
        case 50: t.fontStyle = (t.fontStyle & ~Font.BOLD) | (p.fontStyle & Font.BOLD); break;
        case 51:
            t.height = p.height;
            t.flags = (t.flags & ~8) | (p.flags & 8);
            break;
        case 100:
            t.width = p.width;
            t.flags = (t.flags & ~0x100000) | (p.flags & 0x100000);
            break;
        case 53: t.letterSpacing = p.letterSpacing; break;
        case 54:
            t.lineHeight = p.lineHeight;
            t.flags = (t.flags & ~0x200000) | (p.flags & 0x200000);
            break;
        case 58: t.listStyleType = p.listStyleType; break;
        case 60: t.marginBottom = p.marginBottom; break;
        case 63: t.marginTop = p.marginTop; break;
        case 61:
            t.marginLeft = p.marginLeft;
            t.flags = (t.flags & ~0x80) | (p.flags & 0x80);
            break;
        case 62:
            t.marginRight = p.marginRight;
            t.flags = (t.flags & ~0x100) | (p.flags & 0x100);
            break;
        case 71: t.outlineColor = p.outlineColor; break;
        case 72:
            t.outlineStyle = p.outlineStyle;
            t.state = (byte) ((t.state & ~2) | (p.state & 2));
            break;
        case 73: t.outlineWidth = p.outlineWidth; break;
        case 76: t.paddingBottom = p.paddingBottom; break;
        case 77: t.paddingLeft = p.paddingLeft; break;
        case 78: t.paddingRight = p.paddingRight; break;
        case 79: t.paddingTop = p.paddingTop; break;
        case 81: t.setField(1, p.getField(1)); break;
        case 82: t.setField(0, p.getField(0)); break;
        case 84: t.position = p.position; break;
        case 89: t.textAlign = p.textAlign; break;
        case 90: t.textDecoration = p.textDecoration; break;
        case 91: t.textIndent = p.textIndent; break;
        case 96: t.verticalAlign = p.verticalAlign; break;
        case 97: t.state = (byte) ((t.state & ~1) | (p.state & 1)); break;
        case 98: t.state = (byte) ((t.state & ~4) | (p.state & 4)); break;
        case 102: t.zIndex = p.zIndex; break;
        }
    }

    /**
     * True for the length and percentage types, and a bare number.
     */
    private static boolean isLength(int type) {
        // Covers kinds -4 to -14 except -13; the Color (-3), String (-15) and clip (-16) kinds
        // fall outside.
        return type <= -4 && type >= -14 && type != -13;
    }

    private static Color toColor(CSSDecl d, Color old) {
        // A Color value wins, transparent (9) gives null, and anything else keeps old.
        if (d.type == -3) return (Color) d.value;
        if (d.type == 9) return null; // transparent
        return old;
    }

    /**
     * none and hidden give 8, dotted to outset keep their id.
     */
    private static int toBorderStyle(CSSDecl d, int old) {
        // Both none and hidden return 8, so the callers' check against 8 treats them alike.
        if (d.type == 8 || d.type == 92) return 8;
        if (d.type >= 148 && d.type <= 155) return d.type;
        return old;
    }

    /**
     * thin, medium and thick are 1, 3 and 5 pixels.
     */
    private static int toWidth(CSSDecl d, CSSAttribs t, int zoom, int old) {
        // A percentage (-4) is excluded, so "thick" gives 5 while "50%" keeps old.
        switch (d.type) {
        case 19: return 1;
        case 20: return 3;
        case 21: return 5;
        }
        if (isLength(d.type) && d.type != -4) return CSSUtil.toPixels(d, t, zoom);
        return old;
    }

    private static int toOffset(CSSDecl d, CSSAttribs t, int zoom, int old) {
        // auto gives -123456, and any length kind, percentage included, goes to CSSUtil.toPixels.
        if (d.type == 15) return -123456;
        if (isLength(d.type)) return CSSUtil.toPixels(d, t, zoom);
        return old;
    }

    /**
     * auto 0, always 1, avoid 2, left 3, right 4.
     */
    private static int toPageBreak(int type, int old) {
        // Only these five keywords are coded; any other type keeps old.
        switch (type) {
        case 15: return 0;
        case 93: return 1;
        case 94: return 2;
        case 10: return 3;
        case 12: return 4;
        }
        return old;
    }

    /**
     * underline 1, line-through 2, overline 4.
     */
    private static byte toDecoration(int type) {
        // Any id other than these three, such as blink (130) or none (8), gives 0.
        switch (type) {
        case 127: return 1;
        case 129: return 2;
        case 128: return 4;
        }
        return 0;
    }
}

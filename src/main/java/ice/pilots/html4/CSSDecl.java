/*
 * Holds one parsed CSS declaration and turns its value back into CSS text, picking the format from
 * the type code; declarations form a singly linked list through next.
 */
package ice.pilots.html4;

import java.util.Vector;

/**
 * One CSS declaration: a property id and its value. A type above 0 is a keyword id (see
 * CSSLookup) with no value. A type of 0 or below tells what value holds: -1 string, -2 url,
 * -3 Color, -4 %, -5 em, -6 ex, -7 px, -8 in, -9 cm, -10 mm, -11 pt, -12 pc (all Float), -13
 * counter list (Vector of name String and Integer pairs), -14 number (Float), -15 identifier or
 * list (String), -16 clip (CSSRect); 0 is invalid. Declarations are chained through next in
 * source order.
 */
class CSSDecl {

    int id;
    int type;
    Object value;
    CSSDecl next;

    /**
     * Unit suffixes indexed by -type, so type -7 gives "px"; entries 0 to 3 are blank because
     * those types never reach the lookup.
     */
    private static final String[] units = {
        "", "", "", "", "%", "em", "ex", "px", "in", "cm", "mm", "pt", "pc"
    };

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    /**
     * The value as CSS text, e.g. "12px", "rgb(0,128,0)" or "bold".
     */
    public String toString() {
        if (type > 0) return CSSLookup.getKeywordName(type);
        switch (type) {
        case -2:
            return "url(" + value + ")";
        case -3:
            return CSSUtil.colorToRgbString(value);
        case -13:
            {
                StringBuffer b = new StringBuffer();
                Vector v = (Vector) value;
                // Walks name and number pairs two at a time, so a Vector of "a", 1, "b", 2 prints
                // "a 1 b 2".
                for (int i = 0; i < v.size(); i += 2) {
                    if (i > 0) b.append(' ');
                    b.append(v.elementAt(i)).append(' ').append(v.elementAt(i + 1));
                }
                return b.toString();
            }
        }
        if (type <= -4 && type >= -14) {
            float f = ((Float) value).floatValue();
            // Whole values drop the fraction: 12.0 with type -7 gives "12px", while 1.5 with type
            // -5 gives "1.5em".
            String n = (f == (int) f) ? String.valueOf((int) f) : String.valueOf(f);
            return type == -14 ? n : n + units[-type];
        }
        // Strings, identifiers, clip rectangles and any other type print through their own
        // toString.
        return String.valueOf(value);
    }
}

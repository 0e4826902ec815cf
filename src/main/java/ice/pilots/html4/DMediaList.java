/*
 * Holds the media of a style sheet or rule as a list of trimmed, lowercase, unique names.
 * setMediaText splits comma-separated text into this list through appendMedium. matches tests a
 * medium against it, and getMediaText joins it back with ", ".
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.stylesheets.MediaList;

/**
 * The media of a style sheet, @media or @import rule, kept in lower case.
 */
class DMediaList implements MediaList {

    /**
     * Strings only, each trimmed, lowercased and stored at most once.
     */
    private Vector media = new Vector();

    /**
     * An empty list and "all" match every medium.
     */
    boolean matches(String medium) {
        // For example, with "screen, print" stored, matches("PRINT") is true, while matches(null)
        // is false.
        if (media.size() == 0 || media.contains("all")) return true;
        return medium != null && media.contains(Names.toLowerCase(medium));
    }

    public String getMediaText() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < media.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(media.elementAt(i));
        }
        return b.toString();
    }

    /**
     * A comma-separated list, e.g. "screen, print".
     */
    public void setMediaText(String mediaText) {
        media.removeAllElements();
        int start = 0;
        // Using <= lets the text after the last comma become a piece, so "a," yields "a" and an
        // empty piece that appendMedium drops. A null text just empties the list.
        while (mediaText != null && start <= mediaText.length()) {
            int comma = mediaText.indexOf(',', start);
            if (comma < 0) comma = mediaText.length();
            appendMedium(mediaText.substring(start, comma));
            start = comma + 1;
        }
    }

    public int getLength() {
        return media.size();
    }

    public String item(int index) {
        return index >= 0 && index < media.size() ? (String) media.elementAt(index) : null;
    }

    public void deleteMedium(String oldMedium) {
        // The name is trimmed and lowercased as appendMedium stores it. A name not in the list
        // leaves the list as it is.
        media.removeElement(Names.toLowerCase(oldMedium.trim()));
    }

    public void appendMedium(String newMedium) {
        String m = Names.toLowerCase(newMedium.trim());
        // Blank pieces and names already present are skipped.
        if (m.length() > 0 && !media.contains(m)) media.addElement(m);
    }

    public String toString() {
        return getMediaText();
    }
}

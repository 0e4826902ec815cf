/*
 * Maps tag and attribute names to small integer ids and back. Tag ids are fixed, since the index
 * in tagNames is the id. Attribute ids start with the attrNames array and grow as getAttrId
 * registers new names in each namespace from one shared counter. A single shared instance holds
 * the tables, and getAttrId is synchronized because it writes them.
 */
package ice.pilots.html4;

import java.util.Hashtable;

/**
 * Id tables for tag and attribute names. Tag ids are the HTML 4.01 elements in alphabetical order
 * counted from 1; 92 is the text node. Attribute ids are the HTML 4.01 attribute index in
 * alphabetical order counted from 1, then the extra names the pilot looks up, then names
 * registered on first use. Names in namespace 2 (HTML) match in any case.
 */
final class Names {

    /**
     * Index 0 is empty so no tag gets id 0, and the array position is the id, so inserting a name
     * would shift every later id, including the numbers HtmlDOMFixer uses.
     */
    private static final String[] tagNames = {
        "",
        "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
        "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
        "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset",
        "font", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6",
        "head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex", "kbd",
        "label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript", "object",
        "ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script",
        "select", "small", "span", "strike", "strong", "style", "sub", "sup", "table", "tbody",
        "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt", "u", "ul",
        "var"
    };

    /**
     * The same scheme holds for attributes, and the extra names come after the HTML 4.01 ones, so
     * appending leaves earlier ids unchanged.
     */
    private static final String[] attrNames = {
        "",
        "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt", "archive", "axis",
        "background", "bgcolor", "border", "cellpadding", "cellspacing", "char", "charoff", "charset", "checked", "cite",
        "class", "classid", "clear", "code", "codebase", "codetype", "color", "cols", "colspan", "compact",
        "content", "coords", "data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face",
        "for", "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv", "id",
        "ismap", "label", "lang", "language", "link", "longdesc", "marginheight", "marginwidth", "maxlength", "media",
        "method", "multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object", "onblur", "onchange",
        "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove", "onmouseout",
        "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload", "profile", "prompt", "readonly", "rel",
        "rev", "rows", "rowspan", "rules", "scheme", "scope", "scrolling", "selected", "shape", "size",
        "span", "src", "standby", "start", "style", "summary", "tabindex", "target", "text", "title",
        "type", "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width",
        // names outside HTML 4.01 that the pilot reads, in alphabetical order
        "bottommargin", "event", "leftmargin", "point-size", "rightmargin", "topmargin"
    };

    /**
     * Namespace ids are indexes: 0 no namespace, 1 the xml prefix, 2 XHTML and HTML.
     */
    private Namespace[] namespaces = {
        new Namespace("", 0),
        new Namespace("http://www.w3.org/XML/1998/namespace", 1),
        new Namespace("http://www.w3.org/1999/xhtml", 2)
    };

    /**
     * Created once when the class loads; the constructor is private, so this is the only instance.
     */
    static Names instance = new Names();

    /**
     * Maps a lowercase tag name to its Integer id; filled in the constructor and only read after
     * that.
     */
    private Hashtable tagIds = new Hashtable();
    /**
     * The next id for a newly registered attribute name, shared by all namespaces, so an id names
     * exactly one name in one namespace.
     */
    private int nextAttrId = attrNames.length;

    private Names() {
        for (int i = 1; i < tagNames.length; i++)
            tagIds.put(tagNames[i], new Integer(i));
        // Only namespace 2 gets the fixed attribute names; in other namespaces the same names are
        // registered with new ids on first use.
        Namespace html = namespaces[2];
        for (int i = 1; i < attrNames.length; i++) {
            Integer id = new Integer(i);
            html.mapByName.put(attrNames[i], id);
            html.mapById.put(id, attrNames[i]);
        }
    }

    /**
     * Tag id of the name in buffer, or -1 when the namespace has no such tag. Only namespace 2
     * has tags.
     */
    int getTagId(int namespaceId, char[] buffer, int offset, int len) {
        if (namespaceId != 2)
            return -1;
        // Lowercasing into a new array leaves the caller's buffer untouched, and only ASCII
        // letters change, so "TBody" finds id 80.
        char[] lower = new char[len];
        for (int i = 0; i < len; i++) {
            char c = buffer[offset + i];
            if (c >= 'A' && c <= 'Z')
                c += 'a' - 'A';
            lower[i] = c;
        }
        Integer id = (Integer)tagIds.get(new String(lower));
        return id == null ? -1 : id.intValue();
    }

    /**
     * Lowercase name of the tag, "#text" for 92, null for an unknown id.
     */
    String getTagName(int tagId) {
        if (tagId == 92)
            return "#text";
        // Id 0 and ids above the last tag, other than 92, have no name.
        if (tagId > 0 && tagId < tagNames.length)
            return tagNames[tagId];
        return null;
    }

    int getNumTags() {
        return tagNames.length;
    }

    /**
     * Id of the attribute name, registered on first use; -1 only for an unknown namespace.
     */
    synchronized int getAttrId(int namespaceId, String name) {
        if (namespaceId < 0 || namespaceId >= namespaces.length)
            return -1;
        Namespace ns = namespaces[namespaceId];
        // HTML names match in any case, so "onClick" and "onclick" share an id, while other
        // namespaces are case sensitive.
        if (namespaceId == 2)
            name = toLowerCase(name);
        Integer id = (Integer)ns.mapByName.get(name);
        // An unknown name never fails: it takes the next free id, so the first new name gets
        // attrNames.length.
        if (id == null) {
            id = new Integer(nextAttrId++);
            ns.mapByName.put(name, id);
            ns.mapById.put(id, name);
        }
        return id.intValue();
    }

    /**
     * Name of the attribute id, lowercase in HTML; null for an unknown id.
     */
    String getAttrName(int attrId) {
        // Fixed ids are read straight from the array, and registered ones are searched for in
        // every namespace, which works because one counter hands out ids for all of them.
        if (attrId > 0 && attrId < attrNames.length)
            return attrNames[attrId];
        Integer id = new Integer(attrId);
        for (int i = 0; i < namespaces.length; i++) {
            String name = (String)namespaces[i].mapById.get(id);
            if (name != null)
                return name;
        }
        return null;
    }

    int getAttrNamespaceId(int attrId) {
        // Every fixed id belongs to HTML.
        if (attrId > 0 && attrId < attrNames.length)
            return 2;
        Integer id = new Integer(attrId);
        for (int i = 0; i < namespaces.length; i++) {
            if (namespaces[i].mapById.get(id) != null)
                return namespaces[i].id;
        }
        return -1;
    }

    /**
     * Namespace id of the URI, -1 when unknown.
     */
    int getNamespace(String uri) {
        // Exact string match on the URI; a null URI matches none and gives -1.
        for (int i = 0; i < namespaces.length; i++) {
            if (namespaces[i].name.equals(uri))
                return namespaces[i].id;
        }
        return -1;
    }

    /**
     * Lowercases ASCII letters only, so the result does not depend on the locale.
     */
    static String toLowerCase(String s) {
        // Copies only on finding the first uppercase ASCII letter, and a string without one comes
        // back as is, with no new object. E.g. "Color" becomes "color", and non-ASCII letters such
        // as "É" never change.
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                char[] chars = s.toCharArray();
                // Starts at i because every earlier character is already free of uppercase ASCII.
                for (int j = i; j < n; j++) {
                    c = chars[j];
                    if (c >= 'A' && c <= 'Z')
                        chars[j] = (char)(c + ('a' - 'A'));
                }
                return new String(chars);
            }
        }
        return s;
    }
}

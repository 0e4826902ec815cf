/*
 * Turns CSS text into DOM rule objects by acting as CSSLex's callback target: the lexer reports
 * at-rules, blocks, selectors and declarations in order, and this class keeps the state between
 * those calls. Simple selectors and combinators are assembled into selectors, and the selectors
 * into a group. A declaration block then makes one style rule per selector of the group, all
 * sharing one declaration object, and adds them at the block's end to the sheet or to the open
 * @media rule. Each declaration is parsed into a chain of CSSDecl entries and appended to the
 * shared declaration. An @import loads its sheet immediately, through a new builder.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;

/**
 * Builds the rules of a DStyleSheet, or the declarations of a style attribute, from the tokens
 * of CSSLex. Shorthand properties are expanded into their longhands.
 */
class CSSBuilder implements CSSLexCallback {

    private DStyleSheet sheet;
    /**
     * When this is null, parseValue keeps image URLs as they were written instead of resolving
     * them.
     */
    private URL base;

    /**
     * The @media rule whose block is open, or null at sheet level. blocks holds the enclosing
     * ones of each open block.
     */
    private DCSSRule container;
    private Vector blocks = new Vector();
    private DCSSRule pendingBlock;

    // The selector group being read
    private Vector group = new Vector();
    /**
     * This stays true from the first selector of a group until a block or an at-rule, so later
     * startSelector calls add to the group instead of clearing it.
     */
    private boolean inGroup;
    private Selector selector;
    private SimpleSelector simple;
    /**
     * The combinator links the next simple selector to the previous one; a space is the starting
     * value.
     */
    private char combinator;

    // The rules of the declaration block being read, and their shared declaration
    private Vector rules = new Vector();
    private DStyleDeclaration style;

    CSSBuilder() {
    }

    /**
     * Adds the rules read from in to s; base resolves @import.
     */
    void build(DStyleSheet s, Reader in, URL base) throws IOException {
        sheet = s;
        this.base = base;
        CSSLex lex = new CSSLex();
        lex.setLexCallback(this);
        lex.setReader(in);
        lex.parse();
    }

    void build(DStyleSheet s, URL url) throws IOException {
        // The URL is both the source and the base, so @import and url() values inside the sheet
        // resolve against the sheet's own location.
        build(s, new InputStreamReader(url.openStream()), url);
    }

    /**
     * The declarations of a style attribute.
     */
    DStyleDeclaration buildInline(String styleText, DElement owner) {
        if (DOM.instance == null) DOM.instance = new DOM();
        DStyleDeclaration decl = DOM.instance.createDStyleDeclaration(null, owner);
        // The declaration callbacks fill whatever style points to; clearing it afterwards makes
        // declarations outside a block be dropped.
        style = decl;
        CSSLex lex = new CSSLex();
        lex.setLexCallback(this);
        lex.parseInlineDeclaration(styleText);
        style = null;
        return decl;
    }

    // ............................................................ Callbacks ....

    public void startStylesheet() {
        container = null;
        blocks.removeAllElements();
        pendingBlock = null;
        inGroup = false;
        style = null;
    }

    public void endStylesheet() {
    }

    public void atRule(char[] buf, int off, int len) {
        // An at-rule ends any selector group and cancels an earlier @media that is still waiting
        // for its block.
        inGroup = false;
        pendingBlock = null;
        String text = new String(buf, off, len).trim();
        int i = 0;
        // The name is the leading run of letters and hyphens; for example, "media screen, print"
        // gives the name "media" and the rest "screen, print".
        while (i < text.length() && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '-'))
            i++;
        String name = Names.toLowerCase(text.substring(0, i));
        String rest = text.substring(i).trim();
        if (name.equals("media")) {
            // The rule is added at once, under the current container, and only then waits for its
            // block as pendingBlock.
            DCSSRule rule = new DCSSRule(CSSRule.MEDIA_RULE, sheet, container);
            rule.media.setMediaText(rest);
            rule.childRules = new DCSSRuleList();
            addRule(rule);
            pendingBlock = rule;
        } else if (name.equals("import") && rest.length() > 0) {
            // url(x) or a string, then the media
            String href;
            int end;
            if (Names.toLowerCase(rest).startsWith("url(")) {
                // For example, "url(a.css) print" gives end 10, href "a.css" and media "print". A
                // missing ')' makes indexOf return -1, so end is 0 and the rule is ignored.
                end = rest.indexOf(')') + 1;
                if (end == 0) return;
                char[] c = rest.toCharArray();
                href = CSSUtil.parseURL(c, 0, end).trim();
            } else {
                char q = rest.charAt(0);
                // The first character is taken as the quote; "\"a.css\" screen" gives end 7, href
                // "a.css" and media "screen".
                end = rest.indexOf(q, 1) + 1;
                if (end == 0) return;
                href = rest.substring(1, end - 1);
            }
            try {
                // A relative href with a null base throws MalformedURLException, which is an
                // IOException, so no rule is added.
                URL url = new URL(base, href);
                if (DOM.instance == null) DOM.instance = new DOM();
                DCSSRule rule = new DCSSRule(CSSRule.IMPORT_RULE, sheet, container);
                rule.importedSheet = DOM.instance.createDStyleSheet(sheet.namespaceId, null,
                        url.toExternalForm(), null);
                String media = rest.substring(end).trim();
                if (media.length() > 0) rule.importedSheet.media.setMediaText(media);
                addRule(rule);
                // The import is read now, with a fresh builder, so this builder's group, block and
                // container state is left untouched.
                new CSSBuilder().build(rule.importedSheet, url);
            } catch (IOException e) {
                // an unreadable sheet stays empty
            }
        }
    }

    /**
     * An @media block takes the rules up to its end; any other block keeps the enclosing one.
     */
    public void startBlock() {
        // The container is pushed even for blocks other than @media, so that every endBlock pops
        // exactly one entry.
        blocks.addElement(container);
        if (pendingBlock != null) container = pendingBlock;
        pendingBlock = null;
        inGroup = false;
    }

    public void endBlock() {
        // An endBlock with nothing on the stack keeps the current container.
        if (blocks.size() > 0) {
            container = (DCSSRule) blocks.lastElement();
            blocks.removeElementAt(blocks.size() - 1);
        }
        inGroup = false;
    }

    public void startSelector() {
        // Only the first selector of a group clears the selectors left from the previous group.
        if (!inGroup) group.removeAllElements();
        inGroup = true;
        selector = new Selector();
        simple = null;
        combinator = ' ';
    }

    public void endSelector() {
        commitSimple();
        // Specificity is computed after the last simple selector is committed, and an empty
        // selector is dropped.
        if (selector != null && selector.simples.size() > 0) {
            selector.computeSpecificity();
            group.addElement(selector);
        }
        selector = null;
    }

    public void typeSelector(char[] buf, int off, int len, int prefixLen) {
        commitSimple();
        int code = 0;
        // The first prefixLen characters are left out of the name lookup. A lone "*" keeps code 0,
        // the same code that current() uses for a selector with no type.
        if (len - prefixLen != 1 || buf[off + prefixLen] != '*')
            code = Names.instance.getTagId(sheet.namespaceId, buf, off + prefixLen, len - prefixLen);
        simple = new SimpleSelector(code);
    }

    public void classSelector(char[] buf, int off, int len) {
        // A class is stored as an attribute selector on attribute id 21 with match type 1, the
        // [a~=v] kind.
        current().addAttribute(new AttributeSelector(21, new String(buf, off, len), 1));
    }

    public void idSelector(char[] buf, int off, int len) {
        current().setId(new String(buf, off, len));
    }

    public void pseudoSelector(char[] buf, int off, int len) {
        current().addPseudoClass(new String(buf, off, len));
    }

    /**
     * [a], [a=v], [a~=v] and [a|=v] are match types 0 (no value), 0, 1 and 2.
     */
    public void attributeSelector(char[] buf, int off, int len) {
        String text = new String(buf, off, len);
        // For example, "lang|=\"en\"" splits at 5 into name "lang|" and value "\"en\"", then
        // becomes type 2, name "lang" and value "en". "a" alone keeps type 0 and a null value.
        int eq = text.indexOf('=');
        int matchType = 0;
        String name = text, value = null;
        if (eq >= 0) {
            name = text.substring(0, eq);
            value = text.substring(eq + 1).trim();
            if (name.endsWith("~")) matchType = 1;
            else if (name.endsWith("|")) matchType = 2;
            if (matchType != 0) name = name.substring(0, name.length() - 1);
            // Quotes are removed by cutting off the first and last characters.
            if (value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\''))
                value = value.substring(1, value.length() - 1);
        }
        int id = Names.instance.getAttrId(sheet.namespaceId, Names.toLowerCase(name.trim()));
        current().addAttribute(new AttributeSelector(id, value, matchType));
    }

    public void selectorCombinator(char c) {
        // The previous simple selector is committed first, so the combinator sits between it and
        // the next one.
        commitSimple();
        combinator = c;
    }

    /**
     * Makes one rule for each selector of the group, all sharing one declaration.
     */
    public void startDeclBlock() {
        rules.removeAllElements();
        style = null;
        // With no selectors, style stays null and every declaration of this block is dropped.
        if (group.size() == 0) return;
        if (DOM.instance == null) DOM.instance = new DOM();
        for (int i = 0; i < group.size(); i++) {
            DCSSRule rule = new DCSSRule(CSSRule.STYLE_RULE, sheet, container);
            rule.selector = (Selector) group.elementAt(i);
            // A single declaration is created, with the first rule as its parent rule, and the
            // other rules share it.
            if (style == null) style = DOM.instance.createDStyleDeclaration(rule, null);
            rule.style = style;
            rules.addElement(rule);
        }
    }

    public void endDeclBlock() {
        // The rules join the sheet or the @media rule only after their declarations are read, in
        // the order of the group.
        for (int i = 0; i < rules.size(); i++)
            addRule((DCSSRule) rules.elementAt(i));
        rules.removeAllElements();
        group.removeAllElements();
        inGroup = false;
        style = null;
    }

    public void declaration(char[] buf, int nameOff, int nameLen, int valOff, int valLen) {
        if (style == null) return;
        String name = Names.toLowerCase(new String(buf, nameOff, nameLen));
        // Not trimmed: CSSLex already has, and a quoted value such as content "Q: " keeps its spaces
        String value = new String(buf, valOff, valLen);
        // "!important" is removed by looking at the last '!': "red ! important" becomes "red". The
        // importance itself is not kept.
        int bang = value.lastIndexOf('!');
        if (bang >= 0 && Names.toLowerCase(value.substring(bang + 1).trim()).equals("important"))
            value = value.substring(0, bang).trim();
        if (value.length() == 0) return;
        int id = CSSLookup.getPropertyId(name);
        // Unknown properties and empty values add nothing.
        if (id == 0) return;
        // Each call walks to the end of the chain, so declarations keep their source order and
        // later ones come after earlier ones.
        CSSDecl last = style.firstDecl;
        while (last != null && last.next != null) last = last.next;
        CSSDecl first = parseProperty(id, value);
        // An invalid value gives a null chain, and appending null leaves the declaration as it
        // was.
        if (last == null) style.firstDecl = first;
        else last.next = first;
    }

    // .............................................................. Helpers ....

    private SimpleSelector current() {
        // A class, id, pseudo-class or attribute with no type before it gets an untyped simple
        // selector.
        if (simple == null) simple = new SimpleSelector(0);
        return simple;
    }

    /**
     * A simple selector joins its Selector once complete, so that its pseudo-class flags are
     * counted.
     */
    private void commitSimple() {
        if (simple == null || selector == null) return;
        // The first simple selector has no combinator; every later one takes the pending
        // combinator.
        if (selector.simples.size() == 0) selector.add(simple);
        else selector.add(combinator, simple);
        simple = null;
    }

    private void addRule(DCSSRule rule) {
        if (container != null) container.childRules.add(rule);
        else sheet.addRule(rule);
    }

    // Longhand ids of the shorthands, in the order top, right, bottom, left
    private static final int[] margins = { 63, 62, 60, 61 };
    /**
     * Indexed 0 to 3 for top, right, bottom and left, both by sides and by border's side argument.
     */
    private static final int[] paddings = { 79, 78, 76, 77 };
    private static final int[] borderWidths = { 27, 21, 11, 17 };
    private static final int[] borderStyles = { 26, 20, 10, 16 };
    private static final int[] borderColors = { 25, 19, 9, 15 };

    /**
     * The chain of declarations that a property and its value give: one, several for a
     * shorthand, or null when the value is not valid.
     */
    private CSSDecl parseProperty(int id, String value) {
        String[] tokens = split(value);
        if (tokens.length == 0) return null;
        // inherit counts only when it is the whole value, as a single word.
        boolean inherit = tokens.length == 1 && Names.toLowerCase(value).equals("inherit");
        switch (id) {
        case 59: // margin
            return inherit ? inherit(margins) : sides(margins, tokens);
        case 75: // padding
            return inherit ? inherit(paddings) : sides(paddings, tokens);
        case 28: // border-width
            return inherit ? inherit(borderWidths) : sides(borderWidths, tokens);
        case 23: // border-style
            return inherit ? inherit(borderStyles) : sides(borderStyles, tokens);
        case 13: // border-color
            return inherit ? inherit(borderColors) : sides(borderColors, tokens);
        case 7: // border
            // border covers all four sides starting at top; the border-top, border-right,
            // border-bottom and border-left properties cover one side each.
            return inherit ? border(tokens, 0, 4, true) : border(tokens, 0, 4, false);
        case 24: // border-top
            return border(tokens, 0, 1, inherit);
        case 18: // border-right
            return border(tokens, 1, 1, inherit);
        case 8: // border-bottom
            return border(tokens, 2, 1, inherit);
        case 14: // border-left
            return border(tokens, 3, 1, inherit);
        case 70: // outline
            // The ids in each inherit list are the ones the matching shorthand method fills, in
            // the same order as its chain.
            return inherit ? inherit(new int[] { 73, 72, 71 }) : outline(tokens);
        case 1: // background
            return inherit ? inherit(new int[] { 3, 4 }) : background(tokens);
        case 42: // font
            return inherit ? inherit(new int[] { 48, 49, 50, 46, 54, 43 }) : font(tokens, value);
        case 55: // list-style
            return inherit ? inherit(new int[] { 58, 57, 56 }) : listStyle(tokens);
        }
        // Every other property is a longhand and takes a single value.
        return parseValue(id, value);
    }

    /**
     * One longhand value. Keywords give their id; the rest is read by the kind of property.
     */
    private CSSDecl parseValue(int id, String value) {
        String lower = Names.toLowerCase(value);
        // Any value with a keyword id above 0 is stored as that keyword; every other kind of value
        // gets its own negative type.
        int kw = CSSLookup.getKeywordId(lower);
        char[] c = value.toCharArray();
        switch (id) {
        case 34: // content
            if (kw > 0) return new CSSDecl(id, kw, null);
            return new CSSDecl(id, -1, value);
        case 35: // counter-increment
        case 36: // counter-reset
            {
                if (kw > 0) return new CSSDecl(id, kw, null);
                String[] t = split(value);
                Vector v = new Vector();
                // Names and counts alternate in the vector. A name followed by a number takes that
                // number; otherwise it takes 1 for counter-increment and 0 for counter-reset. For
                // example, "chapter section 2" for counter-reset gives chapter 0 and section 2.
                for (int i = 0; i < t.length; i++) {
                    int n = id == 35 ? 1 : 0;
                    if (i + 1 < t.length) {
                        try {
                            n = Integer.parseInt(t[i + 1]);
                            v.addElement(t[i++]);
                            v.addElement(new Integer(n));
                            continue;
                        } catch (NumberFormatException e) {
                        }
                    }
                    v.addElement(t[i]);
                    v.addElement(new Integer(n));
                }
                return new CSSDecl(id, -13, v);
            }
        case 32: // clip
            {
                // Keyword 1 is the only keyword accepted; all other text goes to parseClip, and
                // the value is invalid if parseClip leaves the type at 0.
                if (kw == 1) return new CSSDecl(id, kw, null);
                CSSDecl d = new CSSDecl(id, 0, null);
                CSSUtil.parseClip(d, value);
                return d.type == 0 ? null : d;
            }
        case 43: // font-family
            // Apart from keyword 1, the whole family list is kept as raw text, named keywords
            // included.
            if (kw == 1) return new CSSDecl(id, kw, null);
            return new CSSDecl(id, -15, value);
        case 22: // border-spacing
        case 90: // text-decoration
            if (kw > 0) return new CSSDecl(id, kw, null);
            return new CSSDecl(id, -15, value);
        case 3: // colors
        case 9:
        case 15:
        case 19:
        case 25:
        case 33:
        case 71:
            {
                if (kw > 0) return new CSSDecl(id, kw, null);
                // Any other text must parse as a colour, or the declaration is invalid.
                Color color = CSSUtil.parseColor(c, 0, c.length);
                return color == null ? null : new CSSDecl(id, -3, color);
            }
        case 4: // background-image
        case 56: // list-style-image
            if (kw > 0) return new CSSDecl(id, kw, null);
            {
                // Any other non-keyword value is invalid.
                if (!lower.startsWith("url(")) return null;
                // resolved against the sheet, as the document would read it against itself
                String url = CSSUtil.parseURL(c, 0, c.length).trim();
                try {
                    // A URL that cannot be resolved is kept as it was written.
                    if (base != null) url = new URL(base, url).toExternalForm();
                } catch (IOException e) {
                }
                return new CSSDecl(id, -2, url);
            }
        }
        if (kw > 0) return new CSSDecl(id, kw, null);
        char c0 = c[0];
        // Only text that starts like a number is tried as a length; any other word is invalid.
        if ((c0 >= '0' && c0 <= '9') || c0 == '.' || c0 == '-' || c0 == '+') {
            CSSDecl d = new CSSDecl(id, 0, null);
            CSSUtil.parseLength(d, c, 0, c.length);
            // The value is invalid when parseLength sets no type or no value.
            if (d.type == 0 || d.value == null) return null;
            // A bare number
            if (d.type == -7 && Character.isDigit(c[c.length - 1])) d.type = -14;
            return d;
        }
        return null;
    }

    /**
     * The value of each of ids is inherit.
     */
    private CSSDecl inherit(int[] ids) {
        CSSDecl first = null, last = null;
        // The chain keeps the order of ids, and each entry gets type 1.
        for (int i = 0; i < ids.length; i++) {
            CSSDecl d = new CSSDecl(ids[i], 1, null);
            if (first == null) first = d;
            else last.next = d;
            last = d;
        }
        return first;
    }

    /**
     * One to four values for top, right, bottom and left, as in margin.
     */
    private CSSDecl sides(int[] ids, String[] t) {
        // More than four values makes the shorthand invalid.
        if (t.length > 4) return null;
        String[] v = new String[4];
        v[0] = t[0];
        // As in margin: "1px 2px" gives top 1, right 2, bottom 1 and left 2; "1px 2px 3px" makes
        // left copy right, so left is 2px.
        v[1] = t.length > 1 ? t[1] : v[0];
        v[2] = t.length > 2 ? t[2] : v[0];
        v[3] = t.length > 3 ? t[3] : v[1];
        CSSDecl first = null, last = null;
        for (int i = 0; i < 4; i++) {
            CSSDecl d = parseValue(ids[i], v[i]);
            // A single invalid value voids the whole shorthand, so no side is set.
            if (d == null) return null;
            if (first == null) first = d;
            else last.next = d;
            last = d;
        }
        return first;
    }

    /**
     * Width, style and color in any order, for count sides from side on. A missing width is
     * medium and a missing style none.
     */
    private CSSDecl border(String[] t, int side, int count, boolean inherit) {
        String width = "medium", style = "none", color = null;
        if (inherit) width = style = color = "inherit";
        else for (int i = 0; i < t.length; i++) {
            String s = Names.toLowerCase(t[i]);
            int kw = CSSLookup.getKeywordId(s);
            // Tokens are sorted by kind. Keywords 8 and 92 and the 148 to 155 range that CSSBox
            // paints are styles. Keywords 19 to 21, or any non-keyword that parses as a top border
            // width, are widths. Everything else is the colour. A later token of the same kind
            // replaces an earlier one.
            if (kw == 8 || kw == 92 || (kw >= 148 && kw <= 155)) style = s;
            else if ((kw >= 19 && kw <= 21) || (kw == 0 && parseValue(27, t[i]) != null)) width = t[i];
            else color = t[i];
        }
        CSSDecl first = null, last = null;
        // For example, border-right gives side 1 and count 1, so only the right-side ids are used.
        for (int i = side; i < side + count; i++) {
            CSSDecl w = parseValue(borderWidths[i], width);
            CSSDecl s = parseValue(borderStyles[i], style);
            if (w == null || s == null) return null;
            w.next = s;
            if (color != null) {
                // A colour entry is added only when a colour token was given.
                s.next = parseValue(borderColors[i], color);
                if (s.next == null) return null;
            }
            if (first == null) first = w;
            else last.next = w;
            // last tracks the end of each side's chain of two or three entries, so the next side
            // links after it.
            last = s.next != null ? s.next : s;
        }
        return first;
    }

    private CSSDecl outline(String[] t) {
        String width = "medium", style = "none", color = null;
        for (int i = 0; i < t.length; i++) {
            String s = Names.toLowerCase(t[i]);
            int kw = CSSLookup.getKeywordId(s);
            // Tokens are sorted by kind with the same rules as in border, but the results go to
            // the single set of outline ids.
            if (kw == 8 || kw == 92 || (kw >= 148 && kw <= 155)) style = s;
            else if ((kw >= 19 && kw <= 21) || (kw == 0 && parseValue(73, t[i]) != null)) width = t[i];
            else color = t[i];
        }
        CSSDecl w = parseValue(73, width);
        CSSDecl s = parseValue(72, style);
        if (w == null || s == null) return null;
        w.next = s;
        if (color != null) {
            s.next = parseValue(71, color);
            if (s.next == null) return null;
        }
        return w;
    }

    /**
     * The color and the image; repeat, attachment and position are read over.
     */
    private CSSDecl background(String[] t) {
        // The starting values, keywords 9 and 8, stand unless a token replaces them.
        CSSDecl color = new CSSDecl(3, 9, null);
        CSSDecl image = new CSSDecl(4, 8, null);
        for (int i = 0; i < t.length; i++) {
            String s = Names.toLowerCase(t[i]);
            int kw = CSSLookup.getKeywordId(s);
            // url() text or keyword 8 sets the image. A non-keyword or keyword 9 sets the colour.
            // Other keywords, such as repeat or position words, are skipped.
            if (s.startsWith("url(") || kw == 8) {
                image = parseValue(4, t[i]);
            } else if (kw == 0 || kw == 9) {
                CSSDecl d = parseValue(3, t[i]);
                if (d != null) color = d;
            }
        }
        if (image == null) return null;
        color.next = image;
        return color;
    }

    /**
     * [style || variant || weight] size[/line-height] family; a system font name is read over.
     */
    private CSSDecl font(String[] t, String value) {
        CSSDecl style = new CSSDecl(48, 22, null);
        CSSDecl variant = new CSSDecl(49, 22, null);
        CSSDecl weight = new CSSDecl(50, 22, null);
        CSSDecl lineHeight = new CSSDecl(54, 22, null);
        CSSDecl size = null;
        int i = 0;
        // Tokens before the size are read as style, variant or weight; keyword 22 is skipped, and
        // keywords 58 to 63 void the value. Weight is keywords 85 to 87 or a three-character "N00"
        // token such as "700". The first token that is none of these is taken as
        // size[/line-height].
        for (; i < t.length && size == null; i++) {
            String s = Names.toLowerCase(t[i]);
            int kw = CSSLookup.getKeywordId(s);
            if (kw == 82 || kw == 83) style = new CSSDecl(48, kw, null);
            else if (kw == 84) variant = new CSSDecl(49, kw, null);
            else if (kw == 85 || kw == 86 || kw == 87
                    || (s.length() == 3 && s.endsWith("00") && Character.isDigit(s.charAt(0))))
                weight = parseValue(50, s);
            else if (kw == 22) continue;
            else if (kw >= 58 && kw <= 63) return null;
            else {
                int slash = s.indexOf('/');
                size = parseValue(46, slash >= 0 ? s.substring(0, slash) : s);
                if (size == null) return null;
                if (slash >= 0) {
                    lineHeight = parseValue(54, s.substring(slash + 1));
                    if (lineHeight == null) return null;
                }
            }
        }
        // Without a size the font value is invalid.
        if (size == null) return null;
        style.next = variant;
        variant.next = weight;
        weight.next = size;
        size.next = lineHeight;
        // For example, "bold 12px/14px Arial, sans-serif" stops with i at 2, and the family
        // becomes "Arial, sans-serif". With no tokens left, no family is added.
        if (i < t.length) {
            // the family is the rest of the value
            int at = 0;
            // Each token already read is found in order in the original text, so at ends just past
            // the last of them.
            for (int j = 0; j < i; j++) at = value.indexOf(t[j], at) + t[j].length();
            lineHeight.next = new CSSDecl(43, -15, value.substring(at).trim());
        }
        return style;
    }

    private CSSDecl listStyle(String[] t) {
        // The defaults, keywords 97, 89 and 8, stand unless a token replaces them.
        CSSDecl type = new CSSDecl(58, 97, null);
        CSSDecl position = new CSSDecl(57, 89, null);
        CSSDecl image = new CSSDecl(56, 8, null);
        for (int i = 0; i < t.length; i++) {
            String s = Names.toLowerCase(t[i]);
            int kw = CSSLookup.getKeywordId(s);
            // Keywords 88 and 89 set the position, url() text sets the image, and any other
            // keyword sets the type; a later token replaces an earlier one.
            if (kw == 88 || kw == 89) position = new CSSDecl(57, kw, null);
            else if (s.startsWith("url(")) image = parseValue(56, t[i]);
            else if (kw > 0) type = new CSSDecl(58, kw, null);
        }
        if (image == null) return null;
        type.next = position;
        position.next = image;
        return type;
    }

    /**
     * Splits a value at whitespace outside parentheses and quotes.
     */
    private static String[] split(String value) {
        Vector v = new Vector();
        int depth = 0, start = -1;
        char quote = 0;
        // The loop runs one step past the end, with a space as sentinel, so the last token is
        // flushed inside the loop.
        for (int i = 0; i <= value.length(); i++) {
            char ch = i < value.length() ? value.charAt(i) : ' ';
            // Inside quotes, whitespace and parentheses are kept as text. For example, "url(a
            // b.png) \"x y\" red" splits into three tokens.
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (depth <= 0 && (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f')) {
                if (start >= 0) v.addElement(value.substring(start, i));
                start = -1;
                continue;
            }
            if (start < 0) start = i;
        }
        if (start >= 0 && start < value.length()) v.addElement(value.substring(start));
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }
}

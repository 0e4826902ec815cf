/*
 * Defines the events that CSSLex reports while it scans a stylesheet, so a receiver can build
 * rules without the lexer knowing what it builds. Start and end calls come in matched pairs for
 * the sheet, at-rule blocks, selectors and declaration blocks. The tokens of one selector or one
 * declaration block are reported between the calls of their pair.
 */
package ice.pilots.html4;

/**
 * Receiver of the tokens CSSLex finds. Names and values come as (buffer, offset, length) ranges
 * that are valid only during the call.
 */
interface CSSLexCallback {

    public void startStylesheet();

    public void endStylesheet();

    /**
     * The text after '@' up to the ';' or '{' that ends it, e.g. "media screen ".
     */
    public void atRule(char[] buf, int off, int len);

    /**
     * Opens the block of the last at-rule.
     */
    public void startBlock();

    public void endBlock();

    /**
     * Each ','-separated selector of a group has its own start and end.
     */
    public void startSelector();

    public void endSelector();

    /**
     * prefixLen is the length of a "prefix|" before the local name, or 0.
     */
    public void typeSelector(char[] buf, int off, int len, int prefixLen);

    public void classSelector(char[] buf, int off, int len);

    public void idSelector(char[] buf, int off, int len);

    public void pseudoSelector(char[] buf, int off, int len);

    /**
     * The raw text between '[' and ']'.
     */
    public void attributeSelector(char[] buf, int off, int len);

    /**
     * One of ' ' (descendant), '+' or '>'.
     */
    public void selectorCombinator(char combinator);

    public void startDeclBlock();

    public void endDeclBlock();

    /**
     * The name and the value are two ranges in the same buf, each with its own offset and length.
     */
    public void declaration(char[] buf, int nameOff, int nameLen, int valOff, int valLen);
}

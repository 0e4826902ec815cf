/*
 * Turns CSS text into a stream of callback events. parse reads the whole input into one char
 * array, then walks it with a single cursor pos and the last-read char ch, which every helper
 * shares and moves forward. On each step parse skips whitespace and comments, hands at-rules to
 * parseAtRule, or runs parseSelectors and then a loop of parseDeclaration calls for the following
 * '{...}' block. parseInlineDeclaration runs only that declaration loop over style attribute text.
 * Names and values are reported as offset and length into the shared buffer, so setLexCallback
 * must be called before either parse method.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

class CSSLex {

    private Reader reader;
    private InputStream inputStream;
    /**
     * Holds the whole input. pos is the read cursor and end its exclusive limit. After most
     * helpers return, ch is buffer[pos], but skipString leaves ch stale, so its callers reload it.
     */
    private char buffer[];
    private int pos, end;
    private char ch;
    private int blockDepth;
    private CSSLexCallback callback;
    /**
     * Entry 0 holds the kind of the quote that opened the string in skipString: true for a double
     * quote, false for a single quote.
     */
    private boolean quoteStack[] = new boolean[32];

    public CSSLex(){
    }

    public void setLexCallback(CSSLexCallback callback){
        this.callback = callback;
    }

    void setReader(Reader reader){
        this.reader = reader;
    }

    /**
     * Parses a brace-free declaration list such as a style attribute. The loop stops at the first
     * false from parseDeclaration, which means a '}' or the end of the text, so any text after a
     * '}' is ignored.
     */
    public void parseInlineDeclaration(String styleText){
        buffer = styleText.toCharArray();
        blockDepth = pos = 0;
        end = buffer.length;
        while(parseDeclaration()) continue;
        buffer = null; // no need; gc
    }

    public void parse() throws IOException {
        int lastPos;
        // readInput leaves pos at the input length, so pos and blockDepth are reset before
        // scanning.
        readInput();
        if(buffer == null) return;
        callback.startStylesheet();
        blockDepth = lastPos = pos = 0;
        end = buffer.length;
        while(pos < end){
            ch = buffer[pos];
            if(ch == ' ' ||
               ch == '\t' ||
               ch == '\r' ||
               ch == '\n' ||
               ch == '\f'){
                skipWhitespace();
            }
            else if(ch == '/' && buffer[pos + 1] == '*'){
                skipComment();
            }
            else if(ch == '@'){
                parseAtRule();
            }
            else if(ch == '}'){
                if(blockDepth > 0){
                    --blockDepth;
                    callback.endBlock();
                }
                ++pos;
            }
            else if(ch == '<' && buffer[pos + 1] == '!'){
                pos += 4;
            }
            else if(ch == '-' && buffer[pos + 1] == '-'){
                pos += 3;
            }
            else{
                // When parseSelectors stops on '{', the block is bracketed by startDeclBlock and
                // endDeclBlock. The ++pos after the loop steps over the '}' that made
                // parseDeclaration return false. If the selectors run to the end of the buffer
                // without a '{', no block events are sent.
                parseSelectors();
                if(ch == '{'){
                    callback.startDeclBlock();
                    ++pos;
                    while(parseDeclaration()) continue;
                    callback.endDeclBlock();
                    ++pos;
                }
            }
            // check that we're not broken
            if(lastPos == pos) ++pos;
            lastPos = pos;
        }
        callback.endStylesheet();
    }

    private final void skipComment(){
        final char buf[] = buffer;
        while(pos < end){
            ch = buf[pos];
            if(ch == '*' && pos + 1 < end && buf[pos + 1] == '/'){
                pos += 2;
                if(pos < end){
                    ch = buf[pos];
                }
                return;
            }
            ++pos;
        }
    }

    /**
     * Leaves ch on the first non-whitespace char. At the end of the buffer, ch keeps the last
     * whitespace char read.
     */
    private final void skipWhitespace(){
        final char buf[] = buffer;
        while(pos < end){
            ch = buf[pos];
            if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f'){
                ++pos;
            }
            else break;
        }
    }

    private final void parseAtRule(){
        final char buf[] = buffer;
        int start = pos;
        while(pos < end){
            ch = buf[pos];
            if(ch == ';' || ch == '{') break;
            if(ch == '\'' || ch == '\"') skipString();
            else ++pos;
        }
        callback.atRule(buffer, start + 1, pos-start-1);
        // Only @media holds rules; the declarations of any other block (@page, @font-face) are
        // skipped.
        if(ch == '{' && !Names.toLowerCase(new String(buf, start + 1, pos - start - 1).trim()).startsWith("media")){
            // Skips to the first '}' found outside quotes, and 137 steps past it, so no block
            // events are sent.
            while(pos < end && buf[pos] != '}'){
                if(buf[pos] == '\'' || buf[pos] == '"') skipString();
                else ++pos;
            }
            ++pos;
            return;
        }
        // Only @media opens a block, so parse's '}' branch later emits the matching endBlock.
        if(ch == '{'){
            ++blockDepth;
            callback.startBlock();
        }
        ++pos; // TODO: end atrule here?
    }

    /**
     * Reads a comma-separated selector list and brackets each group with startSelector and
     * endSelector. Between simple selectors it reports '+', '>' or ' ' as the combinator. It
     * returns with ch on the '{' that starts the declaration block, or at the end of the buffer.
     */
    private final void parseSelectors(){
        final char buf[] = buffer;
        callback.startSelector();
        while(pos < buffer.length - 1){
            parseSimpleSelector();
            skipWhitespace();
            if(ch == '/' && buf[pos + 1] == '*'){
                skipComment();
                skipWhitespace();
            }
            if(ch == '{'){ 
                break;
            }
            else if(ch == '+' || ch == '>'){
                callback.selectorCombinator(ch);
                ++pos;
                skipWhitespace();
                if(ch == '/' && buf[pos + 1] == '*'){
                    skipComment();
                    skipWhitespace();
                }
            }
            else if(ch == ','){
                callback.endSelector();
                ++pos;
                callback.startSelector();
                skipWhitespace();
                if(ch == '/' && buf[pos + 1] == '*'){
                    skipComment();
                    skipWhitespace();
                }
            }
            else{
                // Anything else left after skipping whitespace means a descendant combinator. For
                // "div p", "div" stops at the space, skipWhitespace lands on 'p', and ' ' is
                // reported.
                callback.selectorCombinator(' ');
            }
        }
        callback.endSelector();
    }

    /**
     * The first loop reads the type or universal part of a compound selector. Whitespace, '+',
     * '>', ',' or '{' end the whole compound (done). '.', '#', '[' or ':' hand over to the suffix
     * loop, where each branch reports one class, id, pseudo-class or attribute. For "a.x#y" this
     * gives typeSelector "a" (0,1), classSelector "x" (2,1) and idSelector "y" (4,1).
     */
    private final void parseSimpleSelector(){
        final char buf[] = buffer;
        int t = pos;
        int prefixLen = 0;
        boolean done = false;
        while(pos < end){
            ch = buf[pos];
            if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f'){
                done = true;
                break;
            }
            else if(ch == '+' || ch == '>'){
                done = true;
                break;
            }
            else if(ch == ','){
                done = true;
                break;
            }
            else if(ch == '{'){
                done = true;
                break;
            }
            else if(ch == '.' || ch == '#' || ch == '[' || ch == ':'){
                break;
            }
            else{
                // prefixLen is the length up to and including the last '|' in the name, or 0 if there
                // is none. For example, "svg|rect" gives 4, letting the callback split the prefix
                // from the local name.
                if(ch == '|') prefixLen = pos - t + 1;
                ++pos;
            }
        }
        // A compound that starts with '.', '#', '[' or ':' has no type part, so no typeSelector is
        // sent.
        if(t < pos) callback.typeSelector(buffer, t, pos-t, prefixLen);
        if(done) return;
        while(pos < end){
            if(ch == '/' && buf[pos + 1] == '*'){
                skipComment();
            }
            if(ch == '{' || ch == ','){
                // end of this simple selector
                return;
            }
            else if(ch == '.'){
                ++pos;
                t = pos;
                while(pos < end){
                    ch = buf[pos];
                    if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f'){
                        break;
                    }
                    else if(ch == '+' || ch == '>' || ch == '.' || ch == '#' || ch == '[' || ch == '/' || ch == '{' || ch == ',' || ch == ':'){
                        break;
                    }
                    else{
                        ++pos;
                    }
                }
                if(pos > t) callback.classSelector(buffer, t, pos-t);
            }
            else if(ch == '#'){
                ++pos;
                t = pos;
                while(pos < end){
                    ch = buf[pos];
                    if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f'){
                        break;
                    }
                    else if(ch == '+' || ch == '>' || ch == '.' || ch == '#' || ch == '[' || ch == '/' || ch == '{' || ch == ',' || ch == ':'){
                        break;
                    }
                    else{
                        ++pos;
                    }
                }
                if(pos > t) callback.idSelector(buffer, t, pos-t);
            }
            else if(ch == ':'){
                ++pos;
                t = pos;
                while(pos < end){
                    ch = buf[pos];
                    if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f'){
                        break;
                    }
                    else if(ch == '+' || ch == '>' || ch == '.' || ch == '#' || ch == '[' || ch== '/' || ch == '{' || ch == ',' || ch == ':'){
                        break;
                    }
                    else{
                        ++pos;
                    }
                }
                if(pos > t) callback.pseudoSelector(buffer, t, pos-t);
            }
            else if(ch == '['){
                ++pos;
                t = pos;
                while(pos < end){
                    ch = buf[pos];
                    if(ch == ']'){
                        break;
                    }
                    else if(ch == '\'' || ch == '\"'){
                        skipString();
                    }
                    else{
                        ++pos;
                    }
                }
                if(pos > t) callback.attributeSelector(buffer, t, pos-t);
                // Steps past ']' and reloads ch, which skipString does not update.
                ++pos;
                if(pos < end) ch = buf[pos];
            }
            else{
                // Whitespace or a combinator ends the suffixes and returns control to
                // parseSelectors.
                break;
            }
        }
    }

    /**
     * Parses one "name: value" pair. Returns true only after consuming a ';', so the caller loops
     * to the next one. Returns false at '}' or at end of buffer, and that ends the whole block. A
     * pair with no separator or no value is dropped up to its ';' or '}'. A lone ';' is consumed
     * and returns true.
     */
    private final boolean parseDeclaration(){
        final char buf[] = buffer;
        skipWhitespace();
        while(ch == '/' && buf[pos + 1] == '*'){
            skipComment();
            skipWhitespace();
        }
        if(pos >= end) return false;
        if(ch == '}') return false;
        else if(ch == ';'){
            ++pos;
            return true;
        }
        // The property name ends at whitespace, '/', ':' or '='. A name that runs to the end of
        // the buffer is dropped, and false is returned.
        int t = pos;
        while(pos < end){
            ch = buf[pos];
            if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\r' || ch == '\f'){
                break;
            }
            else if(ch == '/' || ch == ':' || ch == '='){
                break;
            }
            else{
                ++pos;
            }
        }
        if(pos >= end) return false;
        int len = pos - t;
        boolean colon = false;
        // Skips whitespace, comments and separators up to the value. '=' is accepted in place of
        // ':', and colon records whether either was seen.
        while(pos < end){
            ch = buf[pos];
            if(ch == ':' || ch == '='){
                colon = true;
                ++pos;
            }
            else if(ch == '/' && buf[pos + 1] == '*'){
                skipComment();
            }
            else if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f'){
                ++pos;
            }
            else{
                break;
            }
        }
        if(pos < end && colon){
            int v = pos, q = 0;
            // The value runs to ';' or '}'. Quoted parts are skipped whole, so these chars inside
            // quotes do not end it. q is the end of the first quoted part.
            while(pos < end){
                ch = buf[pos];
                if(ch == '}' || ch == ';') break;
                else if(ch == '\'' || ch== '\"'){
                    skipString();
                    if(q == 0) q = pos;
                }
                else ++pos;
            }
            if(pos > end) return false;
            // trim trailing whitespace off the value
            int u = pos;
            while(u > v){
                char lch = buf[--u];
                if(lch == ' ' || lch == '\t' || lch == '\r' || lch == '\n' || lch == '\f') continue;
                else{
                    ++u;
                    break;
                }
            }
            int vlen = u - v;
            // A value that is one quoted string is passed without its quotes, so 'Arial' (7
            // chars) is reported as the 5 chars Arial, but "A", "B" is passed whole. An empty
            // value, as in "color: ;", is not reported.
            if(vlen > 1 && (buf[v] == '\'' || buf[v] == '"') && buf[u - 1] == buf[v] && q == u){
                callback.declaration(buffer, t, len, v + 1, vlen-2);
            }
            else if(vlen > 0){
                callback.declaration(buffer, t, len, v, vlen);
            }
        }
        else{
            while(pos < end && (ch = buf[pos]) != ';' && ch != '}'){
                if(ch == '\'' || ch == '"') skipString();
                else ++pos;
            }
        }
        if(pos < end && ch == ';'){
            ++pos;
            return true;
        }
        return false;
    }

    private final void skipString(){
        final char buf[] = buffer;
        // Starts a string at the quote under pos, or returns without moving pos if there is none.
        // A quote of the other kind is plain text, as is any char after a backslash, so "it's"
        // and "a\"b" each end at their last double quote. pos is left just past the closing
        // quote, and ch is not updated.
        char q = buf[pos];
        int qStack = 0;
        if(q == '\''){
            qStack = 1;
            quoteStack[0] = false;
        }
        else if(q == '"'){
            qStack = 1;
            quoteStack[0] = true;
        }
        else{
            // syntax error
            return;
        }
        ++pos;
        // Only entry 0 of the stack is ever pushed, so the loop ends at the first unescaped
        // matching quote. An unclosed string runs to the end of the buffer.
        while(qStack > 0 && pos < end){
            char l = buf[pos++];
            if(l == '\\' && pos < end){
                ++pos;
            }
            else if(l == '\''){
                if(quoteStack[qStack-1] == false){
                    --qStack;
                }
            }
            else if(l == '"'){
                if(quoteStack[qStack-1] == true){
                    --qStack;
                }
            }
        }
    }

    /**
     * Reads the whole source in chunks, doubling the array each time it fills, then copies exactly
     * pos chars into buffer and closes the source. For 5000 chars the array grows from 2048 to
     * 4096 to 8192, and buffer ends up 5000 long. A read returning 0 or -1 ends input.
     */
    private final void readInput() throws IOException {
        pos = 0;
        if(reader != null){
            char buf[] = new char[2048];
            int read = reader.read(buf, pos, buf.length-pos);
            while(read > 0){
                pos += read;
                if(pos == buf.length){
                    char newbuf[] = new char[buf.length*2];
                    System.arraycopy(buf, 0, newbuf, 0, buf.length);
                    buf = newbuf;
                }
                read = reader.read(buf, pos, buf.length-pos);
            }
            buffer = new char[pos];
            System.arraycopy(buf, 0, buffer, 0, pos);
            reader.close();
            reader = null;
        }
        else{
            byte bytes[] = new byte[2048];
            int read = inputStream.read(bytes, pos, bytes.length-pos);
            while(read > 0){
                pos += read;
                if(pos == bytes.length){
                    byte newbytes[] = new byte[bytes.length*2];
                    System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
                    bytes = newbytes;
                }
                read = inputStream.read(bytes, pos, bytes.length-pos);
            }
            inputStream.close();
            buffer = new char[pos];
            for(int c = 0; c < pos; ++c){
                buffer[c] = (char)bytes[c];
            }
            inputStream = null;
        }
    }

}

/*
 * Turns an HTML byte or character stream into a sequence of LexCallback events: text runs,
 * ignorable whitespace, start and end tags with their attributes, and decoded entities. setInput
 * chooses how bytes become chars, by widening each byte directly for ASCII and ISO-8859-1 or
 * through an InputStreamReader otherwise, and changeEncoding can later rewind the stream and
 * restart under another charset. parse reads chunks into one shared char buffer and runs a state
 * machine over it, in which each scan method either finishes a token, reports the span from
 * markPos to pos and returns to state 0, or consumes data up to end so the next read can continue
 * the same token. insertBuffer splices text in at the scan position, and enterScriptMode or
 * enterRawTextMode make following content pass through unparsed until a closing tag. Entity names
 * become chars through decodeEntity and the length-keyed lookup table at the end.
 */
package ice.pilots.html4;

import ice.storm.MemoryManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

final class Lex2 {
    /**
     * When null, parse skips character decoding and widens bytes from input through byteBuffer;
     * setInput sets it to null for the ASCII and ISO-8859-1 names.
     */
    private Reader reader;
    /**
     * The stream setInput was given, wrapped in a BufferedInputStream when needed; changeEncoding
     * resets it to its mark and passes it back to setInput, and the byte path of parse reads from
     * it directly.
     */
    private InputStream input;

    /**
     * Initial capacity; insertBuffer replaces the array with a larger one. When parse finds it
     * full, the pending token moves to the front, and the array doubles if that token fills it.
     */
    private char[] buffer = new char[65536];
    /**
     * Staging array for the byte path; setInput allocates it with the buffer length of that
     * moment, and it is used only while reader is null.
     */
    private byte[] byteBuffer;
    /**
     * Scan positions into buffer, kept as markPos <= pos <= end <= buffer.length. markPos is where
     * the token not yet reported starts, pos is the next char to examine, and end is one past the
     * last char read; compaction and insertBuffer shift all three together.
     */
    private int pos;
    private int end;
    private int markPos;

    /**
     * Scanner chosen by the inner loop of parse: 0 reads one char and picks the next state, 1 is a
     * text run, 2 a whitespace run, 3 a tag after its first char, 4 a declaration or comment after
     * "<!", 5 the char after '<', and 6 an entity after '&'.
     */
    private int state;
    private boolean finished = false;
    /**
     * Sub-state of scanComment: 0 looks for "--" or '>', 1 is inside a "--" section of a
     * declaration and waits for the next "--", 2 is inside a comment opened by "<!--" and waits
     * for "-->". scanMarkup sets it to 0 on each "<!".
     */
    private int commentState;
    /**
     * Quote char open inside the tag being scanned, or 0. Kept in a field because scanTag can run
     * out of data between an opening and a closing quote and must resume on the next read; a tag
     * can only close while this is 0.
     */
    private int quoteChar;
    /**
     * 0 for normal lexing; 1 passes text through until "</script" in any letter case, 2 until any
     * "</". parse checks it before state, and scanRawText sets it back to 0 when the closing tag
     * is found.
     */
    private int rawMode = 0;

    /**
     * The name given to setInput, or null when the stream falls back to the platform default
     * charset, either because no name was given or because the name was not supported.
     */
    private String encoding;
    private LexCallback callback;
    /**
     * Chars read since parse started or changeEncoding ran; passed to progress, and while it is 0
     * a read asks for at most 256 chars.
     */
    private int totalRead;
    /**
     * Loop passes left until the next low-memory check; parse sets it to 200 after each check.
     */
    private int memCounter;
    /**
     * Alias table consulted by createReader; a name found as a key is replaced by its value before
     * the reader is built. Static, so every instance shares it.
     */
    static Hashtable encodingAliases = new Hashtable();
    /**
     * Only 0 makes parse send startDocument and endDocument; any other value leaves both out.
     */
    private int level;
    /**
     * One object reused for every progress call, so its fields describe only the most recent
     * chunk, and chars points at buffer, whose contents later reads and compactions overwrite.
     */
    private ProgressDetail progressDetail = new ProgressDetail();
    /**
     * One-element array reused by scanEntity to report a decoded entity char through characters.
     */
    private char[] singleChar = new char[1];

    /**
     * Creates a lexer at level 0, which reports startDocument and endDocument around its events.
     */
    Lex2(LexCallback callback) {
        this(callback, 0);
    }

    Lex2(LexCallback callback, int level) {
        this.callback = callback;
        this.level = level;
    }

    /**
     * Returns the charset name in effect, or null when the platform default is used.
     */
    String getEncoding() {
        return this.encoding;
    }

    /**
     * Builds a reader for the charset after mapping the name through encodingAliases. Returns null
     * instead of throwing when the JVM does not support the name, which setInput treats as a
     * request for the platform default.
     */
    static InputStreamReader createReader(InputStream input, String encoding) {
        String canonical = (String) encodingAliases.get(encoding);
        if (canonical != null) {
            encoding = canonical;
        }

        InputStreamReader reader;
        try {
            reader = new InputStreamReader(input, encoding);
        } catch (UnsupportedEncodingException ex) {
            reader = null;
        }
        return reader;
    }

    /**
     * Installs the byte source and picks how bytes become chars; it must run before parse, and
     * changeEncoding calls it again on the rewound stream. For "ascii" or "iso-8859-1" in any
     * letter case, reader becomes null and parse maps each byte to the char of the same value; any
     * other name gets an InputStreamReader, and a null or unsupported name gets one for the
     * platform default.
     */
    void setInput(InputStream input, String encoding) {
        this.input = input;
        // changeEncoding rewinds the stream, so it must keep what a reader reads ahead: 20000 bytes
        // of buffering are added unless it is a buffer already, as after a rewind. Another stream
        // may drop its mark, or close at its end, once more than the limit is read past the mark.
        if (!(this.input instanceof BufferedInputStream)) {
            this.input = new BufferedInputStream(input, 20000);
        }
        // Marks the start for changeEncoding; the buffer keeps the mark while what was read past
        // it fits.
        this.input.mark(256);

        if (encoding != null) {
            if (encoding.equalsIgnoreCase("ASCII") || encoding.equalsIgnoreCase("ISO-8859-1")) {
                // Sized to the char buffer at this moment. A later setInput with another name
                // leaves this array in place but unused, since reader is set again below.
                this.byteBuffer = new byte[this.buffer.length];
                this.reader = null;
            } else {
                InputStreamReader reader = createReader(this.input, encoding);
                if (reader != null) {
                    this.reader = reader;
                } else {
                    // Cleared so the default reader below is used and getEncoding reports null
                    // rather than the unsupported name.
                    encoding = null;
                }
            }
        }
        // Reached with no name at all or with an unsupported one; InputStreamReader without a
        // charset uses the platform default.
        if (encoding == null) {
            this.reader = new InputStreamReader(this.input);
        }

        // Stored after the choice above, so changeEncoding compares the next request against the
        // name now in effect, and an unsupported name leaves null here.
        this.encoding = encoding;
    }

    /**
     * Replaces the char source directly; input and encoding stay as they were, so changeEncoding
     * still rewinds input and, through setInput, replaces this reader again.
     */
    void setReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * From the current position, passes everything through as text until the next "</", whatever
     * name follows; see scanRawText.
     */
    void enterRawTextMode() {
        this.rawMode = 2;
    }

    /**
     * From the current position, passes everything through as text until "</script" in any letter
     * case that does not directly follow an apostrophe.
     */
    void enterScriptMode() {
        this.rawMode = 1;
    }

    /**
     * Restarts lexing from the start of the stream under another charset. Returns false, changing
     * nothing, for a null name, the name already in effect, no input, or a stream whose reset
     * fails because its mark is gone; returns true after rewinding and clearing all scan state.
     * Events sent before the call are not taken back, and since pos and end become 0, the next
     * read in parse refills the buffer from the rewound stream.
     */
    boolean changeEncoding(String encoding) {
        if (encoding == null) {
            return false;
        }
        // The comparison is case-sensitive, so "utf-8" after "UTF-8" counts as a change and
        // triggers a restart.
        if (this.encoding != null && encoding.equals(this.encoding)) {
            return false;
        }
        if (this.input == null) {
            return false;
        }
        try {
            // Throws IOException when the mark is no longer valid, which the catch below turns
            // into false before any scan field is touched.
            this.input.reset();
            setInput(this.input, encoding);

            this.pos = 0;
            this.end = 0;
            this.markPos = 0;

            // state, commentState, quoteChar and rawMode all return to their starting values,
            // since a token cut off by the rewind would otherwise be resumed against text read
            // again from the start.
            this.state = 0;
            this.finished = false;

            this.commentState = 0;
            this.quoteChar = 0;
            this.rawMode = 0;
            // Zero totalRead caps the next read at 256 chars again, as at the start of parse.
            this.totalRead = 0;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Splices text in at pos, so the scanner reads it next, before the chars still waiting between
     * pos and end. When room is short, the pending token from markPos is first moved to the front,
     * and if that is still not enough the array is replaced by one with 1024 chars more than
     * needed. An empty StringBuffer changes nothing, and inserted chars are neither counted in
     * totalRead nor reported through progress.
     */
    void insertBuffer(StringBuffer buf) {
        int count = buf.length();
        if (count <= 0) {
            return;
        }

        // Example: with buffer length 65536, markPos 65000, end 65530 and count 100, 65630 does
        // not fit; the 530 pending chars move to 0, end becomes 530, and 530 + 100 fits.
        if (this.end + count > this.buffer.length) {
            System.arraycopy(this.buffer, this.markPos, this.buffer, 0, this.end - this.markPos);
            this.pos -= this.markPos;
            this.end -= this.markPos;
            this.markPos = 0;
        }
        // Reached only when the pending token plus the insertion exceed the whole array, as with
        // markPos 0, end 65500 and count 100; the new array then holds 65500 + 100 + 1024 = 66624
        // chars.
        if (this.end + count > this.buffer.length) {
            char[] next = new char[this.end + count + 1024];
            System.arraycopy(this.buffer, 0, next, 0, this.end);
            this.buffer = next;
        }

        // Moves pos..end-1 right by count, walking from the top down so no char is overwritten
        // before it has been moved. Example: pos 10, end 20, count 5 moves chars 19 down to 10
        // into 24 down to 15, leaving 10 to 14 free for the inserted text.
        for (int i = this.end - 1; i >= this.pos; i--) {
            this.buffer[i + count] = this.buffer[i];
        }

        // The inserted text is scanned in the current state, as a continuation of any token that
        // began at markPos.
        buf.getChars(0, count, this.buffer, this.pos);
        this.end += count;
    }

    /**
     * Reads and lexes the whole input, sending events to the callback until the stream ends. Each
     * outer pass checks for a stop request and low memory, makes room in buffer, reads one chunk,
     * reports progress, and then runs the scanners over the new chars. Returns early, without
     * endDocument, when the callback asks to stop; throws IOException when memory runs low, and
     * read failures propagate as IOException too.
     */
    void parse() throws IOException {
        this.totalRead = 0;
        if (this.level == 0) {
            this.callback.startDocument();
        }

        // State 0 sends leading whitespace to the whitespace state, and none reports nothing: a
        // zero-length run would put a space in front of script output written inside a line.
        this.state = 0;
        while (!this.finished) {
            // A stop request returns at once, with no endDocument and any pending text left
            // unreported.
            if (this.callback.isStopRequested()) {
                return;
            }

            // memCounter counts down from 200, so memory is checked on the first pass and then
            // once every 201 passes rather than on each read.
            if (this.memCounter > 0) {
                this.memCounter--;
            } else {
                if (MemoryManager.getInstance().isLowMemory()) {
                    throw new IOException("out of mem");
                }
                this.memCounter = 200;
            }

            // Everything before markPos has already been reported and can be dropped. Example:
            // markPos 60000, pos 65000 and end 65536 move 5536 chars to the front, leaving pos
            // 5000, end 5536 and room for 60000 more.
            if (this.end == this.buffer.length) {
                System.arraycopy(this.buffer, this.markPos, this.buffer, 0, this.end - this.markPos);
                this.pos -= this.markPos;
                this.end -= this.markPos;
                this.markPos = 0;
            }
            // A pending token that fills the whole buffer by itself, such as a long inline script
            // or attribute value, grows it as insertBuffer does, so the next read has room.
            if (this.end == this.buffer.length) {
                // 65536 becomes 131072, and a token that fills that too doubles it again on a
                // later pass.
                char[] next = new char[this.buffer.length * 2];
                System.arraycopy(this.buffer, 0, next, 0, this.end);
                this.buffer = next;
            }

            int readLimit = 0;
            // Free space after end. While totalRead is 0, at the start of parse or after
            // changeEncoding, at most 256 chars are asked for; later reads ask for all the free
            // space.
            int maxCount = this.buffer.length - this.end;
            if (this.totalRead == 0 && maxCount > 256) {
                maxCount = 256;
            }

            int count;
            if (this.reader == null) {
                // Never more than byteBuffer holds, which matters once buffer has grown past it.
                if (maxCount > this.byteBuffer.length) {
                    maxCount = this.byteBuffer.length;
                }

                // The & 255 turns the signed byte into 0..255 before the cast, so byte 0xE9, which
                // Java holds as -23, becomes char 233 rather than a sign-extended 0xFFE9.
                count = this.input.read(this.byteBuffer, 0, maxCount);
                for (int i = 0; i < count; i++) {
                    this.buffer[this.end + i] = (char) (this.byteBuffer[i] & 255);
                }
            } else {
                // Decodes straight into buffer after end; the reader may return fewer chars than
                // asked for.
                count = this.reader.read(this.buffer, this.end, maxCount);
            }

            // Checked again after the read, which may have blocked; a stop here drops the chunk
            // just read and skips endDocument.
            if (this.callback.isStopRequested()) {
                return;
            }

            // -1 at end of stream ends the loop.
            if (count <= 0) {
                break;
            }

            this.totalRead += count;

            // offset gets the offset where this chunk starts in chars, taken before end advances;
            // length is the chunk size. The first progress argument is the running total of
            // characters, not bytes.
            this.progressDetail.chars = this.buffer;
            this.progressDetail.offset = this.end;
            this.progressDetail.length = count;
            this.callback.progress(this.totalRead, this.progressDetail);


            // Advanced only after the progress call, which saw the chunk through offset and
            // length; from here the new chars are visible to the scanners.
            this.end += count;
            // Runs scanners until every char up to end has been examined. A scanner that finishes
            // a token reports it, sets markPos to pos and returns to state 0; one that runs into
            // end keeps its state, so the next read resumes the same token. scanRawText and
            // scanComment stop a few chars before end to look ahead, which can leave pos below
            // end, so they return true to break out instead of being called again with nothing new
            // to see.
            while (this.pos < this.end) {
                char ch;
                if (this.rawMode != 0) {
                    if (scanRawText()) {
                        break;
                    }
                } else if (this.state == 0) {
                    // State 0 consumes one char without moving markPos, so that char becomes the
                    // first char of the token the chosen state scans. Example: at "<p>", '<' is
                    // consumed, state becomes 5, and markPos still points at '<'. A form feed is
                    // not in this list, so one that starts a run goes to the text state.
                    ch = this.buffer[this.pos++];
                    if (ch == '<') {
                        this.state = 5;
                    } else if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                        this.state = 2;
                    } else if (ch == '&') {
                        this.state = 6;
                    } else {
                        this.state = 1;
                    }
                } else if (this.state == 2) {
                    scanWhitespace();
                } else if (this.state == 1) {
                    scanText();
                } else if (this.state == 5) {
                    scanMarkup();
                } else if (this.state == 3) {
                    scanTag();
                } else if (this.state == 4) {
                    if (scanComment()) {
                        break;
                    }
                } else if (this.state == 6) {
                    scanEntity();
                }
            }
        }

        // After the input ends, only a text run cut off at end of stream, in state 1, is flushed;
        // whitespace, a tag, comment or entity left open at that point produce no event.
        if (this.state != 0 && this.markPos < this.pos && this.state == 1) {
            this.callback.characters(this.buffer, this.markPos, this.pos - this.markPos);
        }

        // Sent only at level 0, and only when the loop ends on its own; the early returns above
        // skip it.
        if (this.level == 0) {
            this.callback.endDocument();
        }
    }

    /**
     * Extends the whitespace run that state 0 began, counting a form feed as whitespace too. When
     * a non-space char is found, the run from markPos is reported as ignorable whitespace and
     * state 0 takes that char next; when end comes first, nothing is reported and state 2 stays,
     * so the next read keeps extending the same run.
     */
    private void scanWhitespace() {
        for (char ch = 0; this.pos < this.end; this.pos++) {
            ch = this.buffer[this.pos];
            if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r' && ch != '\f') {
                break;
            }
        }

        if (this.pos < this.end) {
            this.callback.ignorableWhitespace(this.buffer, this.markPos, this.pos - this.markPos);
            this.markPos = this.pos;
            this.state = 0;
        }

    }

    /**
     * Extends a text run to the next whitespace, '<' or '&' and reports it in one characters call,
     * leaving the stopping char for state 0. Text therefore arrives word by word: "ab cd<" gives
     * characters "ab", ignorable whitespace " " and characters "cd". At end of data the run stays
     * pending in state 1.
     */
    private void scanText() {
        for (char ch = 0; this.pos < this.end; this.pos++) {
            ch = this.buffer[this.pos];
            if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || ch == '<' || ch == '&') {
                break;
            }
        }

        if (this.pos < this.end) {
            this.callback.characters(this.buffer, this.markPos, this.pos - this.markPos);
            this.markPos = this.pos;
            this.state = 0;
        }

    }

    /**
     * Passes raw content through as text. The span from markPos up to the closing tag is reported,
     * possibly empty, and pos is left on the '<' so state 0 then lexes the closing tag as an
     * ordinary end tag. Returns true when the scan reaches its look-ahead limit without a match,
     * so parse stops and reads more; the chars already passed stay pending from markPos and are
     * reported together later.
     */
    private boolean scanRawText() {
        if (this.rawMode == 1) {
            // Stops 8 chars short of end, so pos + 7 is always a filled char while the 8 chars of
            // "</script" are compared. The test of the char before '<' skips a closing tag written
            // directly after an apostrophe, as in '</script>', and at pos 0 that test passes
            // without reading outside the array.
            while (this.pos < this.end - '\b') {
                if (this.buffer[this.pos] == '<' && this.buffer[this.pos + 1] == '/' && (this.buffer[this.pos + 2] == 's' || this.buffer[this.pos + 2] == 'S') && (this.buffer[this.pos + 3] == 'c' || this.buffer[this.pos + 3] == 'C') && (this.buffer[this.pos + 4] == 'r' || this.buffer[this.pos + 4] == 'R') && (this.buffer[this.pos + 5] == 'i' || this.buffer[this.pos + 5] == 'I') && (this.buffer[this.pos + 6] == 'p' || this.buffer[this.pos + 6] == 'P') && (this.buffer[this.pos + 7] == 't' || this.buffer[this.pos + 7] == 'T') && (this.pos <= 0 || this.buffer[this.pos - 1] != '\'')) {
                    this.rawMode = 0;
                    this.callback.characters(this.buffer, this.markPos, this.pos - this.markPos);
                    this.markPos = this.pos;
                    this.state = 0;
                    return false;
                }

                this.pos++;
            }

            return true;
        } else if (this.rawMode == 2) {
            // Any "</" ends raw text mode; the scan stops 3 short of end, so pos + 1 is always a
            // filled char.
            while (this.pos < this.end - 3) {
                if (this.buffer[this.pos] == '<' && this.buffer[this.pos + 1] == '/') {
                    this.rawMode = 0;
                    this.callback.characters(this.buffer, this.markPos, this.pos - this.markPos);
                    this.markPos = this.pos;
                    this.state = 0;
                    return false;
                }

                this.pos++;
            }

            return true;
        } else {
            // parse calls this only while rawMode is nonzero, and only 1 and 2 are ever set.
            return false;
        }
    }

    /**
     * Decides what follows '<'. "<!" starts a declaration or comment, a space, tab or '%' makes
     * the '<' plain text, and anything else, including a newline or '/', starts a tag. With no
     * char available yet it waits in state 5.
     */
    private void scanMarkup() {
        if (this.pos < this.end) {
            char ch = this.buffer[this.pos++];
            if (ch == '!') {
                this.state = 4;
                this.commentState = 0;
            } else if (ch != ' ' && ch != '\t' && ch != '%') {
                this.state = 3;
            } else {
                // Steps back so scanText sees the space, tab or '%' itself; since markPos is still
                // on the '<', the '<' is reported as text. Example: "< b" gives characters "<",
                // and "<%x " gives characters "<%x".
                --this.pos;
                this.state = 1;
            }

        }
    }

    /**
     * Scans to the '>' that ends the tag, ignoring any '>' inside quotes, then reports an end tag
     * itself or hands a start tag to emitStartTag. If end comes first nothing is reported, and
     * state 3, together with quoteChar, carries over to the next read.
     */
    private void scanTag() {
        boolean closed = false;
        for (char ch = 0; this.pos < this.end; this.pos++) {
            ch = this.buffer[this.pos];
            if (ch != '\'' && ch != '"') {
                if (ch == '>' && this.quoteChar == 0) {
                    ++this.pos;
                    closed = true;
                    break;
                }
            } else if (this.quoteChar == ch) {
                this.quoteChar = 0;
            } else if (this.quoteChar == 0) {
                // A quote opens only after whitespace or '=', so an apostrophe inside a word, as
                // in <p title=don't>, is taken as text. pos - 1 is always inside the tag, because
                // scanMarkup already consumed the first char after '<'.
                char prev = this.buffer[this.pos - 1];
                if (prev == ' ' || prev == '\n' || prev == '\t' || prev == '\r' || prev == '=') {
                    this.quoteChar = ch;
                }
            }
        }

        if (closed) {
            // An end tag's name runs from after "</" to the first whitespace or to the '>'.
            // Whitespace breaks the loop after one extra increment, so both ways the length is
            // rawIndex - markPos - 3: "</p>" at markPos 0 ends with rawIndex 4 at pos, and "</p
            // x>" breaks at the space with rawIndex 3 + 1 = 4, both giving 1. For "</svg:g>" the
            // ':' at 5 gives prefixLen 5 - 0 - 1 = 4, the length of "svg:".
            if (this.buffer[this.markPos + 1] == '/') {
                int rawIndex = 0;
                int prefixLen = 0;

                for (rawIndex = this.markPos + 2; rawIndex < this.pos; ++rawIndex) {
                    char ch = this.buffer[rawIndex];
                    if (ch == ':') {
                        prefixLen = rawIndex - this.markPos - 1;
                    }

                    if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                        ++rawIndex;
                        break;
                    }
                }

                this.callback.endElement(this, this.buffer, this.markPos + 2, rawIndex - this.markPos - 3, prefixLen);
            } else {
                // Passes the content between '<' and '>': for "<br/>" at markPos 0 and pos 5 that
                // is start 1 and length 5 - 0 - 2 = 3, the text "br/".
                this.emitStartTag(this.markPos + 1, this.pos - this.markPos - 2);
            }

            // Both tag kinds consume the whole tag, including '>', as one token.
            this.markPos = this.pos;
            this.state = 0;
        }

    }

    /**
     * Splits a start tag's content into name and attributes. Each attribute goes to
     * elementAttribute, and startElement comes only after all of them. Prefix lengths count the
     * characters up to and including the last ':' of a name, with 0 for none.
     */
    private void emitStartTag(int start, int length) {
        boolean closeTag = false;

        // A trailing '/' marks an empty element and is cut off. It is kept when the content starts
        // with 'a' and a space, with 'ba' and a space at offset 4, or with 'op' and a space at
        // offset 6, in either letter case; closeTag is then false and the '/' stays in the
        // content, so in "<base href=/x/>" the value is "/x/".
        char ch = this.buffer[start + length - 1];
        if (ch == '/') {
            closeTag = true;
            --length;
            ch = this.buffer[start];
            char ch1 = this.buffer[start + 1];
            if ((ch == 'a' || ch == 'A') && ch1 == ' ' || (ch == 'b' || ch == 'B') && (ch1 == 'a' || ch1 == 'A') && this.buffer[start + 4] == ' ' || (ch == 'o' || ch == 'O') && (ch1 == 'p' || ch1 == 'P') && this.buffer[start + 6] == ' ') {
                closeTag = false;
                ++length;
            }
        } else if (ch == '?') {
            --length;
        }

        // limit is the end of the content after any trimming; every scan below stays below it.
        int scanPos = start;
        int limit = start + length;
        int tagPrefixLen = 0;

        // The tag name ends at the first whitespace, or at limit for a tag with no attributes.
        for (; scanPos < limit; ++scanPos) {
            ch = this.buffer[scanPos];
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f') {
                break;
            }

            // For "svg:rect" at start 1 the ':' is at 4, so tagPrefixLen is 4 - 1 + 1 = 4.
            if (ch == ':') {
                tagPrefixLen = scanPos - start + 1;
            }
        }

        int tag = start;
        int tagLen = scanPos - start;

        // Each pass reads one attribute: skip whitespace, read the name up to whitespace or '=',
        // then skip a run of whitespace and '=' chars, noting whether an '=' was among them. So "a
        // = b", "a=b" and "a==b" all give a with value b.
        while (scanPos < limit) {
            for (; scanPos < limit; ++scanPos) {
                ch = this.buffer[scanPos];
                if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != '\f') {
                    break;
                }
            }

            int nameStart = scanPos;
            int prefixLen = 0;
            for (; scanPos < limit; ++scanPos) {
                ch = this.buffer[scanPos];
                if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == '=') {
                    break;
                }

                if (ch == ':') {
                    prefixLen = scanPos - nameStart + 1;
                }
            }

            int nameLen = scanPos - nameStart;
            boolean hasValue = false;

            for (; scanPos < limit; ++scanPos) {
                ch = this.buffer[scanPos];
                if (ch == '=') {
                    hasValue = true;
                } else if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != '\f') {
                    break;
                }
            }

            // Without an '=', the loop above stopped on the first char of the next name without
            // consuming it, so "checked disabled" gives two attributes whose values are their own
            // names. A name of length 0 without '=' arises only from trailing whitespace and
            // reports nothing.
            if (!hasValue) {
                if (nameLen > 0) {
                    // attribute without a value: the name is passed as its value
                    this.callback.elementAttribute(this.buffer, nameStart, nameLen, prefixLen, nameStart, nameLen);
                }
                continue;
            }

            int attrValueStart = scanPos;
            int maybeEntity = 0;
            char startQuote = 0;
            // ch still holds the first char after the '=' run, which decides whether the value is
            // quoted. A value cut off by limit, as in "a=", is reported with length 0.
            if (ch == '\'' || ch == '"') {
                startQuote = ch;
            }

            // An unquoted value ends at whitespace or at limit, so it can hold quotes and '/';
            // only '&' calls for decoding here.
            if (startQuote == 0) {
                for (; scanPos < limit; ++scanPos) {
                    ch = this.buffer[scanPos];
                    if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f') {
                        break;
                    }

                    if (ch == '&') {
                        maybeEntity = 1;
                    }
                }
            } else {
                // Skips the opening quote and runs to the matching one, moving past it so
                // attrValueLen counts both quotes. Line breaks and tabs inside also mark the value
                // for decoding, because decodeAttributeValue is what removes or converts them.
                ++scanPos;

                for (; scanPos < limit; ++scanPos) {
                    ch = this.buffer[scanPos];
                    if (ch == startQuote) {
                        ++scanPos;
                        break;
                    }

                    if (ch == '&' || ch == '\n' || ch == '\r' || ch == '\t') {
                        maybeEntity = 1;
                    }
                }
            }

            // event handler attributes (on...) keep their line breaks and tabs
            boolean eventHandler = false;
            // Looked at only when decoding will run; the first two name chars must be "on" in
            // either letter case and the name longer than 2, so "onclick" qualifies but "on" does
            // not.
            if (maybeEntity > 0 && nameLen > 2 && (this.buffer[nameStart] == 'o' || this.buffer[nameStart] == 'O') && (this.buffer[nameStart + 1] == 'n' || this.buffer[nameStart + 1] == 'N')) {
                eventHandler = true;
            }

            int attrValueLen = scanPos - attrValueStart;
            if (startQuote != 0) {
                // A quoted value is reported without its quotes and minus what decoding removed.
                // Quoted "a&amp;b" has length 9 and is reported as 9 - 2 - 4 = 3. A length under 2
                // occurs only when the quote is the tag's last character; nothing is reported
                // then.
                if (attrValueLen >= 2) {
                    if (maybeEntity > 0) {
                        // maybeEntity now holds the shrink count, which the reported length
                        // subtracts.
                        maybeEntity = this.decodeAttributeValue(attrValueStart + 1, attrValueLen - 2, eventHandler);
                    }

                    this.callback.elementAttribute(this.buffer, nameStart, nameLen, prefixLen, attrValueStart + 1, attrValueLen - 2 - maybeEntity);
                }
                continue;
            }

            // An unquoted value is decoded in place the same way; it can shrink only through '&'
            // references, since it holds no line breaks or tabs.
            if (maybeEntity > 0) {
                maybeEntity = this.decodeAttributeValue(attrValueStart, attrValueLen, eventHandler);
            }

            this.callback.elementAttribute(this.buffer, nameStart, nameLen, prefixLen, attrValueStart, attrValueLen - maybeEntity);
        }

        // startElement follows all the attributes; closeTag is true only for a trimmed trailing
        // '/'.
        this.callback.startElement(this, this.buffer, tag, tagLen, tagPrefixLen, closeTag);
    }

    // Decodes the value in place and returns how many characters it shrank by.
    private int decodeAttributeValue(int start, int length, boolean keepWhitespace) {
        // Reads from a copy and writes the result back into buffer from start; destPos never
        // passes the read index, and the chars left after the shorter result stay in buffer but
        // lie outside the length the caller reports. Unless keepWhitespace is set, CR and LF are
        // removed and a tab becomes a space.
        char[] value = new char[length];
        System.arraycopy(this.buffer, start, value, 0, length);
        int destPos = start;
        int delta = 0;

        for (int i = 0; i < length; ++i) {
            char ch = value[i];
            if (!keepWhitespace) {
                // Each removed CR or LF shrinks the value by one; a tab is replaced one for one,
                // so it leaves delta unchanged.
                if (ch == '\r' || ch == '\n') {
                    ++delta;
                    continue;
                }

                if (ch == '\t') {
                    this.buffer[destPos++] = ' ';
                    continue;
                }
            }

            // Tries each ';' after the '&', and finally the end of the value, as the end of the
            // name, stopping at the first that decodes. For "x&lt", with no ';', the end of the
            // value gives the name "lt", char 60 is written and delta grows by 2, so the 4 chars
            // become the 2 of "x<".
            if (ch == '&') {
                int entityEnd;
                for (entityEnd = i + 1; entityEnd <= length; ++entityEnd) {
                    if (entityEnd == length || value[entityEnd] == ';') {
                        int nameLen = entityEnd - i - 1;
                        char decoded = decodeEntity(value, i + 1, nameLen);
                        if (decoded > 0) {
                            i = entityEnd;
                            this.buffer[destPos++] = decoded;
                            // The shrink is the name length plus the ';' if present, since the
                            // decoded char takes the '&' slot: "&amp;" (5 chars) becomes 1, a
                            // shrink of 3 + 1 = 4. Setting i to entityEnd lets the loop's ++i step
                            // past the ';'.
                            delta += nameLen;
                            if (entityEnd < length) {
                                ++delta;
                            }
                            break;
                        }
                    }
                }

                // entityEnd passes length only when no candidate end decoded; the '&' is then kept
                // and scanning goes on with the char after it, so "a&b" stays as it is.
                if (entityEnd > length) {
                    this.buffer[destPos++] = ch;
                }
            } else {
                this.buffer[destPos++] = ch;
            }
        }

        return delta;
    }

    /**
     * Skips a declaration or comment after "<!" without reporting anything, so "<!DOCTYPE html>"
     * and "<!-- x -->" produce no events. The three blocks run in order within one call, so a
     * switch from 0 to 1 or 2 continues at once, while a return from 1 to 0 is picked up on the
     * next call from parse. Returns true when it has scanned to 3 chars before end and needs more
     * data.
     */
    private boolean scanComment() {
        if (this.commentState == 0) {
            // In state 0, "--" or " --" opens a section and '>' ends the whole construct; "-->"
            // found here also ends it, so "<!-->" is complete. The look-ahead stops 3 short of
            // end, so pos + 2 is always a filled char.
            while (this.pos < this.end - 3) {
                if (this.buffer[this.pos] == '-' && this.buffer[this.pos + 1] == '-' || this.buffer[this.pos] == ' ' && this.buffer[this.pos + 1] == '-' && this.buffer[this.pos + 2] == '-') {
                    if (this.buffer[this.pos + 2] == '>') {
                        this.pos += 3;
                        this.markPos = this.pos;
                        this.state = 0;
                        return false;
                    }

                    // "--" right after "<!" means markPos, on the '<', equals pos - 2: that is a
                    // "<!--" comment, which only "-->" ends. Anywhere else it opens a section that
                    // the next "--" closes. Example: in "<!---->" the "--" at offset 2 selects
                    // state 2, and the "-->" at offset 4 then closes it.
                    if (this.markPos == this.pos - 2) {
                        this.commentState = 2;
                    } else {
                        this.commentState = 1;
                    }

                    this.pos += 2;
                    break;
                }

                if (this.buffer[this.pos] == '>') {
                    ++this.pos;
                    this.markPos = this.pos;
                    this.state = 0;
                    return false;
                }

                ++this.pos;
            }
        }

        if (this.commentState == 1) {
            while (this.pos < this.end - 3) {
                // A section ends at "--" not followed by a third '-', after which state 0 looks
                // again for '>' or another section.
                if (this.buffer[this.pos] == '-' && this.buffer[this.pos + 1] == '-' && this.buffer[this.pos + 2] != '-') {
                    this.commentState = 0;
                    this.pos += 2;
                    break;
                }

                ++this.pos;
            }
        }

        if (this.commentState == 2) {
            while (this.pos < this.end - 3) {
                // Only "-->" ends a comment, so "--" or '>' alone inside it is passed over.
                if (this.buffer[this.pos] == '-' && this.buffer[this.pos + 1] == '-' && this.buffer[this.pos + 2] == '>') {
                    this.pos += 3;
                    this.markPos = this.pos;
                    this.state = 0;
                    return false;
                }

                ++this.pos;
            }
        }

        // Once the scan inside a "--" section has stopped short of end, the buffered comment text
        // from markPos on is dropped by pulling end back to markPos, keeping only the unscanned
        // tail, which may hold the start of "--" or "-->". Comment text is never reported, so only
        // commentState has to survive, and the next read refills the buffer after the tail.
        if (this.pos >= this.end - 3 && this.commentState > 0) {
            System.arraycopy(this.buffer, this.pos, this.buffer, this.markPos, this.end - this.pos);
            this.end = this.markPos + this.end - this.pos;
            this.pos = this.markPos;
        }

        // true tells parse to stop scanning this chunk and read more.
        if (this.pos < this.end - 3) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the name after '&' up to whitespace, ';', '<' or '&', and reports the decoded char, or
     * the raw text when decoding fails. A ';' terminator is consumed; any other is left for state
     * 0, and only this first terminator is tried. Examples: "&lt;" gives '<' through singleChar,
     * "&foo;" gives characters "&foo;", and "& " gives characters "&". If end comes first, nothing
     * is reported and state 6 carries over to the next read.
     */
    private void scanEntity() {
        char ch = 0;

        int namePos;
        int nameLen;
        for (namePos = 0; this.pos < this.end; ++this.pos) {
            ch = this.buffer[this.pos];
            if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || ch == ';' || ch == '<' || ch == '&') {
                break;
            }
        }

        if (this.pos < this.end) {
            namePos = this.markPos + 1;
            nameLen = this.pos - this.markPos - 1;
            if (ch == ';') {
                ++this.pos;
            }

            ch = this.decodeEntity(this.buffer, namePos, nameLen);
            if (ch == 0) {
                this.callback.characters(this.buffer, this.markPos, this.pos - this.markPos);
            } else {
                this.singleChar[0] = ch;
                this.callback.characters(this.singleChar, 0, 1);
            }

            this.markPos = this.pos;
            this.state = 0;
        }
    }

    /**
     * Decodes an entity name, without '&' and ';', to one char or returns 0. Names shorter than
     * two characters give 0. "#" plus decimal digits, or "#x" plus hex digits, is a numeric
     * reference; "#0" gives 0.
     */
    private char decodeEntity(char[] buf, int start, int length) {
        char result = 0;
        if (length > 1) {
            if (buf[start] == '#') {
                // The digits after '#', with a leading 'x' or 'X' choosing base 16, so "#x26" and
                // "#38" both give 38. Malformed digits, or "#x" with none, make parseInt throw and
                // leave 0. The cast keeps the low 16 bits, so "#65601" becomes 65.
                String value = new String(buf, start + 1, length - 1);

                try {
                    boolean hex = value.startsWith("x") || value.startsWith("X");
                    result = (char) Integer.parseInt(hex ? value.substring(1) : value, hex ? 16 : 10);
                } catch (Exception e) {
                }
            } else {
                // The whole name is looked up by its exact letter case.
                result = (char) lookupNamedEntity(buf, start, length);
            }

            // Results 0x92 to 0x99 in the C1 control range become printable characters. 0x92
            // becomes an apostrophe, 0x93 and 0x94 a '"', 0x95 a '*', and 0x96 and 0x97 a '-'.
            // 0x99 becomes 8482, the value "trade" maps to. 0x98 is left alone, and a tab (&#9;)
            // becomes a space.
            if (result == '\u0092') {
                result = 39;
            } else if (result != '\u0093' && result != '\u0094') {
                if (result == '\u0095') {
                    result = 42;
                } else if (result != '\u0096' && result != '\u0097') {
                    if (result == '\u0099') {
                        result = 8482;
                    } else if (result == '\t') {
                        result = ' ';
                    }
                } else {
                    result = '-';
                }
            } else {
                result = '\"';
            }
        }

        return result;
    }

    /**
     * Maps an entity name, given by offset and length, to its char value, or to 0 when the name is
     * unknown. It switches on the length, then on the first char, then compares the remaining
     * chars, so only names of 2 to 8 chars can match and case must be exact: "Mu" gives 924, "mu"
     * 956 and "MU" 0. Example: "amp" has length 3, first char 'a', c2 'p' and c1 'm', and returns
     * 38. Every value returned fits in a char, the largest being 9830.
     */
    private static int lookupNamedEntity(char[] chars, int offset, int length) {
        // named character entities
        switch (length) {
            // Two-char names; after the first char, c1 alone decides, as with "lt" giving 60 and
            // "gt" giving 62.
            case 2:
                char c1 = chars[offset + 1];
                switch (chars[offset + 0]) {
                    case 'M':
                        if (c1 == 'u') {
                            return 924;
                        }
                        break;
                    case 'N':
                        if (c1 == 'u') {
                            return 925;
                        }
                        break;
                    case 'P':
                        if (c1 == 'i') {
                            return 928;
                        }
                        break;
                    case 'X':
                        if (c1 == 'i') {
                            return 926;
                        }
                        break;
                    // "ge" and "gt" share a first char and differ only in c1; "le" and "lt" below
                    // work the same way.
                    case 'g':
                        if (c1 == 'e') {
                            return 8805;
                        } else if (c1 == 't') {
                            return 62;
                        }
                        break;
                    case 'l':
                        if (c1 == 'e') {
                            return 8804;
                        } else if (c1 == 't') {
                            return 60;
                        }
                        break;
                    case 'm':
                        if (c1 == 'u') {
                            return 956;
                        }
                        break;
                    // Three two-char names start with 'n', "ne", "ni" and "nu", told apart by c1.
                    case 'n':
                        if (c1 == 'e') {
                            return 8800;
                        } else if (c1 == 'i') {
                            return 8715;
                        } else if (c1 == 'u') {
                            return 957;
                        }
                        break;
                    case 'o':
                        if (c1 == 'r') {
                            return 8744;
                        }
                        break;
                    case 'p':
                        if (c1 == 'i') {
                            return 960;
                        }
                        break;
                    case 'x':
                        if (c1 == 'i') {
                            return 958;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Three-char names. Branches test c1 and c2 in whichever order splits the names under
            // one first char, so for 'a' c2 comes first: 'p' leads to "amp", 'd' to "and", 'g' to
            // "ang".
            case 3:
                c1 = chars[offset + 1];
                char c2 = chars[offset + 2];
                switch (chars[offset + 0]) {
                    case 'C':
                        if (c1 == 'h' && c2 == 'i') {
                            return 935;
                        }
                        break;
                    // 'E' covers both "ETH" and "Eta"; the case of c1 keeps them apart.
                    case 'E':
                        if (c1 == 'T') {
                            if (c2 == 'H') {
                                return 208;
                            }
                        } else if (c1 == 't') {
                            if (c2 == 'a') {
                                return 919;
                            }
                        }
                        break;
                    // "Phi" and "Psi" share c2 'i' and differ in c1.
                    case 'P':
                        if (c2 == 'i') {
                            if (c1 == 'h') {
                                return 934;
                            } else if (c1 == 's') {
                                return 936;
                            }
                        }
                        break;
                    case 'R':
                        if (c1 == 'h' && c2 == 'o') {
                            return 929;
                        }
                        break;
                    case 'T':
                        if (c1 == 'a' && c2 == 'u') {
                            return 932;
                        }
                        break;
                    case 'a':
                        if (c2 == 'p') {
                            if (c1 == 'm') {
                                return 38;
                            }
                        } else if (c2 == 'd') {
                            if (c1 == 'n') {
                                return 8743;
                            }
                        } else if (c2 == 'g') {
                            if (c1 == 'n') {
                                return 8736;
                            }
                        }
                        break;
                    case 'c':
                        if (c1 == 'a') {
                            if (c2 == 'p') {
                                return 8745;
                            }
                        } else if (c1 == 'h') {
                            if (c2 == 'i') {
                                return 967;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'p') {
                                return 8746;
                            }
                        }
                        break;
                    case 'd':
                        if (c1 == 'e' && c2 == 'g') {
                            return 176;
                        }
                        break;
                    case 'e':
                        if (c1 == 't') {
                            if (c2 == 'a') {
                                return 951;
                            } else if (c2 == 'h') {
                                return 240;
                            }
                        }
                        break;
                    case 'i':
                        if (c1 == 'n' && c2 == 't') {
                            return 8747;
                        }
                        break;
                    // "loz" and "lrm" split on c1.
                    case 'l':
                        if (c1 == 'o') {
                            if (c2 == 'z') {
                                return 9674;
                            }
                        } else if (c1 == 'r') {
                            if (c2 == 'm') {
                                return 8206;
                            }
                        }
                        break;
                    case 'n':
                        if (c1 == 'o' && c2 == 't') {
                            return 172;
                        }
                        break;
                    case 'p':
                        if (c1 == 'h') {
                            if (c2 == 'i') {
                                return 966;
                            }
                        } else if (c1 == 'i') {
                            if (c2 == 'v') {
                                return 982;
                            }
                        } else if (c1 == 's') {
                            if (c2 == 'i') {
                                return 968;
                            }
                        }
                        break;
                    case 'r':
                        if (c1 == 'e') {
                            if (c2 == 'g') {
                                return 174;
                            }
                        } else if (c1 == 'h') {
                            if (c2 == 'o') {
                                return 961;
                            }
                        } else if (c1 == 'l') {
                            if (c2 == 'm') {
                                return 8207;
                            }
                        }
                        break;
                    // Under 's', the c1 'u' branch holds three names, "sub", "sum" and "sup", told
                    // apart by c2.
                    case 's':
                        if (c1 == 'h') {
                            if (c2 == 'y') {
                                return 173;
                            }
                        } else if (c1 == 'i') {
                            if (c2 == 'm') {
                                return 8764;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'b') {
                                return 8834;
                            } else if (c2 == 'm') {
                                return 8721;
                            } else if (c2 == 'p') {
                                return 8835;
                            }
                        }
                        break;
                    case 't':
                        if (c1 == 'a' && c2 == 'u') {
                            return 964;
                        }
                        break;
                    case 'u':
                        if (c1 == 'm' && c2 == 'l') {
                            return 168;
                        }
                        break;
                    case 'y':
                        if (c1 == 'e' && c2 == 'n') {
                            return 165;
                        }
                        break;
                    case 'z':
                        if (c1 == 'w' && c2 == 'j') {
                            return 8205;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Four-char names. Most first chars test c1 to c3 in order, but 'c', 'l', 'o' and 's'
            // branch first on a later char.
            case 4:
                c1 = chars[offset + 1];
                c2 = chars[offset + 2];
                char c3 = chars[offset + 3];
                switch (chars[offset + 0]) {
                    case 'A':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 196;
                        }
                        break;
                    case 'B':
                        if (c1 == 'e' && c2 == 't' && c3 == 'a') {
                            return 914;
                        }
                        break;
                    case 'E':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 203;
                        }
                        break;
                    case 'I':
                        if (c1 == 'o') {
                            if (c2 == 't' && c3 == 'a') {
                                return 921;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'm' && c3 == 'l') {
                                return 207;
                            }
                        }
                        break;
                    case 'O':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 214;
                        }
                        break;
                    case 'U':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 220;
                        }
                        break;
                    case 'Y':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 376;
                        }
                        break;
                    case 'Z':
                        if (c1 == 'e' && c2 == 't' && c3 == 'a') {
                            return 918;
                        }
                        break;
                    case 'a':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 228;
                        }
                        break;
                    case 'b':
                        if (c1 == 'e') {
                            if (c2 == 't' && c3 == 'a') {
                                return 946;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'l' && c3 == 'l') {
                                return 8226;
                            }
                        }
                        break;
                    case 'c':
                        // For 'c' the last char c3 selects the candidate: 'c' for "circ", 'g' for
                        // "cong", 't' for "cent", 'y' for "copy".
                        switch (c3) {
                            case 'c':
                                if (c1 == 'i' && c2 == 'r') {
                                    return 710;
                                }
                                break;
                            case 'g':
                                if (c1 == 'o' && c2 == 'n') {
                                    return 8773;
                                }
                                break;
                            case 't':
                                if (c1 == 'e' && c2 == 'n') {
                                    return 162;
                                }
                                break;
                            case 'y':
                                if (c1 == 'o' && c2 == 'p') {
                                    return 169;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // "dArr" and "darr" share "rr" and differ only in the case of c1, giving 8659
                    // and 8595; "hArr", "lArr" and "uArr" follow the same pattern.
                    case 'd':
                        if (c2 == 'r' && c3 == 'r') {
                            if (c1 == 'A') {
                                return 8659;
                            } else if (c1 == 'a') {
                                return 8595;
                            }
                        }
                        break;
                    case 'e':
                        if (c1 == 'm') {
                            if (c2 == 's' && c3 == 'p') {
                                return 8195;
                            }
                        } else if (c1 == 'n') {
                            if (c2 == 's' && c3 == 'p') {
                                return 8194;
                            }
                        } else if (c1 == 'u') {
                            // "euml" and "euro" share "eu" and split on c2.
                            if (c2 == 'm') {
                                if (c3 == 'l') {
                                    return 235;
                                }
                            } else if (c2 == 'r' && c3 == 'o') {
                                return 8364;
                            }
                        }
                        break;
                    case 'f':
                        if (c1 == 'n' && c2 == 'o' && c3 == 'f') {
                            return 402;
                        }
                        break;
                    case 'h':
                        if (c2 == 'r' && c3 == 'r') {
                            if (c1 == 'A') {
                                return 8660;
                            } else if (c1 == 'a') {
                                return 8596;
                            }
                        }
                        break;
                    case 'i':
                        if (c1 == 'o') {
                            if (c2 == 't' && c3 == 'a') {
                                return 953;
                            }
                        } else if (c1 == 's') {
                            if (c2 == 'i' && c3 == 'n') {
                                return 8712;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'm' && c3 == 'l') {
                                return 239;
                            }
                        }
                        break;
                    case 'l':
                        // For 'l', c3 'r' leads to "lArr" or "larr", and c3 'g' to "lang".
                        if (c3 == 'r') {
                            if (c2 == 'r') {
                                if (c1 == 'A') {
                                    return 8656;
                                } else if (c1 == 'a') {
                                    return 8592;
                                }
                            }
                        } else if (c3 == 'g') {
                            if (c1 == 'a' && c2 == 'n') {
                                return 9001;
                            }
                        }
                        break;
                    case 'm':
                        if (c1 == 'a' && c2 == 'c' && c3 == 'r') {
                            return 175;
                        }
                        break;
                    case 'n':
                        if (c1 == 'b') {
                            if (c2 == 's' && c3 == 'p') {
                                return 160;
                            }
                        } else if (c1 == 's') {
                            if (c2 == 'u' && c3 == 'b') {
                                return 8836;
                            }
                        }
                        break;
                    // For 'o' the last char picks "ordf", "ouml" or "ordm".
                    case 'o':
                        if (c3 == 'f') {
                            if (c1 == 'r' && c2 == 'd') {
                                return 170;
                            }
                        } else if (c3 == 'l') {
                            if (c1 == 'u' && c2 == 'm') {
                                return 246;
                            }
                        } else if (c3 == 'm') {
                            if (c1 == 'r' && c2 == 'd') {
                                return 186;
                            }
                        }
                        break;
                    case 'p':
                        // Under 'p', c1 and then c2 and c3 narrow down to "para", "part", "perp",
                        // "prod" or "prop".
                        if (c1 == 'a') {
                            if (c2 == 'r') {
                                if (c3 == 'a') {
                                    return 182;
                                } else if (c3 == 't') {
                                    return 8706;
                                }
                            }
                        } else if (c1 == 'e') {
                            if (c2 == 'r' && c3 == 'p') {
                                return 8869;
                            }
                        } else if (c1 == 'r') {
                            if (c2 == 'o') {
                                if (c3 == 'd') {
                                    return 8719;
                                } else if (c3 == 'p') {
                                    return 8733;
                                }
                            }
                        }
                        break;
                    case 'q':
                        if (c1 == 'u' && c2 == 'o' && c3 == 't') {
                            return 34;
                        }
                        break;
                    case 'r':
                        if (c1 == 'A') {
                            if (c2 == 'r' && c3 == 'r') {
                                return 8658;
                            }
                        } else if (c1 == 'a') {
                            if (c2 == 'n') {
                                if (c3 == 'g') {
                                    return 9002;
                                }
                            } else if (c2 == 'r' && c3 == 'r') {
                                return 8594;
                            }
                        } else if (c1 == 'e') {
                            if (c2 == 'a' && c3 == 'l') {
                                return 8476;
                            }
                        }
                        break;
                    case 's':
                        // For 's', c2 picks the group: "sube", "sect", "sdot", or with 'p' the
                        // "sup" names, where c3 gives "sup1" 185, "sup2" 178, "sup3" 179 or "supe"
                        // 8839. Any other c3 leaves the inner switch and ends in 0.
                        switch (c2) {
                            case 'b':
                                if (c1 == 'u' && c3 == 'e') {
                                    return 8838;
                                }
                                break;
                            case 'c':
                                if (c1 == 'e' && c3 == 't') {
                                    return 167;
                                }
                                break;
                            case 'o':
                                if (c1 == 'd' && c3 == 't') {
                                    return 8901;
                                }
                                break;
                            case 'p':
                                if (c1 == 'u') {
                                    switch (c3) {
                                        case '1':
                                            return 185;
                                        case '2':
                                            return 178;
                                        case '3':
                                            return 179;
                                        case 'e':
                                            return 8839;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'u':
                        if (c1 == 'A') {
                            if (c2 == 'r' && c3 == 'r') {
                                return 8657;
                            }
                        } else if (c1 == 'a') {
                            if (c2 == 'r' && c3 == 'r') {
                                return 8593;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'm' && c3 == 'l') {
                                return 252;
                            }
                        }
                        break;
                    case 'y':
                        if (c1 == 'u' && c2 == 'm' && c3 == 'l') {
                            return 255;
                        }
                        break;
                    case 'z':
                        if (c1 == 'e') {
                            if (c2 == 't' && c3 == 'a') {
                                return 950;
                            }
                        } else if (c1 == 'w') {
                            if (c2 == 'n' && c3 == 'j') {
                                return 8204;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Five-char names; several first chars switch on c1 or c3, which differ between all
            // names sharing that first char.
            case 5:
                c1 = chars[offset + 1];
                c2 = chars[offset + 2];
                c3 = chars[offset + 3];
                char c4 = chars[offset + 4];
                switch (chars[offset + 0]) {
                    case 'A':
                        switch (c1) {
                            case 'E':
                                if (c2 == 'l' && c3 == 'i' && c4 == 'g') {
                                    return 198;
                                }
                                break;
                            case 'c':
                                if (c2 == 'i' && c3 == 'r' && c4 == 'c') {
                                    return 194;
                                }
                                break;
                            case 'l':
                                if (c2 == 'p' && c3 == 'h' && c4 == 'a') {
                                    return 913;
                                }
                                break;
                            case 'r':
                                if (c2 == 'i' && c3 == 'n' && c4 == 'g') {
                                    return 197;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'D':
                        if (c1 == 'e' && c2 == 'l' && c3 == 't' && c4 == 'a') {
                            return 916;
                        }
                        break;
                    case 'E':
                        if (c1 == 'c' && c2 == 'i' && c3 == 'r' && c4 == 'c') {
                            return 202;
                        }
                        break;
                    case 'G':
                        if (c1 == 'a' && c2 == 'm' && c3 == 'm' && c4 == 'a') {
                            return 915;
                        }
                        break;
                    case 'I':
                        if (c1 == 'c' && c2 == 'i' && c3 == 'r' && c4 == 'c') {
                            return 206;
                        }
                        break;
                    case 'K':
                        if (c1 == 'a' && c2 == 'p' && c3 == 'p' && c4 == 'a') {
                            return 922;
                        }
                        break;
                    case 'O':
                        // 'O' has three names: "OElig" is tested in full first, then c1 'c' for
                        // "Ocirc" and 'm' for "Omega".
                        if (c1 == 'E' && c2 == 'l' && c3 == 'i' && c4 == 'g') {
                            return 338;
                        } else if (c1 == 'c') {
                            if (c2 == 'i' && c3 == 'r' && c4 == 'c') {
                                return 212;
                            }
                        } else if (c1 == 'm' && c2 == 'e' && c3 == 'g' && c4 == 'a') {
                            return 937;
                        }
                        break;
                    case 'P':
                        if (c1 == 'r' && c2 == 'i' && c3 == 'm' && c4 == 'e') {
                            return 8243;
                        }
                        break;
                    case 'S':
                        if (c1 == 'i' && c2 == 'g' && c3 == 'm' && c4 == 'a') {
                            return 931;
                        }
                        break;
                    case 'T':
                        if (c1 == 'H') {
                            if (c2 == 'O' && c3 == 'R' && c4 == 'N') {
                                return 222;
                            }
                        } else if (c1 == 'h') {
                            if (c2 == 'e' && c3 == 't' && c4 == 'a') {
                                return 920;
                            }
                        }
                        break;
                    case 'U':
                        if (c1 == 'c' && c2 == 'i' && c3 == 'r' && c4 == 'c') {
                            return 219;
                        }
                        break;
                    case 'a':
                        // For 'a', c3 separates "alpha", "aelig", "asymp", "aring", "acirc" and
                        // "acute", and the other chars are then compared.
                        switch (c3) {
                            case 'h':
                                if (c1 == 'l' && c2 == 'p' && c4 == 'a') {
                                    return 945;
                                }
                                break;
                            case 'i':
                                if (c1 == 'e' && c2 == 'l' && c4 == 'g') {
                                    return 230;
                                }
                                break;
                            case 'm':
                                if (c1 == 's' && c2 == 'y' && c4 == 'p') {
                                    return 8776;
                                }
                                break;
                            case 'n':
                                if (c1 == 'r' && c2 == 'i' && c4 == 'g') {
                                    return 229;
                                }
                                break;
                            case 'r':
                                if (c1 == 'c' && c2 == 'i' && c4 == 'c') {
                                    return 226;
                                }
                                break;
                            case 't':
                                if (c1 == 'c' && c2 == 'u' && c4 == 'e') {
                                    return 180;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'b':
                        if (c1 == 'd' && c2 == 'q' && c3 == 'u' && c4 == 'o') {
                            return 8222;
                        }
                        break;
                    case 'c':
                        if (c1 == 'e') {
                            if (c2 == 'd' && c3 == 'i' && c4 == 'l') {
                                return 184;
                            }
                        } else if (c1 == 'l') {
                            if (c2 == 'u' && c3 == 'b' && c4 == 's') {
                                return 9827;
                            }
                        } else if (c1 == 'r' && c2 == 'a' && c3 == 'r' && c4 == 'r') {
                            return 8629;
                        }
                        break;
                    case 'd':
                        if (c1 == 'e' && c2 == 'l' && c3 == 't' && c4 == 'a') {
                            return 948;
                        } else if (c1 == 'i' && c2 == 'a' && c3 == 'm' && c4 == 's') {
                            return 9830;
                        }
                        break;
                    case 'e':
                        switch (c1) {
                            case 'c':
                                if (c2 == 'i' && c3 == 'r' && c4 == 'c') {
                                    return 234;
                                }
                                break;
                            case 'm':
                                if (c2 == 'p' && c3 == 't' && c4 == 'y') {
                                    return 8709;
                                }
                                break;
                            case 'q':
                                if (c2 == 'u' && c3 == 'i' && c4 == 'v') {
                                    return 8801;
                                }
                                break;
                            case 'x':
                                if (c2 == 'i' && c3 == 's' && c4 == 't') {
                                    return 8707;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'f':
                        if (c1 == 'r' && c2 == 'a' && c3 == 's' && c4 == 'l') {
                            return 8260;
                        }
                        break;
                    case 'g':
                        if (c1 == 'a' && c2 == 'm' && c3 == 'm' && c4 == 'a') {
                            return 947;
                        }
                        break;
                    case 'i':
                        switch (c1) {
                            case 'c':
                                if (c2 == 'i' && c3 == 'r' && c4 == 'c') {
                                    return 238;
                                }
                                break;
                            case 'e':
                                if (c2 == 'x' && c3 == 'c' && c4 == 'l') {
                                    return 161;
                                }
                                break;
                            case 'm':
                                if (c2 == 'a' && c3 == 'g' && c4 == 'e') {
                                    return 8465;
                                }
                                break;
                            case 'n':
                                if (c2 == 'f' && c3 == 'i' && c4 == 'n') {
                                    return 8734;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'k':
                        if (c1 == 'a' && c2 == 'p' && c3 == 'p' && c4 == 'a') {
                            return 954;
                        }
                        break;
                    case 'l':
                        switch (c1) {
                            case 'a':
                                if (c2 == 'q' && c3 == 'u' && c4 == 'o') {
                                    return 171;
                                }
                                break;
                            case 'c':
                                if (c2 == 'e' && c3 == 'i' && c4 == 'l') {
                                    return 8968;
                                }
                                break;
                            case 'd':
                                if (c2 == 'q' && c3 == 'u' && c4 == 'o') {
                                    return 8220;
                                }
                                break;
                            case 's':
                                if (c2 == 'q' && c3 == 'u' && c4 == 'o') {
                                    return 8216;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'm':
                        // c1 is 'i' for both "micro" and "minus", so c2 is tested first: 'a' for
                        // "mdash", 'c' for "micro", 'n' for "minus".
                        if (c2 == 'a') {
                            if (c1 == 'd' && c3 == 's' && c4 == 'h') {
                                return 8212;
                            }
                        } else if (c2 == 'c') {
                            if (c1 == 'i' && c3 == 'r' && c4 == 'o') {
                                return 181;
                            }
                        } else if (c2 == 'n') {
                            if (c1 == 'i' && c3 == 'u' && c4 == 's') {
                                return 8722;
                            }
                        }
                        break;
                    case 'n':
                        if (c1 == 'a') {
                            if (c2 == 'b' && c3 == 'l' && c4 == 'a') {
                                return 8711;
                            }
                        } else if (c1 == 'd') {
                            if (c2 == 'a' && c3 == 's' && c4 == 'h') {
                                return 8211;
                            }
                        } else if (c1 == 'o') {
                            if (c2 == 't' && c3 == 'i' && c4 == 'n') {
                                return 8713;
                            }
                        }
                        break;
                    case 'o':
                        switch (c1) {
                            case 'c':
                                if (c2 == 'i' && c3 == 'r' && c4 == 'c') {
                                    return 244;
                                }
                                break;
                            case 'e':
                                if (c2 == 'l' && c3 == 'i' && c4 == 'g') {
                                    return 339;
                                }
                                break;
                            case 'l':
                                if (c2 == 'i' && c3 == 'n' && c4 == 'e') {
                                    return 8254;
                                }
                                break;
                            case 'm':
                                if (c2 == 'e' && c3 == 'g' && c4 == 'a') {
                                    return 969;
                                }
                                break;
                            case 'p':
                                if (c2 == 'l' && c3 == 'u' && c4 == 's') {
                                    return 8853;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'p':
                        if (c1 == 'o') {
                            if (c2 == 'u' && c3 == 'n' && c4 == 'd') {
                                return 163;
                            }
                        } else if (c1 == 'r') {
                            if (c2 == 'i' && c3 == 'm' && c4 == 'e') {
                                return 8242;
                            }
                        }
                        break;
                    case 'r':
                        switch (c1) {
                            case 'a':
                                if (c2 == 'q') {
                                    if (c3 == 'u' && c4 == 'o') {
                                        return 187;
                                    }
                                } else if (c2 == 'd') {
                                    if (c3 == 'i' && c4 == 'c') {
                                        return 8730;
                                    }
                                }
                                break;
                            case 'c':
                                if (c2 == 'e' && c3 == 'i' && c4 == 'l') {
                                    return 8969;
                                }
                                break;
                            case 'd':
                                if (c2 == 'q' && c3 == 'u' && c4 == 'o') {
                                    return 8221;
                                }
                                break;
                            case 's':
                                if (c2 == 'q' && c3 == 'u' && c4 == 'o') {
                                    return 8217;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 's':
                        if (c1 == 'b') {
                            if (c2 == 'q' && c3 == 'u' && c4 == 'o') {
                                return 8218;
                            }
                        } else if (c1 == 'i') {
                            if (c2 == 'g' && c3 == 'm' && c4 == 'a') {
                                return 963;
                            }
                        } else if (c1 == 'z') {
                            if (c2 == 'l' && c3 == 'i' && c4 == 'g') {
                                return 223;
                            }
                        }
                        break;
                    case 't':
                        // For 't', c2 tells apart "trade", "theta", "tilde", "times" and "thorn";
                        // "trade" returns 8482, the same value decodeEntity gives for 0x99.
                        switch (c2) {
                            case 'a':
                                if (c1 == 'r' && c3 == 'd' && c4 == 'e') {
                                    return 8482;
                                }
                                break;
                            case 'e':
                                if (c1 == 'h' && c3 == 't' && c4 == 'a') {
                                    return 952;
                                }
                                break;
                            case 'l':
                                if (c1 == 'i' && c3 == 'd' && c4 == 'e') {
                                    return 732;
                                }
                                break;
                            case 'm':
                                if (c1 == 'i' && c3 == 'e' && c4 == 's') {
                                    return 215;
                                }
                                break;
                            case 'o':
                                if (c1 == 'h' && c3 == 'r' && c4 == 'n') {
                                    return 254;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'u':
                        if (c1 == 'c') {
                            if (c2 == 'i' && c3 == 'r' && c4 == 'c') {
                                return 251;
                            }
                        } else if (c1 == 'p') {
                            if (c2 == 's' && c3 == 'i' && c4 == 'h') {
                                return 978;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Six-char names, many of them a letter followed by a suffix such as "acute" or
            // "grave"; each branch compares all remaining chars.
            case 6:
                c1 = chars[offset + 1];
                c2 = chars[offset + 2];
                c3 = chars[offset + 3];
                c4 = chars[offset + 4];
                char c5 = chars[offset + 5];
                switch (chars[offset + 0]) {
                    case 'A':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 193;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 192;
                            }
                        } else if (c1 == 't') {
                            if (c2 == 'i' && c3 == 'l' && c4 == 'd' && c5 == 'e') {
                                return 195;
                            }
                        }
                        break;
                    case 'C':
                        if (c1 == 'c' && c2 == 'e' && c3 == 'd' && c4 == 'i' && c5 == 'l') {
                            return 199;
                        }
                        break;
                    case 'D':
                        if (c1 == 'a' && c2 == 'g' && c3 == 'g' && c4 == 'e' && c5 == 'r') {
                            return 8225;
                        }
                        break;
                    case 'E':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 201;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 200;
                            }
                        }
                        break;
                    case 'I':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 205;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 204;
                            }
                        }
                        break;
                    case 'L':
                        if (c1 == 'a' && c2 == 'm' && c3 == 'b' && c4 == 'd' && c5 == 'a') {
                            return 923;
                        }
                        break;
                    case 'N':
                        if (c1 == 't' && c2 == 'i' && c3 == 'l' && c4 == 'd' && c5 == 'e') {
                            return 209;
                        }
                        break;
                    case 'O':
                        switch (c1) {
                            case 'a':
                                if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                    return 211;
                                }
                                break;
                            case 'g':
                                if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                    return 210;
                                }
                                break;
                            case 's':
                                if (c2 == 'l' && c3 == 'a' && c4 == 's' && c5 == 'h') {
                                    return 216;
                                }
                                break;
                            case 't':
                                if (c2 == 'i' && c3 == 'l' && c4 == 'd' && c5 == 'e') {
                                    return 213;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'S':
                        if (c1 == 'c' && c2 == 'a' && c3 == 'r' && c4 == 'o' && c5 == 'n') {
                            return 352;
                        }
                        break;
                    case 'U':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 218;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 217;
                            }
                        }
                        break;
                    case 'Y':
                        if (c1 == 'a' && c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                            return 221;
                        }
                        break;
                    case 'a':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 225;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 224;
                            }
                        } else if (c1 == 't') {
                            if (c2 == 'i' && c3 == 'l' && c4 == 'd' && c5 == 'e') {
                                return 227;
                            }
                        }
                        break;
                    case 'b':
                        if (c1 == 'r' && c2 == 'v' && c3 == 'b' && c4 == 'a' && c5 == 'r') {
                            return 166;
                        }
                        break;
                    case 'c':
                        if (c1 == 'c') {
                            if (c2 == 'e' && c3 == 'd' && c4 == 'i' && c5 == 'l') {
                                return 231;
                            }
                        } else if (c1 == 'u') {
                            if (c2 == 'r' && c3 == 'r' && c4 == 'e' && c5 == 'n') {
                                return 164;
                            }
                        }
                        break;
                    case 'd':
                        if (c1 == 'a') {
                            if (c2 == 'g' && c3 == 'g' && c4 == 'e' && c5 == 'r') {
                                return 8224;
                            }
                        } else if (c1 == 'i') {
                            if (c2 == 'v' && c3 == 'i' && c4 == 'd' && c5 == 'e') {
                                return 247;
                            }
                        }
                        break;
                    case 'e':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 233;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 232;
                            }
                        }
                        break;
                    case 'f':
                        // For 'f' the last char c5 splits "forall" from the fraction names, and
                        // with '4' c4 then picks "frac14" or "frac34".
                        if (c5 == 'l') {
                            if (c1 == 'o' && c2 == 'r' && c3 == 'a' && c4 == 'l') {
                                return 8704;
                            }
                        } else if (c5 == '2') {
                            if (c1 == 'r' && c2 == 'a' && c3 == 'c' && c4 == '1') {
                                return 189;
                            }
                        } else if (c5 == '4') {
                            if (c1 == 'r' && c2 == 'a' && c3 == 'c') {
                                if (c4 == '1') {
                                    return 188;
                                } else if (c4 == '3') {
                                    return 190;
                                }
                            }
                        }
                        break;
                    case 'h':
                        if (c2 == 'a') {
                            if (c1 == 'e' && c3 == 'r' && c4 == 't' && c5 == 's') {
                                return 9829;
                            }
                        } else if (c2 == 'l') {
                            if (c1 == 'e' && c3 == 'l' && c4 == 'i' && c5 == 'p') {
                                return 8230;
                            }
                        }
                        break;
                    case 'i':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 237;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 236;
                            }
                        } else if (c1 == 'q' && c2 == 'u' && c3 == 'e' && c4 == 's' && c5 == 't') {
                            return 191;
                        }
                        break;
                    case 'l':
                        switch (c1) {
                            case 'a':
                                if (c2 == 'm' && c3 == 'b' && c4 == 'd' && c5 == 'a') {
                                    return 955;
                                }
                                break;
                            case 'f':
                                if (c2 == 'l' && c3 == 'o' && c4 == 'o' && c5 == 'r') {
                                    return 8970;
                                }
                                break;
                            case 'o':
                                if (c2 == 'w' && c3 == 'a' && c4 == 's' && c5 == 't') {
                                    return 8727;
                                }
                                break;
                            case 's':
                                if (c2 == 'a' && c3 == 'q' && c4 == 'u' && c5 == 'o') {
                                    return 8249;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'm':
                        if (c1 == 'i' && c2 == 'd' && c3 == 'd' && c4 == 'o' && c5 == 't') {
                            return 183;
                        }
                        break;
                    case 'n':
                        if (c1 == 't' && c2 == 'i' && c3 == 'l' && c4 == 'd' && c5 == 'e') {
                            return 241;
                        }
                        break;
                    case 'o':
                        switch (c1) {
                            case 'a':
                                if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                    return 243;
                                }
                                break;
                            case 'g':
                                if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                    return 242;
                                }
                                break;
                            case 's':
                                if (c2 == 'l' && c3 == 'a' && c4 == 's' && c5 == 'h') {
                                    return 248;
                                }
                                break;
                            case 't':
                                // "otilde" and "otimes" share "oti" and are split on the last
                                // char.
                                if (c5 == 'e') {
                                    if (c2 == 'i' && c3 == 'l' && c4 == 'd') {
                                        return 245;
                                    }
                                } else if (c5 == 's') {
                                    if (c2 == 'i' && c3 == 'm' && c4 == 'e') {
                                        return 8855;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 'p':
                        if (c1 == 'e') {
                            if (c2 == 'r' && c3 == 'm' && c4 == 'i' && c5 == 'l') {
                                return 8240;
                            }
                        } else if (c1 == 'l' && c2 == 'u' && c3 == 's' && c4 == 'm' && c5 == 'n') {
                            return 177;
                        }
                        break;
                    case 'r':
                        if (c1 == 'f') {
                            if (c2 == 'l' && c3 == 'o' && c4 == 'o' && c5 == 'r') {
                                return 8971;
                            }
                        } else if (c1 == 's' && c2 == 'a' && c3 == 'q' && c4 == 'u' && c5 == 'o') {
                            return 8250;
                        }
                        break;
                    case 's':
                        if (c1 == 'c') {
                            if (c2 == 'a' && c3 == 'r' && c4 == 'o' && c5 == 'n') {
                                return 353;
                            }
                        } else if (c1 == 'i') {
                            if (c2 == 'g' && c3 == 'm' && c4 == 'a' && c5 == 'f') {
                                return 962;
                            }
                        } else if (c1 == 'p') {
                            if (c2 == 'a' && c3 == 'd' && c4 == 'e' && c5 == 's') {
                                return 9824;
                            }
                        }
                        break;
                    case 't':
                        // "there4" and "thinsp" are told apart by the last char, '4' or 'p'.
                        if (c5 == '4') {
                            if (c1 == 'h' && c2 == 'e' && c3 == 'r' && c4 == 'e') {
                                return 8756;
                            }
                        } else if (c5 == 'p') {
                            if (c1 == 'h' && c2 == 'i' && c3 == 'n' && c4 == 's') {
                                return 8201;
                            }
                        }
                        break;
                    case 'u':
                        if (c1 == 'a') {
                            if (c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                                return 250;
                            }
                        } else if (c1 == 'g') {
                            if (c2 == 'r' && c3 == 'a' && c4 == 'v' && c5 == 'e') {
                                return 249;
                            }
                        }
                        break;
                    case 'w':
                        if (c1 == 'e' && c2 == 'i' && c3 == 'e' && c4 == 'r' && c5 == 'p') {
                            return 8472;
                        }
                        break;
                    case 'y':
                        if (c1 == 'a' && c2 == 'c' && c3 == 'u' && c4 == 't' && c5 == 'e') {
                            return 253;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Seven-char names: seven of them, each compared in full after its first char.
            case 7:
                c1 = chars[offset + 1];
                c2 = chars[offset + 2];
                c3 = chars[offset + 3];
                c4 = chars[offset + 4];
                c5 = chars[offset + 5];
                char c6 = chars[offset + 6];
                switch (chars[offset + 0]) {
                    case 'E':
                        if (c1 == 'p' && c2 == 's' && c3 == 'i' && c4 == 'l' && c5 == 'o' && c6 == 'n') {
                            return 917;
                        }
                        break;
                    case 'O':
                        if (c1 == 'm' && c2 == 'i' && c3 == 'c' && c4 == 'r' && c5 == 'o' && c6 == 'n') {
                            return 927;
                        }
                        break;
                    case 'U':
                        if (c1 == 'p' && c2 == 's' && c3 == 'i' && c4 == 'l' && c5 == 'o' && c6 == 'n') {
                            return 933;
                        }
                        break;
                    case 'a':
                        if (c1 == 'l' && c2 == 'e' && c3 == 'f' && c4 == 's' && c5 == 'y' && c6 == 'm') {
                            return 8501;
                        }
                        break;
                    case 'e':
                        if (c1 == 'p' && c2 == 's' && c3 == 'i' && c4 == 'l' && c5 == 'o' && c6 == 'n') {
                            return 949;
                        }
                        break;
                    case 'o':
                        if (c1 == 'm' && c2 == 'i' && c3 == 'c' && c4 == 'r' && c5 == 'o' && c6 == 'n') {
                            return 959;
                        }
                        break;
                    case 'u':
                        if (c1 == 'p' && c2 == 's' && c3 == 'i' && c4 == 'l' && c5 == 'o' && c6 == 'n') {
                            return 965;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Eight chars: "thetasym" is the only name, returning 977.
            case 8:
                c1 = chars[offset + 1];
                c2 = chars[offset + 2];
                c3 = chars[offset + 3];
                c4 = chars[offset + 4];
                c5 = chars[offset + 5];
                c6 = chars[offset + 6];
                char c7 = chars[offset + 7];
                switch (chars[offset + 0]) {
                    case 't':
                        if (c1 == 'h' && c2 == 'e' && c3 == 't' && c4 == 'a' && c5 == 's' && c6 == 'y' && c7 == 'm') {
                            return 977;
                        }
                        break;
                    default:
                        break;
                }
        }

        // Reached for unknown names and for lengths outside 2 to 8, which no case handles.
        return 0;
    }
}

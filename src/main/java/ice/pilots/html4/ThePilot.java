/*
 * Runs one HTML document view: it builds the document, object pool, CSS layout and view, parses
 * loaded content into the document, and turns DOM events into script handler calls and default
 * link actions. init must run first, because every other method uses the objects it creates. clear
 * resets those objects and picks the page encoding, which parse then uses to read the input stream
 * through Lex2 into a DOMBuilder. While a parse is running, script output is fed straight into
 * that builder. Outside a parse, the output is buffered and the document is reparsed. The pilot
 * also exposes a few window members to scripts, keeps event-handler properties set before a body
 * exists, and saves and restores form-control state.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

public class ThePilot extends Pilot {
    private DDocument doc;
    private TheView view;
    private CSSManager cssManager;
    private CSSLayout cssLayout;
    /**
     * Shared with the screen layout and any print layout through bindPool, so both render from the
     * same pooled objects.
     */
    ObjectPool objectPool;
    private ComponentFactory componentFactory;
    /**
     * Script output that has not been parsed yet. Null means nothing is pending, and
     * takeGeneratedContent hands the buffer over and resets it to null.
     */
    private StringBuffer generatedContent;
    /**
     * Default charset. It starts from a system property and can be replaced by setEncoding or by
     * the viewport's "encoding" property; clear copies it into pageEncoding.
     */
    private String encoding;

    /**
     * Charset for the page being loaded. clear sets it from the content type's charset parameter,
     * or otherwise from encoding, and parse then reads with it.
     */
    private String pageEncoding;
    /**
     * Flat list of pairs (event code, then listener). reattachListeners walks it two entries at a
     * time and registers them on doc as non-capturing.
     */
    private Vector domListeners;
    private Vector captureListeners;

    /**
     * Set to the last RefreshThread started by parse. clear and dispose only drop this reference.
     */
    Thread refreshThread;
    /**
     * One shared event object for every script handler call. preProcessScriptEvent copies the DOM
     * event into it, and postProcessScriptEvent copies its stop and cancel flags back. Scripts
     * also get it through the window members "event" and "getEvent".
     */
    DOMUIEvent uiEvent = new DOMUIEvent("click");

    /**
     * Set to false when parse starts. fireContentReady sets it back to true once and dispatches
     * LOAD at that moment, so LOAD fires at most once per parse.
     */
    boolean parseFinished = true;

    /**
     * Non-null only while parse or modifiedByScript is parsing. appendScriptOutput checks it to
     * choose between feeding output into the running parse and starting a reparse.
     */
    private DOMBuilder domBuilder;
    private boolean loading = true;

    URL currentLocation;

    /**
     * Maps a handler name to an Object[]{value, DynEnv}, for window event-handler properties set
     * while the document has no body. applyPendingSlots moves them onto the body.
     */
    Hashtable pendingSlots;

    public void init(PilotContext pilotContext, String flavor) {
        super.init(pilotContext, flavor);
        // Flavor "x" gives "ice.pilots.html4.x.TheFactory". A class that does not load or
        // instantiate ends init with the error as its cause.
        String factoryClass = new StringBuffer().append("ice.pilots.html4.").append(flavor).append(".TheFactory").toString();
        try {
            componentFactory = (ComponentFactory)Class.forName(factoryClass).newInstance();
            // Read inside the try block. It stays null when the property is unset, and clear then
            // copies that null into pageEncoding.
            encoding = System.getProperty("ice.pilots.html4.defaultEncoding");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        // The DOM helper is created by the first init and reused by every later pilot.
        if (DOM.instance == null) {
            DOM.instance = new DOM();
        }

        // Order matters here: the pool needs doc, the layout is bound to the pool, and TheView
        // takes both doc and the finished layout.
        doc = DOM.instance.createDDocument(true);
        doc.setPilot(this);

        objectPool = new ObjectPool(doc, componentFactory, this);

        cssManager = createCSSManager();
        cssManager.setDocument(doc);

        cssLayout = cssManager.createLayout(componentFactory.getMedia());
        cssLayout.bindPool(objectPool);

        view = new TheView(doc, cssLayout);
    }

    public void dispose() {
        // The shared objects are cleared before they are disposed. Every field is then nulled, so
        // any call on this pilot after dispose fails on a null reference.
        refreshThread = null;
        domListeners = null;
        captureListeners = null;
        componentFactory.dispose();
        view.dispose();
        cssLayout.clear();
        objectPool.clear();
        cssLayout.dispose();
        doc.dispose();
        componentFactory = null;
        view = null;
        cssLayout = null;
        cssManager = null;
        objectPool = null;
        doc = null;
        generatedContent = null;
        pendingSlots = null;
        super.dispose();
    }

    public static void unload() {
        // Static, and clears caches shared by all pilots, so it belongs after the last pilot is
        // disposed.
        FontCache.clear();
        FloatManager.clearPool();
        CSSManager.unload();
    }

    protected CSSManager createCSSManager() {
        // Hook for subclasses. init calls it once and attaches the result to doc right away.
        return new CSSManager();
    }

    public Point getScrollPosition(Point p) {
        // With no layout view attached, the caller's point is returned unchanged.
        if (cssLayout.view != null) {
            return cssLayout.view.getScrollPosition(p);
        } else {
            return p;
        }
    }

    public void setScrollPosition(int x, int y) {
        if (cssLayout.view != null) {
            cssLayout.view.setScrollPosition(x, y);
        }
    }

    public Dimension getDocumentDimension(Dimension d) {
        // Fills the caller's Dimension in place and returns that same object.
        d.width = cssLayout.getWidth();
        d.height = cssLayout.getHeight();
        return d;
    }

    public Dimension getViewDimension(Dimension d) {
        if (cssLayout.view != null) {
            return cssLayout.view.getViewDimension(d);
        } else {
            return d;
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getPageInfo(String key) {
        // parse stores response headers under "_http_" plus the lowercased header name, so key
        // must be lowercase. For example, "content-type" reads "_http_content-type".
        return doc.getHeaderValue(new StringBuffer().append("_http_").append(key).toString());
    }

    public Component createComponent() {
        // Scrolling code passed to the factory: 0 by default, 1 for "yes" and 2 for "no", matched
        // without regard to case. Any other value keeps 0.
        int scrolling = 0;

        PilotContext pctx = context;
        if (pctx != null) {
            String propertyValue = (String)pctx.getViewportProperty("scrolling");
            if (propertyValue != null) {
                if (propertyValue.equalsIgnoreCase("yes")) {
                    scrolling = 1;
                } else if (propertyValue.equalsIgnoreCase("no")) {
                    scrolling = 2;
                }
            }

            String encodingProp = (String)pctx.getViewportProperty("encoding");
            // This only changes encoding; the page uses it from the next clear onward, when
            // pageEncoding is taken from it.
            if (encodingProp != null) {
                encoding = encodingProp;
            }
        }

        return componentFactory.createDocView(this, cssLayout, scrolling);
    }

    public StormPrinter createPrinter() {
        // The print layout is separate from the screen layout but bound to the same object pool.
        CSSLayout printLayout = cssManager.createLayout("print");
        if (printLayout != null) {
            printLayout.bindPool(objectPool);
        }
        // createLayout may return null for "print". The cast then yields a null printer.
        return (StormPrinter) printLayout;
    }

    public URL getCurrentLocationURL() {
        return currentLocation;
    }

    public URL getBaseLocation() {
        return doc.getBaseURL();
    }

    public void gotoRef(String ref) {
        if (ref == null) {
            setScrollPosition(0, 0);
        }
        int y = cssLayout.findAnchorY(ref);
        // findAnchorY returns a negative value when the anchor is not found, and then the scroll
        // position is left alone.
        if (y >= 0) {
            setScrollPosition(0, y);
        }
    }

    public Document getDocument() {
        return doc;
    }

    protected DDocument getDDocument() {
        return doc;
    }

    public TheView getView() {
        return view;
    }

    public String getSelectedText() {
        return cssLayout.selection.toString();
    }

    public Search getSearch() {
        // Each call builds a new Search over the current document and layout.
        return new ice.pilots.html4.Search(doc, cssLayout);
    }

    Object evalScript(String scriptLanguage, String code, DynamicObject jThis) {
        if (code != null && code.length() != 0) {
            Scripter scripter = context.getScripter(scriptLanguage);
            if (scripter == null) {
                return null;
            } else {
                return scripter.eval(jThis, code, "<anonymous>", 0, this);
            }
        } else {
            return null;
        }
    }

    private Object callEventHandler(String scriptLanguage, Object function, Object uiEvent, DynamicObject jThis) {
        Scripter scripter = context.getScripter(scriptLanguage);
        if (scripter == null) {
            return null;
        } else {
            // Unlike evalScript, handlers run with the current location as their source name.
            return scripter.evalEventHandler(jThis, function, uiEvent, getCurrentLocation(), 0, this);
        }
    }

    public void modifiedByScript() {
        // Runs only when no parse is active. During a parse, appendScriptOutput feeds output into
        // the running builder instead.
        if (domBuilder == null) {
            StringBuffer content = takeGeneratedContent();
            if (content != null) {
                // The buffered output replaces the document: this viewport's "text/html" content
                // is cleared, and the buffer is parsed into doc with a new builder.
                getPilotContext().clearContent("text/html", getViewportId());

                DOMBuilder docBuilder = new DOMBuilder(doc, this);
                Lex2 domLex = new Lex2(docBuilder);
                domLex.setReader(new StringReader(content.toString()));
                // Published before parsing so that scripts writing during this reparse go through
                // appendScriptOutput into this builder rather than recursing here.
                domBuilder = docBuilder;

                try {
                    domLex.parse();
                } catch (IOException | RuntimeException ignored) {
                } finally {
                    domBuilder = null;
                }
            }

            if (cssLayout != null) {
                // Runs even when there was no buffered output, so a script DOM change alone still
                // triggers relayout.
                cssLayout.layoutChanged();
            }
        }
    }

    void appendScriptOutput(String cont) {
        // Output is buffered first, then taken back at once when a parse is running. For example,
        // a script writing "<b>x</b>" mid-parse has it lexed in mode 1 into the active builder,
        // right where the parse stands.
        appendGeneratedContent(cont);

        if (domBuilder != null) {
            StringBuffer generatedContent = takeGeneratedContent();
            if (generatedContent != null) {
                Lex2 contentLex = new Lex2(domBuilder, 1);
                contentLex.setReader(new StringReader(generatedContent.toString()));

                try {
                    contentLex.parse();
                } catch (IOException | RuntimeException ignored) {
                }

                //Append script output that was generated, from a script, while parsing its original output.
                appendGeneratedContent(domBuilder.takeText());
            }
        } else {
            modifiedByScript();
        }
    }


    private final void applySystemProperties() {
        // Any exception, such as a non-numeric size, ends the whole method. A bad minFontSize
        // therefore also skips baseFontSize.
        try {
            String prop = System.getProperty("ice.pilots.html4.imageAnimation");
            // Only the exact value "false" turns animation off; any other value, or none, turns it
            // on.
            if (prop != null && prop.equals("false")) {
                cssLayout.animateImages = false;
            } else {
                cssLayout.animateImages = true;
            }

            prop = System.getProperty("ice.pilots.html4.minFontSize");
            if (prop != null) {
                int _minFontSize = Integer.parseInt(prop);
                // Values below 4 are ignored. For example, "3" keeps the current minimum and "12"
                // sets it to 12.
                if (_minFontSize >= 4) {
                    FontCache.minFontSize = _minFontSize;
                }
            }

            prop = System.getProperty("ice.pilots.html4.baseFontSize");
            if (prop != null) {
                int _baseFontSize = Integer.parseInt(prop);
                if (_baseFontSize >= 4) {
                    FontCache.setBaseFontSize(_baseFontSize);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void refresh() {
        applySystemProperties();
        // Raising the document version before relayout makes the layout see the document as
        // changed, so the new font and animation settings are applied.
        doc.version++;
        cssLayout.layoutChanged();
    }

    public void setZoom(int zoom) {
        cssLayout.setZoom(zoom);
    }

    public int getZoom() {
        return cssLayout.getZoom();
    }

    public void clear(String contentType) {
        loading = true;
        currentLocation = null;
        refreshThread = null;
        // UNLOAD goes to the old body before view, layout, pool and document are cleared, so
        // handlers still see the previous page.
        doc.dispatchEvent(new DOMEvent(DOMEvent.UNLOAD, doc.getDBody()));

        generatedContent = null;

        view.clear();
        cssLayout.clear();
        objectPool.clear();
        doc.clear();

        if (CSSLayout.debugGc) {
            System.gc();
        }

        String ct = contentType.toLowerCase();
        // Chooses HTML mode. "text/html" finds "html" at index 5, and any content type containing
        // "unknown" also counts as HTML.
        if ((ct.indexOf("html") > 0) || (ct.indexOf("unknown") >= 0)) {
            doc.setHtmlDocument(true);
        } else {
            doc.setHtmlDocument(false);
        }

        pageEncoding = encoding;
        // For "text/html; charset=UTF-8", the text after '=' is trimmed to "UTF-8". With no
        // charset parameter, pageEncoding falls back to encoding.
        int charsetIdx = contentType.indexOf("charset");
        if (charsetIdx > 0) {
            int i = contentType.indexOf('=', charsetIdx);
            if (i > 0) {
                pageEncoding = contentType.substring(i + 1).trim();
            }
        }

        applySystemProperties();

        // An empty title tells listeners that the previous page's title no longer applies.
        firePropertyChange("title", null, "");
    }

    void reattachListeners() {
        // Pairs are read two at a time in the order they were added. Non-capturing pairs are
        // registered with false and capture pairs with true.
        if (domListeners != null) {
            int i = 0;
            while (i < domListeners.size()) {
                String domEventCode = (String)domListeners.elementAt(i++);
                EventListener listener = (EventListener)domListeners.elementAt(i++);
                doc.addEventListener(domEventCode, listener, false);
            }
        }

        if (captureListeners != null) {
            int i = 0;
            while (i < captureListeners.size()) {
                String domEventCode = (String)captureListeners.elementAt(i++);
                EventListener listener = (EventListener)captureListeners.elementAt(i++);
                doc.addEventListener(domEventCode, listener, true);
            }
        }
    }

    public void stopImageAnimation() {
        cssLayout.animateImages = false;
    }

    public void stopLoading() {
        loading = false;
        // Also marks the pilot as no longer loading, and stops pooled objects only if the pool
        // still exists.
        if (objectPool != null) {
            objectPool.stopAll();
        }
    }

    public void addPersistentDOMEventListener(String domEventCode, EventListener listener, boolean captures) {
        // The listener is registered on the current document right away and also recorded as a
        // pair, so reattachListeners can add it again later.
        Vector vector;
        if (captures) {
            if (captureListeners == null) {
                captureListeners = new Vector();
            }
            vector = captureListeners;
            doc.addEventListener(domEventCode, listener, true);
        } else {
            if (domListeners == null) {
                domListeners = new Vector();
            }
            vector = domListeners;
            doc.addEventListener(domEventCode, listener, false);
        }

        vector.addElement(domEventCode);
        vector.addElement(listener);
    }

    public void removePersistentDOMEventListener(String domEventCode, EventListener listener, boolean captures) {
        Vector vector = null;
        if (captures) {
            doc.removeEventListener(domEventCode, listener, true);
            vector = captureListeners;
        } else {
            doc.removeEventListener(domEventCode, listener, false);
            vector = domListeners;
        }

        if (vector != null) {
            // Finds the first occurrence of the listener and removes it together with the event
            // code stored just before it, keeping the pair layout intact.
            int idx = vector.indexOf(listener);
            if (idx >= 0) {
                vector.removeElementAt(idx);
                vector.removeElementAt(idx - 1);
            }
        }
    }

    public void parse(ContentLoader loader) throws IOException {
        // Lets fireContentReady dispatch LOAD once this parse has ended.
        parseFinished = false;

        URL loaderUrl = loader.getURL();

        DOMBuilder docBuilder = new DOMBuilder(doc, this);
        // Script output produced during this parse is fed into this builder. The outer finally
        // block resets it even when parsing fails.
        domBuilder = docBuilder;

        URL openURL;
        try {
            currentLocation = loaderUrl;
            doc.setLocation(currentLocation);

            URLConnection conn = loader.getURLConnection();
            if (conn != null) {
                // Header index 0 of a URLConnection can hold the status line with a null key, so
                // the loop starts at 1 and stops at the first missing key or value.
                int i = 1;
                String key;
                String val;
                do {
                    key = conn.getHeaderFieldKey(i);
                    val = conn.getHeaderField(i);
                    if (key == null || val == null) {
                        break;
                    }

                    doc.setHeader(new StringBuffer().append("_http_").append(key.toLowerCase()).toString(), val);
                    i++;
                } while (true);

                try {
                    // getRequestProperty throws IllegalStateException once a URLConnection is
                    // connected, so any failure here is ignored. The request's Cookie header is
                    // stored as "_http_set-cookie".
                    String cookie = conn.getRequestProperty("Cookie");
                    if (cookie != null) {
                        doc.setHeader("_http_set-cookie", cookie);
                    }
                } catch (Throwable ignored) {
                }
            }

            InputStream inputStream = loader.getInputStream();
            if (inputStream == null) {
                throw new IOException(new StringBuffer().append("Could not connect to: ").append(loader.getLocation()).toString());
            } else {
                openURL = loader.getURL();
                if (openURL != null) {
                    firePropertyChange("location", null, openURL.toExternalForm());
                }

                // Uses the encoding chosen by the last clear, so clear must run before parse.
                doc.setCharset(pageEncoding);
                Lex2 domLex = new Lex2(docBuilder);
                domLex.setInput(inputStream, pageEncoding);

                if (cssLayout.view != null) {
                    cssLayout.view.beginAutoLayout();
                }

                // A runtime error from the lexer becomes an IOException, and the input stream is
                // closed on every path.
                try {
                    domLex.parse();
                } catch (IOException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new IOException("parsing problem");
                } finally {
                    inputStream.close();
                }

                if (cssLayout.view != null) {
                    cssLayout.view.endAutoLayout();
                }
            }
        } finally {
            domBuilder = null;
        }

        // When a frameset was found, the frames are built as child viewports and rendering is
        // reported as finished with no outstanding images.
        if (doc.framesetFound) {
            processFrameset(loader.isFromHistory());
            firePropertyChange("contentRendering", null, "end");
            firePropertyChange("outstandingImages", null, "0");
        } else {
            // A fragment such as "page.html#top" scrolls to "top" after parsing.
            if (openURL != null) {
                String ref = openURL.getRef();
                if (ref != null) {
                    cssLayout.scrollToRef(ref);
                }
            }

            // Margin properties given to this viewport by an enclosing frameset are copied onto
            // the body, and the version bump makes the layout pick them up.
            String marginwidth = (String)context.getViewportProperty("marginwidth");
            String marginheight = (String)context.getViewportProperty("marginheight");
            if (marginwidth != null || marginheight != null) {
                DElement body = doc.getDBody();
                if (body != null) {
                    if (marginwidth != null) {
                        body.setAttribute(58, marginwidth);
                    }

                    if (marginheight != null) {
                        body.setAttribute(57, marginheight);
                    }

                    doc.version++;
                }
            }

            // With a layout already pending, content is reported ready now. Otherwise only a
            // relayout is requested, and fireContentReady is not called on this path.
            if (cssLayout.hasPendingLayout()) {
                fireContentReady();
            } else {
                cssLayout.layoutChanged();
            }
        }

        DNode head = doc.getHead();
        // Scans only the direct children of the head. Every matching child starts its own
        // RefreshThread, and refreshThread keeps only the last one.
        if (head != null) {
            DNode child = head.getFirstDChild();

            while (child != null) {
                if (child.elementType == 57) {
                    DElement element = (DElement) child;
                    String httpEquiv = element.getAttribute(49);
                    if (httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh")) {
                        String content = element.getAttribute(31);
                        if (content != null) {
                            refreshThread = new RefreshThread(this, content);
                            refreshThread.start();
                        }
                    }
                }

                child = child.next;
            }
        }
    }

    void fireContentReady() {
        // Fires only after parsing has ended and only once per parse: LOAD goes to the body, then
        // pooled objects resume.
        if (domBuilder == null && !parseFinished) {
            parseFinished = true;
            doc.dispatchEvent(new DOMEvent(DOMEvent.LOAD, doc.getDBody()));
            objectPool.resumeAll();
        }
    }

    boolean isLoading() {
        return loading;
    }

    protected void processFrameset(boolean fromHistory) {
        // Only the first frameset element in document order is used as the root. Nested framesets
        // are reached by the walk below.
        NodeList framesetElements = doc.getElementsByTagName("frameset");
        if (framesetElements.getLength() == 0) {
            return;
        }

        Viewport rootViewport = new Viewport();
        Vector sources = new Vector();
        Vector names = new Vector();
        DNode root = (DNode)framesetElements.item(0);

        // Walks the tree in preorder without recursion. It descends only into type-34 nodes, and
        // it calls endFrameset whenever it climbs out of a child whose parent is type 34.
        DNode current = root;
        do {
            DElement e = (DElement) current;
            if (e.elementType == 34) {
                String rows = e.getAttribute(92);
                String cols = e.getAttribute(28);

                int[] rowValues;
                int[] rowUnits;
                if (rows != null) {
                    CoordsList rowCoordList = new CoordsList(rows);
                    rowValues = rowCoordList.getValues();
                    rowUnits = rowCoordList.getUnits();
                } else {
                    // With no rows or cols attribute, a single track with value 100 and unit 1 is
                    // used.
                    rowValues = new int[1];
                    rowUnits = new int[1];
                    rowValues[0] = 100;
                    rowUnits[0] = 1;
                }

                int[] colValues;
                int[] colUnits;
                if (cols != null) {
                    CoordsList colCoordList = new CoordsList(cols);
                    colValues = colCoordList.getValues();
                    colUnits = colCoordList.getUnits();
                } else {
                    colValues = new int[1];
                    colUnits = new int[1];
                    colValues[0] = 100;
                    colUnits[0] = 1;
                }

                rootViewport.beginFrameset(rowValues, rowUnits, colValues, colUnits);
            } else if (e.elementType == 33) {
                String src = e.getAttribute(102);
                String id = e.getAttribute(63);
                // A missing source becomes "", and a relative source is resolved against the
                // document base. Frames with an empty source get a viewport but are never
                // rendered.
                if (src == null) {
                    src = "";
                }

                if (src.length() > 0) {
                    URL url = doc.resolveURL(src);
                    if (url != null) {
                        src = url.toExternalForm();
                    }
                }

                // An empty id is treated the same as no id, and names records whatever id the
                // viewport ends up with.
                if (id != null && id.length()  == 0) {
                    id = null;
                }

                Viewport vp = new Viewport(id);
                rootViewport.addChild(vp);
                names.addElement(vp.getId());
                sources.addElement(src);

                String scrollingAttr = e.getAttribute(97);
                if (scrollingAttr != null) {
                    vp.setProperty("scrolling", scrollingAttr);
                }

                String marginwidth = e.getAttribute(58);
                if (marginwidth != null) {
                    vp.setProperty("marginwidth", marginwidth);
                }

                String marginheight = e.getAttribute(57);
                if (marginheight != null) {
                    vp.setProperty("marginheight", marginheight);
                }
            }

            if (e.elementType == 34 && current.getFirstDChild() != null) {
                current = current.getFirstDChild();
            } else {
                DNode parent;
                // Example: frameset(A, B). The walk visits root, then A, then B; since B has no
                // next, it climbs to root and calls endFrameset, which ends the loop with one
                // begin and one end.
                for (parent = null; current != root && current.next == null; current = parent) {
                    parent = current.parent;
                    if (parent.elementType == 34) {
                        rootViewport.endFrameset();
                    }
                }

                if (current != root) {
                    current = current.next;
                }
            }
        } while (current != root);

        PilotContext pctx = context;
        // Frames are rendered only when the context accepts the viewport tree, and not when the
        // page comes from history.
        if (pctx.configureViewport(rootViewport)) {
            for (int i = 0; i < names.size(); i++) {
                String src = (String) sources.elementAt(i);
                String name = (String) names.elementAt(i);
                if (src.length() == 0) {
                    continue;
                }

                if (!fromHistory) {
                    pctx.renderContent(src, null, name);
                }
            }
        }

        // LOAD goes to the root frameset element rather than to the body.
        doc.dispatchEvent(new DOMEvent(DOMEvent.LOAD, root));
    }

    protected void handleEventDefaultAction(DOMEvent event) {
        DNode currentNode = (DNode)event.getCurrentNode();
        if (!(currentNode instanceof DElement)) {
            return;
        }

        DElement e = (DElement) currentNode;
        // For a type-55 node, the event target is used instead of the current node.
        if (e.elementType == 55) {
            e = (DElement)event.getTarget();
        }

        int type = e.elementType;
        if (type == 1 || type == 6) {
            String url = e.getAttribute(46);
            // Links with no URL, or with a URL of exactly "#", have no default action.
            if (url == null || url.equals("#")) {
                return;
            }

            boolean isServerMapRef = false;
            if (e.elementType == 1 && event.sourceNode instanceof DImageElement) {
                DImageElement image = (DImageElement) event.sourceNode;
                if (image.getIsMap()) {
                    isServerMapRef = true;
                    // For a server-side image map, the click point is appended. For example,
                    // "map.cgi" clicked at (10, 20) becomes "map.cgi?10,20".
                    url = new StringBuffer().append(url).append("?").append(event.x).append(",").append(event.y).toString();
                }
            }

            String target = e.getAttribute(108);
            if (target == null) {
                target = doc.getDefaultTarget();
            }

            URL base = doc.resolveURL(url);
            if (base != null) {
                url = base.toExternalForm();
            }

            // Type 6 updates the status line only for image-map links. Type 5 shows the URL,
            // type 7 clears it, and type 1 navigates.
            if (event.typeId == DOMEvent.MOUSEMOVE && isServerMapRef) {
                firePropertyChange("statusLine", null, url);
            } else if (event.typeId == DOMEvent.MOUSEOVER) {
                firePropertyChange("statusLine", null, url);
            } else {
                if (event.typeId == DOMEvent.MOUSEOUT) {
                    firePropertyChange("statusLine", null, "");
                } else {
                    if (event.typeId == DOMEvent.CLICK) {
                        PilotContext pctx = context;
                        // A click event reporting button 1 opens the link in a new "_blank"
                        // window, overriding the target attribute.
                        if (event instanceof DOMUIEvent && ((DOMUIEvent) event).getButton() == 1) {
                            target = "_blank";
                        }

                        pctx.renderContent(url, null, target);
                    }
                }
            }
        }
    }

    protected boolean hasSlotOnNode(DNode node, String key) {
        // Default slot hooks store nothing: lookups report NOT_FOUND, and set, delete and unlink
        // do nothing. Subclasses override them.
        return false;
    }

    protected Object getSlotOnNode(DNode node, String key) {
        return DynamicObject.NOT_FOUND;
    }

    protected boolean setSlotOnNode(DNode node, String key, Object value, DynEnv ctx) {
        return false;
    }

    protected void deleteSlotOnNode(DNode node, String key) {

    }

    protected void unlinkAllSlotsOnNode(DNode node) {
    }

    protected boolean isEventHandlerAttribute(int attrId) {
        // Event-handler attribute ids form the continuous range 69 to 86, and every id
        // getEventHandlerAttr returns falls inside it.
        switch (attrId) {
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
                return true;
            default:
                return false;
        }
    }

    protected int getEventAttributeForName(String key) {
        int attrId = -1;

        // Only names of three or more characters starting with "on", in any case, are looked up.
        // An id outside the handler range gives -1.
        if (key.length() >= 3) {
            char c = key.charAt(0);
            if (c == 'o' || c == 'O') {
                c = key.charAt(1);
                if (c == 'n' || c == 'N') {
                    attrId = Names.instance.getAttrId(2, key);
                    if (!isEventHandlerAttribute(attrId)) {
                        attrId = -1;
                    }
                }
            }
        }

        return attrId;
    }

    protected int getEventHandlerAttr(DOMEvent event) {
        // Maps each supported event type to the attribute id holding its handler. Unlisted types
        // return -1, so no handler is looked up for them.
        switch (event.getTypeId()) {
            case DOMEvent.CLICK:
                return 71;
            case DOMEvent.DBLCLICK:
                return 72;
            case DOMEvent.MOUSEDOWN:
                return 78;
            case DOMEvent.MOUSEUP:
                return 82;
            case DOMEvent.MOUSEOVER:
                return 81;
            case DOMEvent.MOUSEMOVE:
                return 79;
            case DOMEvent.MOUSEOUT:
                return 80;
            case DOMEvent.KEYPRESS:
                return 75;
            case DOMEvent.KEYDOWN:
                return 74;
            case DOMEvent.KEYUP:
                return 76;
            case DOMEvent.LOAD:
                return 77;
            case DOMEvent.UNLOAD:
                return 86;
            case DOMEvent.SELECT:
                return 84;
            case DOMEvent.CHANGE:
                return 70;
            case DOMEvent.SUBMIT:
                return 85;
            case DOMEvent.RESET:
                return 83;
            case DOMEvent.FOCUS:
                return 73;
            case DOMEvent.BLUR:
                return 69;
        }
        return -1;
    }

    protected Object getScriptEventHandler(DOMEvent event, DNode target) {
        int attrId = getEventHandlerAttr(event);
        if (attrId >= 0) {
            String key = Names.instance.getAttrName(attrId);

            // A slot assigned by a script takes priority over the attribute's value. When neither
            // exists, the result is NOT_FOUND.
            Object value = target.getSlot(key);
            if (value != DynamicObject.NOT_FOUND) {
                return value;
            } else {
                DAttr attr = target.getDAttr(attrId);
                if (attr == null) {
                    return DynamicObject.NOT_FOUND;
                }
                return attr.getObjectValue();
            }
        } else {
            return DynamicObject.NOT_FOUND;
        }
    }

    protected boolean allowedToRunHandler(DOMEvent event, DNode target) {
        switch (event.getTypeId()) {
            case DOMEvent.SUBMIT:
                // A form runs its submit handler only when the form itself is the event's target.
                if (target instanceof DFormElement && event.getTarget() != target) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    protected DynamicObject getScriptHandlerThis(DNode libTarget, DOMEvent event) {
        // Type-13 nodes run their handler for event types 13 and 14 with a null this.
        if (libTarget.elementType == 13 &&
                (event.typeId == DOMEvent.LOAD || event.typeId == DOMEvent.UNLOAD)) {
            libTarget = null;
        }

        return libTarget;
    }

    protected void evalScriptHandlerListeners(DNode libTarget, DOMEvent event) {
        // Handlers always run as ECMAScript. They go through the shared uiEvent, and a Boolean
        // false return cancels the default action, just like the flag copied back in
        // postProcessScriptEvent.
        Object handler = getScriptEventHandler(event, libTarget);
        if (handler != DynamicObject.NOT_FOUND && allowedToRunHandler(event, libTarget)) {
            DynamicObject jsTarget = getScriptHandlerThis(libTarget, event);
            preProcessScriptEvent(event);
            Object retval = callEventHandler("ECMAScript", handler, uiEvent, jsTarget);
            postProcessScriptEvent(event);
            if (retval instanceof Boolean && !((Boolean)retval).booleanValue()) {
                event.preventDefault();
            }
        }
    }

    protected void preProcessScriptEvent(DOMEvent event) {
        // Loads the shared event object from this DOM event before the handler sees it.
        uiEvent.copyFrom(event);
    }

    protected void postProcessScriptEvent(DOMEvent event) {
        // Copies the handler's stop and cancel requests back to the DOM event, then clears
        // uiEvent's references so it does not keep the event's nodes alive between calls.
        if (uiEvent.stopped) {
            event.stopPropagation();
        }
        if (uiEvent.cancelDefault) {
            event.preventDefault();
        }

        uiEvent.clearReferences();
    }

    StringBuffer takeGeneratedContent() {
        StringBuffer sb = generatedContent;
        generatedContent = null;
        return sb;
    }

    public void appendGeneratedContent(String content) {
        // Empty output is ignored, so the buffer stays null and no reparse is triggered.
        if (content.length() != 0) {
            if (generatedContent == null) {
                generatedContent = new StringBuffer();
            }

            generatedContent.append(content);
        }
    }

    public static Hashtable getColorHashtable() {
        return CSSUtil.namedColors;
    }

    public static Hashtable getEncodingHashtable() {
        return Lex2.encodingAliases;
    }

    public static DStyleSheet getUserStyleSheet() {
        return CSSManager.getEmptyStyleSheet();
    }

    protected Object script_createOption(Object[] args) {
        // Backs the script call new Option(text, value). A null argument becomes "", and a missing
        // argument leaves the option's default.
        DOptionElement option = (DOptionElement) doc.createElement(63);
        if (args.length >= 1) {
            Object text = args[0];
            option.setText(text == null ? "" : text.toString());
            if (args.length >= 2) {
                Object value = args[1];
                option.setValue(value == null ? "" : value.toString());
            }
        }
        return option;
    }

    public final DynamicObject getDocumentObject() {
        return getDDocument();
    }

    private void storePendingSlot(String key, Object value, DynEnv ctx) {
        Object[] slot;
        if (pendingSlots == null) {
            pendingSlots = new Hashtable();
        }

        // A later write under the same key replaces the earlier one.
        slot = new Object[]{value, ctx};
        pendingSlots.put(key, slot);
    }

    private Object getPendingSlot(String key) {
        Object result;
        if(pendingSlots != null){
            Object[] slot = (Object[])pendingSlots.get(key);
            result = slot != null ? slot[0] : DynamicObject.NOT_FOUND;
        }else{
            result = DynamicObject.NOT_FOUND;
        }
        return result;
    }

    void applyPendingSlots() {
        // The table is taken and reset before use. If the body still does not exist, the stored
        // values are discarded.
        Hashtable slots = pendingSlots;
        pendingSlots = null;

        if (slots != null) {
            DNode body = doc.getDBody();
            if (body != null) {
                Enumeration keys = slots.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Object[] slot = (Object[]) slots.get(key);
                    body.setSlot(key, slot[0], (DynEnv) slot[1]);
                }
            }
        }
    }

    public Object execDynamicMethodOnWindow(DynamicObject jThis, String name, Object[] args, DynEnv ctx){
        // windowMemberKind flags: 0x4000 runs a method, 0x2000 returns a value, and 0x1000 does
        // nothing. For example, "Option" gives 0x4001, which runs script_createOption, and
        // "getEvent" returns uiEvent. "event" (0x8001) has none of these flags and goes to the
        // superclass.
        int idx = windowMemberKind(name);
        if ((idx & 0x4000) != 0) {
            idx &= ~0x4000;
            return execDynamicMethodOnWindow(idx, args, ctx);
        } else if ((idx & 0x2000) != 0) {
            idx &= ~0x2000;
            return getDynamicValueOnWindow(idx);
        } else if ((idx & 0x1000) != 0) {
            return DynamicObject.VOID_MARK;
        } else {
            return super.execDynamicMethodOnWindow(jThis, name, args, ctx);
        }
    }

    public Object getDynamicValueOnWindow(DynamicObject jThis, String key){
        int idx = windowMemberKind(key);
        // Method names report METHOD_MARK rather than a value. "event" (0x8001) strips its flag to
        // idx 1 and returns uiEvent.
        if ((idx & 0x7000) != 0) {
            return DynamicObject.METHOD_MARK;
        } else if ((idx & 0x8000) != 0) {
            idx &= ~0x8000;
            return getDynamicValueOnWindow(idx);
        }

        // Window handler names such as "onload" are read from the body, or from the pending table
        // when there is no body yet.
        idx = getEventAttributeForName(key);
        if (idx >= 0) {
            String attrName = Names.instance.getAttrName(idx);
            Object attrValue;
            DNode body = doc.getDBody();
            if (body != null) {
                attrValue = body.getSlot(attrName);
            } else {
                attrValue = getPendingSlot(attrName);
            }
            if (attrValue != DynamicObject.NOT_FOUND) {
                return attrValue;
            }
        }
        return super.getDynamicValueOnWindow(jThis, key);
    }

    public int setDynamicValueOnWindow(DynamicObject jThis, String key, Object value, DynEnv ctx){
        int idx = windowMemberKind(key);
        // Writes to method names return 2 and change nothing. Writes to "event" are accepted but
        // ignored.
        if ((idx & 0x7000) != 0) {
            return 2;
        } else if ((idx & 0x8000) != 0) {
            idx &= ~0x8000;
            return setDynamicValueOnWindow(idx, value, ctx);
        }

        // A handler assigned on the window is stored on the body, or kept in the pending table
        // until applyPendingSlots runs.
        idx = getEventAttributeForName(key);
        if (idx >= 0) {
            String attrName = Names.instance.getAttrName(idx);
            DNode body = doc.getDBody();
            if (body != null) {
                body.setSlot(attrName, value, ctx);
            } else{
                storePendingSlot(attrName, value, ctx);
            }
            return 1;
        }

        return super.setDynamicValueOnWindow(jThis, key, value, ctx);
    }

    private Object getDynamicValueOnWindow(int idx) {
        // Only idx 1 ("event") has a value; any other index gives null.
        if (idx == 1) {
            return uiEvent;
        }
        return null;
    }

    private int setDynamicValueOnWindow(int idx, Object value, DynEnv ctx) {
        // Accepts every write without storing anything.
        return 1;
    }

    private Object execDynamicMethodOnWindow(int idx, Object[] args, DynEnv ctx) {
        if (idx == 1) { //Option
            return script_createOption(args);
        }

        return DynamicObject.VOID_MARK;
    }

    private static int windowMemberKind(String name) {
        String expectMember = null;
        int kindMember = 0;
        // The length picks the single candidate, and an exact, case-sensitive comparison then
        // confirms it. For example, "events" (length 6) is compared with "Option", fails, and
        // gives 0.
        switch (name.length()) {
            case 5:
                expectMember = "event";
                kindMember = 0x8001;
                break;
            case 6:
                expectMember = "Option";
                kindMember = 0x4001;
                break;
            case 8:
                char c = name.charAt(0);
                if (c == 'g') {
                    expectMember = "getEvent";
                    kindMember = 0x2001;
                } else if (c == 's') {
                    expectMember = "setEvent";
                    kindMember = 0x1001;
                }
                break;
        }
        if (expectMember == null || !expectMember.equals(name)) {
            return 0;
        }
        return kindMember;
    }

    //These snapshot functions save and restore the state of form controls
    public java.lang.Object getSnapshot(){
        DDocument xdoc = (DDocument) getDocument();
        // Keys combine the control's name with its position in the tag list, so a restore matches
        // only a page with the same controls in the same order. For example, the second input, a
        // text field named "q", is stored as "text q_1".
        if(xdoc == null) return null;
        Hashtable data = new Hashtable();
        NodeList list = xdoc.getElementsByTagName("input");
        if(list != null){
            for(int i = 0; i < list.getLength(); i++){
                DInputElement elt = (DInputElement) list.item(i);
                // Text fields and areas are stored per position too, as several may share a name.
                if(elt.getType().equals("text")){
                    if(elt.getValue() != null) data.put("text " + elt.getName() + "_" + i, elt.getValue());
                }else if(elt.getType().equals("checkbox") || elt.getType().equals("radio")){
                    // Boxes and radios are also stored per position, as one without a value
                    // shares its name and value with the rest of its group.
                    data.put(elt.getName() + "=" + elt.getValue() + "_" + i, new Boolean(elt.getChecked()));
                }
            }
        }

        list = xdoc.getElementsByTagName("textarea");
        if(list != null){
            for(int i = 0; i < list.getLength(); i++){
                DTextAreaElement elt = (DTextAreaElement) list.item(i);
                String v = elt.getValue();
                if(v != null){
                    data.put("textarea " + elt.getName() + "_" + i, v);
                }
            }
        }

        list = xdoc.getElementsByTagName("select");
        if(list != null){
            for(int i = 0; i < list.getLength(); i++){
                DSelectElement elt = (DSelectElement) list.item(i);
                for(int j = 0; j < elt.getLength(); j++){
                    DOptionElement opt = (DOptionElement) elt.getDOption(j);
                    // Select keys carry only the option index. Selects that share a name write the
                    // same keys, and the later select's states are kept.
                    data.put(elt.getName() + "_" + j, new Boolean(opt.getSelected()));
                }
            }
        }
        // Returns null rather than an empty table when no control state was captured.
        return data.isEmpty() ? null : data;
    }

    public void applySnapshot(java.lang.Object obj){
        DDocument xdoc = (DDocument) getDocument();
        // Expects the Hashtable built by getSnapshot. Nothing happens for a null snapshot or a
        // missing document.
        Hashtable data = (Hashtable) obj;
        if(xdoc == null || data == null) return;
        NodeList list = xdoc.getElementsByTagName("input");
        for(int i = 0; i < list.getLength(); i++){
            DInputElement elt = (DInputElement) list.item(i);
            if(elt.getType().equals("text")){
                // Rebuilds the same keys as getSnapshot. Controls with no stored entry keep their
                // current state.
                String v = (String) data.get("text " + elt.getName() + "_" + i);
                if(v != null) elt.setValue(v);
            }else if(elt.getType().equals("checkbox") || elt.getType().equals("radio")){
                Boolean state = (Boolean) data.get(elt.getName() + "=" + elt.getValue() + "_" + i);
                if(state != null) elt.setChecked(state.booleanValue());
            }
        }
        list = xdoc.getElementsByTagName("textarea");
        for(int i = 0; i < list.getLength(); i++){
            DTextAreaElement elt = (DTextAreaElement) list.item(i);
            String v = (String) data.get("textarea " + elt.getName() + "_" + i);
            if(v != null) elt.setValue(v);
        }
        list = xdoc.getElementsByTagName("select");
        for(int i = 0; i < list.getLength(); i++){
            DSelectElement elt = (DSelectElement) list.item(i);
            for(int j = 0; j < elt.getLength(); j++){
                DOptionElement opt = (DOptionElement) elt.getDOption(j);
                Boolean state = (Boolean) data.get(elt.getName() + "_" + j);
                if(state != null) opt.setSelected(state.booleanValue());
            }
        }
    }
}

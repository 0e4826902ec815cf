/*
 * Roots the element tree and holds per-page state: the location and base URL used to resolve
 * links, response headers, charset, the BASE target, body colours and the style sheet list. Script
 * access goes through getDynamicValue, setDynamicValue and execDynamicMethod, which handle all,
 * title, write and writeln and pass every other name to DNode. An event builds a path from its
 * target up to this document and walks it for the capture, target, bubbling and default steps,
 * calling the pilot in the last three. clear empties the tree and page state between pages;
 * dispose also detaches the pilot and drops the headers.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document: root of the tree, its location and headers, its style sheets, and the dispatch
 * of DOM events. version goes up with every change of the tree or its attributes.
 */
public class DDocument extends DNode implements Document, DocumentView {
    static boolean STRICT = false;

    /**
     * Incremented by changed and addStyleSheet and never reset, not even by clear.
     */
    int version;
    /**
     * Only reset here, in clear.
     */
    boolean framesetFound;
    /**
     * Namespace of the document: 2 for HTML, 0 for XML.
     */
    int namespaceId = 2;
    boolean printDisabled;
    ThePilot pilot;

    private URL location;
    private URL baseURL;
    private String defaultTarget;
    private String charset;
    /**
     * Survive clear; a new location or dispose empties them.
     */
    private Hashtable headers = new Hashtable();
    /**
     * clear swaps in a fresh list rather than emptying this one.
     */
    private DStyleSheetList styleSheets = new DStyleSheetList();
    private String linkColor, vlinkColor, alinkColor, bgColor, fgColor;
    /**
     * Built lazily by getAll and dropped by clear, so the next call rebuilds it over the new tree.
     */
    private DAllList all;

    DDocument() {
        // Passing no owner and then pointing doc at itself makes the document reachable through
        // doc like any other node.
        super(null, 0);
        doc = this;
    }

    void setPilot(ThePilot pilot) {
        this.pilot = pilot;
    }

    void setHtmlDocument(boolean html) {
        // Any false value gives namespace 0, and getTagName then returns names without
        // upper-casing them.
        namespaceId = html ? 2 : 0;
    }

    void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * A new location is also the base, and drops the headers and default target of the last one.
     */
    void setLocation(URL url) {
        location = url;
        // Overwrites any base that a BASE element set for the previous page.
        baseURL = url;
        defaultTarget = null;
        headers.clear();
    }

    /**
     * Sets the base URL, as a BASE element does; null keeps the current base.
     */
    void setBaseURL(URL url) {
        if (url != null)
            baseURL = url;
    }

    URL getBaseURL() {
        return baseURL;
    }

    /**
     * Sets the default target of links, as a BASE element does.
     */
    void setDefaultTarget(String target) {
        defaultTarget = target;
    }

    String getDefaultTarget() {
        return defaultTarget != null ? defaultTarget : "_self";
    }

    /**
     * The URL of spec against the base; null for a null or malformed spec.
     */
    URL resolveURL(String spec) {
        if (spec == null)
            return null;
        try {
            // A relative spec needs a base; with none set, "page.html" has no protocol, so the URL
            // constructor throws and null comes back.
            if (baseURL != null)
                return new URL(baseURL, spec);
            return new URL(spec);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    void setHeader(String key, String value) {
        // Hashtable rejects null, so a null key or value throws NullPointerException.
        headers.put(key, value);
    }

    String getHeaderValue(String key) {
        return (String)headers.get(key);
    }

    /**
     * Kept under the same key that the pilot gives the request's cookie.
     */
    void setCookie(String cookie) {
        // Replaces any cookie stored earlier under that key.
        headers.put("_http_set-cookie", cookie);
    }

    // content

    /**
     * Text of the first TITLE, trimmed; "" when there is none.
     */
    String getTitle() {
        NodeList titles = getElementsByTagName("title");
        if (titles.getLength() == 0)
            return "";
        // Only the first TITLE counts, and surrounding whitespace is removed, so "  Home\n"
        // becomes "Home".
        return ((DNode)titles.item(0)).getTextContent().trim();
    }

    /**
     * Sets the text of the first TITLE, put into the head (or the HTML element) when there is
     * none, and tells the pilot's listeners.
     */
    void setTitle(String title) {
        NodeList titles = getElementsByTagName("title");
        DNode t = titles.getLength() > 0 ? (DNode)titles.item(0) : null;
        // When there is neither a head nor a document element, into is null and no TITLE can be
        // made.
        DNode into = getHead() != null ? getHead() : (DNode)getDocumentElement();
        // A TITLE is created only when none exists, so an existing one outside the head is updated
        // where it stands.
        if (t == null && into != null)
            t = (DNode)into.appendChild(createElement(86));
        if (t != null)
            t.setTextContent(title);
        // The event carries the trimmed text read back, not the argument, with a null old value;
        // it fires even when no TITLE could be made, and then the new value is "".
        if (pilot != null)
            pilot.firePropertyChange("title", null, getTitle());
    }

    DElement getDBody() {
        return getHtmlChild(13);
    }

    DNode getHead() {
        return getHtmlChild(41);
    }

    /**
     * Scans only the direct children of the document element and returns the first of the given
     * type. It returns null when there is no document element or no match, and deeper descendants
     * are never examined.
     */
    private DElement getHtmlChild(int type) {
        DNode html = (DNode)getDocumentElement();
        if (html != null) {
            for (DNode n = html.firstChild; n != null; n = n.next) {
                // The instanceof test guards the cast to DElement.
                if (n.elementType == type && n instanceof DElement)
                    return (DElement)n;
            }
        }
        return null;
    }

    public Element getDocumentElement() {
        // The first element child is the root, and text or other nodes before it are skipped.
        for (DNode n = firstChild; n != null; n = n.next) {
            if (n instanceof DElement)
                return (DElement)n;
        }
        return null;
    }

    /**
     * A new element of the tag id, of the class that the tag has.
     */
    DElement createElement(int id) {
        // Ids without a case get a plain DElement, so a subclass such as DFormElement exists only
        // for the ids listed here.
        switch (id) {
            case 1:
                return new DAnchorElement(this, id);
            case 5:
                return new DAppletElement(this, id);
            case 32:
                return new DFormElement(this, id);
            case 46:
                return new DImageElement(this, id);
            case 47:
                return new DInputElement(this, id);
            case 63:
                return new DOptionElement(this, id);
            case 71:
                return new DSelectElement(this, id);
            case 82:
                return new DTextAreaElement(this, id);
            default:
                return new DElement(this, id);
        }
    }

    DTextNode createDTextNode(char[] buffer, int offset, int len, boolean preserve) {
        return new DTextNode(this, buffer, offset, len, preserve);
    }

    DTextNode createDTextNode(String text, boolean preserve) {
        // The whole string is used, so a text of length 5 gives offset 0 and length 5.
        char[] chars = text.toCharArray();
        return new DTextNode(this, chars, 0, chars.length, preserve);
    }

    /**
     * Every element in document order, with lookups by id and name; also the script's
     * document.all.
     */
    DAllList getAll() {
        if (all == null)
            all = new DAllList(this, true);
        return all;
    }

    public Element getElementById(String elementId) {
        // Builds the all list first if it does not exist yet.
        return getAll().getElementById(elementId);
    }

    public Object getDynamicValue(String name) {
        if (name.equals("all"))
            return getAll();
        if (name.equals("title"))
            return getTitle();
        // write and writeln yield METHOD_MARK instead of a value, marking them as methods that
        // execDynamicMethod handles.
        if (name.equals("write") || name.equals("writeln"))
            return METHOD_MARK;
        return super.getDynamicValue(name);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        // Only title is writable here. Its value becomes a string through the engine and 1 is
        // returned; every other name goes to DNode.
        if (!name.equals("title"))
            return super.setDynamicValue(name, value, env);
        setTitle(env.toStr(value));
        return 1;
    }

    /**
     * write and writeln hand their arguments to the pilot as script output: during the parse it
     * lands where the script stands, later it replaces the page.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        if (!name.equals("write") && !name.equals("writeln"))
            return super.execDynamicMethod(name, args, env);
        StringBuffer out = new StringBuffer();
        // Arguments are joined without separators, so write("a", 1) sends "a1"; writeln adds one
        // line feed.
        for (int i = 0; i < args.length; i++)
            out.append(env.toStr(args[i]));
        if (name.equals("writeln"))
            out.append('\n');
        if (pilot != null)
            pilot.appendScriptOutput(out.toString());
        // Always returns VOID_MARK, even when there is no pilot and the text is dropped.
        return VOID_MARK;
    }

    // events

    /**
     * A UI event of the type that bubbles and can be cancelled.
     */
    public DOMEvent createDOMEvent(int typeId) {
        DOMUIEvent evt = new DOMUIEvent(typeId);
        evt.canBubble = true;
        evt.cancelable = true;
        return evt;
    }

    /**
     * Dispatches the event to its target, the document when it has none: capture listeners from
     * the root down, then the target's listeners and script handler, then, if it bubbles, those
     * of each ancestor. Unless cancelled, the default actions of the target and its ancestors
     * follow, up to the first link, area or map. Returns false when the default was cancelled.
     */
    public boolean dispatchEvent(DOMEvent evt) {
        if (evt.target == null)
            evt.target = this;
        DNode target = evt.target;
        // The path is built in two passes, first counting then filling, so path[0] is the target
        // and path[n-1] the root. For example, a text node in P in BODY in HTML under the document
        // gives n = 5.
        int n = 0;
        for (DNode p = target; p != null; p = p.parent)
            n++;
        DNode[] path = new DNode[n];
        n = 0;
        for (DNode p = target; p != null; p = p.parent)
            path[n++] = p;

        evt.eventPhase = Event.CAPTURING_PHASE;
        // Capture stops at i = 1, so the target never runs capture listeners. Ancestors run from
        // the root downward, and a stop ends the phase.
        for (int i = n - 1; i > 0 && !evt.stopped; i--) {
            evt.currentNode = path[i];
            path[i].handleListeners(evt, true);
        }
        // The whole target step is skipped when a capture listener stopped the event.
        if (!evt.stopped) {
            evt.eventPhase = Event.AT_TARGET;
            evt.currentNode = target;
            target.handleListeners(evt, false);
            if (pilot != null)
                pilot.evalScriptHandlerListeners(target, evt);
        }
        if (evt.canBubble) {
            evt.eventPhase = Event.BUBBLING_PHASE;
            // Bubbling starts at the parent and climbs to the root. The loop rechecks stopped, so
            // a stop made at the target leaves every ancestor unhandled, although eventPhase is
            // still set to bubbling.
            for (int i = 1; i < n && !evt.stopped; i++) {
                evt.currentNode = path[i];
                path[i].handleListeners(evt, false);
                if (pilot != null)
                    pilot.evalScriptHandlerListeners(path[i], evt);
            }
        }

        // Default actions look only at cancelDefault, so an event that was stopped but not
        // cancelled still gets them.
        if (!evt.cancelDefault) {
            // Defaults run from the target upward, and the pilot's default handler is called once
            // for each node walked.
            for (int i = 0; i < n; i++) {
                DNode p = path[i];
                evt.currentNode = p;
                if (p instanceof DElement)
                    ((DElement)p).handleEventDefaultAction(evt);
                if (pilot != null)
                    pilot.handleEventDefaultAction(evt);
                // The walk ends after the first node of type 1, 6 or 55 has had its default, so
                // its ancestors never act on the same event.
                if (p.elementType == 1 || p.elementType == 6 || p.elementType == 55)
                    break;
            }
        }
        // True unless some listener or handler cancelled the default.
        return !evt.cancelDefault;
    }

    /** The document changed: its version goes up and the pilot, unless it parses, lays it out. */
    void changed() {
        // DElement.setDAttr calls this before it dispatches attrModified, so listeners already see
        // the raised version.
        version++;
        if (pilot != null)
            pilot.modifiedByScript();
    }

    // style

    void addStyleSheet(DStyleSheet sheet) {
        styleSheets.append(sheet);
        // Raises version directly instead of calling changed, so the pilot is not told through
        // modifiedByScript.
        version++;
    }

    StyleSheetList getStyleSheets() {
        return styleSheets;
    }

    void setLinkColor(String color) {
        linkColor = color;
    }

    void setVlinkColor(String color) {
        vlinkColor = color;
    }

    void setAlinkColor(String color) {
        alinkColor = color;
    }

    void setBgColor(String color) {
        bgColor = color;
    }

    void setFgColor(String color) {
        fgColor = color;
    }

    String getLinkColor() {
        return linkColor;
    }

    String getVlinkColor() {
        return vlinkColor;
    }

    // DocumentView

    public AbstractView getDefaultView() {
        // Null until a pilot is set and again after dispose, so callers such as getDocumentX must
        // expect null.
        return pilot == null ? null : pilot.getView();
    }

    /**
     * Empties the document for the next page. Location, charset and headers stay, and the pilot's
     * persistent listeners are attached again.
     */
    void clear() {
        removeAllChildren();
        removeAllListeners();
        clearSlots();
        styleSheets = new DStyleSheetList();
        all = null;
        framesetFound = false;
        // Any BASE of the old page is dropped by falling back to the location.
        baseURL = location;
        defaultTarget = null;
        linkColor = vlinkColor = alinkColor = bgColor = fgColor = null;
        // Listeners are reattached only after removeAllListeners; without this step the pilot's
        // persistent listeners would be lost for the next page.
        if (pilot != null)
            pilot.reattachListeners();
    }

    void dispose() {
        // The pilot is cleared before clear runs, so no listeners get reattached; the headers,
        // which clear keeps, are emptied afterwards.
        pilot = null;
        clear();
        headers.clear();
    }

    // Node

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public Document getOwnerDocument() {
        return null;
    }

    // Document

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return null;
    }

    /**
     * An HTML element of the tag name.
     */
    public Element createElement(String tagName) {
        char[] name = tagName.toCharArray();
        // The name is always looked up in namespace 2, whatever namespaceId the document has. An
        // unknown name gives an id below 0 and NOT_SUPPORTED_ERR.
        int id = Names.instance.getTagId(2, name, 0, name.length);
        if (id < 0)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, tagName);
        return createElement(id);
    }

    public DocumentFragment createDocumentFragment() {
        // Like the other node factories below, this refuses with NOT_SUPPORTED_ERR; text nodes are
        // made through createDTextNode instead.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createDocumentFragment");
    }

    public Text createTextNode(String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createTextNode");
    }

    public Comment createComment(String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createComment");
    }

    public CDATASection createCDATASection(String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createCDATASection");
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createProcessingInstruction");
    }

    public Attr createAttribute(String name) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createAttribute");
    }

    public EntityReference createEntityReference(String name) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createEntityReference");
    }

    public Node importNode(Node importedNode, boolean deep) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "importNode");
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createElementNS");
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createAttributeNS");
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        // Namespaced lookups find nothing and return an empty list.
        return new DFlatList();
    }

    public String getInputEncoding() {
        // The value given to setCharset, null until then; DFormElement.urlencode falls back to it.
        return charset;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    /**
     * The XML property setters are ignored, so their getters keep returning fixed values.
     */
    public void setXmlStandalone(boolean xmlStandalone) {
    }

    public String getXmlVersion() {
        return null;
    }

    public void setXmlVersion(String xmlVersion) {
    }

    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    public String getDocumentURI() {
        // Null until a location has been set.
        return location == null ? null : location.toExternalForm();
    }

    public void setDocumentURI(String documentURI) {
    }

    public Node adoptNode(Node source) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
    }
}

/*
 * Receives lexer callbacks and turns them into a DOM tree under a root node, which is either the
 * document itself or a node inside it. startDocument must run first: it creates the HtmlDOMFixer,
 * which places each new element or text node and returns the node to continue from. Character data
 * is gathered in textBuffer and becomes a text node only when the next start tag, end tag or end
 * of document arrives, so whitespace folding and the xmp/pre newline rules see the whole run.
 * Namespace declarations sit on two stacks of NamespaceEntry, each entry bound to the element that
 * declared it and popped as the current node moves back past that element. Script, style, link,
 * meta, base and form elements get extra handling, and script-to-attribute assignments are held
 * until endDocument.
 */
package ice.pilots.html4;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
 * DOMBuilder builds the DOM heierarchy by consuming the lexical stream.
 */
public final class DOMBuilder implements LexCallback {

	private DDocument doc;
	private ThePilot pilot;
	/**
	 * Node that built content hangs below; when it is the document itself, progress events are
	 * reported, otherwise they are suppressed.
	 */
	private DNode rootNode;
	/**
	 * Insertion point for the next node; it is moved by fixer.insert and by end tags, and is null
	 * after endDocument.
	 */
	private DNode currentNode;
	private HtmlDOMFixer fixer;
	/**
	 * Set by the first meta content-type that carries a charset, so the document restarts for a
	 * new encoding at most once per builder.
	 */
	private boolean charsetSeen = false;
	/**
	 * Cached content-length page info, fetched on the first progress call; "-1" when the page has
	 * none.
	 */
	private String contentLength;
	/**
	 * Collapses whitespace runs: once one space is emitted or dropped, further ignorable
	 * whitespace is skipped until characters arrive.
	 */
	private boolean ignoreNextWhitespace = false;
	private boolean literalText = false; // <xmp>
	/**
	 * Cleared by the first char appended in literal mode, so only a newline at the very start of
	 * an empty buffer is dropped.
	 */
	private boolean skipLeadingNewlineLiteral = false; // for <xmp>
	private boolean preserveWhitespace = false; // <pre>
	private boolean skipLeadingNewlinePreserved = false; // for <pre>
	/**
	 * Collects script source, made of fetched src text plus the text flushed inside the script
	 * element; null when no script is open.
	 */
	private StringBuffer scriptBuffer; // for <script>
	private String scriptLanguage;
	private String targetId; // element receiving a deferred script attribute
	/**
	 * Name of the attribute that receives the deferred script text on the element named by
	 * targetId.
	 */
	private String targetAttrName;
	// element attribute fields
	private int[] attrIds = new int[100];
	/**
	 * Parallel arrays with attrIds, starting at 100 slots and doubled by growAttributes; attrCount
	 * counts the attributes of the tag being read and is zeroed on every return from startElement.
	 */
	private String[] attrNames = new String[100];
	private String[] attrValues = new String[100];
	private int attrCount;
	//
	private boolean hasNamespaces = false;
	/**
	 * Prefix bindings, innermost last, each tied to the element that declared it; lookupNamespace
	 * searches it from the top.
	 */
	private Stack prefixStack = new Stack();
	/**
	 * Default namespace declarations; the namespace of the top entry is the current default.
	 */
	private Stack defaultStack = new Stack();
	/**
	 * Namespace used for unprefixed tags and attributes; it falls back to the document's own
	 * namespace when defaultStack is empty.
	 */
	private int currentNamespace;
	//
	private DFormElement currentForm;
	/**
	 * Flat triples of element id, attribute name and script text, read back by endDocument in that
	 * order; entries are only ever added three at a time.
	 */
	private Vector pendingAttributes = new Vector();
	/**
	 * Set by loadStylesheet for text/xsl types and cleared at endDocument.
	 */
	private String xslHref;
	/**
	 * Pending character data, grown by doubling; textLength marks its used part.
	 */
	private char[] textBuffer = new char[2048];
	private int textLength;

	/**
	 * Builds directly into the document
	 */
	public DOMBuilder(DDocument doc, ThePilot pilot) {
		// Uses the document as root, so progress events are fired for this build.
		this(doc, doc, pilot);
	}

	/**
	 * Builds below the given node of the document
	 */
	public DOMBuilder(DDocument doc, DNode rootNode, ThePilot pilot) {
		this.doc = doc;
		this.rootNode = rootNode;
		this.pilot = pilot;
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#isStopRequested()
	 */
	public boolean isStopRequested() {
		// With no pilot there is no context to ask, so parsing never stops early.
		if (pilot == null)
			return false;
		return pilot.getPilotContext().isStopRequested();
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#progress(int, ProgressDetail)
	 */
	public void progress(int bytesDownloaded, ProgressDetail detail) {
		// ignore builds of contained nodes
		if (rootNode != doc)
			return;
		if (pilot == null)
			return;
		URL url = pilot.getBaseLocation();
		if (url == null)
			return;
		// The length is looked up once and cached.
		if (contentLength == null) {
			contentLength = pilot.getPageInfo("content-length");
			if (contentLength == null)
				contentLength = "-1"; // indeterminate
		}
		// The new value joins file path, downloaded bytes and content length with spaces, e.g.
		// "/index.html 4096 12000", or "/index.html 4096 -1" without a length.
		pilot.getPilotContext().firePropertyChange("contentLoadingProgress", detail,
												   url.getFile() + " " + bytesDownloaded + " " +
												   contentLength);
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#startDocument()
	 */
	public void startDocument() {
		// Also called again after a meta charset restart, following doc.clear(), so currentNode
		// goes back to the root and a new fixer is used.
		fixer = new HtmlDOMFixer(doc);
		attrCount = 0;
		currentNode = rootNode;
		// Unprefixed names start in the document's own namespace until an xmlns attribute changes
		// it.
		currentNamespace = doc.namespaceId;
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#endDocument()
	 */
	public void endDocument() {
		// Text still buffered after the last tag becomes a final text node before the builder
		// state is dropped.
		if (textLength > 0)
			flushText();
		currentNode = null;
		currentForm = null;
		fixer = null;
		prefixStack.removeAllElements();
		defaultStack.removeAllElements();
		// For each triple, ids "document" and "window" map to the body and any other id to the
		// element with that id; triples whose node is not found are skipped.
		for (int i = 0; i < pendingAttributes.size();) {
			String id = (String)pendingAttributes.elementAt(i++);
			String name = (String)pendingAttributes.elementAt(i++);
			String value = (String)pendingAttributes.elementAt(i++);
			DNode node = null;
			if (id.equals("document") || id.equals("window"))
				node = doc.getDBody();
			else
				node = (DNode)doc.getElementById(id);
			if (node != null) {
				node.setDAttr(Names.instance.getAttrId(
					2, name), value, false);
			}
		}
		pendingAttributes.removeAllElements();
		if (pilot != null)
			pilot.applyPendingSlots();
		if (xslHref != null) {
			xslHref = null;
		}
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] value, int offset, int len) {
		// special case, output space once
		if (literalText || preserveWhitespace) {
			// Inside xmp or pre, whitespace is kept with newlines normalised instead of folded to
			// one space.
			if (literalText)
				appendLiteral(value, offset, len);
			else
				// preserveWhitespace
				appendPreserved(value, offset, len);
		} else {
			// Whitespace after buffered text becomes one space; whitespace before any text becomes
			// a space only where the fixer says the current node shows leading whitespace. Either
			// way later whitespace is skipped until characters arrive, e.g. "a", "   \n ", "b"
			// gives "a b".
			if (!ignoreNextWhitespace) {
				if (textLength > 0) {
					appendSpace();
					ignoreNextWhitespace = true;
				} else {
					// take care of <span>Text <em>Text</em></span>
					if (fixer.showsLeadingWhitespace(currentNode))
						appendSpace();
					ignoreNextWhitespace = true;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#characters(char[], int, int)
	 */
	public void characters(char[] value, int offset, int len) {
		// Characters are appended as given, without newline normalisation even in xmp or pre; only
		// ignorableWhitespace normalises.
		appendChars(value, offset, len);
		// Re-arms whitespace handling, so the next gap yields a space.
		ignoreNextWhitespace = false;
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#startElement(Lex2, char[], int, int, int, boolean)
	 */
	public void startElement(Lex2 lex, char[] value, int offset, int len, int prefixLen,
							 boolean isEmpty) {
		// flush waiting text
		if (textLength > 0)
			flushText();
		// special cases
		if (value[offset] == '!') {
			// Tags whose name starts with '!' build no node; any attributes read for them are
			// dropped.
			attrCount = 0;
			return;
		}
		// Processing instructions build no node; only xml-stylesheet acts, reading href, type and
		// media from its pseudo-attributes.
		if (value[offset] == '?') {
			String piname = new String(value, offset + 1, len - 1);
			if (piname.equalsIgnoreCase("xml-stylesheet")) {
				String href = null, type = null, media = null;
				for (int i = 0; i < attrCount; i++) {
					if (attrNames[i].equals("href"))
						href = attrValues[i];
					else if (attrNames[i].equals("type"))
						type = attrValues[i];
					else if (attrNames[i].equals("media"))
						media = attrValues[i];
				}
				// Without href nothing is loaded; the document owns the sheet.
				if (href != null)
					loadStylesheet(lex, href, type, media, null, doc);
			}
			attrCount = 0;
			return;
		}
		// check for namespaces; an element ignored below drops the default namespace it declares
		int defaults = defaultStack.size(), outerNamespace = currentNamespace;
		// hasNamespaces is set by elementAttribute when an attribute has a prefix or starts with
		// "xml"; only then are xmlns attributes scanned.
		if (hasNamespaces) {
			for (int i = 0; i < attrCount; i++) {
				String attrName = attrNames[i];
				if (attrName.startsWith("xmlns")) {
					int colon = attrName.indexOf(':');
					// A bare xmlns changes the default at once, so this element's own name already
					// resolves in it; a negative id from Names means an unknown namespace, which
					// is ignored.
					if (colon < 0) {
						int namespace = Names.instance.getNamespace(attrValues[i]);
						if (namespace >= 0) {
							currentNamespace = namespace;
							defaultStack.push(new NamespaceEntry(null, namespace, null));
						}
					} else {
						// xmlns:p pushes a binding for prefix p, e.g. xmlns:svg gives prefix
						// "svg"; its node stays null until the element exists.
						int namespace = Names.instance.getNamespace(attrValues[i]);
						if (namespace >= 0) {
							prefixStack.push(new NamespaceEntry(null, namespace,
								attrName.substring(colon + 1)));
						}
					}
				}
			}
		}
		// get element type
		int namespace = currentNamespace;
		if (prefixLen > 0) {
			// prefixLen includes the colon, so "svg:rect" has prefixLen 4, the prefix read is
			// "svg" and the local name starts at offset + 4.
			String prefix = new String(value, offset, prefixLen - 1);
			int prefixNamespace = lookupNamespace(prefix);
			if (prefixNamespace >= 0) {
				namespace = prefixNamespace;
			} else {
				// elements with an unknown prefix are ignored
				hasNamespaces = false;
				defaultStack.setSize(defaults);
				currentNamespace = outerNamespace;
				attrCount = 0;
				return;
			}
		}
		// A negative id means the local name is not known in the resolved namespace.
		int id = Names.instance.getTagId(namespace, value, offset + prefixLen, len - prefixLen);
		if (id < 0) {
			// unknown elements are ignored
			hasNamespaces = false;
			defaultStack.setSize(defaults);
			currentNamespace = outerNamespace;
			attrCount = 0;
			return;
		}
		// Whitespace right after this element's start tag is dropped.
		if (id == 14)
			ignoreNextWhitespace = true;
		else if (id == 32 && currentForm != null) {
			// a form inside an open form is ignored
			hasNamespaces = false;
			defaultStack.setSize(defaults);
			currentNamespace = outerNamespace;
			attrCount = 0;
			return;
		}
		// create element and set attributes
		DElement tag = doc.createElement(id);
		// The full prefixed name is kept on the element, e.g. "svg:rect".
		if (prefixLen > 0) {
			tag.prefixedName = new String(value, offset, len);
		}
		// check attributes for namespaces
		if (hasNamespaces) {
			// Reset so the next tag gets namespace handling only if its own attributes set the
			// flag again.
			hasNamespaces = false;
			// fixup namespace scope
			for (int i = defaultStack.size() - 1; i >= 0; i--) {
				// Entries pushed for this tag still have a null node and sit on top; binding stops
				// at the first entry already owned by an element, so outer scopes keep their
				// owners.
				NamespaceEntry entry = (NamespaceEntry)defaultStack.elementAt(i);
				if (entry.node != null)
					break;
				entry.node = tag;
			}
			for (int i = prefixStack.size() - 1; i >= 0; i--) {
				NamespaceEntry entry = (NamespaceEntry)prefixStack.elementAt(i);
				if (entry.node != null)
					break;
				entry.node = tag;
			}
			// Unprefixed attribute names resolve in the element's namespace, prefixed ones in the
			// bound namespace, or in the element's namespace when the prefix is not bound; xmlns
			// attributes are resolved and kept like any other.
			int n = 0;
			for (int i = 0; i < attrCount; i++) {
				String attrName = attrNames[i];
				int colon = attrName.indexOf(':');
				if (colon < 0)
					attrIds[n] = Names.instance.getAttrId(namespace, attrName);
				else {
					int attrNamespace = namespace;
					String prefix = attrName.substring(0, colon);
					attrName = attrName.substring(colon + 1);
					int prefixNamespace = lookupNamespace(prefix);
					if (prefixNamespace >= 0)
						attrNamespace = prefixNamespace;
					attrIds[n] = Names.instance.getAttrId(attrNamespace, attrName);
				}
				if (n != i)
					attrValues[n] = attrValues[i];
				n++;
			}
			attrCount = n;
		} else {
			// Without namespace markers every attribute name resolves in the element's namespace.
			for (int i = 0; i < attrCount; i++)
				attrIds[i] = Names.instance.getAttrId(namespace, attrNames[i]);
		}
		// do it
		tag.setAttributes(attrIds, attrValues, attrCount);
		// Zeroed so the next tag's attributes start at slot 0.
		attrCount = 0;
		// fix DOM, including synthetics
		currentNode = fixer.insert(currentNode, tag);
		// With isEmpty, an element that became current is closed right away, and no endElement is
		// expected for it.
		if (isEmpty && currentNode != null && currentNode.elementType == id)
			currentNode = currentNode.getParentDNode();
		// When the new tag is not left current, this walks up from the tag to the new current node
		// and pops scopes bound to each node passed, so an element closed at once takes its xmlns
		// declarations with it.
		if (currentNode != tag)
			updateNamespaces(tag, currentNode);
		// handle specific cases for build-up
		switch (id) {
			// Later relative URLs resolve against the new base, and a target becomes the
			// document's default target.
			case 8: { // <base>
				String href = tag.getAttribute(46);
				String target = tag.getAttribute(108);
				if (href != null)
					doc.setBaseURL(doc.resolveURL(href));
				if (target != null)
					doc.setDefaultTarget(target);
				break;
			}
			case 13: { // <body>
				// Attribute values are passed as read, including null for absent ones.
				tag.doc.setLinkColor(tag.getAttribute(55));
				tag.doc.setVlinkColor(tag.getAttribute(117));
				tag.doc.setAlinkColor(tag.getAttribute(7));
				tag.doc.setBgColor(tag.getAttribute(12));
				tag.doc.setFgColor(tag.getAttribute(109));
				break;
			}
			case 15:
			case 47: { // associate with the open form
				// The control joins the open form; if the form was never placed in the tree, it is
				// inserted just before this control in the control's parent.
				if (currentForm != null) {
					currentForm.addControl(tag);
					if (currentForm.getParentDNode() == null && tag.getParentDNode() != null)
						tag.getParentDNode().insertBefore(currentForm, tag);
				}
				break;
			}
			case 32: { // <form>
				// The form stays open until its end tag; a form started meanwhile is skipped
				// earlier in this method.
				currentForm = (DFormElement)tag;
				break;
			}
			case 34: {
				doc.framesetFound = true;
				break;
			}
			case 54: { // <link>
				String rel = tag.getAttribute(90);
				String href = tag.getAttribute(46);
				String type = tag.getAttribute(111);
				// style
				if (rel != null && href != null) {
					// Only rel="stylesheet" links are loaded; media and title come from the tag,
					// and the link element owns the sheet.
					if (rel.equalsIgnoreCase("stylesheet")) {
						loadStylesheet(lex, href, type, tag.getAttribute(60), tag.getAttribute(110),
									   tag);
					}
				}
				break;
			}
			case 57: { // <meta>
				String name = tag.getAttribute(49);
				String content = tag.getAttribute(31);
				if (name != null && content != null) {
					// From content such as "text/html; charset=utf-8", the text after the '='
					// following "charset" is trimmed, giving "utf-8".
					if (name.equalsIgnoreCase("content-type")) {
						int i = content.indexOf("charset");
						// "charset" must appear past position 0, and only the first such meta is
						// honoured.
						if (i > 0 && !charsetSeen) {
							charsetSeen = true;
							i = content.indexOf('=', i);
							if (i > 0) {
								String charset = content.substring(i + 1).trim();
								// restart the document with the new charset
								if (lex.changeEncoding(charset)) {
									// Only when the lexer accepts the new encoding is the document
									// cleared and the build restarted from the root.
									doc.clear();
									doc.setCharset(charset);
									startDocument();
								}
							}
						}
					} else if (name.equalsIgnoreCase("set-cookie")) { // set a cookie
						doc.setCookie(content);
					}
				}
				break;
			}
			case 66: { // <xmp>
				// Text up to the end tag is kept literally; a newline right at its start is
				// dropped.
				literalText = true;
				skipLeadingNewlineLiteral = true;
				break;
			}
			case 82: { // <pre>
				// Whitespace is kept with a leading newline dropped, and the element is also added
				// to an open form as a control.
				preserveWhitespace = true;
				skipLeadingNewlinePreserved = true;
				if (currentForm != null) {
					currentForm.addControl(tag);
					if (currentForm.getParentDNode() == null && tag.getParentDNode() != null)
						tag.getParentDNode().insertBefore(currentForm, tag);
				}
				break;
			}
			case 70: { // <script>
				// A missing language defaults to ECMAScript.
				scriptLanguage = tag.getAttribute(54);
				if (scriptLanguage == null)
					scriptLanguage = "ECMAScript"; // aka JavaScript
				// When both a target id and an attribute name are given, the script text is stored
				// as an attribute instead of run.
				targetAttrName = tag.getAttribute(121);
				targetId = tag.getAttribute(41);
				scriptBuffer = new StringBuffer();
				// check for a script source
				String src = tag.getAttribute(102);
				// External source is fetched synchronously and goes before any inline body; a
				// failed fetch leaves the buffer unchanged.
				if (src != null) {
					try {
						String s = fetchText(lex, doc.resolveURL(src));
						if (s != null)
							scriptBuffer.append(s);
					} catch (Exception e) {
					}
				}
				// With isEmpty the script runs, or is deferred, immediately. Otherwise the body
				// is collected from text until endElement.
				if (isEmpty) {
					String script = scriptBuffer.toString();
					scriptBuffer = null;
					// schedule the attribute to be set at endDocument
					if (targetId != null && targetAttrName != null) {
						pendingAttributes.addElement(targetId);
						pendingAttributes.addElement(targetAttrName);
						pendingAttributes.addElement(script);
					} else if (pilot != null) {
						pilot.evalScript(scriptLanguage, script, null);
					}
				} else {
					// The lexer switches to script mode, so the body arrives as text that
					// flushText appends to scriptBuffer.
					lex.enterScriptMode();
				}
				break;
			}
			case 71: { // associate with the open form
				if (currentForm != null) {
					currentForm.addControl(tag);
					if (currentForm.getParentDNode() == null && tag.getParentDNode() != null)
						tag.getParentDNode().insertBefore(currentForm, tag);
				}
				break;
			}
			case 76: { // <style>
				// Content arrives as raw text, which flushText turns into a stylesheet.
				lex.enterRawTextMode();
				break;
			}
			default:
				break;
		}
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#elementAttribute(char[], int, int, int, int, int)
	 */
	public void elementAttribute(char[] name, int nameOffset, int nameLen, int prefixLen,
								 int valueOffset, int valueLen) {
		// A prefix, or a name longer than three chars starting with "xml" such as xmlns or
		// xml:lang, marks the tag for namespace handling in startElement.
		if (prefixLen > 0)
			hasNamespaces = true;
		else if (nameLen > 3 && name[nameOffset] == 'x' && name[nameOffset + 1] == 'm' &&
			name[nameOffset + 2] == 'l')
			hasNamespaces = true;
		String n = new String(name, nameOffset, nameLen);
		// Name and value are both read from the same array.
		String v = new String(name, valueOffset, valueLen);
		// skip a value attribute whose value is its own name
		if (nameOffset == valueOffset && n.equalsIgnoreCase("value"))
			return;
		// The arrays double when full, e.g. the 101st attribute grows them from 100 to 200 slots.
		if (attrCount >= attrNames.length)
			growAttributes();
		attrNames[attrCount] = n;
		attrValues[attrCount] = v;
		attrCount++;
	}

	/**
	 * double the capacity of the element attribute arrays
	 */
	private final void growAttributes() {
		// Only the first attrCount entries are copied into the new arrays.
		int size = attrNames.length * 2;
		int[] ids = new int[size];
		String[] names = new String[size];
		String[] values = new String[size];
		System.arraycopy(attrIds, 0, ids, 0, attrCount);
		System.arraycopy(attrNames, 0, names, 0, attrCount);
		System.arraycopy(attrValues, 0, values, 0, attrCount);
		attrIds = ids;
		attrNames = names;
		attrValues = values;
	}

	/* (non-Javadoc)
	 * @see ice.pilots.html4.LexCallback#endElement(ice.pilots.html4.Lex2, char[], int, int, int)
	 */
	public void endElement(Lex2 lex, char[] value, int offset, int len, int prefixLen) {
		// flush waiting text
		if (textLength > 0)
			flushText();
		// The end tag's name is resolved as in startElement, so a tag with an unbound prefix is
		// ignored here too.
		int namespace = currentNamespace;
		if (prefixLen > 0) {
			String prefix = new String(value, offset, prefixLen - 1);
			int prefixNamespace = lookupNamespace(prefix);
			if (prefixNamespace >= 0)
				namespace = prefixNamespace;
			else
				// since startElement ignores them...
				return;
		}
		int id = Names.instance.getTagId(namespace, value, offset + prefixLen, len - prefixLen);
		// When fixer.droppedTitle is set, this end tag is consumed and the marker cleared without
		// popping anything.
		if (id == 86 && fixer.droppedTitle != null) {
			fixer.droppedTitle = null;
			return;
		}
		if (id < 0)
			return;
		String onloadScript = null;
		// check specific cases
		switch (id) {
			case 5: { // deal with <applet>
				// Marks the current applet as loaded and bumps the document version.
				if (currentNode != null && currentNode instanceof DAppletElement) {
					((DAppletElement)currentNode).markLoaded();
					(doc.version)++;
				}
				break;
			}
			case 32: { // <form>
				// Closing the form allows a later form to be built.
				currentForm = null;
				break;
			}
			case 43: {
				// ignore </html> in HTML mode
				if (doc.namespaceId == 2)
					return;
				break;
			}
			case 45: {
				DElement e = (DElement)currentNode;
				break;
			}
			case 66: { // <xmp>
				literalText = false;
				break;
			}
			case 70: { // <script>
				// The body is either queued for endDocument or kept in onloadScript, which runs
				// only after the element is popped.
				if (pilot != null && scriptBuffer != null) {
					String script = scriptBuffer.toString();
					scriptBuffer = null;
					// schedule the attribute to be set at endDocument
					if (targetId != null && targetAttrName != null) {
						pendingAttributes.addElement(targetId);
						pendingAttributes.addElement(targetAttrName);
						pendingAttributes.addElement(script);
					} else {
						onloadScript = script;
					}
				}
				break;
			}
			case 82: { // <pre>
				preserveWhitespace = false;
				break;
			}
			case 86: { // <title>
				if (pilot != null) // set title
					pilot.getPilotContext().firePropertyChange("title", null, doc.getTitle());
				break;
			}
			default:
				break;
		}
		// pop down to corresponding element or stop
		for (DNode p = currentNode; p != null; p = p.getParentDNode()) {
			// Walks up from the current node: synthetic elements are skipped, and a match (same
			// type, or one the fixer says this tag closes) makes its parent current. A node the
			// fixer says the search may not pass ends the walk and leaves the tree as it is.
			if (p instanceof DElement) {
				// must ignore synthetic elements
				DElement e = (DElement)p;
				if (e.getSynthetic())
					continue;
				if (e.elementType == id || fixer.endTagCloses(e, id)) {
					DNode oldNode = currentNode;
					currentNode = e.getParentDNode();
					// Namespace scopes of each node between the old and new current node are
					// popped.
					updateNamespaces(oldNode, currentNode);
					break;
				}
				if (!fixer.endTagSearchPasses(p, id)) {
					p = null;
					break;
				}
			}
		}
		// call specified script
		if (onloadScript != null) {
			// Trimmed first, so "f();\n-->" loses its "-->" and becomes "f();\n".
			onloadScript = onloadScript.trim();
			// will be within comments in document
			if (onloadScript.endsWith("-->"))
				onloadScript = onloadScript.substring(0, onloadScript.length() - 3);
			if (pilot != null) {
				// The script runs after the pop; any content it generates is pushed into the lexer
				// and parsed next.
				pilot.evalScript(scriptLanguage, onloadScript, null);
				// feed any new data back to the lexer
				StringBuffer newData = pilot.takeGeneratedContent();
				if (newData != null)
					lex.insertBuffer(newData);
			}
		}
	}

	/**
	 * return a new String representing the PCData seen so far.
	 *
	 */
	String takeText() {
		// Hands over the buffered text and empties the buffer, keeping the array for reuse.
		String text = new String(textBuffer, 0, textLength);
		textLength = 0;
		return text;
	}

	/**
	 * Create TextNode with cached data
	 *
	 */
	private final void flushText() {
		// The text is flagged as preformatted while in xmp or pre mode.
		DTextNode tnode = doc.createDTextNode(textBuffer, 0, textLength, literalText ||
			preserveWhitespace);
		// The fixer may place the text under another node and returns the node to continue from.
		currentNode = fixer.insert(currentNode, tnode);
		textLength = 0;
		if (currentNode instanceof DElement) {
			DElement element = (DElement)currentNode;
			// Text that lands in a style element is parsed right away into a stylesheet, with its
			// media copied and URLs resolved against the document; any error drops the sheet. Text
			// in a script element is appended to scriptBuffer.
			if (element.elementType == 76) {
				try {
					if (DOM.instance == null)
						DOM.instance = new DOM();
					DStyleSheet sheet = DOM.instance.createDStyleSheet(doc.namespaceId,
						element, null, null);
					if (element.getAttribute(60) != null)
						sheet.getMedia().setMediaText(element.getAttribute(60));
					// href is not that well defined here, but resolve refs against document
					new CSSBuilder().build(sheet, new CharArrayReader(tnode.chars),
										   doc.resolveURL(""));
					doc.addStyleSheet(sheet);
				} catch (Exception e) {
				}
			} else if (element.elementType == 70)
				scriptBuffer.append(tnode.getNodeValue());
		}
	}

	/**
	 * add chars to current buffer
	 */
	private final void appendChars(char[] value, int offset, int len) {
		// The size doubles until the data fits, e.g. 2000 chars held plus 5000 new in a 2048
		// buffer: 4096 is too small, so 8192 is used.
		if (textLength + len >= textBuffer.length) {
			int size = textBuffer.length * 2;
			while (textLength + len > size) {
				size *= 2;
			}
			char[] tmp = new char[size];
			System.arraycopy(textBuffer, 0, tmp, 0, textLength);
			textBuffer = tmp;
		}
		System.arraycopy(value, offset, textBuffer, textLength, len);
		textLength += len;
	}

	/**
	 * add a space to the text buffer
	 */
	private final void appendSpace() {
		// One doubling always leaves room for the single char.
		if (textLength + 1 >= textBuffer.length) {
			char[] tmp = new char[textBuffer.length * 2];
			System.arraycopy(textBuffer, 0, tmp, 0, textLength);
			textBuffer = tmp;
		}
		textBuffer[textLength] = ' ';
		textLength += 1;
	}

	/**
	 * Normalize the newlines in the test to unix format (\n), and append to
	 * text. Used by &lt;xmp&gt; processing
	 */
	private final void appendLiteral(char[] value, int offset, int len) {
		if (textLength + len >= textBuffer.length) {
			int size = textBuffer.length * 2;
			while (textLength + len > size) {
				size *= 2;
			}
			char[] tmp = new char[size];
			System.arraycopy(textBuffer, 0, tmp, 0, textLength);
			textBuffer = tmp;
		}
		// Writes at n: CR LF and LF CR pairs become one newline, a lone CR or form feed becomes a
		// newline, and a tab becomes a space, e.g. "a\r\nb" gives "a\nb".
		int n = textLength;
		for (int i = offset; i < offset + len; i++) {
			char c = value[i];
			if (c == 12)
				c = '\n'; // ff
			else if (c == '\n') {
				if (i < offset + len - 1 && value[i + 1] == '\r')
					i++;
			} else if (c == '\r') {
				if (i < offset + len - 1 && value[i + 1] == '\n')
					i++;
				c = '\n';
			} else if (c == (char)9) {
				c = ' ';
			}
			// The leading newline is dropped only while the buffer is empty; the flag clears after
			// the first char either way.
			if (!(skipLeadingNewlineLiteral && n <= 0 && c == '\n'))
				textBuffer[n++] = c;
			skipLeadingNewlineLiteral = false;
		}
		textLength = n;
	}

	/**
	 * Normalize the newlines in the test to unix format (\n), and append to
	 * text. Used by &lt;pre&gt; processing
	 */
	private final void appendPreserved(char[] value, int offset, int len) {
		if (textLength + len >= textBuffer.length) {
			int size = textBuffer.length * 2;
			while (textLength + len > size) {
				size *= 2;
			}
			char[] tmp = new char[size];
			System.arraycopy(textBuffer, 0, tmp, 0, textLength);
			textBuffer = tmp;
		}
		// Same rules as appendLiteral, driven by the pre flag.
		int n = textLength;
		for (int i = offset; i < offset + len; i++) {
			char c = value[i];
			if (c == 12)
				c = '\n'; // ff
			else if (c == '\n') {
				if (i < offset + len - 1 && value[i + 1] == '\r')
					i++;
			} else if (c == '\r') {
				if (i < offset + len - 1 && value[i + 1] == '\n')
					i++;
				c = '\n';
			} else if (c == (char)9) {
				c = ' ';
			}
			if (!(skipLeadingNewlinePreserved && n <= 0 && c == '\n'))
				textBuffer[n++] = c;
			skipLeadingNewlinePreserved = false;
		}
		textLength = n;
	}

	/**
	 * fetch a text resource relative to the source
	 */
	final String fetchText(Lex2 source, URL url) throws IOException {
		// Uses the lexer's encoding when a reader exists for it, else a reader with the platform
		// default charset.
		InputStream in = url.openConnection().getInputStream();
		Reader r = null;
		try {
			String encoding = source.getEncoding();
			if (encoding != null)
				r = Lex2.createReader(in, encoding);
			if (r == null)
				r = new InputStreamReader(in);
			int offset = 0;
			char[] buf = new char[2048];
			// Reading ends at the first count of zero or less; the array doubles when full, so
			// each read has room.
			int n = r.read(buf, offset, buf.length - offset);
			while (n > 0) {
				offset += n;
				if (offset == buf.length) {
					char[] b = new char[buf.length * 2];
					System.arraycopy(buf, 0, b, 0, buf.length);
					buf = b;
				}
				n = r.read(buf, offset, buf.length - offset);
			}
			return new String(buf, 0, offset);
		} finally {
			// Closed on a failed read too; the reader only wraps in.
			in.close();
		}
	}

	/**
	 * helper to load a stylesheet.
	 *
	 */
	final DStyleSheet loadStylesheet(Lex2 source, String href, String type, String media,
									 String title, DNode node) {
		// type text/xsl only records the href, any type other than text/css is skipped, and a
		// missing type is treated as CSS.
		if (type != null) {
			if (type.equalsIgnoreCase("text/xsl")) {
				xslHref = href;
				return null;
			} else if (!type.equalsIgnoreCase("text/css")) {
				return null;
			}
		}
		try {
			URL url = doc.resolveURL(href);
			// Any fetch or parse error returns null and adds nothing to the document.
			String data = fetchText(source, url);
			if (DOM.instance == null) DOM.instance = new DOM();
			DStyleSheet sheet = DOM.instance.createDStyleSheet(doc.namespaceId, node, null, null);
			sheet.setHref(url.toExternalForm());
			// The title is set only for sheets owned by a node.
			if (node != null)
				sheet.setTitle(title);
			if (media != null)
				sheet.getMedia().setMediaText(media);
			new CSSBuilder().build(sheet, new StringReader(data), url);
			doc.addStyleSheet(sheet);
			return sheet;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * pop up namespaces scopes
	 */
	private final void updateNamespaces(DNode now, DNode then) {
		// Walks from now up to then, popping the top entries of each stack that are bound to the
		// node being passed, then takes the current default from what remains.
		while (now != null && now != then) {
			for (; !prefixStack.empty(); ) {
				NamespaceEntry entry = (NamespaceEntry)prefixStack.peek();
				if (entry.node == now)
					prefixStack.pop();
				else
					break;
			}
			while (!defaultStack.empty()) {
				NamespaceEntry entry = (NamespaceEntry)defaultStack.peek();
				if (entry.node == now)
					defaultStack.pop();
				else
					break;
			}
			now = now.getParentDNode();
		}
		// With no default declarations left, names fall back to the document's namespace.
		if (defaultStack.empty())
			currentNamespace = doc.namespaceId;
		else {
			currentNamespace = ((NamespaceEntry)defaultStack.peek()).namespaceId;
		}
	}

	/**
	 * return namespace id of prefix, -1 if namespace not found
	 */
	private final int lookupNamespace(String prefix) {
		// Searches from the most recent binding, so an inner xmlns:p shadows an outer one.
		for (int i = prefixStack.size() - 1; i >= 0; i--) {
			NamespaceEntry entry = (NamespaceEntry)prefixStack.elementAt(i);
			if (entry.prefix.equals(prefix))
				return entry.namespaceId;
		}
		return -1;
	}
}

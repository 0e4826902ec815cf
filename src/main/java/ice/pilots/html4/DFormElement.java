/*
 * Collects a form's controls as the parser joins them and turns their state into a request.
 * successfulControls builds a flat list of name, value and file triples; urlencode or
 * MultipartEncoder encodes it; and submit hands the result to the pilot context as GET or POST.
 * Submission and reset each dispatch their event through the document first and stop when it is
 * cancelled. Without a pilot or a resolvable action URL, nothing is submitted.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FORM element with the controls the parser joined to it. A form inside table structure is not a
 * parent of its controls, so membership is kept here.
 */
public class DFormElement extends DElement {
    /**
     * Controls are appended in joining order and never removed here, so a control taken out of the
     * tree stays a member.
     */
    private Vector controls = new Vector();

    protected DFormElement(DDocument doc, int elementType) {
        super(doc, elementType);
    }

    /**
     * Joins the control to this form.
     */
    void addControl(DElement control) {
        controls.addElement(control);
        // Only inputs get a back reference to the form; selects and text areas are tracked only in
        // this list.
        if (control instanceof DInputElement)
            ((DInputElement)control).form = this;
    }

    /**
     * The controls joined to this form, in document order.
     */
    Vector getControls() {
        // Returns the live Vector, so changes made by a caller alter membership.
        return controls;
    }

    /**
     * Submits the form with no submit button used, as Enter in a text field does.
     */
    void submit(boolean userInitiated) {
        // With no submitter, no button field or image coordinates are sent, and the 0, 0 point
        // goes unused.
        submit(userInitiated, null, 0, 0);
    }

    /**
     * Submits the form as HTML 4 says. When the user started it, submit (19) goes first and can
     * cancel it. The successful controls, with submitter (the submit button or image used, null
     * for none; x, y the point clicked on an image), are sent by method and enctype to the action,
     * loaded into the target: GET puts them in the query, POST in the body.
     */
    void submit(boolean userInitiated, DInputElement submitter, int x, int y) {
        if (userInitiated) {
            DOMEvent evt = doc.createDOMEvent(DOMEvent.SUBMIT);
            evt.target = this;
            // A cancelled submit event ends here, before any URL is resolved.
            if (!doc.dispatchEvent(evt))
                return;
        }
        ThePilot pilot = doc.pilot;
        String action = getAttribute(5);
        // An absent or empty action means the document's own URI. When that is null, as before any
        // location is set, resolveURL gives null and the submit stops.
        URL url = doc.resolveURL(action == null || action.length() == 0 ? doc.getDocumentURI() : action);
        if (pilot == null || url == null)
            return;
        Vector fields = successfulControls(submitter, x, y);
        String target = getAttribute(108);
        // Without attribute 108, the BASE default target is used, or "_self" when there is none.
        if (target == null)
            target = doc.getDefaultTarget();
        String method = getAttribute(61);
        String enctype = getAttribute(39);
        try {
            // Anything but post, with case ignored, is sent as GET, including a missing or unknown
            // method.
            if (method == null || !method.equalsIgnoreCase("post")) {
                String location = url.toExternalForm();
                int hash = location.indexOf('#');
                String ref = hash < 0 ? "" : location.substring(hash);
                location = hash < 0 ? location : location.substring(0, hash);
                int query = location.indexOf('?');
                location = query < 0 ? location : location.substring(0, query);
                pilot.getPilotContext().renderContent(location + "?" + urlencode(fields) + ref, null, target);
                return;
            }
            ContentLoader loader = new ContentLoader(url.toExternalForm(), false);
            // Only multipart/form-data, with case ignored, selects multipart; any other enctype,
            // or none, is sent urlencoded.
            if (enctype != null && enctype.equalsIgnoreCase("multipart/form-data")) {
                MultipartEncoder body = new MultipartEncoder();
                // Walks the triples three at a time. A non-null third entry marks a file, whose
                // value the encoder appends as a file rather than as plain data.
                for (int i = 0; i < fields.size(); i += 3) {
                    if (fields.elementAt(i + 2) != null)
                        body.appendFile((String)fields.elementAt(i), (String)fields.elementAt(i + 1));
                    else
                        body.appendData((String)fields.elementAt(i), (String)fields.elementAt(i + 1));
                }
                // The whole encoded body is read into memory in 4096-byte chunks before the
                // request is handed on.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = body.read(b)) != -1;)
                    out.write(b, 0, n);
                loader.setPostData(body.getContentType(), out.toByteArray());
            } else {
                // URLEncoder output is all ASCII, so US-ASCII bytes match its characters one to
                // one.
                loader.setPostData("application/x-www-form-urlencoded", urlencode(fields).getBytes("US-ASCII"));
            }
            pilot.getPilotContext().renderContent(loader, target);
        } catch (IOException e) {
            // A file to send that cannot be read, or a charset unknown here: nothing is sent, and
            // the error shows in the status line.
            pilot.firePropertyChange("statusLine", null, e.toString());
        }
    }

    /**
     * The successful controls of HTML 4 in document order, as name, value and, for a file
     * input, its name again (else null): enabled and named; checkboxes and radios when checked
     * ("on" without a value); the selected options; of the buttons only the submitter, an image
     * as name.x and name.y. Line breaks in the values are CR LF, as HTML 4 sends them.
     */
    Vector successfulControls(DInputElement submitter, int x, int y) {
        Vector fields = new Vector();
        for (int i = 0; i < controls.size(); i++) {
            Object control = controls.elementAt(i);
            if (control instanceof DInputElement) {
                DInputElement input = (DInputElement)control;
                String type = input.getType();
                String name = input.getName();
                String value = input.getValue();
                // getName is relied on to be non-null. An empty name excludes the control, and so
                // does being disabled.
                if (input.getDisabled() || name.length() == 0)
                    continue;
                if (type.equals("checkbox") || type.equals("radio")) {
                    // A checked box without a value sends "on", so the name "agree" gives
                    // agree=on.
                    if (input.getChecked())
                        addField(fields, name, value == null ? "on" : value, null);
                } else if (type.equals("image")) {
                    // An image sends only its click point, and only when it was the button used:
                    // "go" clicked at 10, 20 gives go.x=10 and go.y=20.
                    if (input == submitter) {
                        addField(fields, name + ".x", String.valueOf(x), null);
                        addField(fields, name + ".y", String.valueOf(y), null);
                    }
                } else if (type.equals("submit")) {
                    // A submit button that was not the one used sends nothing.
                    if (input == submitter)
                        addField(fields, name, value == null ? "" : value, null);
                } else if (type.equals("file")) {
                    // An empty file field sends nothing. The non-null third entry marks a file,
                    // and it also leaves the value's line breaks as they are.
                    if (value != null && value.length() > 0)
                        addField(fields, name, value, name);
                } else if (!type.equals("reset") && !type.equals("button")) {
                    // Every remaining type, text, password and hidden among them, sends its value;
                    // reset and plain buttons never do.
                    addField(fields, name, value == null ? "" : value, null);
                }
            } else if (control instanceof DSelectElement) {
                DSelectElement select = (DSelectElement)control;
                if (select.getDisabled() || select.getName().length() == 0)
                    continue;
                // Without attribute 62 only the option at the selected index is sent, and nothing
                // is sent when getDOption gives null. With the attribute, every selected option is
                // sent under the same name.
                if (select.getAttribute(62) == null) {
                    DOptionElement o = select.getDOption(select.getSelectedIndex());
                    if (o != null)
                        addField(fields, select.getName(), o.getValue(), null);
                } else {
                    for (DOptionElement o = select.firstDOption(); o != null; o = select.nextDOption(o)) {
                        if (o.getSelected())
                            addField(fields, select.getName(), o.getValue(), null);
                    }
                }
            } else if (control instanceof DTextAreaElement) {
                DTextAreaElement area = (DTextAreaElement)control;
                // A text area is skipped while attribute 38 is set, or when its name is empty.
                if (area.getAttribute(38) == null && area.getName().length() > 0)
                    addField(fields, area.getName(), area.getValue(), null);
            }
        }
        return fields;
    }

    private static void addField(Vector fields, String name, String value, String file) {
        fields.addElement(name);
        // Line breaks are normalised, so "a\nb" and "a\rb" both become "a\r\nb". An existing
        // "\r\n" stays a single pair because the alternation tries it first.
        fields.addElement(file == null ? value.replaceAll("\r\n|\r|\n", "\r\n") : value);
        fields.addElement(file);
    }

    /**
     * The fields as application/x-www-form-urlencoded, in the charset of accept-charset (the
     * first one known here), else the document's: spaces as "+", line breaks as "%0D%0A".
     */
    String urlencode(Vector fields) throws IOException {
        String charset = null;
        String accept = getAttribute(2);
        if (accept != null) {
            // Tokens are split on spaces and commas. The first one that Charset supports, after
            // mapping through Lex2.encodingAliases, is used.
            StringTokenizer t = new StringTokenizer(accept, " ,");
            while (charset == null && t.hasMoreTokens()) {
                String name = t.nextToken();
                if (Lex2.encodingAliases.get(name) != null)
                    name = (String)Lex2.encodingAliases.get(name);
                if (Charset.isSupported(name))
                    charset = name;
            }
        }
        // Falls back to the document's charset, then to the platform default.
        if (charset == null)
            charset = doc.getInputEncoding();
        if (charset == null)
            charset = Charset.defaultCharset().name();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.size(); i += 3) {
            // An empty field list gives "", and each later pair is joined with "&".
            if (i > 0)
                sb.append('&');
            // URLEncoder turns a space into "+" and each byte outside its safe set into %XX in the
            // chosen charset, so "a b"="é" in UTF-8 gives "a+b=%C3%A9".
            sb.append(URLEncoder.encode((String)fields.elementAt(i), charset)).append('=')
                .append(URLEncoder.encode((String)fields.elementAt(i + 1), charset));
        }
        return sb.toString();
    }

    /**
     * Puts every control back to the value, check and selection its markup gives, unless reset
     * (20) is cancelled.
     */
    void reset() {
        DOMEvent evt = doc.createDOMEvent(DOMEvent.RESET);
        evt.target = this;
        // A cancelled reset leaves every control unchanged.
        if (!doc.dispatchEvent(evt))
            return;
        for (int i = 0; i < controls.size(); i++) {
            Object control = controls.elementAt(i);
            // Each control kind restores its own state; controls of any other kind are left alone.
            if (control instanceof DInputElement)
                ((DInputElement)control).reset();
            else if (control instanceof DSelectElement)
                ((DSelectElement)control).reset();
            else if (control instanceof DTextAreaElement)
                ((DTextAreaElement)control).reset();
        }
    }
}

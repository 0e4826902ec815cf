/*
 * Resolves a location string to a URL and opens it at most once, lazily. open makes the
 * connection, posts any data over HTTP, and reads the response code so redirects have been
 * followed. It then keeps the location's fragment on the final URL. The getters all call open:
 * getURL, getURLConnection and getContentType ignore its IOException and return what was set by
 * then. setPostData therefore takes effect only when it is called before the first getter.
 */
package ice.storm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a location for a pilot: file: and http: URLs, a bare file path, with optional post data.
 */
public class ContentLoader {
    private final String location;
    private final boolean fromHistory;
    private byte[] postData;
    private String postDataType;
    private URL url;
    private URLConnection connection;
    private InputStream inputStream;
    /**
     * Set before any work, so a failed open is never retried; later calls see whatever url and
     * connection hold.
     */
    private boolean opened;

    public ContentLoader(String location, boolean fromHistory) {
        this.location = location;
        this.fromHistory = fromHistory;
    }

    public String getLocation() {
        return location;
    }

    /** True when the page is shown again from history. */
    public boolean isFromHistory() {
        return fromHistory;
    }

    public byte[] getPostData() {
        return postData;
    }

    /** Post data to send, with its content type: null is application/x-www-form-urlencoded. */
    public void setPostData(String type, byte[] data) {
        // A null type is replaced here, so open always sends a Content-Type with the post data.
        postDataType = type != null ? type : "application/x-www-form-urlencoded";
        postData = data;
    }

    /**
     * The location as a URL; a bare file path becomes a file: URL, with the fragment after its
     * first "#". Null when it is no URL.
     */
    public static URL toURL(String location) {
        if (location == null) {
            return null;
        }
        try {
            // Strings with a known scheme parse here; anything else is treated as a file path.
            return new URL(location);
        } catch (MalformedURLException e) {
            try {
                // Example: "docs/a.html#top" becomes the absolute file URL of docs/a.html,
                // resolved against "#top" to carry that fragment.
                int hash = location.indexOf('#');
                String path = hash < 0 ? location : location.substring(0, hash);
                URL file = new File(path).getAbsoluteFile().toURI().toURL();
                return hash < 0 ? file : new URL(file, location.substring(hash));
            } catch (MalformedURLException e2) {
                return null;
            }
        }
    }

    /** The URL, after opening the final one, with the fragment of the location. */
    public URL getURL() {
        try {
            open();
        } catch (IOException e) {
        }
        return url;
    }

    /** The connection, opened and with the post data sent; null when it could not be made. */
    public URLConnection getURLConnection() {
        try {
            open();
        } catch (IOException e) {
        }
        return connection;
    }

    /** The content stream, or null when the location cannot be opened. */
    public InputStream getInputStream() throws IOException {
        open();
        // Fetched once and cached; an IOException from open reaches the caller only when this call
        // is the one that opens.
        if (inputStream == null && connection != null) {
            inputStream = connection.getInputStream();
        }
        return inputStream;
    }

    /** The content type the connection tells, or "content/unknown". */
    public String getContentType() {
        URLConnection conn = getURLConnection();
        String type = conn != null ? conn.getContentType() : null;
        // When the connection reports no type, the file name of the URL gives a guess, falling
        // back to "content/unknown".
        if (type == null || type.equals("content/unknown")) {
            String guess = url != null ? URLConnection.guessContentTypeFromName(url.getFile()) : null;
            type = guess != null ? guess : "content/unknown";
        }
        return type;
    }

    private synchronized void open() throws IOException {
        if (opened) {
            return;
        }
        opened = true;
        url = toURL(location);
        if (url == null) {
            return;
        }
        connection = url.openConnection();
        // Post data is sent only over HTTP; other schemes ignore it.
        if (postData != null && connection instanceof HttpURLConnection) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", postDataType);
            OutputStream out = connection.getOutputStream();
            out.write(postData);
            out.close();
        }
        connection.connect();
        if (connection instanceof HttpURLConnection) {
            // Redirects are followed when the response is read: only then is getURL the final URL.
            ((HttpURLConnection)connection).getResponseCode();
            URL finalUrl = connection.getURL();
            if (finalUrl != null && !finalUrl.equals(url)) {
                String ref = url.getRef();
                url = ref != null && finalUrl.getRef() == null ? new URL(finalUrl, "#" + ref) : finalUrl;
            }
        }
    }
}

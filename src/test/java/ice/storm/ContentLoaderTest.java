/*
 * Checks how ContentLoader resolves the address it is given. A local HTTP server answers /form
 * with a 302 redirect to /done?x=1, so the final URL can be compared, and a temporary file is
 * opened by its bare path. Both cases carry a fragment, which must survive on the resulting URL.
 * read drains a loader's stream, closes it and returns UTF-8 text.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentLoaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns 0 or -1; the stream is closed afterwards, whatever its length.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void theRedirectedUrlKeepsTheFragment() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Location", "/done?x=1");
                // Length -1 sends the redirect with no body.
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
        server.createContext("/done", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "done".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort();
            ContentLoader loader = new ContentLoader(root + "/form#part", false);
            // The request's fragment #part must be carried over to the redirect target, which has
            // none of its own.
            assertEquals(root + "/done?x=1#part", loader.getURL().toExternalForm());
            assertEquals("done", read(loader.getInputStream()));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aBarePathWithAFragmentOpensTheFileAtTheFragment() throws Exception {
        File page = dir.newFile("page.html");
        // A plain file path, not a URL, with #sec2 attached.
        ContentLoader loader = new ContentLoader(page.getPath() + "#sec2", false);
        assertEquals(page.toURI().toURL() + "#sec2", loader.getURL().toExternalForm());
        // The file is new and empty, so its content reads as an empty string.
        assertEquals("", read(loader.getInputStream()));
    }
}

/*
 * Runs applets in real windows through Browser and checks their placement, painting and scrolling,
 * the status line and showDocument, parameter and base lookup, archives, missing classes and the
 * sandbox. Each applet test compiles the Hello source at run time with the system Java compiler
 * into the temporary folder, opens a page that names it, and polls until the applet is active.
 * Hello keeps a static log of its life-cycle calls, paints red only when its text parameter is hi,
 * and can open a next page or try to read a file. Pixel checks read the screen with a Robot, so
 * tests that need a display are skipped when headless. After each test the security manager is
 * cleared and all frames are closed.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import ice.storm.DynEnv;
import ice.storm.SecurityManager_jdk11;
import ice.storm.StormBase;
import ice.storm.URLClassLoader_jdk11;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Paints red when it read text=hi; logs its life and what its file and next params did. */
    static final String HELLO = "import java.net.URL; import java.awt.*;\n"
        + "public class Hello extends java.applet.Applet {\n"
        + "  public static String log = \"\";\n"
        + "  public void init() { log += \"init \";\n"
        + "    showStatus(\"says \" + getParameter(\"text\")); }\n"
        + "  public void start() { log += \"start \"; try {\n"
        + "    if (getParameter(\"next\") != null)\n"
        + "      getAppletContext().showDocument(\n"
        + "        new URL(getDocumentBase(), getParameter(\"next\")));\n"
        + "    if (getParameter(\"file\") != null) new Runnable() { public void run() { try {\n"
        + "      new java.io.FileInputStream(getParameter(\"file\")).close(); log += \"read \";\n"
        + "    } catch (Exception e) { log += e.getClass().getSimpleName() + \" \"; } } }.run();\n"
        + "  } catch (Exception e) { log += e + \" \"; } }\n"
        + "  public void stop() { log += \"stop \"; showStatus(log); }\n"
        + "  public void destroy() { log += \"destroy \"; showStatus(log); }\n"
        + "  public void paint(Graphics g) {\n"
        + "    g.setColor(\"hi\".equals(getParameter(\"text\")) ? Color.red : Color.blue);\n"
        + "    g.fillRect(0, 0, getWidth(), getHeight()); } }\n";

    @After
    public void closeWindows() {
        // Removes any sandbox a test installed so that it does not carry over into later tests.
        System.setSecurityManager(null);
        Browser.closeAllFrames();
    }

    /** Compiles source, the class name, into dir. */
    static void compile(File dir, String name, String source) throws Exception {
        dir.mkdirs();
        File src = new File(dir, name + ".java");
        FileOutputStream out = new FileOutputStream(src);
        out.write(source.getBytes("UTF-8"));
        out.close();
        // -Xlint:-removal turns off the removal warnings that the applet and security manager APIs
        // raise. A nonzero compiler result fails the test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-Xlint:-removal", "-d", dir.getPath(), src.getPath()));
        // Only the source is deleted; the class files stay in dir, where the page's codebase
        // points.
        src.delete();
    }

    /** Compiles Hello into classes/, installs sm, opens html, waits until its applet runs. */
    private Applet run(Browser b, String html, SecurityManager sm) throws Exception {
        compile(new File(tmp.getRoot(), "classes"), "Hello", HELLO);
        // Installed before the page opens, so the applet is loaded and started under it; null runs
        // it with no security manager.
        System.setSecurityManager(sm);
        ThePilot pilot = b.open("p.html", html);
        DAppletElement e =
            (DAppletElement)pilot.getDocument().getElementsByTagName("applet").item(0);
        // Polls up to 100 times at 100 ms, about ten seconds, because the applet may not exist yet
        // or may not be active when open returns.
        for (int i = 0; i < 100 && (e.getApplet() == null || !e.getApplet().isActive()); i++) {
            Thread.sleep(100);
        }
        assertTrue(e.getApplet().isActive());
        // A fixed pause after activation before callers inspect the log or the pixels.
        Thread.sleep(500);
        return e.getApplet();
    }

    private static String log(Applet a) throws Exception {
        // The log is read by reflection because Hello is compiled at run time and is not known to
        // this test's compiler.
        return (String)a.getClass().getField("log").get(null);
    }

    private static Color pixel(Applet a) throws Exception {
        Point p = a.getLocationOnScreen();
        // Samples the screen at the applet's centre, so the window must be visible and not
        // covered.
        return new Robot().getPixelColor(p.x + a.getWidth() / 2, p.y + a.getHeight() / 2);
    }

    @Test
    public void anAppletPaintsWithItsParameterAtItsBoxAndMovesWithTheScroll() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        Applet a = run(b, "<p>x<applet code=\"Hello.class\" codebase=\"classes/\" width=\"200\" "
            + "height=\"50\"><param name=\"text\" value=\"hi\">no applets</applet>"
            + "<div style=\"height:3000px\"></div>", null);
        ThePilot pilot = b.pilot("main");
        Point box = new Point();
        // The absolute position of the applet element's box is where the applet's container is
        // expected to sit.
        pilot.objectPool.getPainter((DElement)pilot.getDocument()
            .getElementsByTagName("applet").item(0)).getBox().findAbsolutePosition(box);
        // Positions are checked on the applet's parent container rather than on the applet itself.
        Container c = a.getParent();
        Thread.sleep(300);
        assertEquals(box, c.getLocation());
        assertEquals(200, a.getWidth());
        assertEquals(50, a.getHeight());
        assertEquals(Color.red, pixel(a));

        // Scrolling down 20 should move the container up by exactly 20, for example from y 100 to
        // 80. The loop waits up to about five seconds for that.
        pilot.setScrollPosition(0, 20);
        for (int i = 0; i < 50 && c.getY() != box.y - 20; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(new Point(box.x, box.y - 20), c.getLocation());
        assertEquals(Color.red, pixel(a));
    }

    @Test
    public void showStatusShowsInTheStatusLineAndShowDocumentLoadsAPageInPlaceOfTheApplet()
            throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        b.file("next.html", "<title>Next</title>");
        compile(new File(tmp.getRoot(), "classes"), "Hello", HELLO);
        b.open("p.html", "<applet code=\"Hello\" codebase=\"classes\" width=\"20\" height=\"20\">"
            + "<param name=\"text\" value=\"hi\"><param name=\"next\" value=\"next.html\">"
            + "</applet>");
        // Two loads end: p.html, and then next.html, which the applet's start opens through
        // showDocument.
        b.awaitEnds(2);
        assertEquals("Next", ((DDocument)b.settle("main").getDocument()).getTitle());
        assertTrue(b.events("statusLine").contains("main statusLine says hi"));
        // The whole log reaches the status line because stop and destroy each call showStatus with
        // it when the page is replaced.
        assertTrue(b.events("statusLine").contains("main statusLine init start stop destroy "));
    }

    @Test
    public void inTheSandboxAnAppletReadingAFileIsRefusedAndThePageRenders() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        // Removing the file: scheme from the URL gives a path that the applet passes to
        // FileInputStream.
        String page = b.file("secret.txt", "secret").substring("file:".length());
        Applet a = run(b, "<applet code=\"Hello\" codebase=\"classes\" width=\"20\" height=\"20\">"
            + "<param name=\"file\" value=\"" + page + "\"></applet><p>after",
            new SecurityManager_jdk11());
        // The refused read is caught inside the applet, so start completes and logs the
        // exception's simple name.
        assertEquals("init start SecurityException ", log(a));
        // A height above 40 means the paragraph after the 20-pixel applet was laid out as well.
        assertTrue(Browser.layout(b.pilot("main")).getHeight() > 40);
    }

    @Test
    public void theStubReadsParamChildrenInAnyCaseAndTheBasesOfThePage() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        Applet a = run(b, "<applet code=\"Hello\" codebase=\"classes\" width=\"20\" height=\"20\">"
            + "<param name=\"TEXT\" value=\"hi\"></applet>", null);
        assertEquals("hi", a.getParameter("text"));
        // Attributes of the applet tag such as width are not parameters; only param children are.
        assertNull(a.getParameter("width"));
        assertEquals(new URL(b.file("p.html", "")), a.getDocumentBase());
        // The code base ends with a slash, so appending the class file name gives that file's URL.
        assertEquals(new URL(b.file("classes/Hello.class", "")).toString(),
            a.getCodeBase() + "Hello.class");
        assertEquals(Color.red, pixel(a));
    }

    @Test
    public void anAppletLoadsFromItsArchive() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        File classes = new File(tmp.getRoot(), "build");
        compile(classes, "Hello", HELLO);
        // The jar is written under lib. The archive list also names x.jar, which does not exist,
        // so loading has to go on to h.jar.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(b.file("lib/h.jar", "")
            .substring("file:".length())));
        // Copies every class file that javac wrote, including the one for Hello's anonymous
        // Runnable, into the root of the jar.
        for (String name : classes.list()) {
            jar.putNextEntry(new JarEntry(name));
            FileInputStream in = new FileInputStream(new File(classes, name));
            for (int c; (c = in.read()) >= 0;) {
                jar.write(c);
            }
            in.close();
        }
        jar.close();
        Applet a = run(b, "<applet code=\"Hello\" codebase=\"lib\" archive=\"x.jar, h.jar\" "
            + "width=\"20\" height=\"20\"></applet>", null);
        // With no file or next parameter, only init and start are logged.
        assertEquals("init start ", log(a));
    }

    @Test
    public void anAppletRunsOnlyAfterItsEndTagAndAMissingClassIsReported() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        ThePilot pilot = b.open("p.html", "<applet code=\"Nope\" width=\"20\" height=\"20\">"
            + "</applet><p>after");
        // The missing class is reported in the status line with the applet's code name and the
        // exception.
        assertTrue(b.events("statusLine").contains(
            "main statusLine applet Nope: java.lang.ClassNotFoundException: Nope"));
        assertTrue(Browser.layout(pilot).getHeight() > 40);
        // An applet element made by createElement is not in the page, so the test expects it to
        // have no painter.
        DAppletElement open = (DAppletElement)((DDocument)pilot.getDocument()).createElement(5);
        assertNull(pilot.objectPool.getPainter(open));
    }

    /** Runs what through run, foreign code. */
    private static String probe(Method run, String what, int port) throws Exception {
        try {
            // Invokes the static run method; an exception it throws is unwrapped and rethrown with
            // the probe word as the message.
            return (String)run.invoke(null, what, port);
        } catch (InvocationTargetException e) {
            throw new AssertionError(what, e.getCause());
        }
    }

    @Test
    public void theSandboxRefusesForeignCodeFilesExecExitReplacingItSecurityAndOtherHosts()
            throws Exception {
        // Code of the engine, here javac through the JDK's platform loader, keeps working.
        System.setSecurityManager(new SecurityManager_jdk11());
        File dir = new File(tmp.getRoot(), "probe");
        // Each probe word tries one action. A SecurityException gives refused, while any other
        // exception, such as a refused connection, still gives ok because the check let the action
        // through.
        compile(dir, "Probe", "public class Probe { public static String run(String w, int port) {"
            + " try { if (w.equals(\"read\")) new java.io.FileInputStream(\"pom.xml\").close();"
            + " if (w.equals(\"exec\")) Runtime.getRuntime().exec(\"true\");"
            + " if (w.equals(\"exit\")) System.getSecurityManager().checkExit(3);"
            + " if (w.equals(\"replace\")) System.setSecurityManager(null);"
            + " if (w.equals(\"security\")) java.security.Security.setProperty(\"probe\", \"x\");"
            + " if (w.startsWith(\"connect \")) new java.net.Socket(w.substring(8), port).close();"
            + " return \"ok\"; } catch (SecurityException e) { return \"refused\"; }"
            + " catch (Exception e) { return \"ok\"; } } }");
        // A listening socket gives the connect probes a port where something answers.
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        // The code base is on localhost, at a port where nothing answers.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // With a null parent only bootstrap classes are delegated. Probe is therefore defined by
        // this loader from dir once the unreachable first URL fails, and that first URL on
        // localhost is the code base.
        ClassLoader loader = new URLClassLoader_jdk11(new URL[] {
            new URL("http://localhost:" + closed.getLocalPort() + "/"), dir.toURI().toURL() },
            null);
        Method run = loader.loadClass("Probe").getMethod("run", String.class, int.class);
        try {
            assertEquals("refused", probe(run, "read", port));
            assertEquals("refused", probe(run, "exec", port));
            assertEquals("refused", probe(run, "exit", port));
            assertEquals("refused", probe(run, "replace", port));
            assertEquals("refused", probe(run, "security", port));
            // This host is not the code base's host, so the connection is refused.
            assertEquals("refused", probe(run, "connect nohost.invalid", port));
            // localhost is the code base's host, so the connection reaches the live server.
            assertEquals("ok", probe(run, "connect localhost", port));
            assertEquals("ok", probe(run, "none", port));
            // The test expects the same read to pass once the context field holds a value other
            // than a foreign loader.
            DynEnv.setContextField(StormBase.contextKey, "engine");
            assertEquals("ok", probe(run, "read", port));
        } finally {
            // Resets the context field so that later tests do not run with it set.
            DynEnv.setContextField(StormBase.contextKey, null);
            server.close();
        }
    }
}

package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() {
        Browser.closeAllFrames();
    }

    @Test
    public void aPageIsShownWithItsTitle() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Browser b = new Browser(tmp.getRoot());
        ThePilot pilot = b.open("p.html", "<title>T1</title><p>Hello <b>world</b>");
        DDocument doc = (DDocument)pilot.getDocument();
        assertEquals("T1", doc.getTitle());
        assertEquals(1, doc.getElementsByTagName("p").getLength());
        CSSLayout layout = Browser.layout(pilot);
        assertEquals(true, layout.getHeight() > 0);
    }
}

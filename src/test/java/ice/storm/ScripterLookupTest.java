/*
 * Checks how StormBase picks a scripter by name or alias from the factory's properties. Missing
 * names a class that cannot be loaded and shares the alias js with ECMAScript, whose enabled flag
 * each case sets.
 */
package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ScripterLookupTest {
    private static StormBase base(String enabled) {
        DefaultFactory f = new DefaultFactory();
        f.cache.setProperty("ice.storm.scripters", "Missing, ECMAScript");
        f.cache.setProperty("ice.storm.scripter.Missing.class", "no.such.Scripter");
        f.cache.setProperty("ice.storm.scripter.Missing.aliases", "js");
        f.cache.setProperty("ice.storm.scripter.ECMAScript.class", "ecmascript.EcmaScripter");
        f.cache.setProperty("ice.storm.scripter.ECMAScript.aliases", "JavaScript js");
        f.cache.setProperty("ice.storm.scripter.ECMAScript.enabled", enabled);
        return new StormBase(f);
    }

    @Test
    public void aScripterThatCannotBeMadeIsPassedOverAndATurnedOffOneIsNone() {
        // The lookup ignores case and passes over Missing. A disabled ECMAScript is found neither
        // by alias nor by its own name.
        assertEquals("ECMAScript", base("true").getScripter("JS").scripterName());
        StormBase off = base("false");
        assertNull(off.getScripter("js"));
        assertNull(off.getScripter("ECMAScript"));
    }
}

/*
 * Builds the default factory and loads its inherited cache from a resource named storm, found
 * through this class. A missing resource or a read error leaves the cache as it was.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;

public class SimpleFactory extends DefaultFactory {
    static public final String propFileName = "storm";
    public SimpleFactory() {
        /* Load properties via the class loader */
        InputStream is = getClass().getResourceAsStream(propFileName);
        if( is != null ) {
            try {
                try {
                    cache.load(is, null);
                } finally {
                    is.close();
                }
            } catch( IOException e ) {
                // properties are optional
            }
        }
    }

}

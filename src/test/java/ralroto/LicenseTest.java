/*
 * Runs ralroto.License in a separate JVM from the current java.home, with the built classes and
 * target/lib jars on the classpath. Its stderr is merged into stdout, the run must exit with code
 * 1, and the output must hold the expected message: the missing-key message with no arguments, the
 * usage line with -h.
 */
package ralroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * Runs the License tool as the README does.
 */
public class LicenseTest {

    static String run( String arg ) throws Exception {
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // The classpath uses ':' as separator and a lib wildcard, as on Unix-like systems.
        ProcessBuilder pb = arg == null ?
                new ProcessBuilder( java, "-cp", "target/classes:target/lib/*", "ralroto.License" ) :
                new ProcessBuilder( java, "-cp", "target/classes:target/lib/*", "ralroto.License", arg );
        pb.redirectErrorStream( true );
        Process p = pb.start();
        InputStream in = p.getInputStream();
        // All output is read before waitFor so the child cannot block on a full pipe.
        String out = new String( in.readAllBytes(), "UTF-8" );
        // The output is the assertion message, so a failure shows what the tool printed.
        assertEquals( out, 1, p.waitFor() );
        return out;
    }

    @Test
    public void refusesWithoutKey() throws Exception {
        assertTrue( run( null ).contains( "Failed to retrieve ralroto/license.key resource" ));
    }

    @Test
    public void printsUsage() throws Exception {
        assertTrue( run( "-h" ).contains( "Usage: java -cp ralroto.jar ralroto.License [-h] [-u <keypath>]" ));
    }
}

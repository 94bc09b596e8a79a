package ralroto.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The shared logger. It is a jcifs LogStream so that it can also be handed to jcifs, but it keeps
 * its own level.
 */
public class LogStream extends jcifs.util.LogStream {

    public static int level = 1;

    private static LogStream inst = null;

    public LogStream( OutputStream out ) {
        super( new PrintStream( out ));
    }

    public static void setLevel( int level ) {
        LogStream.level = level;
    }

    public static synchronized LogStream getInstance() {
        if( inst == null ) {
            inst = new LogStream( System.err );
        }
        return inst;
    }
}

package ralroto.http;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffered output to a socket; flush() sends what was written.
 */
class HttpOutputStream extends BufferedOutputStream
{
    HttpOutputStream( OutputStream out ) {
        super( out );
    }
}

/*
 * Passes every read through to the wrapped stream unchanged, printing the calling thread, the
 * requested sizes and the returned bytes to standard output.
 */
package ralroto.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DebugInputStream extends FilterInputStream
{
    public DebugInputStream( InputStream in ) {
        super( in );
    }

    public int read() throws IOException {
        System.out.print( "{" + Thread.currentThread() + " read}" );

        int ret = in.read();
        System.out.write( ret );

        return ret;
    }

    /**
     * Calls in.read(b) directly instead of the three-argument override, so one call prints one
     * header line; a return of -1 or 0 echoes no bytes.
     */
    public int read( byte b[] ) throws IOException {
        System.out.println( "{" + Thread.currentThread() + " read: len=" + b.length + "}" );

        int ret = in.read( b );
        if( ret > 0 ) System.out.write( b, 0, ret );

        return ret;
    }

    public int read( byte b[], int off, int len ) throws IOException {
        System.out.println( "{" + Thread.currentThread() + " read: off=" + off + " len=" + len + "}" );

        int ret = in.read( b, off, len );
        if( ret > 0 ) System.out.write( b, off, ret );

        return ret;
    }
}

package ralroto.http;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input from a socket, read as lines for the status line and headers and then as
 * bytes for the body.
 */
class HttpInputStream extends FilterInputStream
{
    /**
     * Bytes left to read, or -1 for no limit (up to the end of the stream).
     */
    long remaining = -1;

    HttpInputStream( InputStream in ) {
        super( new BufferedInputStream( in ));
    }

    /**
     * Returns the line without its CRLF or bare LF, or null at the end of the stream. A last line
     * without a line end is still returned.
     */
    String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int ch;

        while( (ch = read()) != '\n' ) {
            if( ch == -1 ) {
                if( line.length() == 0 ) return null;
                break;
            }
            line.append( (char)ch );
        }

        int len = line.length();
        if( len > 0 && line.charAt( len-1 ) == '\r' ) {
            line.setLength( len-1 );
        }

        return line.toString();
    }

    public int read() throws IOException {
        if( remaining == 0 ) return -1;

        int ch = in.read();
        if( ch != -1 && remaining > 0 ) remaining--;

        return ch;
    }

    public int read( byte[] b, int off, int len ) throws IOException {
        if( remaining == 0 ) return -1;
        if( remaining > 0 && len > remaining ) len = (int)remaining;

        int n = in.read( b, off, len );
        if( n > 0 && remaining > 0 ) remaining -= n;

        return n;
    }
}

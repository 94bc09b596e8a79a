/*
 * Exercises header parsing and the cookie list on small in-memory inputs. stream() wraps a string
 * in the project's HTTP input stream, so a test can read headers and then keep reading the body
 * from the same stream. The cookie cases cover path matching, malformed Set-Cookie values and
 * replacing a cookie by name.
 */
package ralroto.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class HeaderCookieTest
{
    static HttpInputStream stream( String s ) throws IOException {
        return new HttpInputStream( new ByteArrayInputStream( s.getBytes( "US-ASCII" )));
    }

    @Test
    public void headersReadUpToBlankLine() throws IOException {
        // Mixes CRLF and bare LF line endings and a lower-case duplicate name, and X-A has spaces
        // around its value.
        HttpInputStream in = stream( "Via: a\r\nX-A:  1 \nvia: b\r\nVia: c\r\n\r\nbody" );
        HeaderList list = new HeaderList();
        list.read( in );
        assertEquals( 4, list.size() );
        // Lookup ignores case and returns the first value.
        assertEquals( "a", list.getHeaderString( "VIA" ));
        assertEquals( "1", list.getHeaderString( "X-A" ));
        // The map groups values under the exact name, so "via: b" stays out of the Via entry while
        // the list still counts four headers.
        assertEquals( Arrays.asList( new String[] { "a", "c" } ), list.getHeaderMap().get( "Via" ));
        // Reading stopped at the blank line, leaving the body in the stream.
        assertEquals( "body", in.readLine() );
        assertNull( in.readLine() );
        try {
            // A line without a colon makes read throw IOException.
            new HeaderList().read( stream( "Via: a\r\nno colon\r\n\r\n" ));
            fail();
        } catch( IOException ioe ) {
        }
    }

    @Test
    public void cookiePathsAndMalformedCookies() throws IOException {
        CookieList list = new CookieList();
        list.setCookie( "a=1; Path=/a" );
        assertNull( list.getCookieHeader( "/" ));
        assertEquals( "a=1", list.getCookieHeader( "/a" ));
        assertEquals( "a=1", list.getCookieHeader( "/a/b" ));
        // "/ab" doesn't match Path=/a: only the path itself or a path continuing with a slash
        // matches.
        assertNull( list.getCookieHeader( "/ab" ));
        assertNull( list.getCookieHeader( new String( "" )));
        // A cookie without '=' and a path not starting with '/' each throw CookieFormatException.
        String[] bad = { "novalue", "a=1; Path=rel" };
        for( int i = 0; i < bad.length; i++ ) {
            try {
                list.setCookie( bad[i] );
                fail( bad[i] );
            } catch( CookieFormatException cfe ) {
            }
        }
    }

    @Test
    public void cookieFlagsAndReplacement() throws IOException {
        CookieList list = new CookieList();
        list.setCookie( "a=1; Secure; Path=/a; HttpOnly" );
        list.setCookie( "b=2; Path=/a" );
        list.setCookie( "a=3; Path=/a" );
        // Setting a again with the same path replaces it and places it after b; Secure and
        // HttpOnly don't stop a=1 from being stored.
        assertEquals( "b=2; a=3", list.getCookieHeader( "/a/b" ));
    }
}

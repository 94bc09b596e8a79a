/*
 * Runs the project's HttpURLConnection against a JDK HttpServer on a loopback port chosen at
 * start. The server echoes the method, URI, X-Test and Cookie headers and the body, adds
 * Set-Cookie headers for /login and answers /missing with 404, so each test checks what the client
 * sent from the text it reads back. open() routes URLs through the project's Handler, and body()
 * reads the reply in small pieces and then disconnects. The cookie test depends on cookies from
 * one connection reaching a later one.
 */
package ralroto.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpURLConnectionTest
{
    static HttpServer server;

    /**
     * Answers with the method, URI, X-Test and Cookie request headers and the request body.
     * A POST answer has no Content-Length, so its body ends with the stream.
     */
    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port, which open() reads back through getAddress().
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", new HttpHandler() {
            public void handle( HttpExchange ex ) throws IOException {
                String uri = ex.getRequestURI().toString();
                if( uri.equals( "/missing" )) {
                    // A length of -1 sends the status with no body at all.
                    ex.sendResponseHeaders( 404, -1 );
                    ex.close();
                    return;
                }
                if( uri.equals( "/login" )) {
                    ex.getResponseHeaders().add( "Set-Cookie", "sid=42; Path=/" );
                    ex.getResponseHeaders().add( "Set-Cookie", "plain=1" );
                }
                ex.getResponseHeaders().add( "X-Reply", "yes" );
                // getFirst gives null for an absent header, which appears in the echo as the text
                // "null".
                byte[] b = (ex.getRequestMethod() + " " + uri + " " + ex.getRequestHeaders().getFirst( "X-Test" )
                        + "\n" + ex.getRequestHeaders().getFirst( "Cookie" ) + "\n"
                        + new String( ex.getRequestBody().readAllBytes(), "US-ASCII" )).getBytes( "US-ASCII" );
                boolean post = ex.getRequestMethod().equals( "POST" );
                // A length of 0 makes the JDK server use chunked encoding, so POST replies are
                // read without a Content-Length.
                ex.sendResponseHeaders( 200, post ? 0 : b.length );
                ex.getResponseBody().write( b );
                ex.close();
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop( 0 );
    }

    static HttpURLConnection open( String path ) throws IOException {
        // Passing the Handler makes URL create the project's connection class, which the cast
        // depends on.
        return (HttpURLConnection)new URL( null, "http://127.0.0.1:" + server.getAddress().getPort() + path,
                new Handler() ).openConnection();
    }

    static String body( HttpURLConnection c ) throws IOException {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A three-byte buffer forces many reads per reply, so partial reads are exercised.
        byte[] b = new byte[3];
        int n;
        while( (n = in.read( b )) != -1 ) out.write( b, 0, n );
        c.disconnect();
        return out.toString( "US-ASCII" );
    }

    @Test
    public void getSendsHeadersAndReadsResponse() throws IOException {
        HttpURLConnection c = open( "/echo?q=1" );
        c.setRequestProperty( "X-Test", "hello" );
        assertEquals( 200, c.getResponseCode() );
        assertEquals( "OK", c.getResponseMessage() );
        // Field 0 is the status line and has no key.
        assertTrue( c.getHeaderField( 0 ).startsWith( "HTTP/1." ));
        assertNull( c.getHeaderFieldKey( 0 ));
        // Header names match regardless of case, both singly and through the map.
        assertEquals( "yes", c.getHeaderField( "x-reply" ));
        assertEquals( "[yes]", c.getHeaderFields().get( "X-reply" ).toString() );
        assertTrue( body( c ).startsWith( "GET /echo?q=1 hello\n" ));
    }

    @Test
    public void postBodyIsEchoed() throws IOException {
        HttpURLConnection c = open( "/form" );
        c.setRequestMethod( "POST" );
        c.setDoOutput( true );
        c.getOutputStream().write( "a=1&b=2".getBytes( "US-ASCII" ));
        String body = body( c );
        // No X-Test header was set, so the echo shows "null" in its place.
        assertTrue( body, body.startsWith( "POST /form null\n" ));
        assertTrue( body, body.endsWith( "\na=1&b=2" ));
    }

    @Test
    public void cookieOfOneResponseIsSentToAnotherPath() throws IOException {
        body( open( "/login" ));
        String body = body( open( "/data" ));
        // Both cookies from /login reach /data, including plain=1, which has no Path.
        assertTrue( body, body.startsWith( "GET /data null\nsid=42; plain=1\n" ));
    }

    @Test
    public void errorStatusThrowsHttpException() throws IOException {
        HttpURLConnection c = open( "/missing" );
        // getResponseCode returns the status without throwing; getInputStream then throws
        // HttpException carrying the code and the status text.
        assertEquals( 404, c.getResponseCode() );
        try {
            c.getInputStream();
            fail();
        } catch( HttpException he ) {
            assertEquals( 404, he.getCode() );
            assertEquals( "404 Not Found", he.getMessage() );
        }
    }
}

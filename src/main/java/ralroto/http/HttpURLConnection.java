package ralroto.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

/**
 * Sends one HTTP/1.0 request per connection, so the server closes the connection after the
 * response and a body without Content-Length ends with the stream.
 */
public class HttpURLConnection extends java.net.HttpURLConnection
{
    /**
     * Shared by all connections: Set-Cookie headers of every response go here, and matching
     * cookies are sent with every request.
     */
    static CookieList cookies = new CookieList();

    HeaderList request = new HeaderList();
    HeaderList response = new HeaderList();
    ByteArrayOutputStream body;
    Socket socket;
    HttpInputStream in;

    public HttpURLConnection( URL url ) {
        super( url );
    }

    public void setRequestProperty( String key, String value ) {
        request.set( key, value );
    }

    public void addRequestProperty( String key, String value ) {
        request.append( key, value );
    }

    public String getRequestProperty( String key ) {
        return request.getHeaderString( key );
    }

    /**
     * The body is buffered and sent by connect() with a Content-Length header.
     */
    public OutputStream getOutputStream() throws IOException {
        if( body == null ) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    public void connect() throws IOException {
        if( connected ) return;

        String host = url.getHost();
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        String file = url.getFile();
        String path = url.getPath();
        if( file.length() == 0 ) file = "/";
        if( path.length() == 0 ) path = "/";

        HeaderList headers = new HeaderList();
        headers.append( "Host", url.getPort() == -1 ? host : host + ":" + port );
        headers.addAll( request );
        String cookie = cookies.getCookieHeader( path );
        if( cookie != null ) {
            headers.append( "Cookie", cookie );
        }
        if( body != null ) {
            headers.append( "Content-Length", String.valueOf( body.size() ));
        }

        socket = new Socket( host, port );
        HttpOutputStream out = new HttpOutputStream( socket.getOutputStream() );
        out.write( HeaderList.toAsciiBytes( method + " " + file + " HTTP/1.0\r\n" ));
        headers.write( out );
        out.write( '\r' );
        out.write( '\n' );
        if( body != null ) {
            body.writeTo( out );
        }
        out.flush();

        // "HTTP/1.1 404 Not Found" gives the code 404 and the message "Not Found". The status line
        // is kept as the first response header with a null key, as getHeaderField(0) gives it.
        in = new HttpInputStream( socket.getInputStream() );
        String status = in.readLine();
        if( status == null ) {
            throw new IOException( "No response from " + host + ":" + port );
        }
        int sp1 = status.indexOf( ' ' );
        int sp2 = status.indexOf( ' ', sp1 + 1 );
        responseCode = Integer.parseInt( sp2 == -1 ? status.substring( sp1 + 1 ) : status.substring( sp1 + 1, sp2 ));
        responseMessage = sp2 == -1 ? "" : status.substring( sp2 + 1 );

        response.append( (String)null, status );
        response.read( in );

        for( int i = 1; i < response.size(); i++ ) {
            if( "Set-Cookie".equalsIgnoreCase( response.getHeaderKeyString( i ))) {
                cookies.setCookie( response.getHeaderString( i ));
            }
        }

        String len = response.getHeaderString( "Content-Length" );
        if( len != null ) {
            in.remaining = Long.parseLong( len );
        }

        connected = true;
    }

    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    public String getResponseMessage() throws IOException {
        connect();
        return responseMessage;
    }

    /**
     * The body: Content-Length bytes, or up to the end of the stream.
     */
    public InputStream getInputStream() throws IOException {
        connect();
        if( responseCode >= 400 ) {
            throw new HttpException( responseCode, responseMessage );
        }
        return in;
    }

    /**
     * Connects if need be; if that fails, the header methods find no headers.
     */
    HeaderList getResponseHeaders() {
        try {
            connect();
        } catch( IOException ioe ) {
        }
        return response;
    }

    public String getHeaderField( String name ) {
        return getResponseHeaders().getHeaderString( name );
    }

    /**
     * Index 0 is the status line, with a null key; past the last header both give null.
     */
    public String getHeaderField( int n ) {
        HeaderList headers = getResponseHeaders();
        return n < headers.size() ? headers.getHeaderString( n ) : null;
    }

    public String getHeaderFieldKey( int n ) {
        HeaderList headers = getResponseHeaders();
        return n < headers.size() ? headers.getHeaderKeyString( n ) : null;
    }

    public Map getHeaderFields() {
        return getResponseHeaders().getHeaderMap();
    }

    public void disconnect() {
        try {
            if( socket != null ) socket.close();
        } catch( IOException ioe ) {
        }
    }

    public boolean usingProxy() {
        return false;
    }
}

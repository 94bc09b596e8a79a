/*
 * Keeps cookies parsed from cookie headers and builds the Cookie header value for a request path.
 * Cookie parses one header with a character state machine, keeping the Path attribute and the last
 * name=value pair. setCookie inserts a parsed cookie into a list ordered by path length and then
 * path, replacing a stored cookie with the same name and path, and calls store afterwards.
 * getCookieHeader calls load first, then joins every cookie whose path covers the request path.
 */
package ralroto.http;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

class CookieList
{
    /**
     * A null or empty path becomes "/", and a path not starting with '/' throws. Trailing slashes
     * are dropped but the leading one is kept: "/a/b//" becomes "/a/b" and "///" becomes "/".
     */
    static String pathcanon( String path )
            throws CookieFormatException {
        if( path == null || path.length() == 0 ) return "/";

        if( path.charAt( 0 ) != '/' )
            throw new CookieFormatException( "Path must start with /" );

        int end = path.length();

        while( end > 1 && path.charAt( end-1  ) == '/' ) end--;

        if( end < path.length() )
            path = path.substring( 0, end );

        return path;
    }

    /**
     * Parses one cookie header into path, name and value. State 10 looks for a key, 12 extends it
     * up to '=', 20 skips blanks before the value and 22 extends the value up to ';' or the end.
     * State 30 means a pair is complete. A key without value after the cookie's pair, such as
     * Secure, is skipped.
     */
    class Cookie
    {
        /**
         * Stays "/" when the header has no Path attribute.
         */
        String path = "/";
        /**
         * Set by every pair whose key is not a known attribute, so with "a=1; b=2" the last pair,
         * b=2, wins; name and value stay null when the header holds only attributes.
         */
        String name;
        String value;

        Cookie( String header )
            throws CookieFormatException {
            int state = 10;

            // Characters outside US-ASCII become '?' here, so the state machine only ever sees
            // single-byte characters.
            byte[] ascii = HeaderList.toAsciiBytes( header );
            String key = null;
            String val = null;
            int end = 0, start = 0;

            // The loop runs one step past the last byte with '\0' as an end marker, so a value
            // running to the end of the header is closed like one ended by ';'. For "sid=abc;
            // Path=/app/", sid and abc become name and value, and the path is canonicalized to
            // "/app".
            for( int i = 0; state > 0 && i <= ascii.length; i++ ) {
                char ch = i == ascii.length ? '\0' : (char)ascii[i];
                switch( state ) {
                    case 10: // Scanning for start of key
                        switch( ch ) {
                            case ';':
                            case '\0':
                            case ' ':
                            case '\t':
                                // ignore
                                break;
                            default :
                                if( ch < 32 ) { // <CTL> [0, 31]
                                    throw new CookieFormatException( "Invalid cookie attribute value pair" );
                                }

                                start = i;
                                end = i + 1;
                                state = 12;
                                break;
                        }
                        break;
                    case 12: // Scanning for end of key
                    case 22: // Scanning for end of val
                        // A key must end with '=' unless the cookie's pair came before it.
                        // Otherwise a ';' becomes part of the key, and reaching the end of input
                        // here throws because '\0' is a control character.
                        if( state == 12 ) {
                            if( ch == '=' ) {
                                key = HeaderList.toAsciiString( ascii, start, end - start );
                                state = 20;
                                break;
                            } else if(( ch == ';' || ch == '\0' ) && name != null ) {
                                state = 10;
                                break;
                            }
                        } else {
                            if( ch == ';' || ch == '\0' ) {
                                val = HeaderList.toAsciiString( ascii, start, end - start );
                                state = 30;
                                break;
                            }
                        }

                        switch( ch ) {
                            case ' ':
                            case '\t':
                                // ignore whitespace
                                break;
                            default :
                                if( ch < 32 ) { // <CTL> [0, 31]
                                    throw new CookieFormatException( "Invalid cookie attribute value pair" );
                                }

                                // Blanks do not move end, so spaces and tabs inside a key or value
                                // are kept while trailing ones before '=', ';' or the end are
                                // trimmed. An '=' inside a value is kept, since only ';' and the
                                // end close a value.
                                end = i + 1;
                                break;
                        }
                        break;
                    case 11: // Retrieve start of key
                    case 21: // Retrieve start of val
                        start = i;
                        end = i + 1;

                        state++;
                        break;
                    case 20: // Scanning for start of val
                        switch( ch ) {
                            case ' ':
                            case '\t':
                                // ignore whitespace
                                break;
                            default :
                                if( ch < 32 ) { // <CTL> [0, 31]
                                    throw new CookieFormatException( "Invalid cookie attribute value pair" );
                                }

                                start = i;
                                end = i + 1;
                                state = 22;
                                break;
                        }
                        break;
                    default:
                        throw new CookieFormatException( "Invalid cookie parse state: " + state );
                }

                if( state == 30 ) {
                    // Known attribute names are matched ignoring case and dropped, except Path; a
                    // pair whose key is one of these names is therefore never taken as the cookie
                    // itself.
                    if( key.equalsIgnoreCase( "Comment" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "CommentURL" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Discard" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Domain" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Expires" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Max-Age" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Path" )) {
                        path = pathcanon( val );
                    } else if( key.equalsIgnoreCase( "Port" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Secure" )) {
                        // ignore
                    } else if( key.equalsIgnoreCase( "Version" )) {
                        // ignore
                    } else {
                        name = key;
                        value = val;
                    }

                    state = 10;
                }
            }

            // Input has to end between pairs; any other state means a key or value was left
            // unfinished.
            if( state != 10 ) {
                throw new CookieFormatException( "Invalid cookie attribute value pair" );
            }
        }
    }

    /**
     * Ordered by ascending path length and, for equal lengths, by path, so getCookieHeader emits
     * cookies with shorter paths first.
     */
    LinkedList list = new LinkedList();

    void load()
            throws IOException {
    }

    void store()
            throws IOException {
    }

    /**
     * A parse error surfaces as CookieFormatException before the list is touched.
     */
    void setCookie( String header )
            throws IOException {
        Cookie cookie = new Cookie( header );
        setCookie( cookie );
    }

    /**
     * index counts the kept entries ahead of the insertion point. The scan stops at the first
     * cookie with a longer path, or with the same length and a greater path. Equal paths never
     * stop it, so any stored cookie with that path and name is reached and removed, and the new
     * cookie goes after the others with its path. Example: with paths "/", "/b" and "/a/c", a new
     * "/a" passes "/" and stops at "/b", landing at index 1.
     */
    void setCookie( Cookie cookie )
            throws IOException {
        if( cookie.path.length() < 1 ) {
            throw new IOException( "Invalid cookie path" );
        }

        // Sort in ascending path length order, then by path

        int index = 0;
        Iterator iter = list.iterator();
        while( iter.hasNext() ) {
            Cookie next = (Cookie)iter.next();
            // A cookie with the same name and path replaces the stored one.
            if( next.path.equals( cookie.path ) &&
                    next.name != null && next.name.equals( cookie.name )) {
                iter.remove();
                continue;
            }
            int clen = cookie.path.length();
            int plen = next.path.length();

            if( clen < plen || clen <= plen && next.path.compareTo( cookie.path ) > 0 ) {
                break;
            }

            index++;
        }

        list.add( index, cookie );

        store();
    }

    /**
     * Returns null rather than an empty string when no cookie matches; matching pairs are joined
     * with "; ".
     */
    String getCookieHeader( String path )
            throws IOException {
        String ret = "";

        load();

        path = pathcanon( path );

        Iterator iter = list.iterator();
        while( iter.hasNext() ) {
            Cookie cookie = (Cookie)iter.next();

            int clen = cookie.path.length();
            int plen = path.length();

            // A cookie matches its own path exactly, or a longer path that continues at a '/'
            // boundary. Cookie "/app" covers "/app/x" because index 4 is '/', but it skips
            // "/apple". Cookie "/" covers every path because index 0 is always '/'.
            if( plen < clen ||
                    ( plen > clen ?
                        !path.startsWith( cookie.path ) || path.charAt( clen-1 ) != '/' && path.charAt( clen ) != '/' :
                        !cookie.path.equals( path ) )) {
                continue; // dont include
            }

            // ret starts as the literal "" and becomes a different object after the first append,
            // so this identity test means "nothing appended yet".
            if( ret != "" ) ret += "; ";

            ret += cookie.name + '=' + cookie.value;
        }

        if( ret == "" ) ret = null;

        return ret;
    }

    /**
     * Lists each cookie with its path, for logging.
     */
    public String toString() {
        Iterator iter = list.iterator();
        String ret = "";
        while( iter.hasNext() ) {
            Cookie cookie = (Cookie)iter.next();
            if( ret != "" ) ret += "; ";
            ret += cookie.name + '=' + cookie.value + ",Path=" + cookie.path;
        }
        return "Cookie[" + ret + "]";
    }
}

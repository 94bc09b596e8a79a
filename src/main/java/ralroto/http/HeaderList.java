/*
 * Holds HTTP headers in arrival order as a key plus raw US-ASCII value bytes, and repeated keys
 * are allowed. Lookups compare keys ignoring case and return the first match; some also require
 * the value to start with, or equal, a given string. read fills the list from an HttpInputStream
 * up to the blank line, and write emits each header as "Key: value" followed by CRLF.
 */
package ralroto.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jcifs.util.Base64;

import ralroto.util.RFC822;

class HeaderList extends ArrayList
{
    class Header
    {
        String key;
        byte[] val;

        Header( String key, byte[] val ) {
            this.key = key;
            this.val = val;
        }

        Header( String key, String val ) {
            this( key, toAsciiBytes( val ));
        }

        public String toString() {
            return key + ": " + toAsciiString( val );
        }
    }

    /**
     * Every Java platform must support US-ASCII, so the null result is not expected in practice;
     * characters outside it become '?'.
     */
    static byte[] toAsciiBytes( String str ) {
        try {
            return str.getBytes( "US-ASCII" );
        } catch( UnsupportedEncodingException uee ) {
            return null;
        }
    }

    static String toAsciiString( byte[] bytes, int off, int len ) {
        try {
            return new String( bytes, off, len, "US-ASCII" );
        } catch( UnsupportedEncodingException uee ) {
            return null;
        }
    }

    static String toAsciiString( byte[] bytes ) {
        return toAsciiString( bytes, 0, bytes.length );
    }

    void append( String key, String val ) {
        add( new Header( key, val ));
    }

    void append( String key, byte[] val ) {
        add( new Header( key, val ));
    }

    /**
     * Changes only the first header with a matching key; later headers with the same key are left
     * in place.
     */
    void set( String key, String val ) {
        Header header = getHeader( key );
        if( header == null ) {
            add( new Header( key, val ) );
        } else {
            header.val = toAsciiBytes( val );
        }
    }

    Header getHeader( String name ) {
        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( name )) {
                return header;
            }
        }
        return null;
    }

    /**
     * With len -1 the whole value must match, and headers whose value has a different length are
     * skipped. Otherwise only the first len bytes are compared, and shorter values are skipped.
     * Example: len 5 with "Basic" matches a value "Basic abc".
     */
    Header getHeader( String key, byte[] val, int len, boolean ignoreCase ) {
        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( key )) {
                int cmplen = len;
                if( len == -1 && header.val.length == val.length ) {
                    cmplen = header.val.length;
                }
                if( cmplen != -1 && cmplen <= header.val.length ) {
                    String hval = toAsciiString( header.val, 0, cmplen );
                    String sval = toAsciiString( val, 0, cmplen );
                    if( hval.regionMatches( ignoreCase, 0, sval, 0, cmplen )) {
                        return header;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same matching as the byte version, with the expected value given as a String.
     */
    Header getHeader( String key, String val, int vlen, boolean ignoreCase ) {
        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( key )) {
                int cmplen = vlen;
                if( vlen == -1 && header.val.length == val.length() ) {
                    cmplen = header.val.length;
                }
                if( cmplen != -1 && cmplen <= header.val.length ) {
                    String hval = toAsciiString( header.val, 0, cmplen );
                    if( hval.regionMatches( ignoreCase, 0, val, 0, cmplen )) {
                        return header;
                    }
                }
            }
        }
        return null;
    }

    byte[] getHeaderBytes( String name ) {
        Header header = getHeader( name );
        if( header != null ) {
            return header.val;
        }
        return null;
    }

    /**
     * The prefix length is both the match length and the starting offset. For prefix "Basic" and
     * value "Basic  abc", decoding starts after the prefix and both spaces, at index 7. Nothing
     * left after the prefix and spaces gives an empty array; no matching header gives null.
     */
    byte[] getHeaderBytesBase64( String name, String prefix, boolean ignoreCase ) {
        Header header;

        int off = prefix == null ? 0 : prefix.length();

        if( prefix == null ) {
            header = getHeader( name );
        } else {
            header = getHeader( name, prefix, off, ignoreCase );
        }

        if( header != null ) {
            while( header.val.length > off && header.val[off] == ' ' ) off++;

            if( header.val.length > off ) {
                String val = toAsciiString( header.val, off, header.val.length - off );
                return Base64.decode( val );
            } else {
                return new byte[ 0 ];
            }
        }

        return null;
    }

    String getHeaderString( String name ) {
        Header header = getHeader( name );
        if( header != null ) {
            return toAsciiString( header.val );
        }
        return null;
    }

    /**
     * Matches like the value-checking getHeader but on decoded strings, and returns the whole
     * matching value.
     */
    String getHeaderString( String key, String val, int len, boolean ignoreCase ) {
        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            if( header.key != null && header.key.equalsIgnoreCase( key )) {
                String sval = toAsciiString( header.val );
                int cmplen = len;
                if( len == -1 && sval.length() == val.length() ) {
                    cmplen = sval.length();
                }
                if( cmplen != -1 && sval.regionMatches( ignoreCase, 0, val, 0, cmplen )) {
                    return sval;
                }
            }
        }
        return null;
    }

    String getHeaderString( String key, String val, boolean ignoreCase ) {
        return getHeaderString( key, val, -1, ignoreCase );
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for n outside the list.
     */
    String getHeaderString( int n ) {
        Header header = (Header)get( n );
        if( header != null ) {
            return toAsciiString( header.val );
        }
        return null;
    }

    String getHeaderKeyString( int n ) {
        Header header = (Header)get( n );
        if( header != null ) {
            return header.key;
        }
        return null;
    }

    /**
     * Groups values by key in list order. Keys are used exactly, so "Host" and "host" end up in
     * separate lists; only the outer map is read-only.
     */
    Map getHeaderMap() {
        HashMap map = new HashMap();

        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            ArrayList list = (ArrayList)map.get( header.key );
            if( list == null ) {
                list = new ArrayList( 1 );
                map.put( header.key, list );
            }
            list.add( toAsciiString( header.val ));
        }

        return Collections.unmodifiableMap( map );
    }

    /**
     * Headers with a null key are skipped.
     */
    void write( HttpOutputStream out ) throws IOException {
        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            if( header.key == null ) continue;

            out.write( header.key.getBytes( "US-ASCII" ));
            out.write( ':' );
            out.write( ' ' );
            out.write( header.val );
            out.write( '\r' );
            out.write( '\n' );
        }
    }

    /**
     * Stops at the empty line that ends the header block, or at end of stream; the first part
     * parsed from each line is taken as the name and the second as the value.
     */
    void read( HttpInputStream in ) throws IOException {
        String line;
        while( (line = in.readLine()) != null ) {
            if( line.equals( "" )) break;
            byte[][] header = RFC822.parseHeader( line );
            append( new String( header[0], "US-ASCII" ), header[1] );
        }
    }

    /**
     * The copy shares its Header objects with this list, so set on either list changes the value
     * both see, while adding or removing entries stays separate.
     */
    public Object clone() {
        HeaderList copy = new HeaderList();

        Iterator iter = iterator();
        while( iter.hasNext() ) {
            copy.add( iter.next() );
        }

        return copy;
    }

    /**
     * Returns null for an empty list.
     */
    public String toString() {
        String ret = null;
        Iterator iter = iterator();
        while( iter.hasNext() ) {
            Header header = (Header)iter.next();
            if( ret == null ) {
                ret = "";
            } else {
                ret += ", ";
            }
            ret += header.toString();
        }
        return ret;
    }
}

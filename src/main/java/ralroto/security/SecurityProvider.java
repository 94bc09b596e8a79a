/*
 * Base of the security providers: a property map plus an identity, abstract authentication and
 * state methods, and a tagged little-endian codec for exported state. encodeObject writes a 16-bit
 * tag and its payload into a ByteBuffer, and decodeObject reads the same layout back in the same
 * order. Integer 5 encodes as 04 00 05 00 00 00.
 */
package ralroto.security;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;

/**
 * The base of the security providers: a provider is configured by its properties, authenticates
 * a credential into an identity and can export that state and import it into another instance.
 */
public abstract class SecurityProvider extends Properties {

    /**
     * Stands for a value that is the same object as its key in an encoded map.
     */
    public static final String DUPLICATE_REFERENCE = new String( "DUPLICATE_REFERENCE" );

    /**
     * Tags of the values encodeObject writes. Subclasses use tags from 30 on.
     */
    static final int TAG_NULL = 0;
    /**
     * Each tag is written as a 16-bit little-endian value ahead of its payload.
     */
    static final int TAG_DUPLICATE_REFERENCE = 1;
    static final int TAG_STRING = 2;
    static final int TAG_BYTES = 3;
    static final int TAG_INTEGER = 4;
    static final int TAG_LONG = 5;

    /**
     * Null until a subclass sets it after a successful authenticate.
     */
    protected String identity = null;

    public SecurityProvider( Map properties ) {
        super( properties );
    }

    /**
     * Writes a 16-bit tag, then for strings and byte arrays a 32-bit length and the bytes (UTF-8
     * for strings), for numbers their value.
     */
    protected void encodeObject( ByteBuffer bb, Object obj )
            throws EncodingException {
        // Null and DUPLICATE_REFERENCE are a bare 2-byte tag with no payload.
        if( obj == null ) {
            bb.encodeUint16le( TAG_NULL );
        } else if( obj == DUPLICATE_REFERENCE ) {
            bb.encodeUint16le( TAG_DUPLICATE_REFERENCE );
        } else if( obj instanceof String || obj instanceof byte[] ) {
            byte[] b;
            if( obj instanceof String ) {
                try {
                    // "ab" encodes as 02 00, then 02 00 00 00, then 61 62.
                    b = ((String)obj).getBytes( "UTF-8" );
                } catch( UnsupportedEncodingException uee ) {
                    throw new EncodingException( "Failed to encode string", uee );
                }
                bb.encodeUint16le( TAG_STRING );
            } else {
                b = (byte[])obj;
                bb.encodeUint16le( TAG_BYTES );
            }
            // The length counts bytes, not characters.
            bb.encodeUint32le( b.length );
            bb.encodeBytes( b, 0, b.length );
        } else if( obj instanceof Integer ) {
            bb.encodeUint16le( TAG_INTEGER );
            bb.encodeUint32le( ((Integer)obj).intValue() );
        } else if( obj instanceof Long ) {
            long l = ((Long)obj).longValue();
            bb.encodeUint16le( TAG_LONG );
            // Low 32 bits first, then high, so a Long takes 10 bytes.
            bb.encodeUint32le( (int)l );
            bb.encodeUint32le( (int)( l >> 32 ));
        } else {
            // Types such as Boolean are rejected.
            throw new EncodingException( "Unsupported object type: " + obj.getClass().getName(), null );
        }
    }

    protected Object decodeObject( ByteBuffer bb )
            throws EncodingException {
        // A truncated buffer fails here or below with an underflow EncodingException.
        int type = bb.decodeUint16le();
        switch( type ) {
            case TAG_NULL:
                return null;
            case TAG_DUPLICATE_REFERENCE:
                return DUPLICATE_REFERENCE;
            case TAG_STRING:
            case TAG_BYTES:
                // Read as a signed int, so a length above 0x7FFFFFFF comes out negative and the
                // check below rejects it.
                int len = bb.decodeUint32le();
                // Checking against the bytes left before allocating keeps a bad length from
                // creating a huge array.
                if( len < 0 || len > bb.getLength() - bb.getIndex() ) {
                    throw new EncodingException( "Invalid length: " + len, null );
                }
                byte[] b = new byte[ len ];
                bb.decodeBytes( b, 0, len );
                if( type == TAG_BYTES ) return b;
                try {
                    return new String( b, "UTF-8" );
                } catch( UnsupportedEncodingException uee ) {
                    throw new EncodingException( "Failed to decode string", uee );
                }
            case TAG_INTEGER:
                // The 32-bit value keeps its sign, so FF FF FF FF decodes as -1.
                return new Integer( bb.decodeUint32le() );
            case TAG_LONG:
                // Masking the low word stops its sign bit from filling the high half: low
                // 0xFFFFFFFF with high 0 gives 4294967295, not -1.
                long lo = bb.decodeUint32le() & 0xFFFFFFFFL;
                return new Long( lo | ((long)bb.decodeUint32le() << 32 ));
        }
        // Any other tag, including subclass tags from 30 on, ends here.
        throw new EncodingException( "Unknown object type: " + type, null );
    }

    public String getIdentity() {
        return identity;
    }

    public abstract void authenticate( Object credential )
            throws SecurityProviderException;

    public abstract Account getAccount( String acctname, String[] attrs )
            throws SecurityProviderException;

    public abstract Object exportState()
            throws SecurityProviderException;

    public abstract void importState( Object state )
            throws SecurityProviderException;

    public abstract void dispose()
            throws SecurityProviderException;
}

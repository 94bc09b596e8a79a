package ralroto.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Named properties. Every getter reads through getProperty(String, Object), so a subclass that
 * overrides it also computes the values the other getters return.
 */
public class Properties extends HashMap {

    /**
     * Returned in place of a property that is not set. A String so that callers may cast the
     * result, compared by identity.
     */
    public static final String NO_PROPERTY = new String( "NO_PROPERTY" );

    public Properties() {
    }

    public Properties( Map properties ) {
        super( properties );
    }

    public Object getProperty( String name )
            throws SecurityProviderException {
        Object ret = getProperty( name, NO_PROPERTY );
        if( ret == NO_PROPERTY ) {
            throw new SecurityProviderException( 0, "Property not set: " + name );
        }
        return ret;
    }

    public Object getProperty( String name, Object def )
            throws SecurityProviderException {
        return containsKey( name ) ? get( name ) : def;
    }

    /**
     * Reads decimal values and hexadecimal ones that start with "0x", e.g. "0x00000007".
     */
    public long getPropertyAsLong( String name, long def )
            throws SecurityProviderException {
        Object val = getProperty( name, null );
        if( val == null ) return def;
        if( val instanceof Number ) return ((Number)val).longValue();
        String s = val.toString().trim();
        if( s.startsWith( "0x" ) || s.startsWith( "0X" )) {
            return Long.parseLong( s.substring( 2 ), 16 );
        }
        return Long.parseLong( s );
    }

    public boolean getPropertyAsBoolean( String name, boolean def )
            throws SecurityProviderException {
        Object val = getProperty( name, null );
        if( val == null ) return def;
        if( val instanceof Boolean ) return ((Boolean)val).booleanValue();
        return val.toString().trim().equalsIgnoreCase( "true" );
    }

    public void setProperty( String name, String value ) {
        put( name, value );
    }
}

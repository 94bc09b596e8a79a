/*
 * Authenticates password credentials against user rows in a database by recomputing a salted,
 * iterated MD5 hash of the supplied password and comparing it with the stored hash. A successful
 * authenticate keeps the loaded account and sets identity from the principal in a configured
 * canonical form. getSqlConnection opens the JDBC connection on first use and caches it, and
 * dispose closes it. exportState and importState carry identity, the account and the provider's
 * properties through a byte buffer. They use private type tags 30 and 31, which encodeObject and
 * decodeObject handle before deferring to the superclass.
 */
package ralroto.examples;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * Example security provider that authenticates users against a WordPress
 * database using the phpass password hashes stored in the users table.<p>
 *
 * Properties used:
 * <ul>
 *   <li>bindstr - JDBC URL of the WordPress database</li>
 *   <li>service.acctname - database account name</li>
 *   <li>service.password - database account password</li>
 *   <li>jdbc.driver.classname - optional JDBC driver class to load</li>
 *   <li>table.prefix - WordPress table prefix (default "wp_")</li>
 * </ul>
 */
public class WordPressSecurityProvider extends SecurityProvider
{
    /**
     * Returned by getProperty for table.prefix when no value is configured.
     */
    static final String DEFAULT_TABLE_PREFIX = "wp_";

    /**
     * Opened by the first getSqlConnection call and reused until dispose closes it and resets it
     * to null.
     */
    Connection connection = null;
    /**
     * Set by a successful authenticate or by importState; getAccount returns it when called with
     * neither a name nor attributes.
     */
    WordPressAccount account = null;

    LogStream log = LogStream.getInstance();

    public WordPressSecurityProvider( Map properties ) {
        super( properties );

        if( log.level >= 4 ) {
            log.println( "WordPressSecurityProvider: " +
                    properties.get( "bindstr" ));
        }
    }

    /**
     * An account is written as tag 30, then its user_login, then a 16-bit count and each key/value
     * pair. A provider is written as tag 31 followed by a copy of its properties without
     * service.password, so the database password never reaches exported state. Anything else,
     * including null, goes to the superclass encoder.
     */
    protected void encodeObject( ByteBuffer bb, Object obj )
            throws EncodingException {
        if( obj instanceof WordPressAccount ) {
            WordPressAccount acct = (WordPressAccount)obj;

            bb.encodeUint16le( 30 );

            try {
                encodeObject( bb, acct.getProperty( "user_login" )); // Save this to restore after import
            } catch( SecurityProviderException se ) {
                throw new EncodingException( "Failed to encode user_login", se );
            }

            bb.encodeUint16le( acct.size() );

            Iterator iter = acct.keySet().iterator();
            while( iter.hasNext() ) {
                Object key = iter.next();
                Object val = acct.get( key );
                // A value that is the same object as its key is written as DUPLICATE_REFERENCE,
                // and decodeObject puts the key back in its place.
                if( key == val ) val = DUPLICATE_REFERENCE;

                encodeObject( bb, key );
                encodeObject( bb, val );
            }
        } else if( obj instanceof WordPressSecurityProvider ) {
            // The cast requires the provider itself to be a HashMap; removing the password from a
            // clone leaves the live properties untouched.
            HashMap m = (HashMap)((HashMap)obj).clone();

            m.remove( "service.password" );

            bb.encodeUint16le( 31 );
            bb.encodeUint16le( m.size() );

            Iterator iter = m.keySet().iterator();
            while( iter.hasNext() ) {
                Object key = iter.next();
                Object val = m.get( key );
                if( key == val ) val = DUPLICATE_REFERENCE;

                encodeObject( bb, key );
                encodeObject( bb, val );
            }
        } else {
            super.encodeObject( bb, obj );
        }
    }

    /**
     * Reads a 16-bit tag. Tag 30 rebuilds an account. Tag 31 yields a plain HashMap of properties
     * rather than a provider, which importState merges in with putAll.
     */
    protected Object decodeObject( ByteBuffer bb )
            throws EncodingException {
        int start = bb.getIndex();
        int type = bb.decodeUint16le();

        if( type == 30 ) {
            // user_login comes first in the stream because the account has to be constructed with
            // it before its entries can be added.
            String user_login = (String)decodeObject( bb );

            WordPressAccount acct;
            try {
                acct = new WordPressAccount( this, user_login );
            } catch( SecurityProviderException se ) {
                throw new EncodingException( "Failed to decode WordPressAccount", se );
            }

            int len = bb.decodeUint16le();

            for( int i = 0; i < len; i++ ) {
                Object key = decodeObject( bb );
                Object val = decodeObject( bb );
                if( val == DUPLICATE_REFERENCE ) val = key;
                acct.put( key, val );
            }

            return acct;
        } else if( type == 31 ) {
            int len = bb.decodeUint16le();

            HashMap m = new HashMap();

            for( int i = 0; i < len; i++ ) {
                Object key = decodeObject( bb );
                Object val = decodeObject( bb );
                if( val == DUPLICATE_REFERENCE ) val = key;
                m.put( key, val );
            }

            return m;
        }

        // Rewinding to the tag lets the superclass read it again and pick its own decoding.
        bb.setIndex( start );
        return super.decodeObject( bb );
    }

    /**
     * The three values go into one buffer, and its byte array is the exported state; a null
     * account is handed to the superclass encoder like any other non-tagged value.
     */
    public Object exportState()
            throws SecurityProviderException {
        try {
            ByteBuffer bb = new ByteBuffer();

            // importState decodes these values in the same order
            encodeObject( bb, identity );
            encodeObject( bb, account );
            encodeObject( bb, this );

            return bb.getBuffer();
        } catch( EncodingException ee ) {
            throw new SecurityProviderException( 0, "Failed to export state", ee );
        }
    }

    /**
     * Only a non-null, non-empty byte array is accepted; anything else throws. Decoded properties
     * are merged with putAll, so keys absent from the state keep their current values. The state
     * never holds service.password, so the current one stays in place.
     */
    public void importState( Object ostate )
            throws SecurityProviderException {
        if( ostate != null && ((byte[])ostate).length > 0 ) {
            byte[] bytes = (byte[])ostate;
            try {
                ByteBuffer bb = new ByteBuffer( bytes, 0, bytes.length );

                identity = (String)decodeObject( bb );
                account = (WordPressAccount)decodeObject( bb );

                HashMap m = (HashMap)decodeObject( bb );

                putAll( m );
                return;
            } catch( EncodingException ee ) {
                throw new SecurityProviderException( 0, "Failed to import state", ee );
            }
        }

        throw new SecurityProviderException( 0, "Failed to import state" );
    }

    /**
     * The superclass is asked with the NO_PROPERTY sentinel so a missing property can be told
     * apart from a stored value; a missing table.prefix then becomes "wp_", and any other missing
     * name yields def.
     */
    public Object getProperty( String name, Object def )
            throws SecurityProviderException {
        Object ret = super.getProperty( name, NO_PROPERTY );

        if( ret == NO_PROPERTY && name.equals( "table.prefix" )) {
            ret = DEFAULT_TABLE_PREFIX;
        }

        return ret == NO_PROPERTY ? def : ret;
    }

    /**
     * Only the first call, or the first one after dispose, connects; later calls return the cached
     * connection as it is.
     */
    Connection getSqlConnection()
            throws SecurityProviderException {
        if( connection == null ) {
            if( log.level >= 4 ) {
                // Log the properties without the service password
                HashMap m = (HashMap)clone();
                m.remove( "service.password" );
                log.println( "WordPressSecurityProvider: getSqlConnection: " + m );
            }

            String bindstr = (String)getProperty( "bindstr" );
            String acctname = (String)getProperty( "service.acctname" );
            String password = (String)getProperty( "service.password" );
            // NO_PROPERTY as the default makes the driver class optional: when it is absent no
            // class is loaded, and DriverManager must already have a driver that accepts bindstr.
            String driver = (String)getProperty( "jdbc.driver.classname", NO_PROPERTY );

            if( driver != NO_PROPERTY ) {
                // Load the configured JDBC driver
                try {
                    Class.forName( driver );
                } catch( ClassNotFoundException cnfe ) {
                    throw new SecurityProviderException(
                            0,
                            "Failed to load JDBC driver", cnfe );
                }
            }

            try {
                connection = DriverManager.getConnection( bindstr, acctname, password );
            } catch( SQLException se ) {
                throw new SecurityProviderException(
                        0,
                        "Failed to create SQL connection", se );
            }
        }

        return connection;
    }

    /**
     * A null domain, as from an unqualified name, is accepted. Otherwise the domain must equal
     * domain.dns.name or domain.netbios.name, ignoring case. If neither is configured,
     * equalsIgnoreCase(null) is false, so every qualified name is refused.
     */
    boolean isPossibleAuthority( String name ) throws SecurityProviderException {
        if( name == null ) return true;

        String dname = (String)getProperty( "domain.dns.name", null );
        String nname = (String)getProperty( "domain.netbios.name", null );

        if( name.equalsIgnoreCase( dname )) {
            return true;
        } else if( name.equalsIgnoreCase( nname )) {
            return true;
        }

        return false;
    }

    /**
     * A qualified name is checked against the configured domains (error code 1 when refused) and
     * reduced to its username. Without a name, the stored account is returned as is when attrs is
     * null, or reloaded by its user_login when attributes are requested; without a name or a
     * stored account the call throws. A named lookup loads a new account and leaves the stored one
     * unchanged.
     */
    public Account getAccount( String acctname, String[] attrs )
            throws SecurityProviderException {
        if( acctname != null ) {
            SecurityPrincipal p = new SecurityPrincipal( acctname );
            if( !isPossibleAuthority( p.getDomain() )) {
                throw new SecurityProviderException( 1,
                        "SecurityProvider is not an authority for domain: " + p.getDomain() );
            }

            acctname = p.getUsername();
        }

        if( account != null && acctname == null ) {
            if( attrs == null ) return account;

            acctname = (String)account.get( "user_login" );
        }

        if( acctname == null )
            throw new SecurityProviderException( 0,
                    "The acctname parameter is required" );

        WordPressAccount acct = new WordPressAccount( this, acctname );

        acct.load( acctname, attrs );

        return acct;
    }

    /**
     * Maps the first count bytes onto the 64-character alphabet, taking bytes in little-endian
     * groups of three and emitting six bits at a time from the low end. A full group gives four
     * characters; a trailing one or two bytes give two or three. For 16 bytes that is five groups
     * (20 characters) plus 2, so 22 in all; a single byte 0x41 gives index 1 twice, "//". count
     * must be at least 1 because input[0] is read before any check.
     */
    String phpass_encode64( byte[] input, int count ) {
        String itoa64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        char[] cbuf = itoa64.toCharArray();
        int i = 0, value;
        String output = "";

        do {
            value = input[i++] & 0xff;
            output += cbuf[value & 0x3F];
            if (i < count)
                    value |= (input[i] & 0xff) << 8;
            output += cbuf[(value >> 6) & 0x3F];
            if (i++ >= count)
                    break;
            if (i < count)
                    value |= (input[i] & 0xff) << 16;
            output += cbuf[(value >> 12) & 0x3F];
            if (i++ >= count)
                    break;
            output += cbuf[(value >> 18) & 0x3F];
        } while (i < count);

        return output;
    }

    /**
     * Only settings starting with "$P$" are accepted, and characters 4 to 11 are the salt. The
     * first round hashes salt bytes plus password, and each later round hashes the previous
     * 16-byte digest plus the password, 8193 rounds in all. The result is the first 12 characters
     * of setting followed by 22 encoded digest characters, 34 in total, so it can be compared
     * whole with the stored hash.
     */
    String phpass_crypt_private( String password, String setting )
            throws SecurityProviderException {
        if( !setting.startsWith( "$P$" )) {
            throw new SecurityProviderException( 0, "Password hash type is not supported" );
        }

        try {
            String salt = setting.substring( 4, 12 );
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            byte[] hash = salt.getBytes();
            byte[] pass = password.getBytes( "UTF-8" );

            for( int c = 8193; c-- > 0; ) {
                md5.update( hash, 0, hash.length );
                md5.update( pass, 0, pass.length );
                hash = md5.digest();
                md5.reset();
            }

            return setting.substring( 0, 12 ) + phpass_encode64( hash, 16 );
        } catch( GeneralSecurityException gse ) {
            throw new SecurityProviderException( 0, "Failed to compute password hash", gse );
        } catch( UnsupportedEncodingException uee ) {
            throw new SecurityProviderException( 0, "Failed to compute password hash", uee );
        }
    }

    String canonicalizeAccountName( SecurityPrincipal securityPrincipal, int canonicalForm )
            throws SecurityProviderException {
        if( canonicalForm == 0 ) { // default
            return securityPrincipal.getName();
        } else if( canonicalForm == 1 ) {
            throw new SecurityProviderException( 0, "DN account name canonicalization not supported" );
        } else if( canonicalForm == 2 ) {
            return securityPrincipal.getUsername(); // returns without realm or server part
        } else if( canonicalForm == 3 ) {
            String dname = (String)getProperty( "domain.netbios.name" );
            return dname + '\\' + securityPrincipal.getUsername();
        } else if( canonicalForm == 4 ) { // user@domain form
            String dname = (String)getProperty( "domain.dns.name" );
            return securityPrincipal.getUsername() + '@' + dname;
        } else {
            throw new SecurityProviderException( 0, "Unsupported account name canonical form: " + canonicalForm );
        }
    }

    /**
     * Loads the account with the listed attributes, including the stored hash, then removes
     * user_pass so the hash is not kept in the account that is stored and exported. A mismatch
     * throws code 2 and leaves account and identity as they were. Only a match sets account, and
     * then identity in the form given by account.canonicalForm (default 0).
     */
    public void authenticate( Object credential )
            throws SecurityProviderException {
        if( credential instanceof PasswordCredential ) {
            PasswordCredential cred = (PasswordCredential)credential;
            SecurityPrincipal p = cred.getSecurityPrincipal();

            String acctname = p.getName();
            String password = new String( cred.getPassword() );
            String[] attrs = new String[] { "user_login", "user_pass", "user_email", "display_name", "wp_capabilities" };

            // getAccount does the domain check and strips the domain, so the full acctname is used
            // here only in the error message, and canonicalization works from p.
            WordPressAccount acct = (WordPressAccount)getAccount( acctname, attrs );

            String setting = (String)acct.remove( "user_pass" );

            // The stored hash is compared with the hash of the supplied password
            if( !setting.equals( phpass_crypt_private( password, setting ))) {
                throw new SecurityProviderException(
                        2,
                        "Invalid credentials: " + acctname );
            }

            account = acct;

            int canonicalForm = (int)getPropertyAsLong( "account.canonicalForm", 0L );

            identity = canonicalizeAccountName( p, canonicalForm );

            if( log.level >= 4 ) {
                log.println( "WordPressSecurityProvider: Authentication successful for " + identity );
            }
        } else {
            throw new SecurityProviderException( 0, "Unsupported credential type" );
        }
    }

    /**
     * Drops the authenticated account and closes the connection. The finally block clears the
     * field even when close throws, so a later getSqlConnection opens a new connection.
     */
    public void dispose()
            throws SecurityProviderException {
        account = null;

        if( connection != null ) {
            try {
                connection.close();
            } catch( SQLException se ) {
                throw new SecurityProviderException( 0, "Failed to close SQL connection", se );
            } finally {
                connection = null;
            }
        }
    }
}

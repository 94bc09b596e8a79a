/*
 * Authenticates NTLM responses against a domain controller over the Netlogon RPC pipe and reads
 * that controller's list of domain trusts. connect finds a controller from the DNS names, binds a
 * DCERPC handle, can run the challenge/authenticate handshake that derives a session key, and can
 * rebind with a secure-channel security provider built from that key. validate wraps validate0 and
 * getDomainTrusts wraps getDomainTrusts0, and both retry after disconnect, which clears the
 * handle, session key and secure-channel flag so that the next connect rebuilds them. The handle,
 * session key and rolling client credential belong to each instance, while the user-count map is
 * static and shared by all instances.
 */
package ralroto.ntlm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcifs.Config;
import jcifs.dcerpc.DcerpcBinding;
import jcifs.dcerpc.DcerpcException;
import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.msrpc.samr;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.util.DES;
import jcifs.util.Encdec;
import jcifs.util.HMACT64;
import jcifs.util.Hexdump;

import ralroto.License;
import ralroto.dcerpc.SecureChannelDcerpcSecurityProvider;
import ralroto.dcerpc.msrpc.MsrpcNetrDsEnumerateDomainTrusts;
import ralroto.dcerpc.msrpc.MsrpcNetrLogonSamLogon;
import ralroto.dcerpc.msrpc.MsrpcNetrServerAuthenticate2;
import ralroto.dcerpc.msrpc.MsrpcNetrServerReqChallenge;
import ralroto.dcerpc.msrpc.NetrAuthenticatorX;
import ralroto.dcerpc.msrpc.netlogon;
import ralroto.dns.Dns;
import ralroto.security.Domain;
import ralroto.security.Properties;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;
import ralroto.util.SID;
import ralroto.util.UUID;

/**
 * Settings come from the map given to the constructor; the getProperty override adds a few
 * computed values for keys that are not stored there.
 */
class Netlogon extends Properties {

    /**
     * Static, so the set of distinct users counted against userLimit is shared by every Netlogon
     * instance; it is created lazily on the first successful logon.
     */
    private static HashMap userMap = null;

    /**
     * Four zero bytes that computeSessionKey hashes ahead of the two challenges.
     */
    static final byte[] ZEROS = { 0x00, 0x00, 0x00, 0x00 };
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000); used when
     * "domain.trust.cache.expiration" is not set.
     */
    static final long DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION = 5 * 60 * 1000L;
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Derives the session key: MD5 over four zero bytes, the 8-byte client challenge and the
     * 8-byte server challenge, then HMACT64 of that digest keyed with nTOWFv1. Both challenges
     * must hold at least 8 bytes, and only their first 8 are used.
     */
    static byte[] computeSessionKey( byte[] nTOWFv1,
                byte[] clientChallenge, byte[] serverChallenge ) {
        try {
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            md5.update( ZEROS, 0, 4 );
            md5.update( clientChallenge, 0, 8 );
            md5.update( serverChallenge, 0, 8 );
            HMACT64 hmac = new HMACT64( nTOWFv1 );
            hmac.update( md5.digest() );
            return hmac.digest();
        } catch( GeneralSecurityException gse ) {
            LogStream log = LogStream.getInstance();
            if( LogStream.level > 0 ) gse.printStackTrace( log );
            throw new RuntimeException( "MD5", gse );
        }
    }

    /**
     * Encrypts the 8-byte input with DES under sessionKey bytes 0 to 6, then encrypts that result
     * under bytes 7 to 13, so sessionKey must hold at least 14 bytes. connect uses it on both
     * challenges, and validate0 uses it on the advanced client credential.
     */
    static byte[] computeNetlogonCredential( byte[] input, byte[] sessionKey ) {
        byte[] k1 = new byte[7];
        byte[] k2 = new byte[7];
        System.arraycopy( sessionKey, 0, k1, 0, 7 );
        System.arraycopy( sessionKey, 7, k2, 0, 7 );
        DES des1 = new DES( k1 );
        DES des2 = new DES( k2 );
        byte[] output1 = new byte[8];
        byte[] output2 = new byte[8];
        des1.encrypt( input, output1 );
        des2.encrypt( output1, output2 );
        return output2;
    }

    /**
     * Null until a bind succeeds; connect tests it to decide whether to bind, and disconnect sets
     * it back to null.
     */
    DcerpcHandle handle = null;
    /**
     * Name of the controller in use; connect also reads it to find where to resume in the name
     * list, and validate clears it to restart from the first name.
     */
    String server_name = null;
    String server_ip = null;
    /**
     * sessionKey stays null until the server credential has been verified, so a non-null key means
     * the handshake finished; client_credential is then advanced in place by every validate0 call.
     */
    byte[] sessionKey, client_credential, server_credential;
    int userLimit = 0;
    /**
     * Map returned by getDomainTrusts0, reused until trustsCacheExpiration (in currentTimeMillis
     * terms) and still returned as a fallback after a failed refresh.
     */
    Map trustsCache = null;
    long trustsCacheExpiration = 0;
    boolean isSecureChannel = false;
    /**
     * Set by disconnect(true); makes the next connect start one controller past the one that
     * failed.
     */
    boolean discoInError = false;
    LogStream log;

    Netlogon( String nlname, Map properties ) {
        super( properties );
        // Registers the netlogon interface syntax with DcerpcBinding under the name "netlogon" so
        // that handles bound to the NETLOGON pipe can resolve it.
        DcerpcBinding.addInterface( "netlogon", netlogon.getSyntax() );
        log = LogStream.getInstance();
        if( LogStream.level >= 4 ) {
            log.println( "NETLOGON: " + nlname );
        }
    }

    @Override
    public Object getProperty( String name, Object def )
                throws SecurityProviderException {
        // Stored values take precedence, so a configured value overrides each computed case below.
        if( containsKey( name )) {
            return get( name );
        } else if( name.equals( "authority.dns.name" )) {
            try {
                // Binds if needed and returns the controller name that the bind settled on.
                connect( false, false );
                return server_name;
            } catch( IOException ioe ) {
                throw new SecurityProviderException(
                            0,
                            ioe.getMessage(),
                            ioe );
            }
        } else if( name.equals( "authority.dns.names" )) {
            // The name list is computed by a short-lived NtlmSecurityProvider built on these
            // properties; it is disposed in finally even if the lookup throws.
            NtlmSecurityProvider nsp = new NtlmSecurityProvider( this );
            try {
                return nsp.getProperty( name, def );
            } finally {
                nsp.dispose();
            }
        } else if( name.equals( "dns.server.capabilities" )) {
            // Default capability mask 0x00000007 when none is stored; connect tests bit 4 of it to
            // decide whether a failed lookup may be retried without dns.site.
            return "0x" + Hexdump.toHexString( 7L, 8 );
        } else {
            return def;
        }
    }

    /**
     * Brings the connection up in three stages, each done only once until disconnect: the plain
     * bind, then the session key when useSession is set, then the secure channel when
     * useSecureChannel is set. The secure-channel stage needs sessionKey, so it is called with
     * both flags set, as validate0 does.
     */
    void connect( boolean useSession, boolean useSecureChannel )
            throws IOException, SecurityProviderException {
        if( handle == null ) {
            if( LogStream.level >= 5 ) {
                Config.store( log, "JCIFS PROPERTIES" );
            }
            try {
                // userLimit comes from the License class; any failure to load it is rethrown as an
                // IOException with the original as cause, so no bind is attempted.
                License lic = new License( null );
                userLimit = lic.userLimit;
            } catch( Exception e ) {
                e.printStackTrace( log );
                IOException ioe = new IOException( e.getMessage() );
                ioe.initCause( e );
                throw ioe;
            }

            String hostname = (String)getProperty(
                        "localhost.netbios.name" );
            String acctname = (String)getProperty(
                        "service.acctname" );
            String password = (String)getProperty(
                        "service.password" );
            NtlmPasswordAuthentication serviceAuth =
                        new NtlmPasswordAuthentication(
                        null, acctname, password );
            DcerpcHandle _handle = null;
            String name = null;

            // Repeat the SRV lookup without dns.site when the names
            // cannot be retrieved or no server can be reached.
            boolean retryNoSites;
            do {
                retryNoSites = false;
                String[] names = null;
                try {
                    names = (String[])getProperty(
                                "authority.dns.names" );
                } catch( SecurityProviderException spe ) {
                    // A name lookup failure is only retried while bit 4 of the capability mask is
                    // set; otherwise it propagates to the caller.
                    long dcaps = getPropertyAsLong(
                                "dns.server.capabilities",
                                                0L );
                    if(( dcaps & 4L ) == 4L ) {
                        if( LogStream.level >= 2 ) {
                            if( LogStream.level >= 3 ) {
                                spe.printStackTrace( log );
                            }
                            log.println( "NETLOGON: Failed to retrieve " +
                                        "names, retrying SRV lookup with " + 
                                        "no dns.site" );
                        }
                        retryNoSites = true;
                    } else {
                        throw spe;
                    }
                }
                if( names != null ) {
                    // si is the index to start from: 0 by default, or the position of the previous
                    // server_name, moved one further after an error disconnect. With names [a, b,
                    // c] and server_name c after an error, si goes from 2 to 3, wraps to 0, and a
                    // is tried first.
                    int si = 0;
                    if( server_name != null ) {
                        for( int ni = 0; ni < names.length; ni++ ) {
                            if( names[ni].equalsIgnoreCase( server_name )) {
                                si = ni;
                                break;
                            }
                        }
                        if( discoInError ) {
                            // rotate the list of domain controllers
                            si++;
                            if( si == names.length ) {
                                si = 0;
                            }
                        }
                        server_name = null; // reset value
                    }
                    Dns dns = Dns.getInstance( this );

                    // Tries each name once, wrapping around from si; the first successful bind
                    // breaks out and leaves name set to the controller that answered.
                    for( int ni = 0; ni < names.length; ni++ ) {
                        try {
                            name = names[(si + ni)%names.length];
                            Dns.DnsRecordA dra =
                                    (Dns.DnsRecordA)dns.getRecordByName(
                                    name, "A" );
                            // server_ip is remembered because the secure-channel stage later opens
                            // a second pipe to the same address.
                            server_ip = dra.address;
                            String endpoint = "ncacn_np:" + server_ip +
                                        "[\\PIPE\\NETLOGON]";
                            if( LogStream.level >= 4 ) {
                                // DCERPC uses JCIFS LogStream
                                jcifs.util.LogStream.setInstance( log );
                                // The JCIFS log level is set three below this class's level, so
                                // JCIFS output starts at level 4.
                                jcifs.util.LogStream.setLevel( LogStream.level - 3 );
                                log.println( "NETLOGON: Connecting DCERPC " +
                                            "handle to " +
                                            endpoint + " with identity " +
                                            serviceAuth );
                            }
                            _handle = DcerpcHandle.getHandle(
                                        endpoint, serviceAuth );
                            _handle.bind();
                            break;
                        } catch( IOException ioe ) {
                            // Only a failure on the last name ends the attempt: it is rethrown
                            // unless bit 4 allows one more pass without dns.site; earlier failures
                            // simply move on to the next name.
                            if( (ni + 1) == names.length ) {
                                long dcaps = getPropertyAsLong(
                                            "dns.server.capabilities",
                                                            0L );
                                if(( dcaps & 4L ) == 4L ) {
                                    retryNoSites = true;
                                } else {
                                    throw ioe;
                                }
                            }
                            if( LogStream.level >= 2 ) {
                                if( LogStream.level >= 3 ) {
                                    ioe.printStackTrace( log );
                                }
                                if( retryNoSites ) {
                                    log.println( "NETLOGON: Failed to " + 
                                                "connect with any servers, " + 
                                                "retrying SRV lookup with " + 
                                                "no dns.site" );
                                }
                            }
                        }
                    }
                }
                if( !retryNoSites ) {
                    // this is set _after_ the bind is successful to allow
                    // for retry/failover dcs.
                    handle = _handle;
                    server_name = name;
                    discoInError = false;
                    if( LogStream.level >= 3 ) {
                        log.println( "NETLOGON: Bind successful" );
                    }
                } else {
                    // Bit 4 is cleared before the retry, so a 0x7 mask is stored as "0x00000003"
                    // and the next failure is rethrown instead of looping again. The stored name
                    // list is removed so that getProperty resolves it afresh.
                    long dcaps = getPropertyAsLong(
                                "dns.server.capabilities",
                                                0L );
                    setProperty( "dns.server.capabilities",
                                "0x" + Hexdump.toHexString(
                                dcaps & ~4L, 8 ));
                    // Clearing server_name makes the retry start from the first name of the new
                    // list.
                    server_name = null;
                    remove( "authority.dns.names" );
                }
            } while( retryNoSites );
        }

        if( useSession && sessionKey == null ) {
            String acctname = (String)getProperty(
                        "service.acctname" );
            String hostname = (String)getProperty(
                        "localhost.netbios.name" );
            byte[] client_challenge = new byte[8];
            // A fresh random 8-byte client challenge each time the handshake runs.
            RANDOM.nextBytes( client_challenge );

            // Negotiate the session key with the server challenge
            // and verify the server credential

            MsrpcNetrServerReqChallenge challengeRpc =
                        new MsrpcNetrServerReqChallenge(
                        server_name, hostname, client_challenge );
            // The server challenge from this call and the client challenge both feed the session
            // key, so the two RPCs must run in this order on the same handle.
            handle.sendrecv( challengeRpc );
            if( challengeRpc.retval != 0 ) {
                throw new SmbException( challengeRpc.retval, false );
            }
            String password = (String)getProperty(
                        "service.password" );
            byte[] nTOWFv1 = NtlmPasswordAuthentication.nTOWFv1( password );
            byte[] _sessionKey = computeSessionKey( nTOWFv1, client_challenge,
                        challengeRpc.server_challenge );
            // Each side's credential is its own challenge encrypted under the session key; the
            // client one is sent, and the server one is what the server must echo back.
            client_credential = computeNetlogonCredential(
                        client_challenge, _sessionKey );
            server_credential = computeNetlogonCredential(
                        challengeRpc.server_challenge, _sessionKey );

            MsrpcNetrServerAuthenticate2 authenticateRpc =
                        new MsrpcNetrServerAuthenticate2( server_name,
                        new SecurityPrincipal( acctname ).getUsername(), hostname,
                        client_credential, 1611661311 );
            handle.sendrecv( authenticateRpc );
            if( authenticateRpc.retval != 0 ) {
                throw new SmbException( authenticateRpc.retval, false );
            }
            // A mismatch means the server derived a different session key, so it fails before
            // sessionKey is stored and a later call repeats the whole handshake.
            if( !Arrays.equals( server_credential, authenticateRpc.server_credential )) {
                throw new SecurityProviderException(
                            0,
                            "NetrServerAuthenticate2 server_credential check failed" );
            }

            sessionKey = _sessionKey;

            if( LogStream.level >= 4 ) {
                log.println( "NETLOGON: Session authenticated" );
            }
        }

        if( useSecureChannel && !isSecureChannel ) {
            String endpoint = "ncacn_np:" + server_ip + "[\\PIPE\\NETLOGON]";
            String hostname = (String)getProperty(
                        "localhost.netbios.name" );
            String acctname = (String)getProperty(
                        "service.acctname" );
            String password = (String)getProperty(
                        "service.password" );
            NtlmPasswordAuthentication serviceAuth =
                        new NtlmPasswordAuthentication(
                        null, acctname, password );
            // A new handle is opened to the same server_ip; the current plain handle stays open
            // until the new one has been bound.
            DcerpcHandle _handle = DcerpcHandle.getHandle(
                        endpoint, serviceAuth );
            // Reads the trusts through the current handle; the "~" entry is the domain that
            // getDomainTrusts0 stores under that key.
            NtlmDomain _domain = (NtlmDomain)getDomainTrusts().get( "~" );
            // A failed trust lookup disconnects, clearing handle and sessionKey, even when it
            // returns cached data.
            if( handle == null ) {
                throw new IOException( "DCERPC pipe is no longer open" );
            }
            if( _domain == null ) {
                throw new SecurityProviderException(
                            0,
                            "Failed to determine NetBIOS domain name" );
            }
            // The secure-channel provider gets the verified session key plus both NetBIOS names.
            HashMap _properties = new HashMap();
            _properties.put( "sessionKey", sessionKey );
            _properties.put( "domain.netbios.name",
                        _domain.getProperty( "domain.netbios.name" ));
            _properties.put( "localhost.netbios.name",
                        hostname );
            _handle.setDcerpcSecurityProvider(
                        new SecureChannelDcerpcSecurityProvider(
                        _properties ));

            // The old handle is closed only after the secure bind succeeds; a close error is just
            // logged since the new handle replaces it anyway.
            _handle.bind();
            try {
                handle.close();
            } catch( IOException ioe ) {
                if( LogStream.level >= 2 ) ioe.printStackTrace( log );
            }
            handle = _handle;
            isSecureChannel = true;
            if( LogStream.level >= 4 ) {
                log.println( "NETLOGON: Secure Channel encryption installed" );
            }
        }
    }

    /**
     * Clears the state fields before closing so that the object is ready to reconnect even if
     * close throws, and close errors are ignored. server_name is kept so that an error disconnect
     * can rotate past it.
     */
    void disconnect( boolean inError ) {
        if( handle != null ) {
            if( LogStream.level >= 4 ) {
                log.println( "NETLOGON: disconnect" );
            }
            DcerpcHandle tmp = handle;
            handle = null;
            sessionKey = null;
            isSecureChannel = false;
            discoInError = inError;
            try {
                tmp.close();
            } catch( IOException ioe ) {}
        }
    }

    /**
     * Fetches the trust list once over the plain handle, with no retry or caching; getDomainTrusts
     * adds those.
     */
    Map getDomainTrusts0()
                throws IOException, SecurityProviderException {
        connect( false, false );
        MsrpcNetrDsEnumerateDomainTrusts rpc =
                    new MsrpcNetrDsEnumerateDomainTrusts(
                    server_name, 3 );
        handle.sendrecv( rpc );
        if( rpc.retval != 0 ) {
            throw new SmbException( rpc.retval, false );
        }
        HashMap ret = new HashMap();
        netlogon.NetrTrustedDomainArray domains = rpc.domains;
        // The same Domain object is stored under up to three keys: "~" when bit 8 of its flags is
        // set, and its DNS and NetBIOS names in upper case.
        for( int di = 0; di < domains.domain_count; di++ ) {
            Domain d = new NtlmDomain();
            netlogon.NetrDomainTrust domain = domains.domains[di];
            // for trust type 3 the NetBIOS name field holds the DNS name
            if( domain.trust_type == 3 ) {
                d.put( "domain.dns.name",
                            domain.netbios_domain_name );
            } else {
                d.put( "domain.netbios.name",
                            domain.netbios_domain_name );
                d.put( "domain.dns.name",
                            domain.dns_domain_name );
            }
            d.put( "domain.flags", "0x" + Hexdump.toHexString(
                        domain.flags, 8 ));
            d.put( "domain.trust.type",
                        domain.trust_type + "" );
            d.put( "domain.trust.attributes",
                        "0x" + Hexdump.toHexString(
                        domain.trust_attributes, 8 ));
            // The SID is only added when the server returned one; the GUID is always wrapped.
            if( domain.domain_sid != null ) {
                d.put( "objectSid",
                        new SID( domain.domain_sid,
                        3,
                        domain.netbios_domain_name,
                        null, false ));
            }
            d.put( "objectGUID", new UUID( domain.domain_guid ));

            if(( domain.flags & 8 ) == 8 ) {
                ret.put( "~", d );
            }
            if( domain.dns_domain_name != null ) {
                ret.put( domain.dns_domain_name.toUpperCase(), d );
            }
            if( domain.netbios_domain_name != null ) {
                ret.put( domain.netbios_domain_name.toUpperCase(), d );
            }
        }
        return ret;
    }

    /**
     * Returns the cached map while it is fresh; otherwise tries getDomainTrusts0 up to twice,
     * disconnecting with the error flag after each failure so that the second try goes to the next
     * controller.
     */
    Map getDomainTrusts()
                throws IOException, SecurityProviderException {
        if( trustsCache != null &&
                    trustsCacheExpiration > System.currentTimeMillis() ) {
            return trustsCache;
        }
        // If no handle was open on entry, the finally block disconnects again so that the lookup
        // leaves no connection behind.
        boolean discoOnReturn = handle == null;
        if( LogStream.level >= 3 ) {
            log.println( "getDomainTrusts: Retrieving list of domains" );
        }
        try {
            Exception e = null;
            // With retry = 2, the first failure gives --retry = 1 and a second attempt; the second
            // failure gives 0 and the loop ends.
            int retry = 2;
            do {
                try {
                    Map ret = getDomainTrusts0();
                    if( LogStream.level >= 4 ) {
                        log.println( "getDomainTrusts: List of domains retrieved successfully: " + ret );
                    }
                    trustsCache = ret;
                    trustsCacheExpiration = System.currentTimeMillis() +
                                getPropertyAsLong(
                                "domain.trust.cache.expiration",
                                DEFAULT_DOMAIN_TRUST_CACHE_EXPIRATION );
                    return ret;
                } catch( IOException ioe ) {
                    if( LogStream.level >= 1 ) {
                        String msg = ioe.getMessage();
                        if( msg != null &&
                                    msg.equals( "DCERPC pipe is no longer open" )) {
                            if( LogStream.level >= 4 ) {
                                log.println( "getDomainTrusts: " +
                                            ioe.getMessage() );
                            }
                        } else {
                            ioe.printStackTrace( log );
                        }
                    }
                    e = ioe;
                }

                // Errors of these two types are not retried: retry = 0 makes --retry negative and
                // ends the loop.
                if( e instanceof DcerpcException ||
                            e instanceof NdrException )
                { retry = 0; }
                disconnect( true );
            } while( --retry > 0 );
            // only cached data is returned to user on failure
            if( trustsCache != null ) {
                if( LogStream.level >= 2 ) {
                    e.printStackTrace( log );
                    log.println( "getDomainTrusts: Failed to retrieve domain trust information - using cached data" );
                }
                return trustsCache;
            } else {
                // Only IOException is caught above, so e always holds one here.
                throw (IOException)e;
            }
        } finally {
            if( discoOnReturn ) {
                disconnect( false );
            }
        }
    }

    /**
     * Checks one NTLM response with NetrLogonSamLogon. On success it fills userSessionKey (at
     * least 16 bytes) with the decrypted user session key and, when acct is not null, fills acct
     * with group SIDs and account attributes. Failures are mapped to SecurityProviderException
     * codes 1 to 3 or to SmbException.
     */
    void validate0( NtlmResponse resp, byte[] challenge,
                byte[] userSessionKey, NtlmAccount acct )
                throws IOException, SecurityProviderException {
        // Needs the session key, and the secure channel unless "netlogon.useSecureChannel" is
        // false.
        connect( true, getPropertyAsBoolean(
                    "netlogon.useSecureChannel", true ));

        // The current time in seconds is added to the low 32 bits of client_credential, and the
        // result encrypted under the session key becomes the authenticator. For example, a
        // credential word of 100 and a timestamp of 1000 give 1100. The int addition wraps past
        // 2^32.
        int timestamp = (int)( System.currentTimeMillis() / 1000L ) & 0xFFFFFFFF;
        Encdec.enc_uint32le( Encdec.dec_uint32le( client_credential, 0 )
                    + timestamp,
                    client_credential, 0 );
        byte[] cred = computeNetlogonCredential(
                    client_credential, sessionKey );

        netlogon.NetrSamInfo2 samInfo2 = new netlogon.NetrSamInfo2();
        MsrpcNetrLogonSamLogon samLogonRpc =
                    new MsrpcNetrLogonSamLogon(
                    server_name,
                    (String)getProperty(
                                "localhost.netbios.name" ),
                    new NetrAuthenticatorX( cred, timestamp ),
                    resp.domain, resp.username, challenge,
                    resp.ntResponse, resp.lmResponse,
                    3,
                    samInfo2 );
        handle.sendrecv( samLogonRpc );
        // The server's return authenticator must equal the credential advanced by one more (1101
        // in the example above), encrypted the same way; client_credential keeps the advanced
        // value for the next call.
        Encdec.enc_uint32le( Encdec.dec_uint32le(
                    client_credential, 0 ) + 1,
                    client_credential, 0 );
        cred = computeNetlogonCredential( client_credential,
                    sessionKey );
        // This check runs before the status code, so a status can only be trusted once the
        // authenticator matches; a mismatch raises code 3, which validate retries.
        if( !Arrays.equals( cred, samLogonRpc.return_authenticator.cred )) {
            throw new SecurityProviderException(
                        3,
                        "NetrLogonSamLogon return authenticator check failed" );
        }
        switch( samLogonRpc.retval ) {
        case 0:
            if( userLimit > 0 ) {
                if( userMap == null ) {
                    userMap = new HashMap();
                }
                String key = (resp.domain + "\\" + resp.username).toLowerCase();
                if( userMap.get( key ) == null ) {
                    if( userMap.size() >= userLimit ) {
                        throw new IOException( "Ralroto license.key " + userLimit + " user limit exceeded" );
                    }
                    userMap.put( key, key );
                }
            }
            // The 16-byte key from the server is RC4-decrypted with the session key into
            // userSessionKey.
            System.arraycopy( samInfo2.key.key, 0, userSessionKey, 0, 16 );
            try {
                Cipher rc4 = Cipher.getInstance( "RC4" );
                rc4.init( Cipher.DECRYPT_MODE, new SecretKeySpec( sessionKey, "RC4" ));
                rc4.update( samInfo2.key.key, 0, 16, userSessionKey, 0 );
            } catch( GeneralSecurityException gse ) {
                throw new SecurityProviderException(
                            0,
                            "Failed to decrypt userSessionKey key",
                            gse );
            }
            if( acct != null ) {
                String domainName = new UnicodeString(
                            samInfo2.domain, false ).toString();
                // Group RIDs are relative to the logon domain SID, while extra_sids are complete
                // SIDs and are taken as they are; each SID is stored as both key and value.
                SID domainSid = new SID( samInfo2.logon_domain,
                            3,
                            domainName, null, false );
                samr.SamrRidWithAttributeArray sids = samInfo2.groups;
                HashMap groups = new HashMap();
                for( int si = 0; si < sids.count; si++ ) {
                    SID sid = new SID( domainSid,
                                sids.rids[si].rid );
                    groups.put( sid, sid );
                }
                for( int si = 0; si < samInfo2.sid_count; si++ ) {
                    SID sid = new SID( samInfo2.extra_sids[si].sid,
                                0, null, null, false );
                    groups.put( sid, sid );
                }
                acct.put( "tokenGroups", groups );
                acct.put( "sAMAccountName", new UnicodeString(
                            samInfo2.account_name, false ).toString());
                acct.put( "objectSid", new SID( domainSid,
                            samInfo2.rid ));
                acct.put( "userAccountControl", "0x" + Hexdump.toHexString(
                            samInfo2.acct_flags, 8 ));
                // Optional strings are added only when the server sent a buffer for them.
                if( samInfo2.full_name != null &&
                            samInfo2.full_name.buffer != null ) {
                    acct.put( "displayName", new UnicodeString(
                                samInfo2.full_name, false ).toString());
                }
                if( samInfo2.home_directory != null &&
                            samInfo2.home_directory.buffer != null ) {
                    acct.put( "homeDirectory", new UnicodeString(
                                samInfo2.home_directory, false ).toString());
                }
                if( samInfo2.home_drive != null &&
                            samInfo2.home_drive.buffer != null ) {
                    acct.put( "homeDrive", new UnicodeString(
                                samInfo2.home_drive, false ).toString());
                }
            }
            break;
        // Code 1 marks an unknown account; validate rethrows it without logging or retrying.
        case 0xC0000064: // STATUS_NO_SUCH_USER
            throw new SecurityProviderException(
                        1,
                        "The account is not found: " + resp.domain + "\\" + resp.username );
        case 0xC000006A: // STATUS_WRONG_PASSWORD
            throw new SecurityProviderException(
                        2,
                        "The supplied credentials are invalid: " + resp.domain + "\\" + resp.username );
        // Account restrictions share code 2 with a wrong password, with the status text in the
        // message.
        case 0xC000006F: // STATUS_INVALID_LOGON_HOURS
        case 0xC0000071: // STATUS_PASSWORD_EXPIRED
        case 0xC0000072: // STATUS_ACCOUNT_DISABLED
        case 0xC0000234: // STATUS_ACCOUNT_LOCKED_OUT
            SmbException se = new SmbException( samLogonRpc.retval, false );
            throw new SecurityProviderException(
                        2,
                        se.getMessage() + ": " + resp.domain + "\\" + resp.username );
        default:
            throw new SmbException( samLogonRpc.retval, false );
        }
    }

    /**
     * Calls validate0 up to twice. Codes 1, 2 and other non-3 codes are rethrown at once, while
     * code 3 and IOExceptions lead to an error disconnect and one retry. After both attempts the
     * last error is thrown.
     */
    void validate( NtlmResponse resp, byte[] userSessionKey, NtlmAccount acct )
                throws IOException, SecurityProviderException {
        Exception e = null;
        // Runs with i = 1 and then i = 0; setting i to 0 inside the body ends the loop after the
        // current pass.
        for( int i = 2; i --> 0; ) {
            byte[] challenge = resp.challenge;
            // When flag 0x80000 is set and the NT response is 24 bytes, the challenge sent to the
            // server is the MD5 digest of the session nonce rather than resp.challenge.
            if( (resp.flags & 0x80000) != 0 &&
                        resp.ntResponse.length == 24 ) {
                try {
                    MessageDigest md5 = MessageDigest.getInstance( "MD5" );
                    md5.update( resp.sessionNonce );
                    challenge = md5.digest();
                } catch( GeneralSecurityException gse ) {
                    throw new SecurityProviderException(
                                0,
                                "Failed to compute NTLM2 serverChallenge",
                                gse );
                }
            }
            try {
                validate0( resp, challenge, userSessionKey, acct );
                // In the same case the key from validate0 is replaced by the HMACT64 of the
                // session nonce keyed with that key, copied over userSessionKey in place.
                if(( resp.flags & 0x80000 ) != 0 &&
                            resp.ntResponse.length == 24 ) {
                    HMACT64 hmac = new HMACT64( userSessionKey );
                    hmac.update( resp.sessionNonce );
                    System.arraycopy(
                                hmac.digest(), 0,
                                userSessionKey, 0,
                                userSessionKey.length );
                }
                return;
            } catch( SecurityProviderException spe ) {
                if( spe.getCode() != 1 &&
                            spe.getCode() != 2 ) {
                    if( LogStream.level >= 1 ) {
                        spe.printStackTrace( log );
                    }
                }
                if( spe.getCode() == 3 ) {
                    e = spe;
                } else {
                    throw spe;
                }
            } catch( IOException ioe ) {
                String msg = ioe.getMessage();
                // A busy pipe clears server_name, so the next connect starts from the first name
                // instead of rotating from this one.
                if( "All pipe instances are busy.".equals( msg )) {
                    server_name = null;
                }
                if( LogStream.level >= 1 ) {
                    if( "DCERPC pipe is no longer open".equals( msg ) ||
                                "All pipe instances are busy.".equals( msg )) {
                        if( LogStream.level >= 4 ) {
                            log.println( "NETLOGON: " + ioe.getMessage() );
                        }
                    } else {
                        ioe.printStackTrace( log );
                    }
                }
                e = ioe;
            }
            // Errors of these types end the loop after this disconnect, with no second attempt.
            if( e instanceof DcerpcException ||
                        e instanceof NdrException )
            { i = 0; }
            disconnect( true );
        }
        if( e instanceof SecurityProviderException ) {
            throw (SecurityProviderException)e;
        } else {
            throw (IOException)e;
        }
    }
}

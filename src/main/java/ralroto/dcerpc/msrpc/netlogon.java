/*
 * Encodes and decodes the NETLOGON requests and replies as NDR for the jcifs DCE/RPC layer. Each
 * DcerpcMessage subclass gives its operation number, writes its in-parameters in encode_in and
 * reads the reply in decode_out, while the nested types carry the structures inside those
 * messages. The static helpers split each counted string into a fixed part written in place and a
 * buffer written to the deferred stream. A structure must therefore handle all of its fixed parts
 * before any deferred data, in the same order. Arrays of structures are read by skipping the fixed
 * elements and then rereading them from a derived buffer, so each element's pointed-to data comes
 * from the deferred stream after the array.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.DcerpcMessage;
import jcifs.dcerpc.rpc;
import jcifs.dcerpc.msrpc.samr;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.ndr.NdrException;
import jcifs.dcerpc.ndr.NdrObject;

/**
 * The NETLOGON (MS-NRPC) messages and types used by ralroto.ntlm.Netlogon. Types that only travel
 * in one direction throw NdrException when asked for the other.
 */
public class netlogon {

    /**
     * Returns the interface identifier and version, in the "uuid:major.minor" form that jcifs uses
     * when binding to this interface.
     */
    public static String getSyntax() {
        return "12345678-1234-abcd-ef00-01234567cffb:1.0";
    }

    /**
     * Fixed part of a unicode_string: length, maximum length and the buffer's referent.
     */
    static void enc_string_header( NdrBuffer _dst, rpc.unicode_string s ) {
        // Lengths are in bytes, so a 5-character string carries length 10. The referent written
        // next stands for the buffer that enc_string_buffer writes later.
        _dst.enc_ndr_short( s.length );
        _dst.enc_ndr_short( s.maximum_length );
        _dst.enc_ndr_referent( s.buffer, 1 );
    }
    /**
     * Deferred part of a unicode_string: maximum count, offset 0, actual count and the characters.
     */
    static void enc_string_buffer( NdrBuffer _dst, rpc.unicode_string s ) {
        // With a null buffer nothing is written to the deferred stream.
        if( s.buffer != null ) {
            _dst = _dst.deferred;
            // Byte lengths become character counts. With length 10 and maximum_length 12, the
            // actual count is 5, the maximum count is 6, and the loop writes 5 shorts.
            int _bufferl = s.length / 2;
            _dst.enc_ndr_long( s.maximum_length / 2 );
            _dst.enc_ndr_long( 0 );
            _dst.enc_ndr_long( _bufferl );
            for( int _i = 0; _i < _bufferl; _i++ ) {
                _dst.enc_ndr_short( s.buffer[_i] );
            }
        }
    }
    /**
     * Fixed part of a STRING of bytes, whose length and maximum length are both the array length.
     */
    static void enc_bytes_header( NdrBuffer _dst, byte[] b ) {
        // b must not be null, since its length is read. A 24-byte response gives 24 for both the
        // length and the maximum length.
        _dst.enc_ndr_short( b.length );
        _dst.enc_ndr_short( b.length );
        _dst.enc_ndr_referent( b, 1 );
    }
    static void enc_bytes_buffer( NdrBuffer _dst, byte[] b ) {
        // Unlike enc_string_buffer there is no null check. The conformance and the actual count
        // are both b.length with offset 0, followed by the raw bytes, all in the deferred stream.
        _dst = _dst.deferred;
        _dst.enc_ndr_long( b.length );
        _dst.enc_ndr_long( 0 );
        _dst.enc_ndr_long( b.length );
        _dst.writeOctetArray( b, 0, b.length );
    }
    /**
     * Returns the buffer's referent; the characters follow later through dec_string_buffer.
     */
    static int dec_string_header( NdrBuffer _src, rpc.unicode_string s ) {
        // Reads only the 8-byte fixed part. The caller keeps the returned referent and passes it
        // to dec_string_buffer once every fixed field of the enclosing structure has been read.
        s.length = (short)_src.dec_ndr_short();
        s.maximum_length = (short)_src.dec_ndr_short();
        return _src.dec_ndr_long();
    }
    static void dec_string_buffer( NdrBuffer _src, int _bufferp, rpc.unicode_string s )
                throws NdrException {
        // A zero referent leaves s.buffer untouched.
        if( _bufferp != 0 ) {
            _src = _src.deferred;
            // The offset read next is discarded. The array is sized by the maximum count and
            // filled with the actual count of characters.
            int _buffers = _src.dec_ndr_long();
            _src.dec_ndr_long();
            int _bufferl = _src.dec_ndr_long();
            // Counts outside 0 to 0xFFFF are rejected before any array is allocated.
            if( _buffers < 0 || _buffers > 0xFFFF ) throw new NdrException( NdrException.INVALID_CONFORMANCE );
            s.buffer = new short[_buffers];
            for( int _i = 0; _i < _bufferl; _i++ ) {
                s.buffer[_i] = (short)_src.dec_ndr_short();
            }
        }
    }

    /**
     * NETLOGON_AUTHENTICATOR: an 8-byte credential and a 32-bit timestamp.
     */
    public static class NetrAuthenticator extends NdrObject {

        /**
         * Always 8 bytes on the wire; encode sends the first 8 bytes of this array.
         */
        public byte[] cred;
        public int timestamp;

        public void encode( NdrBuffer _dst ) throws NdrException {
            _dst.align( 4 );
            _dst.writeOctetArray( cred, 0, 8 );
            _dst.enc_ndr_long( timestamp );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            // An existing cred array is filled in place, so a caller that supplied its own array
            // sees the result there.
            if( cred == null ) {
                cred = new byte[8];
            }
            _src.readOctetArray( cred, 0, 8 );
            timestamp = _src.dec_ndr_long();
        }
    }

    /**
     * Operation 4 sends the client's 8-byte challenge and reads the server's 8-byte challenge into
     * server_challenge.
     */
    public static class NetrServerReqChallenge extends DcerpcMessage {

        public int getOpnum() { return 4; }

        public int retval;
        public String primary_name;
        public String computer_name;
        public byte[] client_challenge;
        public byte[] server_challenge;

        public NetrServerReqChallenge( String primary_name,
                    String computer_name,
                    byte[] client_challenge,
                    byte[] server_challenge ) {
            this.primary_name = primary_name;
            this.computer_name = computer_name;
            this.client_challenge = client_challenge;
            this.server_challenge = server_challenge;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            // primary_name is a unique pointer: a referent comes first, and the string follows
            // only when it is not null. computer_name has no referent and is written directly.
            _dst.enc_ndr_referent( primary_name, 1 );
            if( primary_name != null ) {
                _dst.enc_ndr_string( primary_name );
            }
            _dst.enc_ndr_string( computer_name );
            // Only the first 8 bytes of client_challenge are sent.
            _dst.writeOctetArray( client_challenge, 0, 8 );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // The server challenge is copied into the caller's array, which must already hold at
            // least 8 bytes. The status code is read after it.
            _src.readOctetArray( server_challenge, 0, 8 );
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * Operation 15 sends the account, the channel type, the computer name, the 8-byte client
     * credential and the negotiate flags. It reads back the server credential and the server's
     * negotiate flags.
     */
    public static class NetrServerAuthenticate2 extends DcerpcMessage {

        public int getOpnum() { return 15; }

        public int retval;
        public String primary_name;
        public String account_name;
        public short secure_channel_type;
        public String computer_name;
        public byte[] client_credential;
        public byte[] server_credential;
        public int negotiate_flags;

        public NetrServerAuthenticate2( String primary_name,
                    String account_name,
                    short secure_channel_type,
                    String computer_name,
                    byte[] client_credential,
                    byte[] server_credential,
                    int negotiate_flags ) {
            this.primary_name = primary_name;
            this.account_name = account_name;
            this.secure_channel_type = secure_channel_type;
            this.computer_name = computer_name;
            this.client_credential = client_credential;
            this.server_credential = server_credential;
            this.negotiate_flags = negotiate_flags;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            // primary_name is a unique pointer, while account_name and computer_name are written
            // without referents.
            _dst.enc_ndr_referent( primary_name, 1 );
            if( primary_name != null ) {
                _dst.enc_ndr_string( primary_name );
            }
            _dst.enc_ndr_string( account_name );
            // the enum travels as 16 bits
            _dst.enc_ndr_short( secure_channel_type );
            _dst.enc_ndr_string( computer_name );
            _dst.writeOctetArray( client_credential, 0, 8 );
            _dst.enc_ndr_long( negotiate_flags );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            _src.readOctetArray( server_credential, 0, 8 );
            // negotiate_flags is overwritten with the server's value, so after the call it no
            // longer holds the requested flags.
            negotiate_flags = _src.dec_ndr_long();
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * NETLOGON_NETWORK_INFO: the logon identity (domain, parameter control, reserved, user,
     * workstation), the 8-byte challenge and the NT and LM responses.
     */
    public static class NetrNetworkInfo extends NdrObject {

        public rpc.unicode_string logon_domain_name;
        public int parameter_control;
        public rpc.unicode_string user_name;
        public rpc.unicode_string workstation;
        public byte[] lm_challenge;
        public byte[] nt_response;
        public byte[] lm_response;

        public void encode( NdrBuffer _dst ) throws NdrException {
            // Every fixed field comes first, in wire order. The deferred buffers then follow in
            // the same order as their headers, and reordering either list would misplace the data.
            _dst.align( 4 );
            enc_string_header( _dst, logon_domain_name );
            _dst.enc_ndr_long( parameter_control );
            // Reserved is 8 bytes, written as two zero longs.
            _dst.enc_ndr_long( 0 ); // Reserved
            _dst.enc_ndr_long( 0 );
            enc_string_header( _dst, user_name );
            enc_string_header( _dst, workstation );
            // The challenge is a fixed 8-byte array written in place, with no header or deferred
            // part.
            _dst.writeOctetArray( lm_challenge, 0, 8 );
            // nt_response and lm_response must not be null, since both enc_bytes_header and
            // enc_bytes_buffer read their lengths.
            enc_bytes_header( _dst, nt_response );
            enc_bytes_header( _dst, lm_response );

            // Deferred parts are written in header order; a string with a null buffer adds nothing
            // here.
            enc_string_buffer( _dst, logon_domain_name );
            enc_string_buffer( _dst, user_name );
            enc_string_buffer( _dst, workstation );
            enc_bytes_buffer( _dst, nt_response );
            enc_bytes_buffer( _dst, lm_response );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            throw new NdrException( "NetrNetworkInfo is only encoded" );
        }
    }

    public static class NetrUserSessionKey {

        /**
         * Filled by NetrSamInfo2.decode with the 16-byte session key.
         */
        public byte[] key;
    }

    public static class NetrSidAndAttributes extends NdrObject {

        public rpc.sid_t sid;
        public int attributes;

        public void encode( NdrBuffer _dst ) throws NdrException {
            throw new NdrException( "NetrSidAndAttributes is only decoded" );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            // The fixed part is the SID pointer and the attributes, 8 bytes in all. The SID itself
            // is read from the deferred stream only when the pointer is non-zero; otherwise sid
            // stays null.
            _src.align( 4 );
            int _sidp = _src.dec_ndr_long();
            attributes = _src.dec_ndr_long();

            if( _sidp != 0 ) {
                sid = new rpc.sid_t();
                _src = _src.deferred;
                sid.decode( _src );
            }
        }
    }

    /**
     * NETLOGON_VALIDATION_SAM_INFO2. The fields Netlogon does not use are read and dropped;
     * domain is LogonDomainName, logon_domain is LogonDomainId and acct_flags is ExpansionRoom[2].
     */
    public static class NetrSamInfo2 extends NdrObject {

        public rpc.unicode_string account_name;
        public rpc.unicode_string full_name;
        public rpc.unicode_string home_directory;
        public rpc.unicode_string home_drive;
        public int rid;
        public samr.SamrRidWithAttributeArray groups;
        public NetrUserSessionKey key;
        public rpc.unicode_string domain;
        public rpc.sid_t logon_domain;
        public int acct_flags;
        public int sid_count;
        public NetrSidAndAttributes[] extra_sids;

        public void encode( NdrBuffer _dst ) throws NdrException {
            throw new NdrException( "NetrSamInfo2 is only decoded" );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            _src.advance( 48 ); // six OLD_LARGE_INTEGER times
            // logon_script, profile_path and logon_server are decoded into locals only so that
            // their headers and buffers are consumed; their values are dropped.
            account_name = new rpc.unicode_string();
            full_name = new rpc.unicode_string();
            rpc.unicode_string logon_script = new rpc.unicode_string();
            rpc.unicode_string profile_path = new rpc.unicode_string();
            home_directory = new rpc.unicode_string();
            home_drive = new rpc.unicode_string();
            // Each header is 8 bytes. The returned referents are held until the deferred section
            // below.
            int _account_namep = dec_string_header( _src, account_name );
            int _full_namep = dec_string_header( _src, full_name );
            int _logon_scriptp = dec_string_header( _src, logon_script );
            int _profile_pathp = dec_string_header( _src, profile_path );
            int _home_directoryp = dec_string_header( _src, home_directory );
            int _home_drivep = dec_string_header( _src, home_drive );
            _src.dec_ndr_short(); // LogonCount
            _src.dec_ndr_short(); // BadPasswordCount
            rid = _src.dec_ndr_long();
            _src.dec_ndr_long(); // PrimaryGroupId
            groups = new samr.SamrRidWithAttributeArray();
            // groups.count comes from the fixed part, while the rids array below is sized by its
            // own conformance count.
            groups.count = _src.dec_ndr_long();
            int _groupsp = _src.dec_ndr_long();
            _src.dec_ndr_long(); // UserFlags
            key = new NetrUserSessionKey();
            // The session key sits in place as 16 raw bytes.
            key.key = new byte[16];
            _src.readOctetArray( key.key, 0, 16 );
            rpc.unicode_string logon_server = new rpc.unicode_string();
            domain = new rpc.unicode_string();
            int _logon_serverp = dec_string_header( _src, logon_server );
            int _domainp = dec_string_header( _src, domain );
            // Only the pointer to LogonDomainId is read here; the SID itself follows in the
            // deferred section.
            int _logon_domainp = _src.dec_ndr_long();
            int[] expansion_room = new int[10];
            for( int _i = 0; _i < 10; _i++ ) {
                expansion_room[_i] = _src.dec_ndr_long();
            }
            // All ten longs are read to keep the position in step; only index 2 is kept.
            acct_flags = expansion_room[2];
            sid_count = _src.dec_ndr_long();
            int _extra_sidsp = _src.dec_ndr_long();

            // Deferred data must be read in the order its pointers appeared above: the six
            // strings, groups, logon_server, domain, logon_domain, then extra_sids. Reading out of
            // order would take bytes from the wrong field.
            dec_string_buffer( _src, _account_namep, account_name );
            dec_string_buffer( _src, _full_namep, full_name );
            dec_string_buffer( _src, _logon_scriptp, logon_script );
            dec_string_buffer( _src, _profile_pathp, profile_path );
            dec_string_buffer( _src, _home_directoryp, home_directory );
            dec_string_buffer( _src, _home_drivep, home_drive );
            if( _groupsp != 0 ) {
                _src = _src.deferred;
                int _ridss = _src.dec_ndr_long();
                // The conformance count sizes the rids array, and counts outside 0 to 0xFFFF are
                // rejected.
                if( _ridss < 0 || _ridss > 0xFFFF ) throw new NdrException( NdrException.INVALID_CONFORMANCE );
                groups.rids = new samr.SamrRidWithAttribute[_ridss];
                for( int _i = 0; _i < _ridss; _i++ ) {
                    groups.rids[_i] = new samr.SamrRidWithAttribute();
                    groups.rids[_i].decode( _src );
                }
            }
            dec_string_buffer( _src, _logon_serverp, logon_server );
            dec_string_buffer( _src, _domainp, domain );
            // logon_domain stays null when the pointer is zero.
            if( _logon_domainp != 0 ) {
                logon_domain = new rpc.sid_t();
                _src = _src.deferred;
                logon_domain.decode( _src );
            }
            if( _extra_sidsp != 0 ) {
                _src = _src.deferred;
                int _extra_sidss = _src.dec_ndr_long();
                int _extra_sidsi = _src.index;
                // _extra_sidsi marks the first element. Each element's fixed part is 8 bytes, so
                // advancing 8 per element moves past the array to where the SIDs begin; three
                // extra SIDs skip 24 bytes.
                _src.advance( 8 * _extra_sidss );

                if( _extra_sidss < 0 || _extra_sidss > 0xFFFF ) throw new NdrException( NdrException.INVALID_CONFORMANCE );
                extra_sids = new NetrSidAndAttributes[_extra_sidss];
                // the array comes first, then each element's SID
                _src = _src.derive( _extra_sidsi );
                // The derived buffer rereads the elements from their start, while each element's
                // SID is read from the deferred stream, which now sits after the array.
                for( int _i = 0; _i < _extra_sidss; _i++ ) {
                    extra_sids[_i] = new NetrSidAndAttributes();
                    extra_sids[_i].decode( _src );
                }
            }
        }
    }

    /**
     * The logon level is NetlogonNetworkInformation with logon as its arm; the validation arm
     * is read as NETLOGON_VALIDATION_SAM_INFO2 into validation when the server returns one.
     */
    public static class NetrLogonSamLogon extends DcerpcMessage {

        public int getOpnum() { return 2; }

        public int retval;
        public String logon_server;
        public String computer_name;
        public NetrAuthenticator authenticator;
        public NetrAuthenticator return_authenticator;
        public short logon_level;
        public NetrNetworkInfo logon;
        public short validation_level;
        public NetrSamInfo2 validation;
        public byte authoritative;

        public NetrLogonSamLogon( String logon_server,
                    String computer_name,
                    NetrAuthenticator authenticator,
                    NetrAuthenticator return_authenticator,
                    short logon_level,
                    NetrNetworkInfo logon,
                    short validation_level,
                    NetrSamInfo2 validation,
                    byte authoritative ) {
            this.logon_server = logon_server;
            this.computer_name = computer_name;
            this.authenticator = authenticator;
            this.return_authenticator = return_authenticator;
            this.logon_level = logon_level;
            this.logon = logon;
            this.validation_level = validation_level;
            this.validation = validation;
            this.authoritative = authoritative;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            // logon_server, computer_name and both authenticators are unique pointers: each gets a
            // referent and is written only when it is not null.
            _dst.enc_ndr_referent( logon_server, 1 );
            if( logon_server != null ) {
                _dst.enc_ndr_string( logon_server );
            }
            _dst.enc_ndr_referent( computer_name, 1 );
            if( computer_name != null ) {
                _dst.enc_ndr_string( computer_name );
            }
            _dst.enc_ndr_referent( authenticator, 1 );
            if( authenticator != null ) {
                authenticator.encode( _dst );
            }
            _dst.enc_ndr_referent( return_authenticator, 1 );
            if( return_authenticator != null ) {
                return_authenticator.encode( _dst );
            }
            _dst.enc_ndr_short( logon_level );
            // the union repeats its discriminant before the arm's pointer
            _dst.enc_ndr_short( logon_level );
            // The fixed part of logon is written here. NetrNetworkInfo.encode sends its strings
            // and responses to the deferred stream.
            _dst.enc_ndr_referent( logon, 1 );
            if( logon != null ) {
                logon.encode( _dst );
            }
            // Only the requested validation level is sent; the validation structure travels in the
            // reply alone.
            _dst.enc_ndr_short( validation_level );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // A non-zero pointer is followed by the authenticator in place. It is decoded into the
            // existing object, or into a new one when none was given.
            int _return_authenticatorp = _src.dec_ndr_long();
            if( _return_authenticatorp != 0 ) {
                if( return_authenticator == null ) {
                    return_authenticator = new NetrAuthenticator();
                }
                return_authenticator.decode( _src );
            }
            _src.dec_ndr_short(); // union discriminant
            // The discriminant is not checked. A non-zero pointer is always decoded as
            // NetrSamInfo2, and a zero pointer leaves validation as it was.
            int _validationp = _src.dec_ndr_long();
            if( _validationp != 0 ) {
                if( validation == null ) {
                    validation = new NetrSamInfo2();
                }
                validation.decode( _src );
            }
            // authoritative is a single byte on the wire, read with dec_ndr_small before the
            // 4-byte status.
            authoritative = (byte)_src.dec_ndr_small();
            retval = _src.dec_ndr_long();
        }
    }

    /**
     * DS_DOMAIN_TRUSTSW.
     */
    public static class NetrDomainTrust extends NdrObject {

        public String netbios_domain_name;
        public String dns_domain_name;
        public int flags;
        public int parent_index;
        public int trust_type;
        public int trust_attributes;
        public rpc.sid_t domain_sid;
        public rpc.uuid_t domain_guid;

        public void encode( NdrBuffer _dst ) throws NdrException {
            throw new NdrException( "NetrDomainTrust is only decoded" );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            // The fixed part is 44 bytes: two string pointers, four longs, the SID pointer and the
            // 16-byte GUID. NetrTrustedDomainArray depends on that size when it skips the array.
            _src.align( 4 );
            int _netbios_domain_namep = _src.dec_ndr_long();
            int _dns_domain_namep = _src.dec_ndr_long();
            flags = _src.dec_ndr_long();
            parent_index = _src.dec_ndr_long();
            trust_type = _src.dec_ndr_long();
            trust_attributes = _src.dec_ndr_long();
            int _domain_sidp = _src.dec_ndr_long();
            domain_guid = new rpc.uuid_t();
            domain_guid.decode( _src );

            // Deferred data follows pointer order: the NetBIOS name, then the DNS name, then the
            // SID. A zero pointer leaves that field null.
            if( _netbios_domain_namep != 0 ) {
                _src = _src.deferred;
                netbios_domain_name = _src.dec_ndr_string();
            }
            if( _dns_domain_namep != 0 ) {
                _src = _src.deferred;
                dns_domain_name = _src.dec_ndr_string();
            }
            if( _domain_sidp != 0 ) {
                domain_sid = new rpc.sid_t();
                _src = _src.deferred;
                domain_sid.decode( _src );
            }
        }
    }

    /**
     * NETLOGON_TRUSTED_DOMAIN_ARRAY.
     */
    public static class NetrTrustedDomainArray extends NdrObject {

        public int domain_count;
        public NetrDomainTrust[] domains;

        public void encode( NdrBuffer _dst ) throws NdrException {
            throw new NdrException( "NetrTrustedDomainArray is only decoded" );
        }
        public void decode( NdrBuffer _src ) throws NdrException {
            _src.align( 4 );
            // domain_count is kept as sent; the array below is sized by its own conformance count.
            domain_count = _src.dec_ndr_long();
            int _domainsp = _src.dec_ndr_long();

            if( _domainsp != 0 ) {
                _src = _src.deferred;
                int _domainss = _src.dec_ndr_long();
                int _domainsi = _src.index;
                // Skipping 44 bytes per element puts the deferred position after the array, where
                // the strings and SIDs begin. For two domains that skips 88 bytes before derive
                // returns to the first element.
                _src.advance( 44 * _domainss );

                if( _domainss < 0 || _domainss > 0xFFFF ) throw new NdrException( NdrException.INVALID_CONFORMANCE );
                domains = new NetrDomainTrust[_domainss];
                _src = _src.derive( _domainsi );
                for( int _i = 0; _i < _domainss; _i++ ) {
                    domains[_i] = new NetrDomainTrust();
                    domains[_i].decode( _src );
                }
            }
        }
    }

    public static class DsrEnumerateDomainTrusts extends DcerpcMessage {

        public int getOpnum() { return 40; }

        public int retval;
        public String server_name;
        // not "flags", which DcerpcMessage uses for the header
        public int trust_flags;
        public NetrTrustedDomainArray domains;

        public DsrEnumerateDomainTrusts( String server_name,
                    int trust_flags,
                    NetrTrustedDomainArray domains ) {
            this.server_name = server_name;
            this.trust_flags = trust_flags;
            this.domains = domains;
        }

        public void encode_in( NdrBuffer _dst ) throws NdrException {
            // server_name is a unique pointer; trust_flags follows as a 32-bit value.
            _dst.enc_ndr_referent( server_name, 1 );
            if( server_name != null ) {
                _dst.enc_ndr_string( server_name );
            }
            _dst.enc_ndr_long( trust_flags );
        }
        public void decode_out( NdrBuffer _src ) throws NdrException {
            // domains must not be null, since it is decoded in place; the status follows the
            // array.
            domains.decode( _src );
            retval = _src.dec_ndr_long();
        }
    }
}

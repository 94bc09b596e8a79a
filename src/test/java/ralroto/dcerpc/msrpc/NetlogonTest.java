/*
 * Checks the hand-written NDR encoding and decoding of three Netlogon calls against byte images
 * worked out by hand. hex() and words() build expected buffers from hex text or little-endian
 * 32-bit words, and str() and sid() turn decoded structures into strings. Requests are compared
 * after encode_in, with pointer referents either patched in from the object's identity hash or
 * zeroed, because their values vary. Replies are fed to decode_out as word lists, and the fields
 * it fills are asserted.
 */
package ralroto.dcerpc.msrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import jcifs.dcerpc.UnicodeString;
import jcifs.dcerpc.rpc;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.util.Encdec;

import ralroto.util.SID;
import ralroto.util.UUID;

/**
 * Expected bytes are worked out by hand from MS-NRPC and the NDR rules.
 */
public class NetlogonTest {

    static byte[] hex( String s ) {
        // Spaces only aid reading and are stripped, so each remaining pair of characters becomes
        // one byte, e.g. "0102" gives {1, 2}; with an odd count the last character is dropped.
        s = s.replace( " ", "" );
        byte[] b = new byte[s.length() / 2];
        for( int i = 0; i < b.length; i++ ) {
            b[i] = (byte)Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return b;
    }

    static NdrBuffer words( int... w ) {
        byte[] b = new byte[w.length * 4];
        for( int i = 0; i < w.length; i++ ) {
            // Each word is written little-endian, e.g. 0x430044 gives bytes 44 00 43 00.
            Encdec.enc_uint32le( w[i], b, i * 4 );
        }
        // The buffer starts at index 0 with the words in place, so decode_out reads them from the
        // start.
        return new NdrBuffer( b, 0 );
    }

    static String str( rpc.unicode_string s ) {
        return new UnicodeString( s, false ).toString();
    }

    static String sid( rpc.sid_t s ) {
        return new SID( s, 0, null, null, false ).toString();
    }

    @Test
    public void authenticate2() throws Exception {
        MsrpcNetrServerAuthenticate2 m = new MsrpcNetrServerAuthenticate2( "DC", "H$", "WS",
                    hex( "0102030405060708" ), 0x600FFFFF );
        NdrBuffer b = new NdrBuffer( new byte[128], 0 );
        m.encode_in( b );
        byte[] exp = hex( "00000000" // unique pointer referent
                    + "03000000 00000000 03000000 4400 4300 0000 0000"
                    + "03000000 00000000 03000000 4800 2400 0000"
                    + "0200" // WorkstationSecureChannel in 16 bits
                    + "03000000 00000000 03000000 5700 5300 0000"
                    + "0102030405060708 0000" // unaligned credential, pad before the flags
                    + "FFFF0F60" );
        // The first referent is expected to be primary_name's identity hash code, so it is written
        // into the expected bytes here rather than in the hex text.
        Encdec.enc_uint32le( System.identityHashCode( m.primary_name ), exp, 0 );
        // Only the bytes up to the encoder's length are compared, so the rest of the 128-byte
        // buffer is ignored.
        assertArrayEquals( exp, Arrays.copyOf( b.getBuffer(), b.getLength() ));

        // Two words give the eight credential bytes little-endian (0x44332211 yields 11 22 33 44),
        // then come the flags and the status.
        m.decode_out( words( 0x44332211, 0x88776655, 0x600FFFFF, 0xC0000022 ));
        assertArrayEquals( hex( "1122334455667788" ), m.server_credential );
        assertEquals( 0xC0000022, m.retval );
    }

    @Test
    public void samLogonRequest() throws Exception {
        MsrpcNetrLogonSamLogon m = new MsrpcNetrLogonSamLogon( "DC", "WS",
                    new NetrAuthenticatorX( hex( "0102030405060708" ), 7 ), "D", "ab",
                    hex( "1122334455667788" ), hex( "010203" ), new byte[0], 3, null );
        NdrBuffer b = new NdrBuffer( new byte[256], 0 );
        m.encode_in( b );
        byte[] out = Arrays.copyOf( b.getBuffer(), b.getLength() );
        // unique pointer referents
        for( int off : new int[] { 0, 24, 48, 64, 84, 92, 112, 120, 136, 144 } ) {
            assertTrue( Encdec.dec_uint32le( out, off ) != 0 );
            Encdec.enc_uint32le( 0, out, off );
        }
        NdrBuffer exp = words(
                    0, 3, 0, 3, 0x430044, 0, // "DC" and padding
                    0, 3, 0, 3, 0x530057, 0,
                    0, 0x04030201, 0x08070605, 7, // authenticator
                    0, 0, 0, 0, // return authenticator
                    0x20002, 0, // NetlogonNetworkInformation, union discriminant, pointer
                    0x20002, 0, 0x820, 0, 0, 0x40004, 0, 0x40004, 0, // domain .. workstation
                    0x44332211, 0x88776655, 0x30003, 0, 0, 0, // challenge, NT and LM responses
                    1, 0, 1, 0x44, // deferred: "D" and padding
                    2, 0, 2, 0x620061,
                    2, 0, 2, 0x530057,
                    3, 0, 3, 0x030201,
                    0, 0, 0,
                    3 ); // validation level
        // 57 words are 228 bytes, but the encoded output ends two bytes into the last word, so
        // only 226 are compared and the lengths must match.
        assertArrayEquals( Arrays.copyOf( exp.getBuffer(), 226 ), out );
    }

    @Test
    public void samLogonValidation() throws Exception {
        // The caller owns the structure that decode_out fills; it goes to the constructor as the
        // last argument.
        netlogon.NetrSamInfo2 info = new netlogon.NetrSamInfo2();
        MsrpcNetrLogonSamLogon m = new MsrpcNetrLogonSamLogon( "DC", "WS",
                    new NetrAuthenticatorX( new byte[8], 0 ), "D", "ab",
                    new byte[8], new byte[24], new byte[24], 3, info );
        // Referents such as 0x20004 only need to be non-zero; the deferred strings, arrays and
        // SIDs follow the top-level part in pointer order.
        m.decode_out( words(
                    0x20000, 0x44332211, 0x88776655, 7, // return authenticator
                    3, 0x20004, // union discriminant, ValidationSam2
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // six times
                    0x40004, 0x20008, // EffectiveName "ab"
                    0, 0, 0, 0, 0, 0, 0, 0, // FullName .. HomeDirectory null
                    0x40004, 0x2000c, // HomeDirectoryDrive "H:"
                    0, 1000, 513, 1, 0x20010, 0, // counts, UserId, PrimaryGroupId, GroupIds, UserFlags
                    0x04030201, 0x08070605, 0x0c0b0a09, 0x100f0e0d, // UserSessionKey
                    0, 0, 0x20002, 0x20014, 0x20018, // LogonServer, LogonDomainName "D", LogonDomainId
                    0, 0, 0x210, 0, 0, 0, 0, 0, 0, 0, // ExpansionRoom
                    1, 0x2001c, // ExtraSids
                    2, 0, 2, 0x620061, // deferred: "ab"
                    2, 0, 2, 0x3a0048, // "H:"
                    1, 513, 7, // GroupIds
                    1, 0, 1, 0x44, // "D" and padding
                    4, 0x401, 0x05000000, 21, 1, 2, 3,
                    1, 0x20020, 7, // ExtraSids array, then its SIDs
                    2, 0x201, 0x05000000, 32, 544,
                    1, 0 )); // Authoritative, status
        assertArrayEquals( hex( "1122334455667788" ), m.return_authenticator.cred );
        assertEquals( 0, m.retval );
        assertEquals( "ab", str( info.account_name ));
        // A null referent leaves the string's buffer null, not empty.
        assertNull( info.full_name.buffer );
        assertEquals( "H:", str( info.home_drive ));
        assertEquals( 1000, info.rid );
        assertEquals( 513, info.groups.rids[0].rid );
        // The four key words make byte i equal i + 1, so the last byte is 16.
        assertEquals( 16, info.key.key[15] );
        assertEquals( "D", str( info.domain ));
        // The leading 4 is the sub-authority count, 0x401 gives revision 1 and count 4, the next
        // word holds identifier authority 5, then 21, 1, 2, 3 follow.
        assertEquals( "S-1-5-21-1-2-3", sid( info.logon_domain ));
        // acct_flags is taken from the third word of the block labelled ExpansionRoom.
        assertEquals( 0x210, info.acct_flags );
        assertEquals( "S-1-5-32-544", sid( info.extra_sids[0].sid ));
    }

    @Test
    public void domainTrusts() throws Exception {
        // Only decode_out is used, so the server name and flags given here are never encoded.
        MsrpcNetrDsEnumerateDomainTrusts m = new MsrpcNetrDsEnumerateDomainTrusts( "DC", 3 );
        // A count of 1, the array referent and its conformant count 1, then one trust record whose
        // names and SID follow as deferred data.
        m.decode_out( words(
                    1, 0x20000, 1,
                    0x20004, 0x20008, 0x1d, 0, 2, 0, 0x2000c, // names, flags, parent, type, attributes, SID
                    0x11223344, 0x77885566, 0xccbbaa99, 0x00ffeedd, // GUID
                    4, 0, 4, 0x4f0044, 0x4d, // "DOM"
                    4, 0, 4, 0x2e0064, 0x78, // "d.x"
                    2, 0x201, 0x05000000, 21, 9,
                    0 ));
        netlogon.NetrDomainTrust d = m.domains.domains[0];
        assertEquals( 1, m.domains.domain_count );
        // Each name is a conformant varying wide string of four units with its terminator, e.g.
        // 0x4f0044 holds 'D' and 'O'.
        assertEquals( "DOM", d.netbios_domain_name );
        assertEquals( "d.x", d.dns_domain_name );
        assertEquals( 0x1d, d.flags );
        assertEquals( 2, d.trust_type );
        assertEquals( "S-1-5-21-9", sid( d.domain_sid ));
        // The GUID's first word and two halves are read little-endian while its last eight bytes
        // keep their order, e.g. 0x77885566 gives 5566 and 7788.
        assertEquals( "11223344-5566-7788-99aa-bbccddeeff00",
                    new UUID( d.domain_guid ).toString().toLowerCase() );
    }
}

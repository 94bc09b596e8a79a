/*
 * Checks the secure channel security provider by wrapping hand-built PDUs and comparing the result
 * with a verifier rebuilt from JDK primitives. provider() supplies the session key and the two
 * NetBIOS names, pdu() builds a buffer with a common header and a counting body, and hmac() and
 * rc4() undo the encryption. The bind test looks only at the appended trailer and the header
 * length fields. The request test decrypts the sequence number first, because the body key is
 * derived from it, and then recomputes the checksum over the confounder and body.
 */
package ralroto.dcerpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import jcifs.dcerpc.ndr.NdrBuffer;

/**
 * The verifier is checked with the JDK's HMAC-MD5, MD5 and RC4 as MS-NRPC 3.3.4.2.1 describes.
 */
public class SecureChannelDcerpcSecurityProviderTest {

    /**
     * The same sixteen bytes are the provider's session key and the HMAC and XOR input in the
     * request test, so both sides must agree.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();

    static SecureChannelDcerpcSecurityProvider provider() {
        HashMap p = new HashMap();
        p.put( "sessionKey", KEY );
        p.put( "domain.netbios.name", "DOM" );
        p.put( "localhost.netbios.name", "HOST" );
        return new SecureChannelDcerpcSecurityProvider( p );
    }

    /**
     * A PDU of len bytes: the common header with ptype, then bytes 1, 2, 3...
     */
    static NdrBuffer pdu( int ptype, int len ) {
        // 256 bytes leaves room past len for what wrap appends; the request case grows from 34 to
        // 76 bytes.
        byte[] b = new byte[256];
        b[0] = 5;
        b[2] = (byte)ptype;
        b[3] = 3;
        b[4] = 0x10;
        // Each body byte equals its own offset (b[20] is 20), so any shift or misplacement of the
        // body breaks the comparisons.
        for( int i = 16; i < len; i++ ) b[i] = (byte)i;
        NdrBuffer nb = new NdrBuffer( b, 0 );
        // The length marks where wrap starts appending; bytes beyond it are still zero.
        nb.setLength( len );
        return nb;
    }

    static byte[] hmac( byte[] key, byte[] data ) throws Exception {
        Mac m = Mac.getInstance( "HmacMD5" );
        m.init( new SecretKeySpec( key, "HmacMD5" ));
        return m.doFinal( data );
    }

    static byte[] rc4( byte[] key, byte[] b, int off, int len ) throws Exception {
        Cipher c = Cipher.getInstance( "RC4" );
        // RC4 is symmetric, so decrypt mode applies the same keystream XOR, and each call starts a
        // fresh keystream from the key.
        c.init( Cipher.DECRYPT_MODE, new SecretKeySpec( key, "RC4" ));
        return c.doFinal( b, off, len );
    }

    @Test
    public void bind() throws Exception {
        NdrBuffer nb = pdu( 11, 30 );
        provider().wrap( nb );
        // 2 bytes of padding, type 0x44, level 6, pad length 2, context 1, then the names
        byte[] trailer = "D\6\2\0\1\0\0\0\0\0\0\0\3\0\0\0DOM\0HOST\0".getBytes( "ISO-8859-1" );
        // The 30-byte PDU is padded to 32 before the 25-byte trailer, which therefore ends at 57.
        assertArrayEquals( trailer, Arrays.copyOfRange( nb.getBuffer(), 32, 57 ));
        assertEquals( 57, nb.getLength() );
        // Bytes 8-11 are the little-endian fragment length 57 and auth length 17, the 25 trailer
        // bytes minus the 8-byte auth header.
        assertArrayEquals( new byte[] { 57, 0, 17, 0 }, Arrays.copyOfRange( nb.getBuffer(), 8, 12 ));
    }

    @Test
    public void request() throws Exception {
        NdrBuffer nb = pdu( 0, 34 );
        // Taken before wrap, which encrypts the body in place; 34 bytes pad to 36, so these 12
        // bytes from 24 end with two padding zeros.
        byte[] body = Arrays.copyOfRange( nb.getBuffer(), 24, 36 ); // with 2 bytes of padding
        provider().wrap( nb );
        byte[] b = nb.getBuffer();
        assertEquals( 76, nb.getLength() );
        // Fragment length 76 and auth length 32: 40 bytes after the padded body, minus the 8-byte
        // auth header, leave a 32-byte verifier.
        assertArrayEquals( new byte[] { 76, 0, 32, 0 }, Arrays.copyOfRange( b, 8, 12 ));
        // The auth header has the same layout as in bind; bytes 44-51 are the signature, compared
        // as given.
        assertArrayEquals( new byte[] { 0x44, 6, 2, 0, 1, 0, 0, 0,
                    0x77, 0, 0x7A, 0, (byte)0xFF, (byte)0xFF, 0, 0 },
                    Arrays.copyOfRange( b, 36, 52 ));
        byte[] checksum = Arrays.copyOfRange( b, 60, 68 );

        // The sequence key is HMAC-MD5 over the checksum, keyed by an HMAC-MD5 of four zero bytes
        // under the session key, so the checksum must be read before anything is decrypted.
        byte[] seq = rc4( hmac( hmac( KEY, new byte[4] ), checksum ), b, 52, 8 );
        // A fresh provider starts at sequence zero, with the high bit of byte 4 set.
        assertArrayEquals( new byte[] { 0, 0, 0, 0, (byte)0x80, 0, 0, 0 }, seq );
        byte[] xorKey = new byte[16];
        // Each session key byte is XORed with 0xF0, e.g. '0' (0x30) becomes 0xC0.
        for( int i = 0; i < 16; i++ ) xorKey[i] = (byte)( KEY[i] ^ 0xF0 );
        byte[] encKey = hmac( hmac( xorKey, new byte[4] ), seq );
        byte[] confounder = rc4( encKey, b, 68, 8 );
        // Compared with the plaintext captured before wrap, padding included.
        assertArrayEquals( body, rc4( encKey, b, 24, 12 ));

        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( new byte[4] );
        md5.update( b, 44, 8 );
        md5.update( confounder );
        md5.update( body );
        // The checksum is HMAC-MD5 under the session key of MD5 over four zero bytes, the
        // signature, the confounder and the padded body, cut to 8 bytes.
        assertArrayEquals( checksum, Arrays.copyOf( hmac( KEY, md5.digest() ), 8 ));
    }
}

package ralroto.ntlm;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import jcifs.util.Encdec;

/**
 * Checks against the JDK's own MD5, HMAC-MD5 and DES (MS-NRPC 3.1.4.3.1 and 3.1.4.4.1).
 */
public class NetlogonCredentialTest {

    static final byte[] KEY = new byte[16];
    static {
        for( int i = 0; i < 16; i++ ) KEY[i] = (byte)( 0x91 + 13 * i );
    }

    /**
     * DES with the 56 bits of key[off..off+6] spread over 8 bytes, 7 bits each.
     */
    static byte[] des( byte[] key, int off, byte[] in ) throws Exception {
        long v = 0;
        for( int i = 0; i < 7; i++ ) v = v << 8 | ( key[off + i] & 0xFF );
        byte[] k = new byte[8];
        for( int i = 0; i < 8; i++ ) k[i] = (byte)(( v >>> ( 49 - 7 * i )) << 1 );
        Cipher c = Cipher.getInstance( "DES/ECB/NoPadding" );
        c.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( k, "DES" ));
        return c.doFinal( in );
    }

    @Test
    public void sessionKey() throws Exception {
        byte[] cc = "clientch".getBytes(), sc = "serverch".getBytes();
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( new byte[4] );
        md5.update( cc );
        md5.update( sc );
        Mac hmac = Mac.getInstance( "HmacMD5" );
        hmac.init( new SecretKeySpec( KEY, "HmacMD5" ));
        assertArrayEquals( hmac.doFinal( md5.digest() ),
                    Netlogon.computeSessionKey( KEY, cc, sc ));
    }

    /**
     * The chaining of validate0 is reached only with a domain controller, so it is checked here
     * through the same steps: 0xFFFFFFF0 plus 0x20 wraps to 0x00000010 and leaves bytes 4-7 alone.
     */
    @Test
    public void credentialAndChaining() throws Exception {
        byte[] in = { (byte)0xF0, (byte)0xFF, (byte)0xFF, (byte)0xFF, 5, 6, 7, 8 };
        Encdec.enc_uint32le( Encdec.dec_uint32le( in, 0 ) + 0x20, in, 0 );
        byte[] exp = des( KEY, 7, des( KEY, 0, new byte[] { 0x10, 0, 0, 0, 5, 6, 7, 8 } ));
        assertArrayEquals( exp, Netlogon.computeNetlogonCredential( in, KEY ));
    }
}

/*
 * Signs and seals DCERPC PDUs in place by adding or checking an authentication trailer after the
 * message body. wrap builds the trailer for outgoing packets of type 11 and 0, and unwrap checks
 * and removes it from incoming packets of type 2. Both draw keys from the map's "sessionKey" entry
 * and share one sequence counter, so each call advances state that the next call relies on. The
 * helpers derive per-message keys with HMACT64 and run RC4 over buffers in place.
 */
package ralroto.dcerpc;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jcifs.dcerpc.DcerpcException;
import jcifs.dcerpc.DcerpcSecurityProvider;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.util.Encdec;
import jcifs.util.HMACT64;

import ralroto.io.ByteBuffer;
import ralroto.util.LogStream;

/**
    This class is used to wrap and unwrap DCERPC messages for secure channel.
*/
public class SecureChannelDcerpcSecurityProvider extends HashMap implements DcerpcSecurityProvider {

public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    static LogStream log = LogStream.getInstance();
    static final SecureRandom RANDOM = new SecureRandom();
/**
 * Fed into every checksum and written as the first 8 bytes of a type 0 trailer.
 */
static final byte[] SIGNATURE = new byte[] { (byte)0x77, (byte)0x00, (byte)0x7A, (byte)0x00,
                                             (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00 };
/**
 * Four zero bytes that prefix the MD5 input and serve as the first HMAC input in both key
 * derivations.
 */
static final byte[] ZEROS = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

    /**
     * Advanced after each type 0 wrap and each type 2 unwrap. A request wrapped with 0 leaves it
     * at 1, so the response unwrapped next is checked against 1.
     */
    int _sequenceNumber = 0;

    public SecureChannelDcerpcSecurityProvider( Map properties ) {
        super( properties );
    }

    /**
     * A key that is present but mapped to null returns null rather than throwing.
     */
    public Object getProperty( String name ) throws DcerpcException {
        if( containsKey( name ))
            return get( name );
        throw new DcerpcException( "Property not set or constructed: " + name  );
    }

    /**
     * MD5 runs over zeros, the signature, the confounder and the data. Its digest is then HMACed
     * with the session key, and the first 8 bytes are kept.
     */
    byte[] computeChecksum( byte[] sessionKey, byte[] confounder, byte[] data, int off, int len )
            throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        md5.update( ZEROS, 0, 4 );
        md5.update( SIGNATURE, 0, 8 );
        md5.update( confounder, 0, 8 );
        md5.update( data, off, len );
        HMACT64 hmac = new HMACT64( sessionKey );
        hmac.update( md5.digest() );
        byte[] checksum = new byte[ 8 ];
        System.arraycopy( hmac.digest(), 0, checksum, 0, 8 );
        return checksum;
    }

    /**
     * The key is the HMAC of the session key over zeros, HMACed again over the 8-byte checksum.
     * Only the first 8 bytes of sequenceNumber change.
     */
    void sequenceNumberCrypt( byte[] sessionKey, int opmode, byte[] checksum, byte[] sequenceNumber )
            throws GeneralSecurityException {
        HMACT64 hmac = new HMACT64( sessionKey );
        hmac.update( ZEROS );
        hmac = new HMACT64( hmac.digest() );
        hmac.update( checksum, 0, 8 );
        byte[] sequenceKey = hmac.digest();
        crypt( opmode, sequenceKey, sequenceNumber, 0, 8 );
    }

    /**
     * The session key is XORed bytewise with 0xf0, then derived through zeros and the plaintext
     * sequence number.
     */
    byte[] getEncryptionKey( byte[] sessionKey, byte[] sequenceNumber ) {
        byte[] xorKey = new byte[ 16 ];
        for( int ki = 0; ki < sessionKey.length; ki++ )
            xorKey[ki] = (byte)( sessionKey[ki] ^ 0xf0 );
        HMACT64 hmac = new HMACT64( xorKey );
        hmac.update( ZEROS );
        hmac = new HMACT64( hmac.digest() );
        hmac.update( sequenceNumber, 0, 8 );
        return hmac.digest();
    }

    /**
     * Each call builds a fresh RC4 instance, so every call starts its keystream from the
     * beginning.
     */
    void crypt( int opmode, byte[] encryptionKey, byte[] data, int off, int len )
            throws GeneralSecurityException {
        Cipher rc4 = Cipher.getInstance( "RC4" );
        rc4.init( opmode, new SecretKeySpec( encryptionKey, "RC4" ));
        rc4.update( data, off, len, data, off );
    }

    /**
     * Reads the packet type at offset 2 and pads the body to 4 bytes. It then writes an 8-byte
     * auth header plus a type-specific payload and patches the fragment and auth lengths at offset
     * 8.
     */
    public void wrap( NdrBuffer outgoing ) throws DcerpcException {
        try {
            outgoing.setIndex( 2 );
            int ptype = outgoing.dec_ndr_small();
            // Moves to the end so the padding is added after the body.
            outgoing.setIndex( outgoing.getLength() );

            /* Pad the message data to a 4 byte boundary before the auth trailer.
             */
            int auth_pad_length = outgoing.align( 4, (byte)0x00 );

            // The trailer is written into the same backing array, starting right after the padded
            // body.
            ByteBuffer vdbb = new ByteBuffer( outgoing.getBuffer(), outgoing.getLength(), 0 );
            vdbb.setStart();

            vdbb.encodeUint8( 0x44 ); // auth_type
            vdbb.encodeUint8( 6 );
            vdbb.encodeUint8( auth_pad_length ); // auth_pad_length
            vdbb.encodeUint8( 0 );
            vdbb.encodeUint32le( 1 );

            // Type 11 carries two words and the null-terminated domain and host names, with no
            // signature.
            if( ptype == 11 ) {
                vdbb.encodeUint32le( 0 ); // Uint32 unknown
                vdbb.encodeUint32le( 3 ); // Uint32 flags

                String netbiosDomain = (String)getProperty( "domain.netbios.name" );
                String netbiosName = (String)getProperty( "localhost.netbios.name" );

                vdbb.encodeBytes( netbiosDomain.getBytes(), 0, netbiosDomain.length() );
                vdbb.encodeUint8( 0 ); // terminating byte
                vdbb.encodeBytes( netbiosName.getBytes(), 0, netbiosName.length() );
                vdbb.encodeUint8( 0 ); // terminating byte
            } else if( ptype == 0 ) {
                byte[] sessionKey = (byte[])getProperty( "sessionKey" );
                byte[] sequenceNumber = new byte[ 8 ];
                byte[] confounder = new byte[ 8 ];

RANDOM.nextBytes( confounder );

                // The checksum covers the plaintext from offset 24 to the end, padding included,
                // and is taken before encryption.
                byte[] checksum = computeChecksum( 
                    sessionKey, confounder, 
                    outgoing.getBuffer(), 
                    24, outgoing.getLength() - 24 );


                // The counter goes big-endian in bytes 0-3, and 0x80 little-endian in bytes 4-7.
                Encdec.enc_uint32be( _sequenceNumber, sequenceNumber, 0 );
                Encdec.enc_uint32le( 0x80, sequenceNumber, 4 );

                byte[] encryptionKey = getEncryptionKey( sessionKey, sequenceNumber );
                // The confounder and the body are encrypted by separate calls, so each starts at
                // the head of the keystream.
                crypt( Cipher.ENCRYPT_MODE, encryptionKey, confounder, 0, 8 );
                crypt( Cipher.ENCRYPT_MODE, encryptionKey, outgoing.getBuffer(), 24, outgoing.getLength() - 24 );

                // Encrypted under a key drawn from the checksum, so the receiver needs the
                // checksum to recover it.
                sequenceNumberCrypt( sessionKey, Cipher.ENCRYPT_MODE, checksum, sequenceNumber );

                vdbb.encodeBytes( SIGNATURE, 0, 8 );
                vdbb.encodeBytes( sequenceNumber, 0, 8 );
                vdbb.encodeBytes( checksum, 0, 8 );
                vdbb.encodeBytes( confounder, 0, 8 );

_sequenceNumber++;
            }

            // For type 0 the payload is 32 bytes, so auth_length is 32. A padded body of 100 bytes
            // gives a frag_length of 100 + 8 + 32 = 140.
            int auth_length = vdbb.getLength() - 8;
            int frag_length = outgoing.getLength() + 8 + auth_length;
            outgoing.setIndex( 8 );
            outgoing.enc_ndr_short( frag_length );
            outgoing.enc_ndr_short( auth_length );
            outgoing.setIndex( outgoing.getLength() );
            // Extends the buffer length over the trailer that vdbb wrote directly.
            outgoing.advance( 8 + auth_length );
        } catch( Exception e ) {
            throw new DcerpcException( "DCERPC Secure Channel wrap failure", e );
        }
    }

    /**
     * Type 2 trailers are checked and decrypted. For every type the trailer is then cut off, and
     * the header is patched to match.
     */
    public void unwrap( NdrBuffer incoming ) throws DcerpcException {
        try {
            incoming.setIndex( 2 );
            int ptype = incoming.dec_ndr_small();

            incoming.setIndex( 8 );
            int frag_length = incoming.dec_ndr_short();
            int auth_length = incoming.dec_ndr_short();

            // Now the length of the body and its padding, without the trailer.
            frag_length -= 8 + auth_length;

            if( ptype == 12 ) { // ACK can ignore
            } else if( ptype == 2 ) {
                byte[] sessionKey = (byte[])getProperty( "sessionKey" );
                ByteBuffer vebb = new ByteBuffer( incoming.getBuffer(), frag_length, 8 + auth_length );
                vebb.setStart();

                byte[] sequenceNumber = new byte[ 8 ];
                byte[] checksum = new byte[ 8 ];
                byte[] confounder = new byte[ 8 ];
                // Skips the 8-byte auth header and the 8-byte signature.
                vebb.setIndex( 16 );
                vebb.decodeBytes( sequenceNumber, 0, 8 );
                vebb.decodeBytes( checksum, 0, 8 );
                vebb.decodeBytes( confounder, 0, 8 );

                byte[] sequenceNumberExpected = new byte[ 8 ];
                Encdec.enc_uint32be( _sequenceNumber, sequenceNumberExpected, 0 );
                Encdec.enc_uint32le( 0, sequenceNumberExpected, 4 );

                // The expected plaintext counter is encrypted and compared with the received
                // ciphertext.
                sequenceNumberCrypt( sessionKey, Cipher.ENCRYPT_MODE, checksum, sequenceNumberExpected );

                if( !Arrays.equals( sequenceNumber, sequenceNumberExpected )) {
                    throw new DcerpcException( "SEC_E_MESSAGE_ALTERED: SequenceNumber failure" );
                }

                // Decrypted in place to get the plaintext sequence number, which the encryption
                // key depends on.
                sequenceNumberCrypt( sessionKey, Cipher.DECRYPT_MODE, checksum, sequenceNumber );

                byte[] encryptionKey = getEncryptionKey( sessionKey, sequenceNumber );
                crypt( Cipher.DECRYPT_MODE, encryptionKey, confounder, 0, 8 );
                crypt( Cipher.DECRYPT_MODE, encryptionKey, incoming.getBuffer(), 24, frag_length - 24 );

                // Recomputed over the decrypted body, mirroring wrap, which checksums before it
                // encrypts.
                byte[] checksumExpected = computeChecksum( 
                    sessionKey, confounder, 
                    incoming.getBuffer(), 
                    24, frag_length - 24 );

                if( !Arrays.equals( checksum, checksumExpected )) {
                    throw new DcerpcException( "SEC_E_MESSAGE_ALTERED: Checksum failure" );
                }

_sequenceNumber++;
            }

            // Callers see a header with auth length 0 and a buffer cut at frag_length.
            incoming.setIndex( 8 );
            incoming.enc_ndr_short( frag_length );
            incoming.enc_ndr_short( 0 );

            incoming.setLength( frag_length );
        } catch( DcerpcException de ) {
            throw de;
        } catch( Exception e ) {
            throw new DcerpcException( "DCERPC Secure Channel unwrap failure", e );
        }
    }
}

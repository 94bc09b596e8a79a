package ralroto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.util.Base64;

import ralroto.util.LogStream;

/**
 This class is used internally to decrypt and retrieve the
 Ralroto license.key file.
*/

public final class License {

/**
 * Initialization vector for the AES/CBC decrypt below. It must be 16 bytes, one AES block.
 */
private static final byte[] ZEROS = new byte[] {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

static LogStream log = null;

/**
 * Fields filled by load. expiration is in milliseconds since the epoch, and 0 means no expiry.
 * After expiry both limits read 25.
 */
public String serialNumber = null;
public int userLimit = 0;
public int groupLimit = 0;
public long expiration = 0L;
public String description = null;

/**
    Construct a License object from an InputStream. The caller can pass
    the Ralroto jar image as an InputStream, in which case the ralroto/license.key
    entry is read from it, or can pass null which will load ralroto/license.key
    as a ClassLoader resource. The supplied InputStream is closed.
 */
public License( InputStream in ) throws Exception {
    // load logs through the static log, so log must be set before load runs.
    log = LogStream.getInstance();
    load( in );
}

/**
    Used to decrypt the encrypted portions of a license.key file
 */
private final byte[] decrypt( byte[] src ) throws Exception {
    byte[] _key = new byte[] {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };
    Cipher c = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
    _key[0] |= (byte)4;
    IvParameterSpec iv = new IvParameterSpec( ZEROS );
    _key[8] |= (byte)0x90;
    // Both OR steps on _key must stay ahead of this line, because SecretKeySpec takes the key
    // bytes as they are when it is built.
    c.init( Cipher.DECRYPT_MODE, 
        new SecretKeySpec( _key, "AES" ),
        iv );
    // Decrypts the whole Base64-decoded tail in one call. A wrong key or damaged data normally
    // fails the PKCS5 padding check and throws here.
    return c.doFinal( src, 0, src.length );
}

/**
    Keep reading until end of stream is detected
 */
private final byte[] readFully( InputStream in, int maxSize ) throws Exception {
    // Returns the bytes up to end of stream. The stream must end before maxSize bytes: the loop
    // leaves once buf is full without seeing -1. With maxSize 1024, even a file of exactly 1024
    // bytes is rejected.
    byte[] buf = new byte[maxSize];
    for( int bi = 0; buf.length != bi; ) {
        // read may return fewer bytes than asked, hence the loop. A return of -1 marks end of
        // stream.
        int n = in.read( buf, bi, buf.length - bi );
        if( n == -1 ) {
            byte[] ret = new byte[ bi ];
            System.arraycopy( buf, 0, ret, 0, bi );
            return ret;
        }
        bi += n;
    }
    throw new Exception( "Invalid license.key size" );
}

/**
    Returns the current java.security.CodeSource location
 */
private final String getCodeSource() {
    // Location of the jar or directory this class was loaded from. The "file:" prefix is dropped
    // to give a path, so "file:/opt/lib/ralroto.jar" becomes "/opt/lib/ralroto.jar". Other URL forms
    // are returned unchanged.
    String ret = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
    if( ret.startsWith( "file:" ))
        ret = ret.substring( 5 );
    return ret;
}

/**
 * license.key holds ten cleartext fields, each ended by '|', then the Base64 of the encrypted
 * text, ended by '\n'. The key is accepted only if the decrypted text begins with the same bytes
 * as the cleartext fields.
 */
private final void load( InputStream in ) throws Exception {
    byte[] buf = null;

    try {
        if( in == null ) {
            /* Attempt to load ralroto/license.key as a Resource file
             */
            for( int retry = 0; ; retry++ ) {
                // Try 0 uses the loader of this class, and try 1 the loader of the current thread
                // object's class. A third pass throws. Every failure moves on to the next try.
                Class klass;
                if( retry == 0 ) {
                    klass = getClass();
                } else if( retry == 1 ) {
                    klass = Thread.currentThread().getClass();
                } else {
                    throw new Exception( "Failed to retrieve ralroto/license.key resource" );
                }
                if( klass == null ) {
                   if( log.level >= 3 ) 
                        log.println( retry + ": Failed to determine Class" );
                    continue;
                }
                ClassLoader cl = klass.getClassLoader();
                // getClassLoader returns null for classes of the bootstrap loader, so the system
                // loader is tried instead.
                if( cl == null ) {
                    cl = ClassLoader.getSystemClassLoader();
                    if( log.level >= 3 ) 
                        log.println( retry + ": Failed to determine ClassLoader"
                                + ", trying System ClassLoader ..." );
                }
                if( cl == null ) {
                    if( log.level >= 3 ) 
                        log.println( retry + ": Failed to determine ClassLoader" );
                    continue;
                }
                URL url = cl.getResource( "ralroto/license.key" );
                if( url == null ) {
                    if( log.level >= 3 ) 
                        log.println( retry + ": Failed to get Resource: ralroto/license.key" );
                    continue;
                }
                in = url.openStream();
                if( in == null ) {
                    if( log.level >= 3 ) 
                        log.println( retry + ": Failed to open Resource stream" );
                    continue;
                }
                if( log.level >= 3 ) 
                    log.println( retry + ": Successfully opened Resource stream: ralroto/license.key" );
                break;
            }
        } else {
            /* If an InputStream is supplied we assume it to be the ralroto.jar image.
             */
            if( log.level >= 3 ) 
                log.println( "Loading JAR from stream" );
            // Treats the stream as a jar image and scans entries until ralroto/license.key. Running
            // out of entries throws.
            ZipInputStream zi = new ZipInputStream( in );
            for(;;) {
                ZipEntry ze = zi.getNextEntry();
                if( ze == null ) {
                    throw new Exception( "Failed to read ralroto/license.key from JAR stream" );
                }
                if( "ralroto/license.key".equals( ze.getName() )) {
                    if( log.level >= 3 ) 
                        log.println( ze );
                    in = zi;
                    // Reads through zi return only this entry's bytes, and closing zi in the
                    // finally also closes the supplied stream. If an exception comes earlier, in
                    // still names the supplied stream, so it is closed either way.
                    break;
                }
            }
        }
        // The key file must be under 1024 bytes; see readFully.
        buf = readFully( in, 1024 );
    } finally {
        if( in != null )
            in.close();
    }

    /* Now decrypt
     */
    int ee = 0; /* encrypted end */
    int es = 0; /* encrypted start */
    int bi;
    int fi = 0; /* field index */

    // Only the first ten '|' count. es ends up just past the tenth, and ee at the last '\n' in the
    // file, so the encrypted text is the span between them.
    for( bi = 0; bi < buf.length; bi++ ) {
        if(( fi < 10 ) && ( buf[bi] == '|' )) {
            fi++;
            es = bi + 1;
        } else if( buf[bi] == '\n' ) {
            ee = bi;
        }
    }

    // Logged before the format is checked, so a malformed file still shows its cleartext prefix
    // here.
    if( log.level >= 2 ) {
        log.println( "Ralroto license.key: " + new String( buf, 0, es ));
        String codesource = getCodeSource();
        log.println( "Ralroto code-source: " + codesource);
    }

    // Rejects files with fewer than ten delimiters or with no newline after the tenth.
    if(( fi != 10 ) || ( ee <= es )) {
        throw new Exception( "Invalid license.key" );
    }

    /* Attempt to decrypt
     */
    String b64 = new String( buf, es, ee - es );
    byte[] tmp = Base64.decode( b64 );
    tmp = decrypt( tmp );

    /* Paranoid verify unencrypted part
     */
    for( bi = 0; bi < es; bi++ ) {
        // Every cleartext byte, delimiters included, must equal the byte at the same offset of the
        // decrypted text.
        if( buf[bi] != tmp[bi] ) {
            throw new Exception( "Failed to decrypt ralroto/license.key" );
        }
    }

    /* Now that we know that the decrypted data represents the cleartext,
       retrieve cleartext values from buf.
     */
    int bs = 0; /* begin delimiter */
    // Second pass over the verified cleartext. Field 0 is the serial number, 1 the user limit, 2
    // the group limit, 3 the expiration and 4 the description. Fields 5 to 9 are only checked.
    fi = bi = 0;
    while( fi < 10 ) {
        if( buf[bi] == '|' ) {
            String s = new String( buf, bs, bi - bs );
            switch( fi ) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if( buf[fi] != tmp[fi] ) {
                        throw new Exception( "Failed to decrypt ralroto/license.key" );
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // Fields 1 to 3 must be decimal ints, or NumberFormatException ends the load.
                    // Field 3 is in seconds, and the cast to long before multiplying keeps the
                    // product from overflowing. For example, 3,000,000 s gives 3,000,000,000 ms,
                    // which is above Integer.MAX_VALUE.
                    int i = Integer.parseInt( s );
                    if( fi == 1 )
                        userLimit = i;
                    else if( fi == 2 ) {
                        if( buf[16+fi] != tmp[18] ) {
                            throw new Exception( "Failed to decrypt ralroto/license.key" );
                        }
                        groupLimit = i;
                    } else if( fi == 3 )
                        expiration = (long)i * 1000L;
                    break;
                case 0:
                    if( buf[fi] != tmp[fi] ) {
                        throw new Exception( "Failed to decrypt ralroto/license.key" );
                    }
                // Case 0 falls through on purpose, so the serial number also gets the buf[12]
                // check and shares the assignment with the description.
                case 4: /* fall through */
                    if( fi == 0 )
                        serialNumber = s;
                    else if( fi == 4 )
                        description = s;
                    if( buf[12] != tmp[12] ) {
                        throw new Exception( "Failed to decrypt ralroto/license.key" );
                    }
                    break;
            }
            // bs moves past the delimiter so the next field starts after it.
            bs = bi + 1;
            fi++;
        }
        bi++;
    }

    // An expiration of 0 means the license never expires.
    if( expiration > 0L ) {
        if( System.currentTimeMillis() > expiration ) {
            /* License has expired; fall back to the default limits.
             */
            userLimit = 25;
            groupLimit = 25;
        }
    }

    if( log.level >= 3 ) {
        log.println( "Ralroto license.key decrypted successfully:\r\n" + toString() );
    }
}

public String toString() {
    // An expiration of 0 prints as "0" rather than as a date.
    String exp = expiration == 0L ? "0" : (new Date( expiration )).toString();
    return "serialNumber: [" + serialNumber + "]\r\n" +
           "   userLimit: [" + userLimit + "]\r\n" +
           "  groupLimit: [" + groupLimit + "]\r\n" +
           "  expiration: [" + exp + "]\r\n" +
           " description: [" + description + "]";
}

private void overwrite( String dstpath, String srcpath ) throws Exception {
    if( log.level >= 2 )
        log.println( "Deleting " + dstpath + " and overwriting with " + srcpath );

    // Opening fos truncates dstpath at once, before srcpath is opened. The file is rewritten in
    // place, not replaced by rename.
    FileOutputStream fos = new FileOutputStream( dstpath );
    FileInputStream  fis = new FileInputStream( srcpath );

    try {
        byte[] buf = new byte[4096];
        int n;
        while(( n = fis.read( buf, 0, buf.length )) > -1 ) {
            fos.write( buf, 0, n );
        }
    } finally {
        fis.close();
        fos.close();
    }
}

/**
    Update the jar file at <code>jarpath</code> with the license.key resource
    at <code>keypath</code>. A copy of the jar with the new license.key is first
    written to a temporary file and loaded to verify it, then the jar file is
    overwritten with it. The temporary file is always deleted.
 */
private License update( String jarpath, String keypath ) throws Exception {
    License ret = null;
    if( log.level >= 3 ) 
        log.println( "jarpath[" + jarpath + "] keypath[" + keypath + "]");
    // The new jar is built in this temp file and loaded from it before the real jar is touched. A
    // key that fails to load therefore leaves jarpath unchanged.
    File tmp = File.createTempFile( "ralroto_", null );
    String tmppath = tmp.getAbsolutePath();

    try {
        ZipOutputStream zo = new ZipOutputStream( new FileOutputStream( tmp ));
        ZipInputStream zi = new ZipInputStream( new FileInputStream( jarpath ));
        FileInputStream li = new FileInputStream( keypath );

        byte[] buf = new byte[ 4096 ];
        int n;
        for(;;) {
            ZipEntry ze = zi.getNextEntry();
            if( ze == null )
                break;
            if( log.level >= 3 ) 
                log.println( ze );
            String name = ze.getName();
     
            // If the jar has no ralroto/license.key entry, keypath is never read and the copy lacks
            // the key. Loading the copy then throws before the jar is overwritten.
            if( "ralroto/license.key".equals( name )) {
                int tot = 0;
                // A fresh entry carries no size or CRC from the old key, whose content differs
                // from the new one.
                zo.putNextEntry( new ZipEntry( name ));
                while(( n = li.read( buf, 0, buf.length )) > -1 ) {
                    zo.write( buf, 0, n );
                    tot += n;
                }
                if( log.level >= 2 ) 
                    log.println( "ralroto/license.key resource updated: " + tot + " bytes" );
            } else {
                // Other entries keep their metadata and are copied byte for byte.
                zo.putNextEntry( ze );
                while(( n = zi.read( buf, 0, buf.length )) > -1 ) {
                    zo.write( buf, 0, n );
                }
            }
            zi.closeEntry();
            zo.closeEntry();
        }

        // The zip must be closed, which writes its central directory, before it is read back.
        li.close();
        zi.close();
        zo.close();

        // Reads the copy back through the jar-stream path of load. The constructor closes this
        // stream.
        ret = new License( new FileInputStream( tmppath ));

        overwrite( jarpath, tmppath );
    } finally {
        try {
            tmp = new File( tmppath );
            // Runs on success and failure alike, so the temp file never outlives the call.
            tmp.delete();
        } catch( Exception e ) {
            throw e;
        }
    }

    return ret;
}

/**
    <blockquote><pre>
    Usage: java -cp ralroto.jar ralroto.License [-h] [-u &lt;keypath&gt;]
    </pre></blockquote>
 */
public static void main( String[] args ) throws Exception {
    String keypath = null;
    int ai = 0;

    // Unknown arguments are skipped. "-u" takes the next argument as the key path.
    while( ai < args.length ) {
        if( args[ai].equals( "-h" )) {
            System.err.println( "Usage: java -cp ralroto.jar ralroto.License [-h] [-u <keypath>]" );
            System.exit( 1 );
        } else if( args[ai].equals( "-u" )) {
            ai++;
            keypath = args[ai++];
        } else {
            ai++;
        }
    }

    // LOG_LEVEL defaults to 1. A non-numeric value throws.
    String logLevel = System.getenv("LOG_LEVEL"); if( logLevel == null ) logLevel = "1";
    LogStream.setLevel( Integer.parseInt( logLevel ));

    // The key already on the class path must load, or the program stops here before any update.
    License lic = new License( null );

    if( keypath != null ) {
        // The jar to update is the one this class was loaded from.
        String jarpath = lic.getCodeSource();

        System.err.print( "To update the jar file " + jarpath +
            " with the license key " + keypath + " enter 'Y': " );
        // Only an uppercase 'Y' as the first byte confirms. Anything else, "y" included, declines.
        int ch = System.in.read();
        if( ch == (int)'Y' ) {
            lic = lic.update( jarpath, keypath );
            System.err.println( "The license key was updated successfully" );
        } else {
            System.err.println( "The license key was not updated" );
        }
    }

    if( lic.expiration > 0L ) {
        if( System.currentTimeMillis() > lic.expiration ) {
            System.err.println( "WARNING: This Ralroto license appears to have expired. User and group limits are in effect." );
        }
    }

    System.out.println( lic.toString() );
}
}

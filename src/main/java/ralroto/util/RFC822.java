package ralroto.util;

import java.io.IOException;

/**
 * This class parses RFC822 headers into a size two array containing a key at
 * index zero and the value at index one.
 */
public class RFC822 {
	/** Even if declared public, classes or interfaces that are not documented are not supported and may change at any time without notice. */
	public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";


/**
 * Parse a line of input producing a two element <code>byte</code> array
 * containing an ASCII only representation of the header key (interpreted as
 * octets) at index 0 and the ASCII only representation of the header value
 * (interpreted as octets) at index 1. Leading and trailing blanks are removed.
 * @param header header, must not contain control characters
 * @exception IOException malformed header
 */
public static byte[][] parseHeader( String header ) throws IOException {
	byte[] ascii = header.getBytes("US-ASCII");
	byte[][] entry = new byte[2][];
	int e1 = 0, st, e, state = 10;
	char ch;

	/* states 10-12 scan the key, states 20-22 scan the value */
	for( st = e = 0; state > 0 && e <= ascii.length; e++ ) {
		// The loop runs one step past the end, where a 0 sentinel completes the value; in any
		// other state it fails the control check, so a missing colon or empty value throws.
		if( e == ascii.length ) {
			ch = 0;
		} else {
			ch = (char) ascii[e];
		}
		switch( state ) {
			case 10:
				// A colon before any key character would give an empty key.
				if( ch == ':' ) {
					throw new IOException( "Invalid RFC822 header key" );
				}
			// Leading blanks are skipped; the first other character falls through to mark where
			// the key or value starts.
			case 20:
				if( ch == ' ' || ch == '\t' ) {
					break;
				} else if( ch < ' ' ) {
					throw new IOException( "Invalid RFC822 header" );
				}
				state++; /* 11 or 21 */
			case 11:
			case 21:
				st = e;
				// e1 stays one past the last non-blank character, so " Name : a b " yields "Name"
				// and "a b".
				e1 = e + 1;
				state++; /* 12 or 22 */
				break;
			case 12:
			case 22:
				// Only the first colon splits, so later colons stay in the value.
				if( state == 12 && ch == ':' ) {
					entry[0] = new byte[e1 - st];
					System.arraycopy( ascii, st, entry[0], 0, e1 - st );
					state = 20;
				} else if( state == 22 && ch == 0 ) {
					entry[1] = new byte[e1 - st];
					System.arraycopy( ascii, st, entry[1], 0, e1 - st );
					state = 0;
				} else {
					if( ch == ' ' || ch == '\t' ) {
						break;
					} else if( ch < ' ' ) {
						throw new IOException( "Invalid RFC822 header" );
					}
					e1 = e + 1;
				}
				break;
			default:
				throw new IOException( "Invalid RFC822 parse state: " + state );
		}
	}
	return entry;
}


}

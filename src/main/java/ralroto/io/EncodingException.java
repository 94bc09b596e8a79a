/*
 * Checked exception for buffer and codec failures, keeping a message and cause.
 */
package ralroto.io;

public class EncodingException extends Exception {

    public EncodingException( String message, Throwable cause ) {
        super( message, cause );
    }
}

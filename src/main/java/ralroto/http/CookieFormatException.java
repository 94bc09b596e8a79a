package ralroto.http;

import java.io.IOException;

/**
 * Thrown when a cookie header cannot be parsed.
 */

class CookieFormatException extends IOException
{
    /**
     * As an IOException it propagates through the CookieList methods that declare IOException.
     */
    CookieFormatException( String message ) {
        super( message );
    }
}

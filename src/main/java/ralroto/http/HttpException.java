package ralroto.http;

import java.io.IOException;

/**
 * Signals that an HTTP exception has occurred.
 *
 * @see     java.io.IOException
 */

class HttpException extends IOException
{
    int code;

    /**
     * Constructs an <code>HttpException</code> with the
     * specified status code and detail message.
     *
     * @param   code      the HTTP status code.
     * @param   message   the detail message.
     */
    HttpException( int code, String message ) {
        // The message starts with the status code, e.g. 404 and "Not Found" give "404 Not Found".
        super( code + " " + message );
        this.code = code;
    }

    HttpException( int code, String message, Throwable cause ) {
        super( code + " " + message );
        this.code = code;
        // The cause is attached after construction; initCause may be called only once on this
        // exception.
        this.initCause( cause );
    }

    int getCode() {
        return code;
    }
}

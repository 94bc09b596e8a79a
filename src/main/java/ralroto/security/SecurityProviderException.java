package ralroto.security;

/**
 * Codes: 0 general failure, 1 account not found or not an authority, 2 invalid credentials, 3
 * Netlogon authenticator check failed.
 */
public class SecurityProviderException extends Exception {

    int code;

    public SecurityProviderException( int code, String message ) {
        super( message );
        this.code = code;
    }

    public SecurityProviderException( int code, String message, Throwable cause ) {
        super( message, cause );
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Splits an account name into a domain and a username once, in the constructor, and the getters
 * return those parts. A backslash is looked for before an '@', and a name with neither keeps a
 * null domain.
 */
package ralroto.security;

/**
 * An account name in one of the forms "DOMAIN\\user", "user@domain.example" or "user".
 */
public class SecurityPrincipal {

    String name;
    String domain = null;
    String username;

    public SecurityPrincipal( String name ) {
        this.name = name;
        // The first backslash wins, so "A\b@c" gives domain "A" and username "b@c".
        int i = name.indexOf( '\\' );
        if( i >= 0 ) {
            domain = name.substring( 0, i );
            username = name.substring( i + 1 );
        } else if(( i = name.lastIndexOf( '@' )) >= 0 ) {
            username = name.substring( 0, i );
            domain = name.substring( i + 1 );
        } else {
            username = name;
        }
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}

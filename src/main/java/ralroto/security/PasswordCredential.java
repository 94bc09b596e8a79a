/*
 * Pairs a security principal with a password char array; the constructor stores both as given and
 * the getters return those same references.
 */
package ralroto.security;

public class PasswordCredential {

    SecurityPrincipal securityPrincipal;
    char[] password;

    public PasswordCredential( SecurityPrincipal securityPrincipal, char[] password ) {
        this.securityPrincipal = securityPrincipal;
        this.password = password;
    }

    public SecurityPrincipal getSecurityPrincipal() {
        return securityPrincipal;
    }

    public char[] getPassword() {
        return password;
    }
}

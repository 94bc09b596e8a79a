/*
 * Drives the WordPress security provider against a live database: providers are built from one
 * property map, authenticated with password credentials, and checked for identity, account
 * attributes, failure codes and state transfer. Every provider made through provider() or add() is
 * recorded in a list that the @After method disposes, so tests need no cleanup of their own.
 * failsWith() expects authentication to throw and compares the exception code: the tests expect 1
 * for unknown users or foreign domains, 2 for a wrong password and 0 for a refused canonical form.
 */
package ralroto.examples;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProviderException;

/**
 * Runs against the MariaDB database set up from stubs/wordpress.sql and
 * src/test/resources/wordpress-users.sql (alice / secret, bob / p\u00e4ssword).
 */
public class WordPressSecurityProviderTest {

    /**
     * Raw list of each provider a test created, disposed after the test in creation order.
     */
    List providers = new ArrayList();

    @After
    public void dispose() throws Exception {
        for( Iterator i = providers.iterator(); i.hasNext(); ) ((WordPressSecurityProvider)i.next()).dispose();
    }

    WordPressSecurityProvider provider( String canonicalForm ) {
        HashMap m = new HashMap();
        m.put( "bindstr", "jdbc:mariadb://localhost:3306/wordpress" );
        m.put( "service.acctname", "wordpress" );
        m.put( "service.password", "wordpress" );
        m.put( "domain.dns.name", "corp.example.test" );
        m.put( "domain.netbios.name", "CORP" );
        // With no entry the provider keeps its default canonical form; forms are given as number
        // strings.
        if( canonicalForm != null ) m.put( "account.canonicalForm", canonicalForm );
        return add( new WordPressSecurityProvider( m ));
    }

    WordPressSecurityProvider add( WordPressSecurityProvider p ) {
        providers.add( p );
        return p;
    }

    static void login( WordPressSecurityProvider p, String name, String password ) throws SecurityProviderException {
        p.authenticate( new PasswordCredential( new SecurityPrincipal( name ), password.toCharArray() ));
    }

    static void failsWith( int code, WordPressSecurityProvider p, String name, String password ) {
        try {
            login( p, name, password );
            // Reached only when login succeeds, so a missing exception becomes a failure naming
            // the user.
            fail( "authenticated " + name );
        } catch( SecurityProviderException se ) {
            // The exception message is the assertion text, so a wrong code shows the provider's
            // reason.
            assertEquals( se.getMessage(), code, se.getCode() );
        }
    }

    @Test
    public void logsInWithRightPasswordOnly() throws Exception {
        WordPressSecurityProvider p = provider( null );
        login( p, "alice@Corp.Example.Test", "secret" );
        // With no canonical form set, the identity is the name as typed, case kept.
        assertEquals( "alice@Corp.Example.Test", p.getIdentity() );
        Account a = p.getAccount( null, null );
        assertEquals( "alice", a.get( "user_login" ));
        assertEquals( "alice@example.test", a.get( "user_email" ));
        assertEquals( "Alice Admin", a.get( "display_name" ));
        assertEquals( "a:1:{s:13:\"administrator\";b:1;}", a.get( "wp_capabilities" ));
        // The stored password hash must not reach the account.
        assertFalse( a.containsKey( "user_pass" ));

        // The non-ASCII password must match as well.
        login( provider( null ), "bob", "p\u00e4ssword" );

        WordPressSecurityProvider q = provider( null );
        // Passwords are case-sensitive: "Secret" fails with code 2, and the failed attempt leaves
        // account null.
        failsWith( 2, q, "alice", "Secret" );
        assertNull( q.account );
    }

    @Test
    public void refusesOtherDomainsAndUnknownUsers() throws Exception {
        WordPressSecurityProvider p = provider( null );
        // A foreign domain prefix and an unknown name both give code 1.
        failsWith( 1, p, "OTHER\\alice", "secret" );
        failsWith( 1, p, "nobody", "secret" );
    }

    @Test
    public void canonicalizesIdentity() throws Exception {
        // The index is the canonical form: form 1 refuses the login with code 0, and the others
        // turn corp\alice into the listed identity.
        String[] expected = { "corp\\alice", null, "alice", "CORP\\alice", "alice@corp.example.test" };
        for( int form = 0; form < expected.length; form++ ) {
            WordPressSecurityProvider p = provider( "" + form );
            if( expected[form] == null ) {
                try {
                    login( p, "corp\\alice", "secret" );
                    fail( "form " + form );
                } catch( SecurityProviderException se ) {
                    assertEquals( 0, se.getCode() );
                }
            } else {
                login( p, "corp\\alice", "secret" );
                assertEquals( expected[form], p.getIdentity() );
            }
        }
    }

    @Test
    public void importsExportedStateWithoutServicePassword() throws Exception {
        WordPressSecurityProvider p = provider( "3" );
        login( p, "alice", "secret" );
        // The state is taken after login, so it carries the identity and the account.
        Object state = p.exportState();

        // Only the service password is given, so the connection string, names and account name
        // must come from the imported state.
        HashMap m = new HashMap();
        m.put( "service.password", "wordpress" );
        WordPressSecurityProvider q = add( new WordPressSecurityProvider( m ));
        q.importState( state );
        assertEquals( "CORP\\alice", q.getIdentity() );
        // The imported account equals the original and keeps its type.
        assertEquals( p.getAccount( null, null ), q.getAccount( null, null ));
        assertTrue( q.getAccount( null, null ) instanceof WordPressAccount );
        assertEquals( "jdbc:mariadb://localhost:3306/wordpress", q.getProperty( "bindstr" ));
        assertEquals( "CORP", q.getProperty( "domain.netbios.name" ));
        // reloading the account needs the connection made from the imported and kept properties
        assertEquals( "alice@example.test",
                q.getAccount( null, new String[] { "user_email" } ).get( "user_email" ));

        // From an empty map, the imported state supplies the account name but not the password.
        WordPressSecurityProvider r = add( new WordPressSecurityProvider( new HashMap() ));
        r.importState( state );
        assertEquals( "wordpress", r.getProperty( "service.acctname" ));
        assertFalse( r.containsKey( "service.password" ));
    }
}

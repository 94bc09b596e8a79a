/*
 * A command-line driver that picks a job from the first argument and the argument count. The
 * wordpress job authenticates with a password, exports the provider's state into a second provider
 * and prints what that one reports. The ntlm job lists domain controllers and authenticates an
 * NTLM response computed locally from the password and a random challenge. The http job fetches a
 * URL through the library's handler and prints the status, headers and body. Any other input
 * prints usage and exits with status 1.
 */
package ralroto.examples;

import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;

import ralroto.http.Handler;
import ralroto.ntlm.NtlmResponse;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;

/**
 * Runs the library's jobs on the arguments given:
 * <pre>
 * Example wordpress &lt;jdbc-url&gt; &lt;db-account&gt; &lt;db-password&gt; &lt;user&gt; &lt;password&gt;
 * Example ntlm &lt;domain&gt; &lt;dns-server&gt; &lt;site&gt; &lt;user&gt; &lt;password&gt; [&lt;service-account&gt; &lt;service-password&gt; &lt;netbios-name&gt;]
 * Example http &lt;url&gt;
 * </pre>
 */
public class Example {

    static void wordpress( String[] args ) throws Exception {
        HashMap props = new HashMap();
        // Arguments 1 to 3 become the provider's connection settings; main has already checked
        // that there are six arguments.
        props.put( "bindstr", args[1] );
        props.put( "service.acctname", args[2] );
        props.put( "service.password", args[3] );

        WordPressSecurityProvider provider = new WordPressSecurityProvider( props );
        try {
            provider.authenticate( new PasswordCredential(
                    new SecurityPrincipal( args[4] ), args[5].toCharArray() ));
            System.out.println( "identity: " + provider.getIdentity() );
            System.out.println( "account: " + provider.getAccount( null, null ));

            Object state = provider.exportState();
            // The second provider is built from props without bindstr, so its printed bindstr
            // shows what it holds after importState alone.
            props.remove( "bindstr" );
            WordPressSecurityProvider restored = new WordPressSecurityProvider( props );
            restored.importState( state );
            System.out.println( "restored identity: " + restored.getIdentity() );
            System.out.println( "restored account: " + restored.getAccount( null, null ));
            System.out.println( "restored bindstr: " + restored.getProperty( "bindstr" ));
            restored.dispose();
        } catch( SecurityProviderException spe ) {
            System.out.println( "code " + spe.getCode() + ": " + spe.getMessage() );
        } finally {
            provider.dispose();
        }
    }

    static void ntlm( String[] args ) throws Exception {
        HashMap props = new HashMap();
        props.put( "domain.dns.name", args[1] );
        props.put( "dns.server", args[2] );
        props.put( "dns.site", args[3] );
        // The service account, its password and the NetBIOS name are set only in the nine-argument
        // form.
        if( args.length == 9 ) {
            props.put( "service.acctname", args[6] );
            props.put( "service.password", args[7] );
            props.put( "localhost.netbios.name", args[8] );
        }

        SecurityProvider provider = new NtlmSecurityProvider( props );
        try {
            // authority.dns.names is cast to String[], and each entry is printed as a domain
            // controller.
            String[] names = (String[])provider.getProperty( "authority.dns.names" );
            for( int i = 0; i < names.length; i++ ) {
                System.out.println( "domain controller: " + names[i] );
            }

            // A new 8-byte random challenge is generated here, and both the LM and NT responses
            // are computed from the password against it, so the provider checks a response built
            // locally.
            byte[] challenge = new byte[ 8 ];
            new SecureRandom().nextBytes( challenge );
            // The SecurityPrincipal supplies the domain and user name that are passed to
            // NtlmResponse.
            SecurityPrincipal p = new SecurityPrincipal( args[4] );
            NtlmResponse resp = new NtlmResponse( p.getDomain(), p.getUsername(), challenge,
                    NtlmPasswordAuthentication.getPreNTLMResponse( args[5], challenge ),
                    NtlmPasswordAuthentication.getNTLMResponse( args[5], challenge ),
                    0, null );
            provider.authenticate( resp );
            System.out.println( "account: " + provider.getAccount( null, null ));
        } catch( SecurityProviderException spe ) {
            System.out.println( "code " + spe.getCode() + ": " + spe.getMessage() );
        } finally {
            provider.dispose();
        }
    }

    static void http( String[] args ) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new URL( null, args[1], new Handler() ).openConnection();
        System.out.println( conn.getResponseCode() + " " + conn.getResponseMessage() );
        Iterator iter = conn.getHeaderFields().entrySet().iterator();
        while( iter.hasNext() ) {
            Map.Entry e = (Map.Entry)iter.next();
            System.out.println( e.getKey() + ": " + e.getValue() );
        }
        System.out.println();
        InputStream in = conn.getInputStream();
        byte[] buf = new byte[ 4096 ];
        int n;
        // Copies the body in reads of up to 4096 bytes until read returns -1 at end of stream.
        while(( n = in.read( buf )) > 0 ) {
            System.out.write( buf, 0, n );
        }
        System.out.flush();
        conn.disconnect();
    }

    public static void main( String[] args ) throws Exception {
        // With no arguments the job is empty and falls through to the usage message.
        String job = args.length > 0 ? args[0] : "";
        if( job.equals( "wordpress" ) && args.length == 6 ) {
            wordpress( args );
        } else if( job.equals( "ntlm" ) && ( args.length == 6 || args.length == 9 )) {
            ntlm( args );
        } else if( job.equals( "http" ) && args.length == 2 ) {
            http( args );
        } else {
            System.err.println( "Usage: java -cp \"target/classes:target/lib/*\" ralroto.examples.Example" );
            System.err.println( "    wordpress <jdbc-url> <db-account> <db-password> <user> <password>" );
            System.err.println( "  | ntlm <domain> <dns-server> <site> <user> <password> [<service-account> <service-password> <netbios-name>]" );
            System.err.println( "  | http <url>" );
            System.exit( 1 );
        }
    }
}

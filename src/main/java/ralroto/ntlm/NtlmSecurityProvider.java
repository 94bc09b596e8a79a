package ralroto.ntlm;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import ralroto.dns.Dns;
import ralroto.security.Account;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * Validates NTLM responses with the domain controllers of domain.dns.name over Netlogon.
 */
public class NtlmSecurityProvider extends SecurityProvider {

    /**
     * Created lazily by the first NTLM authenticate and reused by later calls.
     */
    Netlogon netlogon = null;
    /**
     * Replaced only after validate returns, so a failed attempt keeps the previous account.
     */
    NtlmAccount account = null;
    LogStream log = LogStream.getInstance();

    public NtlmSecurityProvider( Map properties ) {
        super( properties );
    }

    /**
     * authority.dns.names are the SRV targets for the domain controllers of domain.dns.name,
     * lowest priority first and then highest weight. The dns.site query is used only while bit
     * value 4 of dns.server.capabilities is set.
     */
    @Override
    public Object getProperty( String name, Object def )
                throws SecurityProviderException {
        // An explicitly set property, including authority.dns.names itself, takes precedence over
        // the lookup.
        if( containsKey( name )) {
            return get( name );
        } else if( name.equals( "authority.dns.names" )) {
            // Throws code 0 when domain.dns.name is not set.
            String domain = (String)getProperty( "domain.dns.name" );
            String site = (String)getProperty( "dns.site", null );
            // The default 0x7 has bit value 4 set, so a given dns.site is used unless the
            // capabilities clear it; 0x3, for example, ignores the site.
            long dcaps = getPropertyAsLong( "dns.server.capabilities", 0x00000007L );
            // Domain "corp.example" gives "_ldap._tcp.dc._msdcs.corp.example"; with site "Branch"
            // it becomes "_ldap._tcp.Branch._sites.dc._msdcs.corp.example".
            String srvname = "_ldap._tcp.dc._msdcs." + domain;
            if( site != null && ( dcaps & 4L ) == 4L ) {
                srvname = "_ldap._tcp." + site + "._sites.dc._msdcs." + domain;
            }
            Object[] recs;
            try {
                recs = Dns.getInstance( this ).getRecordsByName( srvname, "SRV" );
            } catch( IOException ioe ) {
                throw new SecurityProviderException(
                            0,
                            "Failed to retrieve domain controllers: " + ioe.getMessage(),
                            ioe );
            }
            // Records given as (priority, weight) (10,5), (0,1), (10,20) sort to (0,1), (10,20),
            // (10,5): ascending priority, then descending weight.
            Arrays.sort( recs, new Comparator() {
                public int compare( Object o1, Object o2 ) {
                    Dns.DnsRecordSRV r1 = (Dns.DnsRecordSRV)o1;
                    Dns.DnsRecordSRV r2 = (Dns.DnsRecordSRV)o2;
                    if( r1.priority != r2.priority ) {
                        return r1.priority - r2.priority;
                    }
                    return r2.weight - r1.weight;
                }
            });
            // The targets keep the sorted order, and no records give an empty array.
            String[] names = new String[recs.length];
            for( int ri = 0; ri < recs.length; ri++ ) {
                names[ri] = ((Dns.DnsRecordSRV)recs[ri]).target;
            }
            if( LogStream.level >= 4 ) {
                log.println( "NtlmSecurityProvider: " + srvname + ": " + Arrays.asList( names ));
            }
            return names;
        } else {
            return def;
        }
    }

    /**
     * An IOException, such as the licence refusal, becomes a SecurityProviderException with code
     * 0 and the same message.
     */
    public void authenticate( Object credential )
                throws SecurityProviderException {
        // Any other credential type fails with code 0.
        if( credential instanceof NtlmResponse ) {
            NtlmResponse resp = (NtlmResponse)credential;
            if( netlogon == null ) {
                // Read straight from the map, not through getProperty.
                netlogon = new Netlogon( (String)get( "domain.dns.name" ), this );
            }
            // A fresh account per attempt keeps a failed validation from touching the stored one.
            NtlmAccount acct = new NtlmAccount();
            try {
                // validate fills acct; an IOException here leaves account and identity unchanged.
                netlogon.validate( resp, new byte[16], acct );
            } catch( IOException ioe ) {
                throw new SecurityProviderException(
                            0,
                            ioe.getMessage(),
                            ioe );
            }
            account = acct;
            identity = resp.domain + "\\" + resp.username;
            if( LogStream.level >= 4 ) {
                log.println( "NtlmSecurityProvider: Authentication successful for " + identity );
            }
        } else {
            throw new SecurityProviderException( 0, "Unsupported credential type" );
        }
    }

    /**
     * Returns the account of the last successful authenticate; acctname and attrs are not used.
     */
    public Account getAccount( String acctname, String[] attrs )
                throws SecurityProviderException {
        // Reached before any NTLM authenticate has succeeded.
        if( account == null ) {
            throw new SecurityProviderException( 0, "No account has been authenticated" );
        }
        return account;
    }

    /**
     * Always throws code 0, as does importState, so this provider's state cannot be carried to
     * another instance.
     */
    public Object exportState()
                throws SecurityProviderException {
        throw new SecurityProviderException( 0, "exportState is not supported" );
    }

    public void importState( Object state )
                throws SecurityProviderException {
        throw new SecurityProviderException( 0, "importState is not supported" );
    }

    public void dispose()
                throws SecurityProviderException {
        // Only a Netlogon that authenticate created is disconnected.
        if( netlogon != null ) {
            netlogon.disconnect( false );
        }
    }
}

/*
 * Checks how the NTLM security provider finds domain controllers through a local DNS server, and
 * that authentication is refused. provider() sets only the domain and the DNS server; reading
 * authority.dns.names triggers the lookup, and properties set later change the result of the next
 * read. The expected names, addresses and site answers come from the test DNS configuration.
 */
package ralroto.ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

import ralroto.dns.Dns;
import ralroto.security.SecurityProviderException;

/**
 * Needs dnsmasq started with src/test/resources/dnsmasq.conf (127.0.0.1:15353).
 */
public class NtlmSecurityProviderTest {

    static NtlmSecurityProvider provider( String domain ) {
        HashMap p = new HashMap();
        p.put( "domain.dns.name", domain );
        p.put( "dns.server", "127.0.0.1:15353" );
        return new NtlmSecurityProvider( p );
    }

    @Test
    public void controllersInPriorityOrder() throws Exception {
        NtlmSecurityProvider nsp = provider( "corp.example.test" );
        // The names must come back in priority order, dc1 first.
        String[] names = (String[])nsp.getProperty( "authority.dns.names" );
        assertArrayEquals( new String[] { "dc1.corp.example.test",
                    "dc2.corp.example.test", "dc3.corp.example.test" }, names );
        Dns.DnsRecordA a = (Dns.DnsRecordA)Dns.getInstance( nsp ).getRecordByName( names[0], "A" );
        // The Dns instance for this provider also resolves the first controller's address.
        assertEquals( "127.0.0.11", a.address );
    }

    @Test
    public void siteQueryOnlyWithCapabilityBit4() throws Exception {
        NtlmSecurityProvider nsp = provider( "corp.example.test" );
        // With a site set, the lookup is limited to that site and yields only dc3.
        nsp.setProperty( "dns.site", "site1" );
        assertArrayEquals( new String[] { "dc3.corp.example.test" },
                    (String[])nsp.getProperty( "authority.dns.names" ));
        // 0x00000003 lacks the capability bit the site query needs, so the site is ignored and dc1
        // leads again.
        nsp.setProperty( "dns.server.capabilities", "0x00000003" );
        assertEquals( "dc1.corp.example.test",
                    ((String[])nsp.getProperty( "authority.dns.names" ))[0] );
    }

    @Test
    public void noControllers() throws Exception {
        try {
            provider( "empty.example.test" ).getProperty( "authority.dns.names" );
            fail();
        } catch( SecurityProviderException spe ) {
            // A domain with no controllers gives code 0.
            assertEquals( 0, spe.getCode() );
        }
    }

    @Test
    public void authenticateRefusedWithoutLicence() throws Exception {
        NtlmSecurityProvider nsp = provider( "corp.example.test" );
        nsp.setProperty( "service.acctname", "ralroto$@corp.example.test" );
        nsp.setProperty( "service.password", "secret" );
        nsp.setProperty( "localhost.netbios.name", "RALROTO" );
        try {
            nsp.authenticate( new NtlmResponse( "CORP", "alice", new byte[8],
                        new byte[24], new byte[24], 0, null ));
            fail();
        } catch( SecurityProviderException spe ) {
            // The failure expected here is the missing resource, reported by its name.
            assertEquals( "Failed to retrieve ralroto/license.key resource", spe.getMessage() );
        } finally {
            // dispose runs whether or not authenticate throws.
            nsp.dispose();
        }
    }
}

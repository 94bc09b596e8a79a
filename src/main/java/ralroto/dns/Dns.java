/*
 * Looks up DNS records of one type through the JNDI DNS provider and turns each value into a small
 * record object. SRV values are split into DnsRecordSRV fields, and every other type is kept as
 * text in a DnsRecordA. getInstance reads the server from the properties map. getRecordsByName
 * opens a new context for each lookup and closes it afterwards, and getRecordByName returns the
 * first record. Empty results and naming failures both surface as IOException.
 */
package ralroto.dns;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS lookups through the JDK's JNDI DNS provider. The server is the dns.server property, "host"
 * or "host:port"; without it the system's resolver configuration is used.
 */
public class Dns {

    public static class DnsRecordA {
        public String address;
    }

    public static class DnsRecordSRV {
        public int priority, weight, port;
        public String target;
    }

    /**
     * Null when dns.server is absent, which selects the plain "dns:" URL.
     */
    String server;

    Dns( String server ) {
        this.server = server;
    }

    public static Dns getInstance( Map properties ) {
        // A missing dns.server entry yields a null server.
        return new Dns( (String)properties.get( "dns.server" ));
    }

    /**
     * Returns DnsRecordA objects for type "A" and DnsRecordSRV objects for type "SRV". A name with
     * no records of the type is an IOException like any other failed lookup.
     */
    public Object[] getRecordsByName( String name, String type )
                throws IOException {
        Hashtable env = new Hashtable();
        env.put( Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory" );
        env.put( Context.PROVIDER_URL,
                    server == null ? "dns:" : "dns://" + server );
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext( env );
            Attribute attr = ctx.getAttributes( name,
                        new String[] { type } ).get( type );
            if( attr == null || attr.size() == 0 ) {
                throw new IOException( "No " + type + " records for " + name );
            }
            // The array holds exactly as many entries as the attribute has values.
            Object[] ret = new Object[attr.size()];
            NamingEnumeration e = attr.getAll();
            for( int ri = 0; e.hasMore(); ri++ ) {
                String val = (String)e.next();
                // Any type other than SRV is kept as text in a DnsRecordA.
                if( type.equals( "SRV" )) {
                    // "priority weight port target."
                    String[] f = val.split( " " );
                    DnsRecordSRV srv = new DnsRecordSRV();
                    srv.priority = Integer.parseInt( f[0] );
                    srv.weight = Integer.parseInt( f[1] );
                    srv.port = Integer.parseInt( f[2] );
                    srv.target = f[3].endsWith( "." ) ?
                                f[3].substring( 0, f[3].length() - 1 ) : f[3];
                    ret[ri] = srv;
                } else {
                    DnsRecordA a = new DnsRecordA();
                    a.address = val;
                    ret[ri] = a;
                }
            }
            return ret;
        } catch( NamingException ne ) {
            // Each naming failure becomes an IOException that keeps the original exception as its
            // cause.
            IOException ioe = new IOException( "DNS lookup of " + type +
                        " records for " + name + " failed: " + ne.getMessage() );
            ioe.initCause( ne );
            throw ioe;
        } finally {
            // The context is closed on every path. A failure while closing is ignored so it cannot
            // replace the lookup's result or exception.
            if( ctx != null ) {
                try {
                    ctx.close();
                } catch( NamingException ne ) {}
            }
        }
    }

    public Object getRecordByName( String name, String type )
                throws IOException {
        // Index 0 always exists, since getRecordsByName throws rather than return an empty array.
        return getRecordsByName( name, type )[0];
    }
}

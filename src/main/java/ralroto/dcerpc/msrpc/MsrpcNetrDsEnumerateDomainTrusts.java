/*
 * Builds a single-fragment DsrEnumerateDomainTrusts request with a new trusted-domain array that
 * receives the reply; the flags argument becomes trust_flags, while this.flags sets the packet
 * header.
 */
package ralroto.dcerpc.msrpc;

public class MsrpcNetrDsEnumerateDomainTrusts extends netlogon.DsrEnumerateDomainTrusts {

    public MsrpcNetrDsEnumerateDomainTrusts( String server_name, int flags ) {
        super( server_name, flags, new netlogon.NetrTrustedDomainArray() );
        ptype = 0;
        this.flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

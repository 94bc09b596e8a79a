/*
 * Builds a single-fragment NetrServerAuthenticate2 request with secure channel type 2; the
 * server's credential is read into a new 8-byte array.
 */
package ralroto.dcerpc.msrpc;

/**
 * Authenticates a WorkstationSecureChannel (2) for the machine account account_name.
 */
public class MsrpcNetrServerAuthenticate2 extends netlogon.NetrServerAuthenticate2 {

    public MsrpcNetrServerAuthenticate2( String server_name,
                String account_name,
                String computer_name,
                byte[] client_credential,
                int negotiate_flags ) {
        super( server_name, account_name, (short)2, computer_name,
                    client_credential, new byte[8], negotiate_flags );
        // ptype 0 is a request packet, and both fragment flags send it as a single fragment.
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

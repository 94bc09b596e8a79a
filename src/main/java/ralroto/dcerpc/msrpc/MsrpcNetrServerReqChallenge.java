/*
 * Builds a single-fragment NetrServerReqChallenge request whose reply is read into a new 8-byte
 * server_challenge array.
 */
package ralroto.dcerpc.msrpc;

public class MsrpcNetrServerReqChallenge extends netlogon.NetrServerReqChallenge {

    public MsrpcNetrServerReqChallenge( String server_name,
                String computer_name,
                byte[] client_challenge ) {
        super( server_name, computer_name, client_challenge, new byte[8] );
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

/*
 * Builds a NETLOGON authenticator directly from a credential array and a timestamp.
 */
package ralroto.dcerpc.msrpc;

public class NetrAuthenticatorX extends netlogon.NetrAuthenticator {

    public NetrAuthenticatorX( byte[] cred, int timestamp ) {
        this.cred = cred;
        this.timestamp = timestamp;
    }
}

/*
 * Builds a NetrLogonSamLogon request for a network logon, sent as one DCE/RPC request fragment,
 * and fills its NetrNetworkInfo from the domain, user name, computer name, challenge and both
 * responses.
 */
package ralroto.dcerpc.msrpc;

import jcifs.dcerpc.UnicodeString;

/**
 * A NetlogonNetworkInformation (2) logon of username in domain; computer_name is also sent as the
 * workstation. info receives the validation when the server returns one.
 */
public class MsrpcNetrLogonSamLogon extends netlogon.NetrLogonSamLogon {

    public MsrpcNetrLogonSamLogon( String server_name,
                String computer_name,
                NetrAuthenticatorX authenticator,
                String domain,
                String username,
                byte[] challenge,
                byte[] ntResponse,
                byte[] lmResponse,
                int validation_level,
                netlogon.NetrSamInfo2 info ) {
        // The return authenticator starts as a zeroed 8-byte credential with timestamp 0. Logon
        // level 2 selects the network information arm, and authoritative starts at 0.
        super( server_name, computer_name, authenticator,
                    new NetrAuthenticatorX( new byte[8], 0 ),
                    (short)2, new netlogon.NetrNetworkInfo(),
                    (short)validation_level, info, (byte)0 );
        logon.logon_domain_name = new UnicodeString( domain, false );
        // MSV1_0_ALLOW_SERVER_TRUST_ACCOUNT | MSV1_0_ALLOW_WORKSTATION_TRUST_ACCOUNT
        logon.parameter_control = 0x00000820;
        logon.user_name = new UnicodeString( username, false );
        logon.workstation = new UnicodeString( computer_name, false );
        logon.lm_challenge = challenge;
        logon.nt_response = ntResponse;
        logon.lm_response = lmResponse;
        // ptype 0 marks a request, and setting both fragment flags sends the whole call in one
        // fragment.
        ptype = 0;
        flags = DCERPC_FIRST_FRAG | DCERPC_LAST_FRAG;
    }
}

package ralroto.ntlm;

/**
 * An NTLM response to a server challenge. sessionNonce is the server challenge followed by the
 * client challenge; it is used only with flag 0x80000 and a 24-byte NT response.
 */
public class NtlmResponse {

    public String domain;
    public String username;
    public byte[] challenge;
    public byte[] lmResponse;
    public byte[] ntResponse;
    public int flags;
    public byte[] sessionNonce;

    public NtlmResponse( String domain, String username, byte[] challenge,
                byte[] lmResponse, byte[] ntResponse, int flags, byte[] sessionNonce ) {
        this.domain = domain;
        this.username = username;
        this.challenge = challenge;
        this.lmResponse = lmResponse;
        this.ntResponse = ntResponse;
        this.flags = flags;
        this.sessionNonce = sessionNonce;
    }
}

package ralroto.ntlm;

import ralroto.security.Account;

/**
 * An account as returned by NetrLogonSamLogon.
 */
public class NtlmAccount extends Account {
}

package ralroto.ntlm;

import ralroto.security.Domain;
import ralroto.security.Properties;

/**
 * The Ralroto NTLM provider’s domain SPI implementation.
 */
public class NtlmDomain extends Properties implements Domain {

    /** Notice that undocumented public classes and interfaces are not
     *  supported and may change at any time. */
    public static final String WARNING_API_NOT_SUPPORTED =
                "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT " +
                "ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE " +
                "AT ANY TIME WITHOUT NOTICE.";

}

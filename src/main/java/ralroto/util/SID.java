package ralroto.util;

import jcifs.dcerpc.rpc;

/**
 * Exposes the jcifs.smb.SID constructors in this package; each one passes its arguments unchanged
 * to the superclass.
 */
public class SID extends jcifs.smb.SID {
	/** Even if declared public, classes or interfaces that are not documented are not supported and may change at any time without notice. */
	public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";


public SID(SID domsid, int rid){
	super( domsid, rid );
}

public SID( rpc.sid_t sid, int type, String domainName, String acctName, boolean decrementAuthority ) {
	super( sid, type, domainName, acctName, decrementAuthority );
}

public SID( byte[] src, int si ) {
	super( src, si );
}

}

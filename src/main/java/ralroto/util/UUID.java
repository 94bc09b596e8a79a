package ralroto.util;

import jcifs.dcerpc.rpc;

/**
 * Exposes the jcifs.dcerpc.UUID constructors here, passing each argument unchanged to the
 * superclass.
 */
public class UUID extends jcifs.dcerpc.UUID {
	/** Even if declared public, classes or interfaces that are not documented are not supported and may change at any time without notice. */
	public static final String WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";


public UUID( rpc.uuid_t uuid ) {
	super( uuid );
}

public UUID( String str ) {
	super( str );
}

}

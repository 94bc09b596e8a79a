/*
 * Notifies an implementer that a peer's request is complete; implementations may throw
 * IOException.
 */
package ralroto.http;

import java.io.IOException;

interface HttpCallback
{
	void requestComplete( HttpPeer peer, HttpRequest msg )
		throws IOException;
}

/*
 * Provides the "http" URL protocol: URLs default to port 80, and opening one returns a new
 * connection class from this package.
 */
package ralroto.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
* URL protocol handler "http"
**/

public class Handler
	extends URLStreamHandler
{
	protected int getDefaultPort()
		{
		return (80);
		}

	protected URLConnection openConnection( URL url )
		throws IOException
		{
		return (new HttpURLConnection( url ));
		}
}

/*
 * Log stream that prefixes each printed object or string with the current local date and time.
 */
package ralroto.http;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ralroto.util.LogStream;

class TimestampedLogStream
	extends LogStream
{
	SimpleDateFormat sdf =
		new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

	TimestampedLogStream( OutputStream out )
	{
		super( out );
	}

	public void println( Object o )
	{
		// SimpleDateFormat is not thread-safe, so formatting happens under its lock, which also
		// orders concurrent timestamped lines.
		synchronized( sdf )
		{
			super.println( sdf.format( new Date() ) + ": " + o );
		}
	}

	public void println( String s )
	{
		synchronized( sdf )
		{
			super.println( sdf.format( new Date() ) + ": " + s );
		}
	}
}

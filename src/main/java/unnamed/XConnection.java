/*
 * Implements HttpConnection with fixed answers: it names the sms scheme, has no host, port, query
 * or headers, returns an empty body and drops anything written. Only the request method is kept
 * between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/*
 * Stand-in for the SMS connection: this host has no SMS, so every request is answered 503 (server busy).
 */
public final class XConnection implements HttpConnection
{
	/**
	 * Starts as GET, and setRequestMethod takes any string unchecked.
	 */
	private String method = GET;

	public String getURL()
	{
		return "sms://";
	}

	public String getProtocol()
	{
		return "sms";
	}

	public String getHost()
	{
		return null;
	}

	public String getFile()
	{
		return null;
	}

	public String getRef()
	{
		return null;
	}

	public String getQuery()
	{
		return null;
	}

	public int getPort()
	{
		return 0;
	}

	public String getRequestMethod()
	{
		return this.method;
	}

	public void setRequestMethod(String method)
	{
		this.method = method;
	}

	public String getRequestProperty(String key)
	{
		return null;
	}

	/**
	 * Request properties are discarded, so getRequestProperty always gives null.
	 */
	public void setRequestProperty(String key, String value)
	{
	}

	public int getResponseCode()
	{
		return HTTP_UNAVAILABLE;
	}

	public String getResponseMessage()
	{
		return "Service Unavailable";
	}

	public long getExpiration()
	{
		return 0L;
	}

	public long getDate()
	{
		return 0L;
	}

	public long getLastModified()
	{
		return 0L;
	}

	public String getHeaderField(String name)
	{
		return null;
	}

	/**
	 * With no headers, every lookup falls back to the caller's default.
	 */
	public int getHeaderFieldInt(String name, int def)
	{
		return def;
	}

	public long getHeaderFieldDate(String name, long def)
	{
		return def;
	}

	public String getHeaderField(int index)
	{
		return null;
	}

	public String getHeaderFieldKey(int index)
	{
		return null;
	}

	public String getType()
	{
		return null;
	}

	public String getEncoding()
	{
		return null;
	}

	public long getLength()
	{
		return 0L;
	}

	/**
	 * Returns a new empty stream on each call, so a read reports end of stream at once.
	 */
	public InputStream openInputStream()
	{
		return new ByteArrayInputStream(new byte[0]);
	}

	public DataInputStream openDataInputStream()
	{
		return new DataInputStream(openInputStream());
	}

	/**
	 * Returns a new buffer on each call that nothing reads, so written bytes are lost.
	 */
	public OutputStream openOutputStream()
	{
		return new ByteArrayOutputStream();
	}

	public DataOutputStream openDataOutputStream()
	{
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Does nothing, and the connection stays usable after close.
	 */
	public void close()
	{
	}
}

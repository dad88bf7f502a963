/*
 * Keeps one flag, read from the application descriptor, telling network code whether to route
 * through a proxy.
 */
package unnamed;

import com.pip.hor.MainMIDlet;

public final class Network
{
	public static boolean useProxy;

	/**
	 * Goes through the operator's gateway only when the MIDlet attribute Network-Proxy says so.
	 */
	public static void detectProxy()
	{
		useProxy = "true".equals(MainMIDlet.instance.getAppProperty("Network-Proxy"));
	}
}

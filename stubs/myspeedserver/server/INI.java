// Stand-in for the host server's class: the host's settings that the plug-in reads.
package myspeedserver.server;

public class INI {

	private static volatile String s_serverAddress;

	/** The host's bind address: "any/all" or null means every address. */
	public static String getServerAddress() { return s_serverAddress; }
	public static void setServerAddress(String address) { s_serverAddress = address; }
}

package lorlalor.capacity;

/**
 * The plug-in's own store of its settings, in raw units. The host hands the settings in through
 * capacity.setServerConfig on each start, so nothing is written to a file.
 */
public class CapacityINI {

	/**
	 * Each field is volatile on its own, so a reader can see a new value of one field and an old
	 * value of another.
	 */
	private static volatile boolean	m_bUDPServerEnabled		= false;
	private static volatile int		m_nUDPSpeedServerPort	= 8090;
	/**
	 * 12,500,000 bytes per second is 100 Mbit/s. The settings enter this limit in thousands of
	 * bytes and the data limit in millions of bytes.
	 */
	private static volatile long		m_lUDPMaxBandwidth		= 12500000L;	// bytes per second
	private static volatile long		m_lUDPMaxTransferBytes	= 100000000L;	// bytes
	private static volatile int		m_nUDPMaxPacketsPerSecond	= 10000;

	public static boolean isUDPServerEnabled() { return m_bUDPServerEnabled; }
	public static void setUDPServerEnabled(boolean b) { m_bUDPServerEnabled = b; }

	public static int getUDPSpeedServerPort() { return m_nUDPSpeedServerPort; }
	public static void setUDPSpeedServerPort(int n) { m_nUDPSpeedServerPort = n; }

	public static long getUDPMaxBandwidth() { return m_lUDPMaxBandwidth; }
	public static void setUDPMaxBandwidth(long l) { m_lUDPMaxBandwidth = l; }

	public static long getUDPMaxTransferBytes() { return m_lUDPMaxTransferBytes; }
	public static void setUDPMaxTransferBytes(long l) { m_lUDPMaxTransferBytes = l; }

	public static int getUDPMaxPacketsPerSecond() { return m_nUDPMaxPacketsPerSecond; }
	public static void setUDPMaxPacketsPerSecond(int n) { m_nUDPMaxPacketsPerSecond = n; }
}

/*
 * Checks the plug-in as the host sees it, mostly without sending traffic. Settings go in through
 * setServerConfig in entered units and come back unchanged from getServerConfig. getMSSOptions
 * reports the same settings in bytes, together with the bound port or -1 when no server is
 * running. Further tests bind and move the UDP port through the run-control calls, build the
 * result-template markers from a test's detail keys, and pin the positions of chosen entries in
 * the field lists. Each test enables and starts the plug-in first and shuts it down afterwards.
 */
package lorlalor.capacity;

import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import myspeedserver.server.DetailFile;
import myspeedserver.server.INI;
import myspeedserver.server.KeyValueLine;

/** The host's calls into the plug-in: settings, run control, options, template and field lists. */
public class CapacityHostTest {

	private final capacity plugin = new capacity();

	@Before
	public void start() {
		INI.setServerAddress("127.0.0.1");
		plugin.setEnabled(true);
		plugin.startup();
	}

	@After
	public void stop() {
		plugin.shutdown();
	}

	/**
	 * One key=value pair per line, the layout of the host's settings file.
	 */
	static KeyValueLine settings(String lines) {
		return new KeyValueLine(lines, '\n');
	}

	/**
	 * Binds an ephemeral loopback port and closes it at once, so the port was free when probed but
	 * nothing holds it afterwards.
	 */
	static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void settingsRoundTripInEnteredUnitsAndStayWhenUdpIsNotAllowed() {
		plugin.setServerConfig(settings("allowudpcapacitytest=yes\nudpcapacityport=9123\nudpmaxbandwidth=2000\nudpmaxdata=7\nudpmaxpps=300"));
		assertArrayEquals(new String[]{"checked", "9123", "2000", "7", "300"}, plugin.getServerConfig()[1]);
		// No server is running, so the port is -1; bandwidth comes back ×1000 (2000 to 2,000,000)
		// and data ×1,000,000 (7 to 7,000,000).
		assertArrayEquals(new Object[]{"-1", "2000000", "300", "7000000"}, plugin.getMSSOptions()[1]);

		// With UDP not allowed, only the checkbox changes, and the new port and pps values are
		// ignored.
		plugin.setServerConfig(settings("allowudpcapacitytest=no\nudpcapacityport=9999\nudpmaxpps=1"));
		assertArrayEquals(new String[]{"", "9123", "2000", "7", "300"}, plugin.getServerConfig()[1]);

		plugin.setEnabled(false);
		assertNull(plugin.getServerConfig());
	}

	@Test
	public void runControlBindsRebindsAndStopsTheServer() throws Exception {
		int port = freePort();
		plugin.setServerConfig(settings("allowudpcapacitytest=yes\nudpcapacityport=" + port));
		plugin.startServer();
		// The first options entry is the bound port.
		assertEquals(port + "", plugin.getMSSOptions()[1][0]);

		int moved = freePort();
		plugin.setServerConfig(settings("allowudpcapacitytest=yes\nudpcapacityport=" + moved));
		plugin.reconfigureServer();
		assertEquals(moved + "", plugin.getMSSOptions()[1][0]);
		// Binding the old port succeeds only if reconfigureServer released it; otherwise the
		// constructor throws.
		new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();

		plugin.setServerConfig(settings("allowudpcapacitytest=no"));
		plugin.reconfigureServer();
		assertEquals("-1", plugin.getMSSOptions()[1][0]);

		plugin.setServerConfig(settings("allowudpcapacitytest=yes\nudpcapacityport=" + port));
		plugin.startServer();
		plugin.stopServer();
		assertEquals("-1", plugin.getMSSOptions()[1][0]);
		plugin.startServer();
		// shutdown by itself stops a running server, and the bind that follows shows the port was
		// freed.
		plugin.shutdown();
		assertEquals("-1", plugin.getMSSOptions()[1][0]);
		new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void resultTemplateHidesTheSkippedSections() {
		// ums is empty, so the first pair wraps its section in an HTML comment while the second
		// section stays shown.
		String[][] substitutions = plugin.getDatabaseResultSubstitutions(new DetailFile(settings("dms=5,6\nums=")), false);
		assertArrayEquals(new String[]{"<!--", "-->", "", ""}, substitutions[1]);
		// dms is absent, so the second section is hidden instead: an empty key and an absent key
		// both count as skipped.
		substitutions = plugin.getDatabaseResultSubstitutions(new DetailFile(settings("ums=1")), false);
		assertArrayEquals(new String[]{"", "", "<!--", "-->"}, substitutions[1]);
	}

	@Test
	public void fieldListsReachTheHostInTheirListedOrder() {
		// These indexes pin the list order, so inserting or moving a field shifts them.
		assertEquals("ucapacity", plugin.getDatabaseFields()[1].name);
		assertEquals("dmaxbandwidth", plugin.getDatabaseFields()[6].name);
		assertEquals("uploadwait", plugin.getTestSpecConfigFields()[9].name);
		assertEquals(45, plugin.getAppletConfigFields().length);
	}
}

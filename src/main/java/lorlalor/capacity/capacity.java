/*
 * Plugs a connection-capacity test into the speed-test server. It supplies plugin metadata, owns a
 * UDPSpeedServer between startup and shutdown, and declares the database columns,
 * test-specification parameters and applet text the test uses. Admin settings arrive through
 * setServerConfig and are scaled into CapacityINI. They flow back out divided into admin units by
 * getServerConfig and in raw stored units by getMSSOptions. startServer, reconfigureServer,
 * getMSSOptions and getHttpResponse all act through the m_udpServer reference that startup creates
 * and shutdown clears, so startup must run before them. Upstream-result requests are answered from
 * that server by numeric key, and template substitutions hide the upload or download section when
 * the detail file shows that test was skipped.
 */
package lorlalor.capacity;

import java.util.Vector;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;

/**
 * Methods read either the static CapacityINI settings or the single m_udpServer instance. The
 * field arrays are built once per plugin instance, at construction.
 */
public class capacity extends IPlugin {
	// PLUGIN INTERFACE FUNCTIONS

		// Plugin metadata

		public String  getName() { return "capacity"; }
		public String  getDescription() { return "The Capacity plugin allows you test the maximum data capacity of the agent's Internet connection."; }
		public String  getDisplayName() { return "Capacity"; }
		public String  getShortDisplayName() { return "MyCapacity"; }
		/**
		 * Returns DB_CAPACITY, the value 7 declared among the fields below.
		 */
		public short   getDatabaseMask() { return DB_CAPACITY; }
		public int     getBuildNumber()  { return 1; }
		public int     getMinRequiredServerVersion() { return -1; }





		// Initialization functions

		protected boolean startup() {
			// Only creates the server object; nothing here starts it, and startServer later
			// reaches it through reconfigureServer.
			m_udpServer = new UDPSpeedServer();

			return true;
		}

		protected boolean shutdown() {
			// Stop runs while the reference still exists. After the null assignment,
			// reconfigureServer does nothing, getMSSOptions reports port -1 and upstream-result
			// requests get 404.
			stopServer();

			m_udpServer = null;

			return true;
		}

		/**
		 * Maps admin form keys onto CapacityINI, converting units on the way in. Only the exact
		 * lowercase string "yes" enables the UDP test; any other value disables it. When disabled,
		 * the port and limit settings keep their previous values instead of being overwritten.
		 */
		public void setServerConfig(KeyValueLine config) {
			// there are updated INI file values in config

			boolean udpEnabled = "yes".equals(config.get("allowudpcapacitytest"));
			CapacityINI.setUDPServerEnabled(udpEnabled);

			// The port is cast to int and then clamped into 1..65535, so 0 becomes 1 and 70000
			// becomes 65535; a missing value gives 8090.
			if (udpEnabled) {
				// update the UDPSpeedServer's bind port in the INI file
				CapacityINI.setUDPSpeedServerPort(Math.max(1, Math.min(65535, (int)config.get("udpcapacityport", 8090L))));

				// Bandwidth is entered in thousands and stored multiplied by 1000, so the default
				// 12500 is stored as 12,500,000.
				CapacityINI.setUDPMaxBandwidth(config.get("udpmaxbandwidth", 12500L) * 1000L);
				// Transfer size is entered in millions, so the default 100 is stored as
				// 100,000,000 bytes.
				CapacityINI.setUDPMaxTransferBytes(config.get("udpmaxdata", 100L) * 1000000L);
				// Packets per second is stored unscaled, default 10000, narrowed to int.
				CapacityINI.setUDPMaxPacketsPerSecond((int)config.get("udpmaxpps", 10000L));
			}
		}

		/**
		 * Returns null when the plugin is disabled. Otherwise it returns two parallel rows:
		 * upper-case keys in row 0 and matching values in row 1. Values are divided back into the
		 * units setServerConfig accepts, and integer division drops remainders, so a stored
		 * bandwidth of 12,500,999 reads back as 12500.
		 */
		public String[][] getServerConfig() {
		// returns the current configuration
			if (!isEnabled()) return null;

			// The inner length of 3 has no effect, because both rows are replaced below by
			// five-element arrays.
			String[][] data = new String[2][3];

			data[0] = new String[]{
				"UDPCAPACITYTESTCHECKED",
				"UDPCAPACITYPORT",
				"UDPMAXBANDWIDTH",
				"UDPMAXDATA",
				"UDPMAXPPS",
				};
			// The enabled flag comes back as "checked" or an empty string, and the numbers are
			// turned into strings by concatenation.
			data[1] = new String[]{
				(CapacityINI.isUDPServerEnabled() ? "checked" : ""),
				CapacityINI.getUDPSpeedServerPort() + "",
				(CapacityINI.getUDPMaxBandwidth() / 1000L) + "",
				(CapacityINI.getUDPMaxTransferBytes() / 1000000L) + "",
				CapacityINI.getUDPMaxPacketsPerSecond() + "",
			};

			return data;
		}








		// Server Run control

		public boolean startServer() {
			// Starting only triggers a reconfigure, so it does nothing when the plugin is disabled
			// or no server exists; it returns true in every case.
			reconfigureServer();

			return true;
		}

		public boolean stopServer() {
			if (m_udpServer != null) m_udpServer.stop();

			return true;
		}

		/**
		 * Forwards the change only while the plugin is enabled and a server exists; otherwise the
		 * call is ignored.
		 */
		public void reconfigureServer() {
			if (isEnabled() && m_udpServer != null) m_udpServer.reconfigure();
		}

		/**
		 * Unlike getServerConfig, these are the raw stored numbers: a bandwidth entered as 12500
		 * is reported here as 12500000. Names in row 0 pair by index with values in row 1, with
		 * maxpps before maxxfer in both rows.
		 */
		public Object[][] getMSSOptions() {
			if (!isEnabled()) return null;

			// The port is whatever the server reports as bound, or -1 when there is no server.
			int boundPort = (m_udpServer == null ? -1 : m_udpServer.getBindPort());

			Object[][] stuff = new Object[2][];
			stuff[0] = new String[]{
				"capacity.port",
				"capacity.maxbw",
				"capacity.maxpps",
				"capacity.maxxfer",
			};
			stuff[1] = new Object[]{
				boundPort + "",
				CapacityINI.getUDPMaxBandwidth() + "",
				CapacityINI.getUDPMaxPacketsPerSecond() + "",
				CapacityINI.getUDPMaxTransferBytes() + "",
			};

			return stuff;
		}

		/**
		 * Handles only the exact path /getupstreamresult and returns null for every other path. A
		 * missing key attribute defaults to 0 and is looked up like any other id.
		 */
		public HttpResponse getHttpResponse(MySpeedClient msc, String urlPath, KeyValueLine attributes, Vector headerFields, Vector cookies, boolean includeContent) {
		// this function is called when a URL request is being served

			if ("/getupstreamresult".equals(urlPath)) {
			// the client is fetching the detail file for an upstream capacity test
				long id = attributes.get("key", 0L);

				UDPSpeedServerUpstreamResult result = (m_udpServer == null ? null : m_udpServer.getUpstreamResult(id));

				if (result != null) {
					// The result bytes are sent as application/octet-stream, with both
					// getResultData arguments set to -1.
					return new HttpResponse(200, "application/octet-stream", result.getResultData(-1, -1));
				}
				else {
					// A 404 covers both a missing server and an id with no stored result.
					return new HttpResponse(404);
				}
			}

			return null;
		}






		// Plugin tests

		public DatabaseField[] getDatabaseFields()  { return m_fields; }
		public TestSpecConfigField[] getTestSpecConfigFields()  { return m_testFields; }

		/**
		 * Each START/END marker pair becomes an HTML comment opener and closer when the matching
		 * test was skipped, hiding the template text between them. When the test ran, both markers
		 * become empty strings. For example, a detail file whose "ums" array is missing or has
		 * length 0 yields "<!--" and "-->" for the upload markers, while a non-empty "dms" array
		 * leaves the download markers empty.
		 */
		public String[][] getDatabaseResultSubstitutions(DetailFile results, boolean isLiveTest) {
		// return a map of all substitution operations to perform on the template

			if (!isEnabled()) return null;

			// in case either the download/upload test were skipped, we need to figure this out
			// if the "dms"/"ums" arrays are non-empty, the corresponding test was not skipped
		    int[] downloads = results.getKeyAsIntArray("dms");
		    int[] uploads = results.getKeyAsIntArray("ums");

		    boolean notSkippedUpload = (uploads != null && uploads.length > 0);
		    boolean notSkippedDownload = (downloads != null && downloads.length > 0);

		    // As in getServerConfig, the allocated inner size is discarded when both rows are
		    // replaced by four-element arrays.
		    String[][] filters = new String[2][3];
			filters[0] = new String[]{
				"NOUPLOADCOMMENTSTART",
				"NOUPLOADCOMMENTEND",
				"NODOWNLOADCOMMENTSTART",
				"NODOWNLOADCOMMENTEND",
			};

			filters[1] = new String[]{
				(notSkippedUpload ? "" : "<!--"),
				(notSkippedUpload ? "" : "-->"),
				(notSkippedDownload ? "" : "<!--"),
				(notSkippedDownload ? "" : "-->"),
			};

			return filters;
		}

		/**
		 * The tab and the test are both named "capacity", the same string getName returns.
		 */
		public String[] getAppletTabs()  { return new String[]{"capacity"}; }
		public String[] getAppletTests()    { return new String[]{"capacity"}; }
		public String getAgentTestFriendlyName()  { return "maximum connection capacity"; }

		public AppletConfigField[] getAppletConfigFields()  { return m_appletFields; }


		// FIELDS


		public static final short DB_CAPACITY              = 7;


		/**
		 * Created by startup and cleared by shutdown. It is null outside that window, and every
		 * method here that uses it checks for null first.
		 */
		private UDPSpeedServer m_udpServer;


		// Plugin database fields

			private final DatabaseField m_fieldDCapacity = new DatabaseField(this, "dcapacity", "D/load capacity", "The connection's download capacity", "Kbps", (short) 1, 500000, 50000, true, 0, 1000);
			/**
			 * The capacity and max-limit fields for both directions use Kbps and pass 1000 as
			 * their last argument, which the packet, size, QOS and errors fields leave out.
			 */
			private final DatabaseField m_fieldDMaxBandwidth = new DatabaseField(this, "dmaxbandwidth", "D/load max limit", "The test's maximum permitted download bandwidth", "Kbps", (short) 1, 0, 0, true, 0, 1000);
			private final DatabaseField m_fieldUCapacity = new DatabaseField(this, "ucapacity", "U/load capacity", "The connection's upload capacity", "Kbps", (short) 1, 500000, 50000, true, 0, 1000);
			private final DatabaseField m_fieldUMaxBandwidth = new DatabaseField(this, "umaxbandwidth", "U/load max limit", "The test's maximum permitted upload bandwidth", "Kbps", (short) 1, 0, 0, true, 0, 1000);
			private final DatabaseField m_fieldDPackets = new DatabaseField(this, "dpackets", "D/load packets", "The connection's download packet capacity (packets per second)", "Pkts/s", (short) 2, 800, 1000, true, 0);
			private final DatabaseField m_fieldUPackets = new DatabaseField(this, "upackets", "U/load packets", "The connection's upload packet capacity (packets per second)", "Pkts/s", (short) 2, 800, 1000, true, 0);
			private final DatabaseField m_fieldPacketSize = new DatabaseField(this, "packetsize", "Packet size", "The packet size used in the test", "bytes", (short) 2, 0, 0, true, 0);
			private final DatabaseField m_fieldQOS = new DatabaseField(this, "qos", "QOS", "The connection's quality of service", "%", (short) 2, 20, 50, true, 0);
			/**
			 * Errors is the only field passing false for its boolean argument, and its unit is
			 * empty.
			 */
			private final DatabaseField m_fieldErrors = new DatabaseField(this, "errors", "Errors", "Errors encountered", "", (short) 3, 0, 0, false, 0);

			/**
			 * This array order differs from declaration order, and it is this order that
			 * getDatabaseFields returns. It must be declared after its elements, because instance
			 * initializers run top to bottom and Java rejects a forward reference to a field by
			 * its simple name.
			 */
			private final DatabaseField[] m_fields = new DatabaseField[] {
				m_fieldDCapacity, m_fieldUCapacity,
				m_fieldDPackets, m_fieldUPackets,
				m_fieldPacketSize, m_fieldQOS,
				m_fieldDMaxBandwidth, m_fieldUMaxBandwidth,
				m_fieldErrors,
			};

		// Plugin test specification

			private final TestSpecConfigField m_testDoDownloadTest = new TestSpecConfigField(this, "dodownload", 3, "yes");
			private final TestSpecConfigField m_testDoUploadTest = new TestSpecConfigField(this, "doupload", 3, "yes");

			private final TestSpecConfigField m_testTimeout = new TestSpecConfigField(this, "testtime", 1, "8000");
			private final TestSpecConfigField m_testPacketSize = new TestSpecConfigField(this, "udppacketsize", 1, "1000");
			private final TestSpecConfigField m_testInitialDBandwidth = new TestSpecConfigField(this, "udpinitialbandwidth", 1, "1500");
			private final TestSpecConfigField m_testInitialUBandwidth = new TestSpecConfigField(this, "udpinitialubandwidth", 1, "80");
			/**
			 * Both maximum-bandwidth fields default to an empty string and pass the same extra
			 * descriptor string.
			 */
			private final TestSpecConfigField m_testUdpMaxDBandwidth = new TestSpecConfigField(this, "udpmaxbandwidth", 1, "", "MaxUDPBandwidth-d-1000-12500000");
			private final TestSpecConfigField m_testUdpMaxUBandwidth = new TestSpecConfigField(this, "udpmaxubandwidth", 1, "", "MaxUDPBandwidth-d-1000-12500000");
			private final TestSpecConfigField m_testConfirmations = new TestSpecConfigField(this, "confirmations", 1, "2");
			private final TestSpecConfigField m_testLossWait = new TestSpecConfigField(this, "losswait", 1, "1000");
			private final TestSpecConfigField m_testUploadWait = new TestSpecConfigField(this, "uploadwait", 1, "5000");
			/**
			 * significantloss and noloss are the only fields of type 5, and noloss's default "0.1"
			 * is the only fractional default.
			 */
			private final TestSpecConfigField m_testSignificantLoss = new TestSpecConfigField(this, "significantloss", 5, "5");
			private final TestSpecConfigField m_testNoLoss = new TestSpecConfigField(this, "noloss", 5, "0.1");
			private final TestSpecConfigField m_testOverrun = new TestSpecConfigField(this, "overrun", 1, "25");

			/**
			 * Here uploadwait comes before losswait, unlike their declarations, and
			 * getTestSpecConfigFields returns this order. In the applet list that follows, type-1
			 * entries hold numeric strings such as dcapacitybadnum 55000 and dcapacitywarnnum
			 * 75000 beside the matching bad and warn messages. The message texts carry %0 and %1
			 * placeholders.
			 */
			private final TestSpecConfigField[] m_testFields = new TestSpecConfigField[]{
				m_testDoDownloadTest,
				m_testDoUploadTest,
				m_testTimeout,
				m_testPacketSize,
				m_testInitialDBandwidth,
				m_testInitialUBandwidth,
				m_testUdpMaxDBandwidth,
				m_testUdpMaxUBandwidth,
				m_testConfirmations,
				m_testUploadWait,
				m_testLossWait,
				m_testSignificantLoss,
				m_testNoLoss,
				m_testOverrun,
			};

		// Plugin applet configuration

			private final AppletConfigField[] m_appletFields = new AppletConfigField[]{
    new AppletConfigField("capacity.adv_dcapacity", (byte) 2, "Download capacity", false),
    new AppletConfigField("capacity.adv_dpackets", (byte) 2, "Download packets per second", false),
    new AppletConfigField("capacity.adv_qos", (byte) 2, "Quality of service", false),
    new AppletConfigField("capacity.adv_ucapacity", (byte) 2, "Upload capacity", false),
    new AppletConfigField("capacity.adv_upackets", (byte) 2, "Upload packets per second", false),
    new AppletConfigField("capacity.adv_packetsize", (byte) 2, "Packet size", false),
    new AppletConfigField("capacity.backgroundoverlay", (byte) 2, "", false),
    new AppletConfigField("capacity.conclusions", (byte) 2, "dcapacity\nucapacity\nqos", false),
    new AppletConfigField("capacity.dcapacitybad", (byte) 2, "Your <b><a href=tab_capacity>download capacity</a></b> of %0 is low.", false),
    new AppletConfigField("capacity.dcapacitybadnum", (byte) 1, "55000", false),
    new AppletConfigField("capacity.dcapacitygood", (byte) 2, "Your <b><a href=tab_capacity>download capacity</a></b> of %0 is acceptable.", false),
    new AppletConfigField("capacity.dcapacitynone", (byte) 2, "Your download capacity could not be measured.", false),
    new AppletConfigField("capacity.dcapacitywarn", (byte) 2, "Your <b><a href=tab_capacity>download capacity</a></b> of %0 is reasonably low.", false),
    new AppletConfigField("capacity.dcapacitywarnnum", (byte) 1, "75000", false),
    new AppletConfigField("capacity.downloadgraph", (byte) 2, "Download capacity", false),
    new AppletConfigField("capacity.losstabinstruction", (byte) 2, "Roll mouse over lines for more info", false),
    new AppletConfigField("capacity.losstabdownload", (byte) 2, "Downstream results", false),
    new AppletConfigField("capacity.losstabupload", (byte) 2, "Upstream results", false),
    new AppletConfigField("capacity.losstabplot", (byte) 2, "Plot: ", false),
    new AppletConfigField("capacity.losstablegend", (byte) 2, "Legend", false),
    new AppletConfigField("capacity.losstabtooltip1", (byte) 2, "Sent %0 of data and lost %1% of packets.", false),
    new AppletConfigField("capacity.losstabtooltip2", (byte) 2, "Achieved speed of %0.", false),
    new AppletConfigField("capacity.losstabxaxis", (byte) 2, "Data rate (bps)", false),
    new AppletConfigField("capacity.losstabyaxis", (byte) 2, "Packet Loss (%)", false),
    new AppletConfigField("capacity.qosbad", (byte) 2, "Your <b><a href=tab_capacity>Quality of Service</a></b> was measured at %0%, which shows that your connection is unable to produce a constant stream of data.", false),
    new AppletConfigField("capacity.qosbadnum", (byte) 1, "55", false),
    new AppletConfigField("capacity.qosgood", (byte) 2, "Your <b><a href=tab_capacity>Quality of Service</a></b> was measured at %0%, which shows that your connection can produce a constant stream of data.", false),
    new AppletConfigField("capacity.qosnone", (byte) 2, "We were unable to measure your connection's <b>Quality of Service</b>, which would describe how well it produces a constant stream of data.", false),
    new AppletConfigField("capacity.qoswarn", (byte) 2, "Your <b><a href=tab_capacity>Quality of Service</a></b> was measured at %0%, which shows that your connection can produce a relatively constant stream of data.", false),
    new AppletConfigField("capacity.qoswarnnum", (byte) 1, "85", false),
    new AppletConfigField("capacity.rateachieved", (byte) 2, "Data rate acheived", false),
    new AppletConfigField("capacity.rateattempted", (byte) 2, "Data rate attempted", false),
    new AppletConfigField("capacity.showlosslegend", (byte) 3, "yes", false),
    new AppletConfigField("capacity.tableloss", (byte) 2, "%0% loss", false),
    new AppletConfigField("capacity.ucapacitybad", (byte) 2, "Your <b><a href=tab_capacity>upload capacity</a></b> of %0 is low.", false),
    new AppletConfigField("capacity.ucapacitybadnum", (byte) 1, "55000", false),
    new AppletConfigField("capacity.ucapacitygood", (byte) 2, "Your <b><a href=tab_capacity>upload capacity</a></b> of %0 is acceptable.", false),
    new AppletConfigField("capacity.ucapacitynone", (byte) 2, "Your upload capacity could not be measured.", false),
    new AppletConfigField("capacity.ucapacitywarn", (byte) 2, "Your <b><a href=tab_capacity>upload capacity</a></b> of %0 is reasonably low.", false),
    new AppletConfigField("capacity.ucapacitywarnnum", (byte) 1, "75000", false),
    new AppletConfigField("capacity.morethan", (byte) 2, "more than", false),
    new AppletConfigField("capacity.showstats", (byte) 2, "header/Capacity test statistics\ndcapacity\ndpackets\nucapacity\nupackets\nqos\npacketsize", false),
    new AppletConfigField("capacity.uploadgraph", (byte) 2, "Upload capacity", false),
    new AppletConfigField("capacity.ppsterse", (byte) 2, "(%0 pps)", false),
    new AppletConfigField("capacity.ppsverbose", (byte) 2, "(%0 packets/sec)", false),
			};
}

/*
 * Drives the plug-in's UDP test server over loopback the way a client would. Each test starts the
 * plug-in with small limits on a free port, then sends hand-built datagrams: a 2-byte type and an
 * 8-byte session, followed by the request's fields. It checks the typed replies and the error
 * codes that come back. Download, upstream and result requests must carry the 20-byte token from
 * the server-info reply, and an upstream result fetched over HTTP is compared byte for byte with
 * the UDP reply.
 */
package lorlalor.capacity;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import myspeedserver.server.HttpResponse;
import myspeedserver.server.INI;
import myspeedserver.server.KeyValueLine;

/** A client speaking UDP (and HTTP through the host) to the test server that the plug-in starts. */
public class CapacityClientTest {

	private final capacity plugin = new capacity();
	private DatagramSocket client;
	private InetSocketAddress server;
	private ByteArrayOutputStream bytes;

	@Before
	public void start() throws Exception {
		INI.setServerAddress("127.0.0.1");
		plugin.setEnabled(true);
		// startup comes before setServerConfig and startServer, the same order Boot.main uses.
		plugin.startup();
		// The port was free when it was probed but is released again before the server binds it.
		int port = CapacityHostTest.freePort();
		// limits: 1,000,000 bytes/s, 1,000,000 bytes, 500 packets/s
		plugin.setServerConfig(CapacityHostTest.settings("allowudpcapacitytest=yes\nudpcapacityport=" + port
			+ "\nudpmaxbandwidth=1000\nudpmaxdata=1\nudpmaxpps=500"));
		plugin.startServer();
		server = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// A missing reply fails the test with a SocketTimeoutException after 3 s instead of
		// blocking forever.
		client.setSoTimeout(3000);
	}

	@After
	public void stop() {
		client.close();
		plugin.shutdown();
	}

	/**
	 * Each call starts a fresh buffer, and the caller appends the request's own fields to the
	 * returned stream before calling send.
	 */
	private DataOutputStream request(int type, long session) throws IOException {
		bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(type);
		out.writeLong(session);
		return out;
	}

	private void send() throws IOException {
		client.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), server));
	}

	private DataInputStream receive(int type) throws IOException {
		// 65536 bytes exceed the largest UDP payload, so no reply is cut short.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		client.receive(packet);
		// The stream is bounded by getLength, so a later readAllBytes stops at the end of the
		// datagram rather than the end of the buffer.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
		assertEquals(type, in.readShort());
		return in;
	}

	/**
	 * Server-info request with session 1: the reply echoes the session, then carries the token
	 * that later requests must repeat.
	 */
	private String token() throws IOException {
		request(0x0204, 1);
		send();
		DataInputStream in = receive(0x0205);
		assertEquals(1, in.readLong());
		byte[] token = new byte[20];
		in.readFully(token);
		return new String(token);
	}

	private void assertError(long session, int code) throws IOException {
		DataInputStream in = receive(0x0203);
		assertEquals(session, in.readLong());
		assertEquals(code, in.readInt());
	}

	private long beginUpstream(String token, long session, int size, int packetsPerSec, int packets) throws IOException {
		DataOutputStream out = request(0x0206, session);
		// writeBytes keeps only the low byte of each char, so a 20-char token goes out as exactly
		// 20 bytes.
		out.writeBytes(token);
		out.writeInt(size);
		out.writeShort(packetsPerSec);
		out.writeInt(packets);
		out.writeByte(1);
		send();
		DataInputStream in = receive(0x0207);
		assertEquals(session, in.readLong());
		return in.readLong();
	}

	private void requestResult(String token, long key, int block) throws IOException {
		// The session is always 4, which is why the result checks expect replies for session 4.
		DataOutputStream out = request(0x0209, 4);
		out.writeBytes(token);
		out.writeLong(key);
		out.writeByte(block);
		send();
	}

	private HttpResponse httpGet(String path, String query) {
		// The plug-in gets no client object and empty header and cookie lists; a null return means
		// it does not handle the path.
		return plugin.getHttpResponse(null, path, new KeyValueLine(query, '&'), new Vector<>(), new Vector<>(), true);
	}

	@Test
	public void serverInfoThenAPacedDownloadStream() throws Exception {
		String token = token();
		request(0x0204, 1);
		send();
		DataInputStream in = receive(0x0205);
		// Skips the echoed session and the token to reach the limits: bandwidth and data in bytes,
		// then packets per second.
		in.skipBytes(8 + 20);
		assertEquals(1000000L, in.readLong());
		assertEquals(1000000L, in.readLong());
		assertEquals(500, in.readInt());
		assertEquals(token, token());

		DataOutputStream out = request(0x0201, 2);
		out.writeBytes(token);
		out.writeInt(300);
		out.writeShort(100);
		// 10 packets of 300 bytes at 100 per second, so the reply packets should be spaced 10 ms
		// apart.
		out.writeInt(10);
		long begun = System.nanoTime();
		send();
		for (int i = 0; i < 10; i++) {
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			client.receive(packet);
			assertEquals(300, packet.getLength());
			in = new DataInputStream(new ByteArrayInputStream(packet.getData()));
			assertEquals(0x0202, in.readShort());
			assertEquals(2, in.readLong());
			assertEquals(i, in.readInt());
		}
		// Ten packets leave nine 10 ms gaps, so at least 90 ms should pass; 85 leaves room for
		// timer slack.
		assertTrue((System.nanoTime() - begun) / 1000000 >= 85);
	}

	@Test
	public void wrongTokensAndRequestsOverTheLimitsAreRefused() throws Exception {
		String token = token();
		String[] tokens = {"wrong token         ", token, token, token};
		// Each row is size, packets per second and count: 2000 pps is over the 500 limit, 100 ×
		// 20000 = 2,000,000 bytes is over the 1,000,000 cap, and -1 is a negative count.
		int[][] asks = {{100, 10, 10}, {1000, 2000, 10}, {100, 10, 20000}, {100, 10, -1}};
		// 0x1001 refuses the token and 0x1000 a request over a limit; the first row has otherwise
		// valid values, so only its token is at fault.
		int[] codes = {0x1001, 0x1000, 0x1000, 0x1000};
		for (int type : new int[]{0x0201, 0x0206}) {
			for (int i = 0; i < asks.length; i++) {
				DataOutputStream out = request(type, 10 + i);
				out.writeBytes(tokens[i]);
				out.writeInt(asks[i][0]);
				out.writeShort(asks[i][1]);
				out.writeInt(asks[i][2]);
				out.writeByte(1);
				send();
				// Each error reply echoes the request's own session, 10 to 13.
				assertError(10 + i, codes[i]);
			}
		}
		long key = beginUpstream(token, 3, 100, 10, 1);
		requestResult("wrong token         ", key, 0);
		assertError(4, 0x1001);
		// A key that names no result gives 0x1002.
		requestResult(token, key + 1000, 0);
		assertError(4, 0x1002);
	}

	@Test
	public void upstreamPacketsAreCountedAndTheResultIsServedOverUdpAndHttp() throws Exception {
		String token = token();
		long key = beginUpstream(token, 3, 200, 100, 5);
		for (int i = 0; i < 5; i++) {
			DataOutputStream out = request(0x0208, 3);
			out.writeBytes(token);
			out.writeLong(key);
			// 38 header bytes (type 2, session 8, token 20, key 8) plus 162 filler bytes make each
			// datagram 200 bytes.
			out.write(new byte[200 - 38]);
			send();
			// Four gaps of at least 3 ms put at least 12 ms between the first and last arrival, so
			// the check for 9 ms has slack.
			Thread.sleep(3);
		}
		requestResult(token, key, 0);
		DataInputStream in = receive(0x020A);
		assertEquals(4, in.readLong());
		// The rest of the datagram is the result block, kept to compare with the HTTP answer.
		byte[] data = in.readAllBytes();
		in = new DataInputStream(new ByteArrayInputStream(data));
		assertEquals(5, in.readInt());
		assertEquals(5, in.readInt());
		// Whole datagrams are counted: 5 × 200 = 1000 bytes.
		assertEquals(1000, in.readLong());
		int first = in.readInt(), last = in.readInt();
		assertTrue(first >= 0 && last >= first + 9);
		int kept = in.readInt();
		// Block 0 holds up to 120 entries, so with five packets it carries every kept entry.
		assertEquals(kept, in.readInt());
		int sum = 0;
		for (int i = 0; i < kept; i++) {
			assertTrue(in.readInt() >= first);
			sum += in.readInt();
		}
		assertEquals(1000, sum);
		requestResult(token, key, 1);
		// Block 1 would start at entry 120, past the kept entries, so the server answers with
		// error 0x1002.
		assertError(4, 0x1002);

		HttpResponse found = httpGet("/getupstreamresult", "key=" + key);
		assertEquals(200, found.status);
		assertEquals("application/octet-stream", found.contentType);
		// HTTP returns all entries, which matches UDP block 0 while no more than 120 are kept.
		assertArrayEquals(data, found.content);
		assertEquals(404, httpGet("/getupstreamresult", "key=" + (key + 1000)).status);
		// The result is null, not 404, because the plug-in leaves other paths to the host.
		assertNull(httpGet("/other", "key=" + key));
	}

	@Test
	public void resultDetailComesInBlocksOf120OrWhole() throws Exception {
		UDPSpeedServerUpstreamResult result = new UDPSpeedServerUpstreamResult("127.0.0.1", 130, true);
		result.nTimesPos = 129;
		Arrays.fill(result.nBytes, 7);
		// The header is 32 bytes (six ints and one long), and each entry adds 8: 32 + 120 × 8 =
		// 992.
		assertEquals(32 + 120 * 8, result.getResultData(0, 120).length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(result.getResultData(1, 120)));
		// Skips packets, received, bytes, first and last (24 bytes) to reach the kept count and
		// the block's count.
		in.skipBytes(24);
		assertEquals(130, in.readInt());
		// Block 1 covers entries 120 to 129: min(120, 130 − 120) = 10.
		assertEquals(10, in.readInt());
		// Block 2 would start at 240, past the 130 kept entries.
		assertNull(result.getResultData(2, 120));
		assertEquals(32 + 130 * 8, result.getResultData(-1, -1).length);
		// With nothing kept, block 0 still answers with the bare 32-byte header.
		assertEquals(32, new UDPSpeedServerUpstreamResult("127.0.0.1", 0, false).getResultData(0, 120).length);
	}

	@Test
	public void aShortOrUnknownPacketGetsTheRoundTripReply() throws Exception {
		bytes = new ByteArrayOutputStream();
		// Three bytes give a type but only one byte of session, too short for any request.
		bytes.write(new byte[]{2, 4, 0});
		send();
		assertEquals(0, receive(0x020B).readShort());
		// A complete header with an unassigned type gets the same 0x020B reply.
		request(0x0300, 5);
		send();
		assertEquals(0, receive(0x020B).readShort());
	}
}

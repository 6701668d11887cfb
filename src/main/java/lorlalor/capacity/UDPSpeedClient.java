/*
 * Handles one datagram received by UDPSpeedServer and sends any reply to the sender's address and
 * port. The constructor reads a 2-byte type and an 8-byte session id, then dispatches on the type.
 * A stream request checks the key and the configured limits, then starts a thread that sends
 * numbered packets back at the requested rate. Upstream requests register a result record, count
 * incoming packets into it and return its data, and a server-info request hands out the address's
 * key and limits. Short or unknown packets get a 4-byte reply.
 */
package lorlalor.capacity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public class UDPSpeedClient implements Runnable {

	/**
	 * Message type codes carried in the first two bytes of each datagram, in both directions.
	 */
	private static final short		TYPE_REQUESTSTREAM			= 0x0201;
	private static final short		TYPE_STREAMPACKET			= 0x0202;
	private static final short		TYPE_REQUESTERR				= 0x0203;
	private static final short		TYPE_REQUESTSERVERINFO		= 0x0204;
	private static final short		TYPE_SERVERINFO				= 0x0205;
	private static final short		TYPE_BEGINUPSTREAM			= 0x0206;
	private static final short		TYPE_BEGINUPSTREAMOK		= 0x0207;
	private static final short		TYPE_UPSTREAMPACKET			= 0x0208;
	private static final short		TYPE_REQUESTUPSTREAMRESULT	= 0x0209;
	private static final short		TYPE_UPSTREAMRESULT			= 0x020A;
	private static final short		TYPE_RTT					= 0x020B;
	// data
	private UDPSpeedServer	m_server;
	/**
	 * The received datagram; its address and port are where every reply from this object is sent.
	 */
	private DatagramPacket	m_packet;
	/**
	 * Stream parameters set by doRequestStream and read by run on the sending thread.
	 */
	private int				m_nPacketSize;
	private int				m_nPacketsPerSec;
	private int				m_nPackets;
	private long			m_lSessionId;
	// client management
	private Thread			m_thread;
	/**
	 * Cleared by stop so the stream loop in run ends before its next packet.
	 */
	private boolean			m_bRunThread;
	// limitations
	private long			m_lMaxBandwidth				= CapacityINI.getUDPMaxBandwidth();
	private long			m_lMaxTransferBytes			= CapacityINI.getUDPMaxTransferBytes();
	private int				m_nMaxPacketsPerSec			= CapacityINI.getUDPMaxPacketsPerSecond();
	
	public UDPSpeedClient(UDPSpeedServer srv, DatagramPacket packet) {
		m_server = srv;
		m_packet = packet;
		// Runs on the caller's thread, which in UDPSpeedServer.srun is the receive loop, so slow
		// handling delays the next receive.
		processPacket();
	}

	@SuppressWarnings("resource")
	private void processPacket() {
		byte[] data = m_packet.getData();
		DataInputStream input = null;
		try {
			input = new DataInputStream(new ByteArrayInputStream(data));
			// getLength can be smaller than the buffer, e.g. a 40-byte datagram in a 64 kB buffer
			// gives 40; the minimum keeps the count within the array.
			int nPacketSize = Math.min(m_packet.getLength(), data.length);
			// 10 header bytes: 2 for the type and 8 for the session id; the handlers get the count
			// that remains.
			if (nPacketSize >= 10) {
				short nType = input.readShort();
				long lSessionId = input.readLong();
				m_lSessionId = lSessionId; // every error reply carries the request's session
				nPacketSize -= 10;
				if (nType == TYPE_REQUESTSTREAM) {
					doRequestStream(input, lSessionId, nPacketSize);
				}
				else if (nType == TYPE_BEGINUPSTREAM) {
					doBeginUpstream(input, lSessionId, nPacketSize);
				}
				else if (nType == TYPE_UPSTREAMPACKET) {
					doUpstreamPacket(input, lSessionId, nPacketSize);
				}
				else if (nType == TYPE_REQUESTUPSTREAMRESULT) {
					doRequestUpstreamResult(input, lSessionId, nPacketSize);
				}
				else if (nType == TYPE_REQUESTSERVERINFO) {
					doRequestServerInfo(input, lSessionId, nPacketSize);
				}
				else {
					// Unknown types get a reply of TYPE_RTT and 0, then the thread pauses 20 ms
					// before returning.
					doSendRtt((short)0);
					try { Thread.sleep(20); } catch(Exception ignore) {}
				}
			}
			else {
				// Datagrams shorter than the header get the same reply and pause.
				doSendRtt((short)0);
				try { Thread.sleep(20); } catch(Exception ignore) {}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try { input.close(); } catch(Exception ignore) {}
		}		
	}
	
	// Requests
	
	private void doSendRtt(short nDesc) throws IOException {
		@SuppressWarnings("resource")
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		// Only 4 bytes: the type and nDesc, with no session id.
		dos.writeShort(TYPE_RTT);
		dos.writeShort(nDesc);
		byte[] data = out.toByteArray();
		out.close();
		sendPacket(data);
	}
	
	private void doRequestStream(DataInputStream input, long lSessionId, int nAvail) throws IOException {
		// 30 bytes = 20-byte key + 4-byte packet size + 2-byte rate + 4-byte count; shorter bodies
		// are ignored with no reply.
		if (nAvail >= 30) {
			byte[] key = new byte[20];
			input.read(key);
			// Decoded with the platform default charset and compared with the 20-character key
			// stored for the sender's address; with no stored key getToken returns null and the
			// comparison fails.
			String avid = new String(key);
			m_nPacketSize = input.readInt();
			// The rate is a signed short, so values above 32767 arrive negative and fail the
			// positive-rate check.
			m_nPacketsPerSec = input.readShort();
			m_nPackets = input.readInt();
			// A key mismatch gives error 0x1001; then a negative size or count, a rate of zero or
			// less, or any exceeded limit gives 0x1000. Products are taken in long so they cannot
			// overflow int: 1400-byte packets at 1000 per second give 1,400,000, checked against
			// the bandwidth limit.
			if (!avid.equals(m_server.getToken(m_packet.getAddress().getHostAddress(), false))) {
				sendErrorPacket(0x1001);
			}
			else if (m_nPacketSize < 0 || m_nPackets < 0 || m_nPacketsPerSec <= 0 ||
					((long)m_nPacketSize * m_nPackets) > m_lMaxTransferBytes || 
					((long)m_nPacketSize * m_nPacketsPerSec) > m_lMaxBandwidth ||
					m_nPacketsPerSec > m_nMaxPacketsPerSec) {
				sendErrorPacket(0x1000);
			}
			else {
				// Each accepted request gets its own sending thread running run().
				m_bRunThread = true;
				m_thread = new Thread(this);
				m_thread.start();
			}
		}
	}
	
	private void doBeginUpstream(DataInputStream input, long lSessionId, int nAvail) throws IOException {
		// 31 bytes: the same 30 as a stream request plus one flag byte; a nonzero flag makes the
		// result record keep per-millisecond timings.
		if (nAvail >= 31) {
			byte[] key = new byte[20];
			input.read(key);
			String avid = new String(key);
			int nPktSize = input.readInt();
			int nPktPerSec = input.readShort();
			int nPkt = input.readInt();
			int nStoreTimeDetail = input.readByte();
			String ip = m_packet.getAddress().getHostAddress();
			if (!avid.equals(m_server.getToken(ip, false))) {
				sendErrorPacket(0x1001);
			}
			else if (nPktSize < 0 || nPkt < 0 || nPktPerSec <= 0 ||
					((long)nPktSize * nPkt) > m_lMaxTransferBytes || 
					((long)nPktSize * nPktPerSec) > m_lMaxBandwidth ||
					nPktPerSec > m_nMaxPacketsPerSec) {
				sendErrorPacket(0x1000);
			}
			else {
				// The returned key must be sent in each upstream packet and in the result request.
				long lResultKey = m_server.addUpstreamResult(ip, nPkt, nStoreTimeDetail);
				@SuppressWarnings("resource")
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(out);
					// Reply is type, session id and result key, 18 bytes in all.
					dos.writeShort(TYPE_BEGINUPSTREAMOK);
					dos.writeLong(lSessionId);
					dos.writeLong(lResultKey);
					sendPacket(out.toByteArray());
				}
				catch(IOException e) {
					throw e;
				}
				finally {
					try { dos.close(); } catch(Exception e) {}
				}
			}
		}		
	}
	
	private void doUpstreamPacket(DataInputStream input, long lSessionId, int nAvail) throws IOException {
		// 28 bytes: 20-byte key plus 8-byte result key; packets failing the key check are dropped
		// with no reply.
		if (nAvail >= 28) {
			byte[] key = new byte[20];
			input.read(key);
			String avid = new String(key);
			long lResKey = input.readLong();
			String ip = m_packet.getAddress().getHostAddress();
			if (avid.equals(m_server.getToken(ip, false))) {
				// The whole datagram length, header included, is counted as received bytes.
				m_server.addUpstreamPacket(ip, lResKey, m_packet.getLength());
			}
		}
	}
	
	private void doRequestUpstreamResult(DataInputStream input, long lSessionId, int nAvail) throws IOException {
		// 29 bytes: key, 8-byte result key and a one-byte selector passed on to getResultData.
		if (nAvail >= 29) {
			byte[] key = new byte[20];
			input.read(key);
			String avid = new String(key);
			long lResKey = input.readLong();
			byte nDesc = input.readByte();
			String ip = m_packet.getAddress().getHostAddress();
			if (!avid.equals(m_server.getToken(ip, false))) {
				sendErrorPacket(0x1001);
			}
			else {
				UDPSpeedServerUpstreamResult res = m_server.getUpstreamResult(lResKey);
				byte[] data = res == null ? null : res.getResultData(nDesc, 120);
				if (data == null) {
					// Sent both for an unknown result key and when getResultData returns null.
					sendErrorPacket(0x1002);
				}
				else {
					@SuppressWarnings("resource")
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(out);
						dos.writeShort(TYPE_UPSTREAMRESULT);
						dos.writeLong(lSessionId);
						dos.write(data);
						sendPacket(out.toByteArray());
					}
					catch(IOException e) {
						throw e;
					}
					finally {
						try { dos.close(); } catch(Exception e) {}
					}
				}
			}
		}		
	}
	
	private void doRequestServerInfo(DataInputStream input, long lSessionId, int nAvail) throws IOException {
		@SuppressWarnings("resource")
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		// true creates a key for a new address, so this request is how a client first learns its
		// key; getToken returns null here only for a null address string.
		String avid = m_server.getToken(m_packet.getAddress().getHostAddress(), true);
		if (avid != null) {
			dos.writeShort(TYPE_SERVERINFO);
			dos.writeLong(lSessionId);
			// writeBytes keeps the low byte of each char, so the key takes 20 bytes and the reply
			// 50.
			dos.writeBytes(avid); // 20 char
			dos.writeLong(m_lMaxTransferBytes);
			dos.writeLong(m_lMaxBandwidth);
			dos.writeInt(m_nMaxPacketsPerSec);
			sendPacket(out.toByteArray());
		}
	}

	public void stop() {
		// With the flag cleared run sends no further packet, and join waits for that thread to
		// end.
		m_bRunThread = false;
		try { m_thread.interrupt(); } catch (Exception ignore) {}
		try { m_thread.join(); } catch (Exception ignore) {}
	}

	public void run() {
		long	t;
		long	nanosPerPacket;
		byte[]	buf = new byte[1024 * 128]; // 128 kB 
		int		bufreader = 0;
		// At least 14 bytes so the header always fits; a smaller requested size still sends
		// 14-byte packets.
		byte[]	data = new byte[Math.max(m_nPacketSize, 14)];

		// Each packet is due at a fixed offset from the start time, so delays do not add up.
		// Example: 100 per second gives 10,000,000 ns; packet 5 is due 50 ms after t, so after 48
		// ms the wait is 2 ms, and when sending has fallen behind there is no wait.
		nanosPerPacket = (1000 * 1000 * 1000) / m_nPacketsPerSec;
		t =  System.nanoTime();
		for (int i = 0; m_bRunThread && i < m_nPackets; i++) {
			long lSleep = (i * nanosPerPacket) - (System.nanoTime() - t);
			if (lSleep > 0) {
				try { sleepNanos(lSleep); } catch(Exception ignore) {}
			}
			int pos = 0;
			// Header is type, session id and the sequence number i, leaving data.length - 14
			// payload bytes.
			writeShort(data, pos, TYPE_STREAMPACKET); pos += 2;
			writeLong(data, pos, m_lSessionId); pos += 8;
			writeInt(data, pos, i); pos += 4;
			int nSize = data.length - pos;
			// Payload comes from a rolling read position in buf; when too few bytes remain before
			// its end, the copy is split and continues from index 0.
			if (buf.length - bufreader - 1 < nSize) {
				// rozdělit
				int nBufRes = buf.length - bufreader - 1;
				System.arraycopy(buf, bufreader, data, pos, nBufRes);
				nBufRes = nSize - nBufRes;
				System.arraycopy(buf, 0, data, pos + (nSize - nBufRes), nBufRes);
			}
			else {
				System.arraycopy(buf, bufreader, data, pos, nSize);
			}
			bufreader = (bufreader + nSize) % buf.length;
			sendPacket(data);			
		}
	}

	private void sendErrorPacket(int nErrCode) {
		// 14 bytes: type, session id and the 4-byte error code.
		byte[] data = new byte[14];
		writeShort(data, 0, TYPE_REQUESTERR);
		writeLong(data, 2, m_lSessionId);
		writeInt(data, 10, nErrCode);
		sendPacket(data);
	}
	
	private static void sleepNanos(long nanoDuration) {
		// Repeats short sleeps until System.nanoTime passes the deadline, so the wait lasts at
		// least nanoDuration even when a sleep call throws.
		final long end = System.nanoTime() + nanoDuration;
		int nArg = (int)(end / 10);
		do {
			try { Thread.sleep(0, nArg); } catch(Exception ignore) {}
		} while (System.nanoTime() < end);
	}

	private void sendPacket(byte[] data) {
		try {
			// Send errors are printed here, not passed to the handler.
			DatagramPacket packet = new DatagramPacket(data, data.length, m_packet.getAddress(), m_packet.getPort());
			m_server.sendPacket(packet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Big-endian, the byte order DataOutputStream uses: writeInt of 0x01020304 stores 01 02 03 04
	 * from pos; run uses these to fill its reused packet array in place.
	 */
	private static void writeLong(byte[] data, int pos, long value) {
		writeInt(data, pos, (int)((value >> 32) & 0xFFFFFFFFL));
		writeInt(data, pos + 4, (int)(value & 0xFFFFFFFFL));
	}
	
	private static void writeInt(byte[] data, int pos, int value) {
		writeShort(data, pos, (short)((value >> 16) & 0xFFFF));
		writeShort(data, pos + 2, (short)(value & 0xFFFF));
	}
	
	private static void writeShort(byte[] data, int pos, short value) {
		data[pos] = (byte)((value >> 8) & 0xFF);
		data[pos + 1] = (byte)(value & 0xFF);
	}
	
}

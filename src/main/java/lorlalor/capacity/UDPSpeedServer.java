/*
 * Runs the UDP listener for the speed test and keeps state that replies rely on: a 20-character
 * key per client address and upstream result records under numeric keys. startServer binds the
 * socket from configuration and starts two threads on the same Runnable; run sends one to the
 * receive loop, which handles each datagram with a new UDPSpeedClient, and the other to a
 * housekeeper that drops old results. reconfigure restarts both when the address or port changes,
 * and stop closes the socket and joins the threads.
 */
package lorlalor.capacity;

import com.visualware.util.U;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;
import myspeedserver.server.Util;

public class UDPSpeedServer implements Runnable {

	private boolean			m_bRun;
	private Thread			m_thread;
	private Thread			m_Housekeeper;
	private DatagramSocket	m_socket;
	/**
	 * Held by startServer and stop so a start and a stop never overlap.
	 */
	private Object			m_serverLock		= new Object();
	private Hashtable<String, UDPSpeedServerToken>
							m_tokens			= new Hashtable<>();
	private Hashtable<String, UDPSpeedServerUpstreamResult>
							m_upTokens			= new Hashtable<>();

	private String			m_bindip			= null;
	private int				m_bindport			= -1;

	private Object m_houseLock = new Object();
	
	public UDPSpeedServer() {
	}

	private void startServer() {
		try {
			synchronized (m_serverLock) {
				m_socket = null;
				String ip = INI.getServerAddress();
				int nPort = CapacityINI.getUDPSpeedServerPort();
				Boot.appLog("Starting UDP speed test server on " + ip + ":" + nPort + "...");
				// A null address or the literal "any/all" binds on all local addresses.
				if (ip != null && !"any/all".equals(ip)) {
					m_socket = new DatagramSocket(nPort, InetAddress.getByName(ip));
				}
				else {
					m_socket = new DatagramSocket(nPort);
				}
				m_socket.setSendBufferSize(1024 * 128);
				m_socket.setReceiveBufferSize(1024 * 128 * 3);
				m_bindport = nPort;
				m_bindip = ip;
				m_bRun = true;
				m_thread = new Thread(this, "MSS-UDPTestServer");
				m_thread.start();
				m_Housekeeper = new Thread(this, "MSS-UDPTestServer-HouseKeeper");
				m_Housekeeper.start();
				Boot.appLog("UDP speed test server started (ip=" + m_bindip + ", port=" + m_bindport + ")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reconfigure() {
		if (!CapacityINI.isUDPServerEnabled()) {
			stop();
			return;
		}
		String ip = INI.getServerAddress();
		// Restarts when not running or when the configured address or port differs from the bound
		// one; a null bound address matches only a null configured address.
		if (m_thread == null || (m_bindip == null ? ip != null : !m_bindip.equals(ip)) || CapacityINI.getUDPSpeedServerPort() != m_bindport) {
			stop();
			startServer();
		}
	}

	public void stop() {
		synchronized (m_serverLock) {
			// read before m_bRun is cleared: the threads null these fields as they end
			DatagramSocket socket = m_socket;
			Thread thread = m_thread, housekeeper = m_Housekeeper;
			if (m_thread != null) {
				Boot.appLog("Stopping UDP speed test server...");
			}
			m_bRun = false;
			// Wakes the housekeeper from its ten-minute wait so it sees m_bRun false; closing the
			// socket makes the blocked receive in srun throw so that loop also ends.
			try { synchronized (m_houseLock) { m_houseLock.notify(); } } catch (Exception e) {}
			try { socket.close(); } catch (Exception ignore) {}
			try { thread.interrupt(); } catch (Exception ignore) {}
			try { thread.join(); } catch (Exception ignore) {}
			try { housekeeper.interrupt(); } catch (Exception ignore) {}
			try { housekeeper.join(); } catch (Exception ignore) {}
		}
	}

	public int getBindPort() {
		return m_bindport;
	}

	public String getToken(String sIP, boolean bCreate) {
		UDPSpeedServerToken token = m_tokens.get(sIP);
		if (token == null && sIP != null && bCreate) {
			String key = "" + Util.makeNewId();
			// Pads with spaces and cuts to exactly 20 characters, the length clients send back:
			// "4711" becomes "4711" followed by 16 spaces.
			key = (key + "                    ").substring(0, 20);
			token = new UDPSpeedServerToken(key);
			m_tokens.put(sIP, token);
		}
		return token == null ? null : token.key;
	}
	
	public long addUpstreamResult(String ip, int nPackets, int nStoreTimeDetail) {
		UDPSpeedServerUpstreamResult resv2 = new UDPSpeedServerUpstreamResult(ip, nPackets, nStoreTimeDetail != 0);
		// Stored under the decimal text of the key, the form getUpstreamResult looks it up by.
		m_upTokens.put("" + resv2.lKey, resv2);
		return resv2.lKey;
	}
	
	public UDPSpeedServerUpstreamResult getUpstreamResult(long lKey) {
		return m_upTokens.get("" + lKey);
	}
	
	public void addUpstreamPacket(String ip, long lKey, int nBytes) {
		UDPSpeedServerUpstreamResult resv2 = getUpstreamResult(lKey);
		if (resv2 != null && resv2.ip.equals(ip)) {
			int nTime = (int)(System.currentTimeMillis() - resv2.lCreation);
			synchronized(m_upTokens) {
				// Packets in the same millisecond as the current slot add their bytes to it; a new
				// millisecond moves to the next slot, from -1 before the first. Example: arrivals
				// at 5, 5 and 7 ms give slot 0 time 5 with both sizes and slot 1 time 7. Once all
				// slots are used, timings are dropped but the totals below still count.
				if (resv2.bStoreAll) {
					if (resv2.nTimesPos < resv2.nTimes.length) {
						if (resv2.nTimesPos == -1 || (resv2.nTimesPos < resv2.nTimes.length && resv2.nTimes[resv2.nTimesPos] != nTime)) {
							++resv2.nTimesPos;
						}
						if (resv2.nTimesPos < resv2.nTimes.length) {
							resv2.nTimes[resv2.nTimesPos] = nTime;
							resv2.nBytes[resv2.nTimesPos] += nBytes;
						}
					}
				}
			}
			// lFirst keeps the first packet's arrival; the fields below change with every matching
			// packet.
			if (resv2.lFirst == 0) {
				resv2.lFirst = resv2.lCreation + nTime;
			}
			resv2.lBytes += nBytes;
			resv2.lLast = resv2.lCreation + nTime; 
			resv2.nReceived++;
		}
	}

	public void hrun() {
		final long lInterval = (1000l * 60 * 10); // 10 min
		Enumeration<String> eKeys;
		String sKey;
		UDPSpeedServerUpstreamResult ures;
		try {
			while(m_bRun) {
				synchronized(m_houseLock) {
					// Returns after ten minutes or when stop notifies m_houseLock.
					U.wait(m_houseLock, lInterval);
				}
				eKeys = m_upTokens.keys();
				sKey = null;
				int nRm = 0;
				while (m_bRun && eKeys.hasMoreElements()) {
					ures = m_upTokens.get(sKey = eKeys.nextElement());
					// Results older than ten minutes are removed, so a client must fetch its
					// result within that time.
					if (ures.lCreation + lInterval < System.currentTimeMillis()) {
						++nRm;
						m_upTokens.remove(sKey);
					}
				}
				if (nRm > 0) {
					Boot.appLog("UDPSpeedServer uptokens size=" + m_upTokens.size() + " removed " + nRm);
				}
			}
		} finally {
			Boot.appLog("UDPSpeedServer hrun stopped");
			m_Housekeeper = null;
		}
		
	}
	
	public void srun() {
		try {
			while (m_bRun) {
				try {
					// Each datagram is handled fully on this thread before the next receive.
					DatagramPacket packet = new DatagramPacket(new byte[1024 * 64], 1024 * 64);
					m_socket.receive(packet);
					new UDPSpeedClient(this, packet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			Boot.appLog("UDP speed test server stopped");
			// Clearing these lets reconfigure see the server as stopped and start it again on its
			// next call.
			m_thread = null;
			m_socket = null;
			m_bindport = -1;
			m_bindip = null;
		}
		
	}
	
	public void run() {
		// Both threads share this Runnable; thread identity decides which loop runs.
		if (Thread.currentThread() == m_thread) {
			try {
				srun();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			m_thread = null;
		}
		else if (Thread.currentThread() == m_Housekeeper) {
			try {
				hrun();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			m_Housekeeper = null;
		}
	}

	public void sendPacket(DatagramPacket packet) throws IOException {
		// Packets are dropped while no socket is open.
		if (m_socket != null) {
			m_socket.send(packet);
		}
	}

	// 20-character key handed out to a client address
	class UDPSpeedServerToken {
		String key;

		UDPSpeedServerToken(String key) {
			this.key = key;
		}
	}
	
}

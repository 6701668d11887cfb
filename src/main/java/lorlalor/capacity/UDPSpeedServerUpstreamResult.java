package lorlalor.capacity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import myspeedserver.server.Util;

/**
 * The record of one upstream test: what UDPSpeedServer.addUpstreamPacket counted for the client
 * at ip, under the key lKey.
 */
public class UDPSpeedServerUpstreamResult {

	public String	ip;
	public long		lKey		= Util.makeNewId();
	public long		lCreation	= System.currentTimeMillis();
	public boolean	bStoreAll;
	// time detail: ms after creation, and the bytes received in that ms
	public int[]	nTimes;
	public int[]	nBytes;
	/**
	 * -1 means no entry yet. The count kept is nTimesPos + 1, capped at the array length.
	 */
	public int		nTimesPos	= -1;
	public long		lFirst;
	public long		lLast;
	public long		lBytes;
	public int		nReceived;
	private int		m_nPackets;

	public UDPSpeedServerUpstreamResult(String ip, int nPackets, boolean bStoreAll) {
		this.ip = ip;
		this.bStoreAll = bStoreAll;
		m_nPackets = nPackets;
		// Without bStoreAll the detail arrays are empty, so only the totals are reported.
		nTimes = new int[bStoreAll ? nPackets : 0];
		nBytes = new int[nTimes.length];
	}

	/**
	 * Block nDesc of nMax detail entries (the UDP form), or all of them when nMax is negative (the
	 * HTTP form); null for a block past the kept entries. Block 0 always answers.
	 */
	public byte[] getResultData(int nDesc, int nMax) {
		int nKept = Math.min(nTimesPos + 1, nTimes.length);
		int nFrom = nMax < 0 ? 0 : nDesc * nMax;
		// Block 0 answers even when nothing is kept. Example: with 130 kept in blocks of 120,
		// block 1 starts at 120 with 10 entries and block 2 at 240 gives null.
		if (nFrom < 0 || (nFrom > 0 && nFrom >= nKept)) {
			return null;
		}
		int n = nMax < 0 ? nKept : Math.min(nMax, nKept - nFrom);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			// A 32-byte header (six ints and a long) comes first, then 8 bytes for each entry.
			dos.writeInt(m_nPackets);
			dos.writeInt(nReceived);
			dos.writeLong(lBytes);
			// -1 marks that nothing was received, so lFirst and lLast hold no time.
			dos.writeInt(nReceived == 0 ? -1 : (int)(lFirst - lCreation));
			dos.writeInt(nReceived == 0 ? -1 : (int)(lLast - lCreation));
			dos.writeInt(nKept);
			dos.writeInt(n);
			for (int i = nFrom; i < nFrom + n; i++) {
				dos.writeInt(nTimes[i]);
				dos.writeInt(nBytes[i]);
			}
		}
		catch(IOException e) {
			// a ByteArrayOutputStream does not fail
		}
		return out.toByteArray();
	}
}

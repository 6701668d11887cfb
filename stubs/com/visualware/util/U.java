// Stand-in for the host server's utility class: the wait that the plug-in calls.
package com.visualware.util;

public class U {

	/** Waits on lock (which the caller holds) for up to ms, returning early when notified or interrupted. */
	public static void wait(Object lock, long ms) {
		try {
			lock.wait(ms);
		}
		catch(InterruptedException e) {
			// an interrupt ends the wait
		}
	}
}

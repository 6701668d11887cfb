// Stand-in for the host server's class: its utilities that the plug-in calls.
package myspeedserver.server;

import java.util.concurrent.atomic.AtomicLong;

public class Util {

	private static final AtomicLong s_lastId = new AtomicLong(System.currentTimeMillis());

	/** A new unique id on each call. */
	public static long makeNewId() {
		return s_lastId.incrementAndGet();
	}
}

// Stand-in for the host server's class: key=value pairs, from the host's settings file (one pair
// a line) or from a URL query ('&' between pairs).
package myspeedserver.server;

import java.util.HashMap;
import java.util.Map;

public class KeyValueLine {

	private final Map<String, String> m_values = new HashMap<>();

	public KeyValueLine(String text, char separator) {
		for (String pair : text.split("\\" + separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m_values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}

	public String get(String key) {
		return m_values.get(key);
	}

	public long get(String key, long defaultValue) {
		try {
			return Long.parseLong(get(key));
		}
		catch(NumberFormatException e) {
			return defaultValue;
		}
	}
}

// Stand-in for the host server's class: one test's result keys.
package myspeedserver.server;

public class DetailFile {

	private final KeyValueLine m_keys;

	public DetailFile(KeyValueLine keys) {
		m_keys = keys;
	}

	/** The key's comma-separated numbers, or null when the key is absent. */
	public int[] getKeyAsIntArray(String key) {
		String value = m_keys.get(key);
		if (value == null) return null;
		if (value.isEmpty()) return new int[0];
		String[] parts = value.split(",");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i].trim());
		}
		return numbers;
	}
}

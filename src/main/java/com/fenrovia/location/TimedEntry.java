package com.fenrovia.location;

/**
 * An access point key parsed from its hex address, with its name and a value
 */
final class TimedEntry implements Comparable<TimedEntry> {
	final long macKey;
	final String name;
	/**
	 * Starts below every finite value.
	 */
	double value = -Double.MAX_VALUE;
	
	TimedEntry(long macKey, String name) {
		this.macKey = macKey;
		this.name = name;
	}
	
	/**
	 * Parses a separator-delimited hex key into long primitive and returns the result
	 * @param hexKey The hex key to parse
	 * @return The parsed long primitive
	 */
	static long parseHexKey(String hexKey) {
		// The key needs 17 or more characters. Separators at 2, 5, 8, 11 and 14 are skipped,
		// leaving 12 hex digits. Example: "01:23:45:67:89:AB" gives 0123456789AB.
		String str = hexKey.substring(0, 2) + hexKey.substring(3, 5)
			+ hexKey.substring(6, 8) + hexKey.substring(9, 11)
			+ hexKey.substring(12, 14) + hexKey.substring(15, 17);
		return Long.valueOf(str, 16);
	}
	
	/**
	 * Orders entries by key, then by name
	 */
	@Override
	public final int compareTo(TimedEntry rhs) {
		if (macKey > rhs.macKey) return 1;
		else if (macKey == rhs.macKey) return name.compareTo(rhs.name);
		else return -1;
	}
}

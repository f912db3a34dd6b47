// Stand-in for the Fabric loader's Version: dotted numeric versions ("1.2.3"), compared part by part.
package net.fabricmc.loader.api;

public final class Version implements Comparable<Version> {
	private final int[] parts;

	private Version(int[] parts) {
		this.parts = parts;
	}

	public static Version parse(String text) throws VersionParsingException {
		// Drops any -pre or +build suffix, so 1.0-beta equals 1.0 here; Fabric ranks pre-releases
		// lower.
		String core = text.split("[-+]", 2)[0];
		String[] bits = core.split("\\.");
		int[] parts = new int[bits.length];
		try {
			for (int i = 0; i < bits.length; i++) parts[i] = Integer.parseInt(bits[i]);
		} catch (NumberFormatException e) {
			throw new VersionParsingException("not a version: " + text);
		}
		return new Version(parts);
	}

	@Override
	public int compareTo(Version o) {
		int n = Math.max(parts.length, o.parts.length);
		for (int i = 0; i < n; i++) {
			int a = i < parts.length ? parts[i] : 0, b = i < o.parts.length ? o.parts[i] : 0;
			if (a != b) return Integer.compare(a, b);
		}
		return 0;
	}
}

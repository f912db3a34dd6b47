// Stand-in for the Fabric loader's Version: dotted numeric versions ("1.2.3"), compared part by part.
package net.fabricmc.loader.api;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
	private final String text;
	private final int[] parts;

	private Version(String text, int[] parts) {
		this.text = text;
		this.parts = parts;
	}

	public static Version parse(String text) throws VersionParsingException {
		String core = text.split("[-+]", 2)[0];
		String[] bits = core.split("\\.");
		int[] parts = new int[bits.length];
		try {
			for (int i = 0; i < bits.length; i++) parts[i] = Integer.parseInt(bits[i]);
		} catch (NumberFormatException e) {
			throw new VersionParsingException("not a version: " + text);
		}
		return new Version(text, parts);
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

	@Override
	public boolean equals(Object o) {
		return o instanceof Version v && Arrays.equals(parts, v.parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		return text;
	}
}

// Stand-in for Minecraft's StringUtil: plain, only what the mod calls.
package net.minecraft.util;

public final class StringUtil {
	private StringUtil() {}

	/** Drops control characters, DEL and the formatting sign. */
	public static String filterText(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') b.append(c);
		return b.toString();
	}
}

// Stand-in for Minecraft's SectionPos: plain, only what the mod calls.
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {}

	public static int blockToSectionCoord(int c) { return c >> 4; }
	public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
}

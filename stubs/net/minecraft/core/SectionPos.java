// Stand-in for Minecraft's SectionPos: plain, only what the mod calls.
package net.minecraft.core;

public final class SectionPos {
	private SectionPos() {}

	public static int blockToSectionCoord(int c) { return c >> 4; }
}

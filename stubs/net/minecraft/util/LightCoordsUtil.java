// Stand-in for Minecraft's LightCoordsUtil: plain, only what the mod calls. Packed light is
// block light in bits 4-7 and sky light in bits 20-23.
package net.minecraft.util;

public final class LightCoordsUtil {
	private LightCoordsUtil() {}

	public static int block(int packed) { return packed >>> 4 & 0xF; }

	public static int withBlock(int packed, int block) { return packed & ~0xF0 | (block & 0xF) << 4; }
}

// Stand-in for Minecraft's LightTexture: plain, only what the mod calls. Packed light: block light in bits 4-7, sky light in bits 20-23.
package net.minecraft.client.renderer;

public final class LightTexture {
	private LightTexture() {}

	public static final int FULL_BRIGHT = pack(15, 15);

	public static int pack(int block, int sky) { return (block & 0xF) << 4 | (sky & 0xF) << 20; }
}

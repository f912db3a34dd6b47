// Stand-in for Minecraft's OverlayTexture: plain, only what the mod calls. Packed overlay: u = white flash 0..15, v = 1 when hurt (red).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	private OverlayTexture() {}

	public static final int NO_OVERLAY = 0;

	public static int pack(int u, int v) { return u & 0xFFFF | v << 16; }
}

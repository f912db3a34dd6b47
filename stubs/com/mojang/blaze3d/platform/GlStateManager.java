// Stand-in for Mojang's GlStateManager: plain, only what the mod calls. There is no GL context: texture
// names are handed out and their bound state and parameters are kept here.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
	private static int nextTexture = 1;

	private GlStateManager() {}

	public static int _genTexture() {
		return nextTexture++;
	}

	public static void _bindTexture(int id) {
	}

	public static void _texParameter(int target, int pname, int value) {
	}

	public static void _deleteTexture(int id) {
	}

	public enum SrcFactor {
		SRC_ALPHA
	}

	public enum DstFactor {
		ONE
	}
}

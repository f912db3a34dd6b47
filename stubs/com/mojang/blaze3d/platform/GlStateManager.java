// Stand-in for Mojang's GlStateManager: plain, only what the mod calls. There is no GL context: texture
// names are handed out and their bound state and parameters are kept here.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class GlStateManager {
	private static int nextTexture = 1;
	private static int bound;
	/** Live texture names and their parameters (pname -> value). */
	private static final Map<Integer, Map<Integer, Integer>> TEXTURES = new HashMap<>();

	private GlStateManager() {}

	public static int _genTexture() {
		int id = nextTexture++;
		TEXTURES.put(id, new HashMap<>());
		return id;
	}

	public static void _bindTexture(int id) {
		bound = id;
	}

	public static void _texParameter(int target, int pname, int value) {
		Map<Integer, Integer> params = TEXTURES.get(bound);
		if (params != null) params.put(pname, value);
	}

	public static void _deleteTexture(int id) {
		TEXTURES.remove(id);
		if (bound == id) bound = 0;
	}

	public enum SrcFactor {
		SRC_ALPHA
	}

	public enum DstFactor {
		ONE
	}
}

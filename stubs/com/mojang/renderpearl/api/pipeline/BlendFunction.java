// Stand-in for Mojang's renderpearl BlendFunction: plain, only what the mod calls (source/destination factors as names).
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String source, String destination) {
	public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA");
	public static final BlendFunction LIGHTNING = new BlendFunction("SRC_ALPHA", "ONE");
}

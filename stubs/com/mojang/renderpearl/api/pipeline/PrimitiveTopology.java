// Stand-in for Mojang's renderpearl PrimitiveTopology: plain, only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
	LINES, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS;

	public boolean isLines() { return this == LINES || this == DEBUG_LINES || this == DEBUG_LINE_STRIP; }
}

// Stand-in for Mojang's RenderTarget: plain, only what the mod calls (the size of the frame; nothing is drawn to pixels).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
	public int width, height;

	public RenderTarget(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

// Stand-in for Mojang's Window: plain, only what the mod calls. No window opens; it has a fixed size
// in pixels and a GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
	private final int width, height, guiScale;

	public Window(int width, int height, int guiScale) {
		this.width = width;
		this.height = height;
		this.guiScale = guiScale;
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public int getGuiScale() { return guiScale; }

	public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }

	public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
}

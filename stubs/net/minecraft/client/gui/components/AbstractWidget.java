// Stand-in for Minecraft's AbstractWidget: plain, only what the mod calls. A rectangle on a screen with a
// message; it draws itself into the frame's GuiGraphicsExtractor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
	protected int x, y, width, height;
	private Component message;
	public boolean active = true, visible = true;
	private boolean focused;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public Component getMessage() { return message; }

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	@Override
	public boolean isMouseOver(double mx, double my) {
		return visible && mx >= x && my >= y && mx < x + width && my < y + height;
	}

	@Override
	public void setFocused(boolean focused) { this.focused = focused; }

	@Override
	public boolean isFocused() { return focused; }

	public abstract void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);
}

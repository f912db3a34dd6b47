// Stand-in for Minecraft's EditBox: plain, only what the mod calls. A one-line text field: typed
// characters go to its end while it is focused, Backspace takes the last one off; the responder
// hears every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's EditBox, this one has no cursor or selection: typed characters, including the
 * section sign that Minecraft refuses, only go on the end, and Backspace only cuts the last one;
 * drawing shows the start that fits rather than scrolling to the cursor.
 */
public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private boolean bordered = true;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) change(value.substring(0, maxLength));
	}

	public void setBordered(boolean bordered) { this.bordered = bordered; }

	public void setResponder(Consumer<String> responder) { this.responder = responder; }

	public void setValue(String text) {
		change(text.length() > maxLength ? text.substring(0, maxLength) : text);
	}

	public String getValue() { return value; }

	private void change(String text) {
		value = text;
		if (responder != null) responder.accept(text);
	}

	@Override
	public boolean charTyped(char c) {
		if (!active || !isFocused() || c < ' ' || c == 127 || value.length() >= maxLength) return false;
		change(value + c);
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!active || !isFocused() || event.key() != GLFW.GLFW_KEY_BACKSPACE || value.isEmpty()) return false;
		change(value.substring(0, value.length() - 1));
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		return active && event.button() == 0 && isMouseOver(event.x(), event.y());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		if (!visible) return;
		if (bordered) {
			g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
			g.fill(x, y, x + width, y + height, 0xFF000000);
		}
		int tx = bordered ? x + 4 : x, ty = bordered ? y + (height - 8) / 2 : y;
		g.text(font, font.plainSubstrByWidth(value, width), tx, ty, active ? 0xFFE0E0E0 : 0xFF707070, true);
	}
}

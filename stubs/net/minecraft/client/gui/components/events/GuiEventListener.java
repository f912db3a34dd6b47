// Stand-in for Minecraft's GuiEventListener: plain, only what the mod calls. Something on a screen that
// takes mouse and key input; everything is ignored unless a widget says otherwise.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
	default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

	default boolean mouseReleased(MouseButtonEvent event) { return false; }

	default boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

	default boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

	default boolean keyPressed(KeyEvent event) { return false; }

	/** A typed character. */
	default boolean charTyped(char c) { return false; }

	default boolean isMouseOver(double mouseX, double mouseY) { return false; }

	void setFocused(boolean focused);

	boolean isFocused();
}

// Stand-in for Minecraft's AbstractButton: plain, only what the mod calls. Pressed by a left click on it,
// or by Enter / Space / keypad Enter while focused; a press plays the UI click.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Presses on a left click, or on Enter, Space or keypad Enter while focused, and draws itself as a
 * flat coloured box with centred text, where Minecraft's AbstractButton draws its button sprites.
 */
public abstract class AbstractButton extends AbstractWidget {
	protected AbstractButton(int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public abstract void onPress(InputWithModifiers input);

	private boolean press(InputWithModifiers input) {
		if (!active || !visible) return false;
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.25F));
		onPress(input);
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		return event.button() == 0 && isMouseOver(event.x(), event.y()) && press(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		return isFocused() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_SPACE || event.key() == GLFW.GLFW_KEY_KP_ENTER) && press(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		if (!visible) return;
		g.fill(x, y, x + width, y + height, !active ? 0xFF303030 : isMouseOver(mouseX, mouseY) || isFocused() ? 0xFF8080A0 : 0xFF606060);
		String s = getMessage().getString();
		var font = Minecraft.getInstance().font;
		g.text(font, s, x + width / 2 - font.width(s) / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
	}
}

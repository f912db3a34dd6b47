// Stand-in for Minecraft's KeyEvent: plain, only what the mod calls. A key press given to a screen
// (key codes as the mod uses them: USB HID codes, e.g. 40 Enter, 41 Escape, 42 Backspace).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}

// Stand-in for Minecraft's KeyEvent: plain, only what the mod calls. A key press given to a screen
// (GLFW key codes, e.g. 257 Enter, 256 Escape, 259 Backspace).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}

// Stand-in for Minecraft's MouseButtonEvent: plain, only what the mod calls. A mouse button at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}

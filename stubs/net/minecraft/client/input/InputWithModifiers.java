// Stand-in for Minecraft's InputWithModifiers: plain, only what the mod calls (what pressed a button: a key or a mouse click).
package net.minecraft.client.input;

public interface InputWithModifiers {
	int modifiers();
}

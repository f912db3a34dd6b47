// Stand-in for Minecraft's DebugScreenOverlay: plain, only what the mod calls (the F3 screen; the stand-in has no F3 key, so it stays off).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
	public boolean showDebugScreen() { return false; }
}

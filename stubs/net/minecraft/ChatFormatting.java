// Stand-in for Minecraft's ChatFormatting: plain, only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
	DARK_AQUA, DARK_GRAY, GRAY, AQUA, RED, GOLD
}

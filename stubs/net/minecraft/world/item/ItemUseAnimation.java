// Stand-in for Minecraft's ItemUseAnimation: plain, only what the mod calls.
package net.minecraft.world.item;

public enum ItemUseAnimation {
	NONE
}

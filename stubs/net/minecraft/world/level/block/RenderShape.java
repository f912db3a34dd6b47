// Stand-in for Minecraft's RenderShape: plain, only what the mod calls.
package net.minecraft.world.level.block;

public enum RenderShape {
	INVISIBLE, MODEL
}

// Stand-in for Minecraft's FogType: plain, only what the mod calls.
package net.minecraft.world.level.material;

public enum FogType {
	NONE, WATER
}

// Stand-in for Minecraft's PathType: plain, only what the mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
	WATER, LAVA, FIRE, FIRE_IN_NEIGHBOR
}

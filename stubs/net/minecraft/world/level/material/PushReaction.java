// Stand-in for Minecraft's PushReaction: plain, only what the mod calls.
package net.minecraft.world.level.material;

public enum PushReaction {
	IMMOVEABLE, POPPED
}

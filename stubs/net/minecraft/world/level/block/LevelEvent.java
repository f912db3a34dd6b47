// Stand-in for Minecraft's LevelEvent: plain, only what the mod calls (the level event ids).
package net.minecraft.world.level.block;

public final class LevelEvent {
	/** A block's break particles and sound; the data is the broken block state's id. */
	public static final int PARTICLES_DESTROY_BLOCK = 2001;

	private LevelEvent() {}
}

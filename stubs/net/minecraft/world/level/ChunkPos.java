// Stand-in for Minecraft's ChunkPos: plain, only what the mod calls.
package net.minecraft.world.level;

public final class ChunkPos {
	public final int x;
	public final int z;

	public ChunkPos(int x, int z) {
		this.x = x;
		this.z = z;
	}

}

// Stand-in for Minecraft's WorldBorder: plain, only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
	private final double size;

	public WorldBorder(double size) {
		this.size = size;
	}

	public boolean isWithinBounds(BlockPos pos) {
		double h = size / 2;
		return pos.getX() + 1 > -h && pos.getX() < h && pos.getZ() + 1 > -h && pos.getZ() < h;
	}
}

// Stand-in for Minecraft's ScheduledTickAccess: plain, only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface ScheduledTickAccess {
	/** The block at pos gets its tick() after delay ticks if it is still that block then. */
	void scheduleTick(BlockPos pos, Block block, int delay);
}

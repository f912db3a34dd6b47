// Stand-in for Minecraft's HopperBlockEntity: plain, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** The stand-in keeps only the container lookup hoppers use. */
public final class HopperBlockEntity {
	private HopperBlockEntity() {
	}

	/** The container at pos: a chest's, or any block entity that is a container. */
	public static @Nullable Container getContainerAt(Level level, BlockPos pos) {
		BlockState st = level.getBlockState(pos);
		if (st.getBlock() instanceof ChestBlock cb) return ChestBlock.getContainer(cb, st, level, pos, true);
		return level.getBlockEntity(pos) instanceof Container c ? c : null;
	}
}

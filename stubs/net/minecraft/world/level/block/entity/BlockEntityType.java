// Stand-in for Minecraft's BlockEntityType: plain, only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class BlockEntityType<T extends BlockEntity> {
	public static final BlockEntityType<ChestBlockEntity> CHEST = net.minecraft.core.Registry.register(
			net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE,
			net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "chest"),
			new BlockEntityType<>(Set.of(net.minecraft.world.level.block.Blocks.CHEST)));
	private final Set<Block> validBlocks;

	/**
	 * Holds no factory here, so it cannot create entities as Minecraft's type does.
	 */
	public BlockEntityType(Set<Block> validBlocks) {
		this.validBlocks = Set.copyOf(validBlocks);
	}

	public boolean isValid(BlockState state) {
		return validBlocks.contains(state.getBlock());
	}
}

// Stand-in for Minecraft's BlockItem: plain, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
		Block.bindItem(block, this);
	}

	public Block getBlock() {
		return block;
	}

	/** Places the block: the block decides the state (null refuses), then setPlacedBy, then the stack shrinks. */
	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		BlockPlaceContext place = new BlockPlaceContext(ctx);
		if (!place.canPlace()) return InteractionResult.FAIL;
		Level level = place.getLevel();
		BlockPos pos = place.getClickedPos();
		if (level.isOutsideBuildHeight(pos)) return InteractionResult.FAIL;
		BlockState state = block.getStateForPlacement(place);
		if (state == null || !state.canSurvive(level, pos)) return InteractionResult.FAIL;
		Player player = place.getPlayer();
		if (!level.isUnobstructed(state, pos, player == null
				? net.minecraft.world.phys.shapes.CollisionContext.empty()
				: net.minecraft.world.phys.shapes.CollisionContext.of(player))) return InteractionResult.FAIL;
		if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
		ItemStack stack = place.getItemInHand();
		BlockState placed = level.getBlockState(pos);
		if (placed.is(block)) {
			net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
			if (be != null) be.applyComponentsFromItemStack(stack);
			block.setPlacedBy(level, pos, placed, player, stack);
		}
		// Unlike Minecraft, no place sound or game event follows placement, and block-state data
		// held by the stack is not applied.
		stack.consume(1, player);
		return InteractionResult.SUCCESS;
	}
}

package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// One cell of the pod's multi-block body - a shell around [ControlPodBlock].
/// Clicks on any cell are forwarded to the anchor, and removing a cell takes
/// the whole pod down.
///
/// Every cell references its anchor purely by geometry ([#FACING] + [#CELL]).
public class ControlPodPartBlock extends Block {
/// Same property as the anchor's facing.
public static final EnumProperty<Direction> FACING = ControlPodBlock.FACING;
/**
 * One value per cell of the shape table. `anchorOf` and the shapes are only valid for 0..N-1.
 */
public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, ControlPodShapes.N - 1);

public ControlPodPartBlock(BlockBehaviour.Properties props) {
super(props);
registerDefaultState(this.stateDefinition.any()
	.setValue(FACING, Direction.NORTH)
	.setValue(CELL, 1));
}

@Override
protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
builder.add(FACING, CELL);
}

/// World position of the owning anchor: cell coordinates are anchor-relative,
	/// so the anchor is the cell position minus this cell's offset.
public static BlockPos anchorOf(BlockPos cellPos, BlockState state) {
// Wrong FACING or CELL values point this at some other block.
return cellPos.subtract(ControlPodBlock.cellOffset(
state.getValue(FACING), state.getValue(CELL)));
}

/// Delegates to `ControlPodShapes#clearView` for this cell.
public static boolean clearView(BlockState state) {
return ControlPodShapes.clearView(state.getValue(CELL));
}

@Override
protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
return ControlPodShapes.outline(state.getValue(CELL), state.getValue(FACING));
}

@Override
protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
return ControlPodShapes.collision(state.getValue(CELL), state.getValue(FACING));
}

@Override
protected VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
return Shapes.empty();
}

@Override
protected RenderShape getRenderShape(BlockState state) {
return RenderShape.INVISIBLE; // cells are not rendered as block models
}

@Override
public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
// Cells have no item of their own, so pick-block gives the whole pod.
return new ItemStack(VectorBots.CONTROL_POD_ITEM);
}

@Override
protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
// Clicks are handled at the anchor, so any cell opens the same pod.
return ControlPodBlock.use(world, anchorOf(pos, state), player);
}

@Override
protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel world, BlockPos pos,boolean movedByPiston) {
	if (!world.isClientSide()) {
BlockPos anchor = anchorOf(pos, state);
Direction facing = state.getValue(FACING);
// An unloaded anchor chunk is neither loaded nor touched. The shell is then left as it is.
if (world.hasChunkAt(anchor)) {
	BlockState anchorState = world.getBlockState(anchor);
// Anchor alive and matching: remove it, its removal cleans the rest up.
	// Anything else (anchor already gone, or a re-faced anchor): collapse
	// the shell ourselves.
	if (anchorState.is(VectorBots.CONTROL_POD)
	&& anchorState.getValue(ControlPodBlock.FACING) == facing) {
		// Flag 3 notifies neighbours and clients, so the anchor's own removal runs and takes the
		// other cells.
		world.setBlock(anchor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	} else {
		ControlPodBlock.dismantle(world, anchor, facing);
	}
}
}
// Runs last, after the anchor or shell has been dealt with.
super.affectNeighborsAfterRemoval(state, world, pos,movedByPiston);
}
}

// Stand-in for Minecraft's RailBlock: plain, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

/** The plain rail: straight, ascending or curved after its rail neighbours; a T or cross keeps its shape. */
public class RailBlock extends BaseRailBlock {
	public static final EnumProperty<RailShape> SHAPE = BlockStateProperties.RAIL_SHAPE;

	public RailBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(SHAPE);
	}

	@Override
	public Property<RailShape> getShapeProperty() {
		return SHAPE;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		Direction d = ctx.getHorizontalDirection();
		RailShape fallback = d.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
		return defaultBlockState().setValue(SHAPE, shapeFor(ctx.getLevel(), ctx.getClickedPos(), fallback));
	}

	/** A new rail takes its shape from its neighbours (also when set, not placed by the item); rails a step up or down reshape to it. */
	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		if (oldState.is(this)) return;
		reshape(level, pos);
		for (Direction d : Direction.Plane.HORIZONTAL) {
			reshape(level, pos.relative(d).above());
			reshape(level, pos.relative(d).below());
		}
	}

	private void reshape(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!state.is(this)) return;
		BlockState shaped = state.setValue(SHAPE, shapeFor(level, pos, state.getValue(SHAPE)));
		if (shaped != state) level.setBlock(pos, shaped, UPDATE_ALL);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir,
			BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		if (dir == Direction.DOWN && !canSurvive(state, level, pos)) return Blocks.AIR.defaultBlockState();
		return state.setValue(SHAPE, shapeFor(level, pos, state.getValue(SHAPE)));
	}

	private static boolean rail(BlockGetter level, BlockPos pos) {
		return level.getBlockState(pos).is(BlockTags.RAILS);
	}

	private static RailShape shapeFor(BlockGetter level, BlockPos pos, RailShape current) {
		boolean[] link = new boolean[4];
		boolean[] up = new boolean[4];
		Direction[] dirs = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
		int n = 0;
		for (int i = 0; i < 4; i++) {
			BlockPos p = pos.relative(dirs[i]);
			up[i] = rail(level, p.above());
			// Any rail beside this side, a step up or a step down counts as a link, whatever its
			// own shape; Minecraft links only neighbours that can still take a connection.
			link[i] = up[i] || rail(level, p) || rail(level, p.below());
			if (link[i]) n++;
		}
		// Three or four links keep the old shape here; Minecraft turns a T into a curve.
		if (n == 0 || n > 2) return current;
		boolean ns = link[0] || link[1], ew = link[2] || link[3];
		if (ns && !ew) return up[0] ? RailShape.ASCENDING_NORTH : up[1] ? RailShape.ASCENDING_SOUTH : RailShape.NORTH_SOUTH;
		if (ew && !ns) return up[2] ? RailShape.ASCENDING_WEST : up[3] ? RailShape.ASCENDING_EAST : RailShape.EAST_WEST;
		if (link[1] && link[3]) return RailShape.SOUTH_EAST;
		if (link[1] && link[2]) return RailShape.SOUTH_WEST;
		if (link[0] && link[2]) return RailShape.NORTH_WEST;
		return RailShape.NORTH_EAST;
	}
}

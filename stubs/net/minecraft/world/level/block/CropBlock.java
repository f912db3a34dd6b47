// Stand-in for Minecraft's CropBlock: plain, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.BlockGetter;

/** Wheat: grows on farmland; at full age it drops wheat and seeds. */
public class CropBlock extends Block {
	public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

	public CropBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AGE);
	}

	public boolean isMaxAge(BlockState state) {
		return state.getValue(AGE) >= AGE.getMax();
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// Checks only for farmland below, with none of Minecraft's light rule.
		return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir,
			BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		return dir == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return box(0, 0, 0, 16, 2 + 2 * state.getValue(AGE), 16);
	}

	@Override
	protected List<ItemStack> drops(BlockState state) {
		// Fixed counts here; Minecraft's loot table gives a random number of seeds at full age.
		return isMaxAge(state) ? List.of(new ItemStack(Items.WHEAT), new ItemStack(asItem(), 2)) : List.of(new ItemStack(asItem()));
	}
}

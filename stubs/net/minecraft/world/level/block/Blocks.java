// Stand-in for Minecraft's Blocks: plain, only what the mod calls (and the console's flat world needs).
package net.minecraft.world.level.block;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
	public static final Block AIR = register("air", p -> new Simple(p.air(), Shapes.empty(), FluidState.EMPTY, null));
	public static final Block STONE = register("stone", p -> new Block(p.mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
	public static final Block DIRT = register("dirt", p -> new Block(p.mapColor(MapColor.DIRT).strength(0.5F)));
	public static final Block GRASS_BLOCK = register("grass_block", p -> new Block(p.mapColor(MapColor.GRASS).strength(0.6F)));
	/**
	 * No moisture state and no drying back to dirt, unlike Minecraft's farmland.
	 */
	public static final Block FARMLAND = register("farmland", p -> new Simple(p.mapColor(MapColor.DIRT).strength(0.6F),
			Block.box(0, 0, 0, 16, 15, 16), FluidState.EMPTY, null));
	/**
	 * Reports water but never flows, unlike Minecraft's liquid block.
	 */
	public static final Block WATER = register("water", p -> new Simple(p.mapColor(MapColor.WATER).noCollision().replaceable().strength(100.0F),
			Shapes.empty(), FluidState.WATER, null));
	public static final Block WHEAT = register("wheat", p -> new CropBlock(p.mapColor(MapColor.PLANT).noCollision()));
	/**
	 * No growth into a tree, and only these three grounds are accepted, where Minecraft's saplings
	 * take the whole dirt tag.
	 */
	public static final Block OAK_SAPLING = register("oak_sapling", p -> new Simple(p.mapColor(MapColor.PLANT).noCollision(),
			Block.box(2, 0, 2, 14, 12, 14), FluidState.EMPTY, below -> below.is(DIRT) || below.is(GRASS_BLOCK) || below.is(FARMLAND)));
	public static final Block CHEST = register("chest", p -> new ChestBlock(p.mapColor(MapColor.WOOD).strength(2.5F)));
	public static final Block LIGHT = register("light", p -> new LightBlock(p.replaceable().noCollision()
			.lightLevel(s -> s.getValue(LightBlock.LEVEL))));
	public static final Block RAIL = register("rail", p -> new RailBlock(p.mapColor(MapColor.METAL).noCollision().strength(0.7F)));

	static {
		// The rails tag holds only this rail here; Minecraft loads it from data, with powered,
		// detector and activator rails too.
		BuiltInRegistries.BLOCK.addToTag(BlockTags.RAILS, RAIL);
	}

	private Blocks() {
	}

	private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory) {
		Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
		return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key)));
	}

	/** A vanilla block with a fixed shape, maybe a fluid, maybe a rule for the block below it. */
	private static final class Simple extends Block {
		private final VoxelShape shape;
		private final FluidState fluid;
		private final Predicate<BlockState> ground;

		Simple(Properties p, VoxelShape shape, FluidState fluid, Predicate<BlockState> ground) {
			super(p);
			this.shape = shape;
			this.fluid = fluid;
			this.ground = ground;
		}

		@Override
		protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
			return shape;
		}

		@Override
		protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
			return ground == null || ground.test(level.getBlockState(pos.below()));
		}

		@Override
		protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir,
				BlockPos neighborPos, BlockState neighborState, RandomSource random) {
			return ground != null && dir == Direction.DOWN && !canSurvive(state, level, pos) ? AIR.defaultBlockState() : state;
		}

		@Override
		public FluidState fluidState(BlockState state) {
			return fluid;
		}
	}
}

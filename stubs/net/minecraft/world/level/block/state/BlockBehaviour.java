// Stand-in for Minecraft's BlockBehaviour: plain, only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable behaviour of a block and the properties it was made with. */
public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return Shapes.block();
	}

	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return properties.hasCollision ? state.getShape(level, pos, ctx) : Shapes.empty();
	}

	protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return getCollisionShape(state, level, pos, ctx);
	}

	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
	}

	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
	}

	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
	}

	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
	}

	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir,
			BlockPos neighborPos, BlockState neighborState, RandomSource random) {
		return state;
	}

	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state;
	}

	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state;
	}

	// --- what the properties say (read by BlockState, Level and the stand-in) ---

	boolean replaceable(BlockState state) {
		return properties.replaceable;
	}

	MapColor mapColor() {
		return properties.mapColor;
	}

	int lightEmission(BlockState state) {
		return properties.lightEmission.applyAsInt(state);
	}

	boolean suffocates(BlockState state, BlockGetter level, BlockPos pos) {
		return properties.suffocating.test(state, level, pos);
	}

	public net.minecraft.world.level.material.FluidState fluidState(BlockState state) {
		return net.minecraft.world.level.material.FluidState.EMPTY;
	}

	public boolean isAirBlock() {
		return properties.air;
	}

	protected boolean dropsLoot() {
		return !properties.noLootTable;
	}

	protected ResourceKey<Block> idKey() {
		return properties.id;
	}

	/** state, level, pos → answer; used for suffocation and redstone conduction. */
	@FunctionalInterface
	public interface StatePredicate {
		boolean test(BlockState state, BlockGetter level, BlockPos pos);
	}

	/** Like StatePredicate with the viewer's collision context. */
	@FunctionalInterface
	public interface ViewPredicate {
		boolean test(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx);
	}

	public static class Properties {
		ResourceKey<Block> id;
		boolean hasCollision = true;
		boolean noLootTable;
		ToIntFunction<BlockState> lightEmission = s -> 0;
		StatePredicate suffocating = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);
		boolean replaceable;
		boolean air;
		MapColor mapColor = MapColor.NONE;

		public static Properties of() {
			return new Properties();
		}

		public Properties mapColor(MapColor color) {
			this.mapColor = color;
			return this;
		}

		public Properties setId(ResourceKey<Block> id) {
			this.id = id;
			return this;
		}

		public Properties strength(float both) {
			return strength(both, both);
		}

		/**
		 * Both values are ignored here; Minecraft keeps them as break time and blast resistance.
		 */
		public Properties strength(float destroyTime, float explosionResistance) {
			return this;
		}

		/**
		 * Ignored here; in Minecraft it stops the block hiding neighbouring faces and blocking
		 * light.
		 */
		public Properties noOcclusion() {
			return this;
		}

		public Properties noCollision() {
			hasCollision = false;
			return this;
		}

		public Properties noLootTable() {
			noLootTable = true;
			return this;
		}

		/**
		 * Ignored here, so drops never need the right tool, unlike Minecraft.
		 */
		public Properties requiresCorrectToolForDrops() {
			return this;
		}

		public Properties lightLevel(ToIntFunction<BlockState> f) {
			lightEmission = f;
			return this;
		}

		/**
		 * Ignored here; Minecraft keeps how pistons treat the block.
		 */
		public Properties pushReaction(PushReaction r) {
			return this;
		}

		/**
		 * Ignored here; Minecraft keeps the block's sounds.
		 */
		public Properties sound(SoundType s) {
			return this;
		}

		public Properties isSuffocating(StatePredicate p) {
			suffocating = p;
			return this;
		}

		/**
		 * Ignored here, as is isRedstoneConductor below; Minecraft uses them for view blocking and
		 * redstone conduction.
		 */
		public Properties isViewBlocking(ViewPredicate p) {
			return this;
		}

		public Properties isRedstoneConductor(StatePredicate p) {
			return this;
		}

		/** Stand-in's own: the block is air (replaceable, no shape). */
		public Properties air() {
			air = true;
			hasCollision = false;
			return replaceable();
		}

		/** Stand-in's own: the block gives way to placement (air, water, plants). */
		public Properties replaceable() {
			replaceable = true;
			return this;
		}
	}
}

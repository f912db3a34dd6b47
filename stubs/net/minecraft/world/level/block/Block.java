// Stand-in for Minecraft's Block: plain, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_ALL = 3;
	/** Stand-in: skip the neighbours' shape updates. */
	public static final int UPDATE_KNOWN_SHAPE = 16;
	private static final List<BlockState> STATE_IDS = new ArrayList<>();

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultState;
	private @Nullable Item item;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(b);
		stateDefinition = b.create();
		synchronized (STATE_IDS) {
			STATE_IDS.addAll(stateDefinition.getPossibleStates());
		}
		defaultState = stateDefinition.any();
	}

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void registerDefaultState(BlockState state) {
		defaultState = state;
	}

	public final BlockState defaultBlockState() {
		return defaultState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return stateDefinition;
	}

	public static int getId(@Nullable BlockState state) {
		synchronized (STATE_IDS) {
			int i = state == null ? -1 : STATE_IDS.indexOf(state);
			return Math.max(i, 0);
		}
	}

	public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
		return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
	}

	/** Whether a box of the shape touches the side and spans [lo, hi] of it in both face axes. */
	public static boolean coversFace(VoxelShape shape, Direction side, double lo, double hi) {
		for (AABB b : shape.toAabbs()) {
			boolean touches = switch (side) {
				case DOWN -> b.minY <= 0;
				case UP -> b.maxY >= 1;
				case NORTH -> b.minZ <= 0;
				case SOUTH -> b.maxZ >= 1;
				case WEST -> b.minX <= 0;
				case EAST -> b.maxX >= 1;
			};
			if (!touches) continue;
			boolean spans = switch (side.getAxis()) {
				case Y -> b.minX <= lo && b.maxX >= hi && b.minZ <= lo && b.maxZ >= hi;
				case Z -> b.minX <= lo && b.maxX >= hi && b.minY <= lo && b.maxY >= hi;
				case X -> b.minY <= lo && b.maxY >= hi && b.minZ <= lo && b.maxZ >= hi;
			};
			if (spans) return true;
		}
		return false;
	}

	/** Whether the block at pos holds up something at the centre of its side face. */
	public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction side) {
		// Needs one collision box to cover the centre square from 7 to 9 sixteenths on its own;
		// Minecraft tests the support shape's whole face, so a centre covered jointly by two boxes
		// counts there but not here.
		return coversFace(level.getBlockState(pos).getCollisionShape(level, pos), side, 7 / 16.0, 9 / 16.0);
	}

	/** What breaking the block drops: its item, unless it has no loot. */
	public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be) {
		// Ignores level, position, block entity and tool, and reads no loot table, which Minecraft
		// rolls.
		return state.getBlock().drops(state);
	}

	protected List<ItemStack> drops(BlockState state) {
		Item it = asItem();
		return !dropsLoot() || it == Items.AIR ? List.of() : List.of(new ItemStack(it));
	}

	public static void popResource(Level level, BlockPos pos, ItemStack stack) {
		if (level.isClientSide() || stack.isEmpty()) return;
		// Spawns at the exact centre with no random offset and no drop game-rule check, unlike
		// Minecraft, which scatters the item within the block.
		ItemEntity e = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
		level.addFreshEntity(e);
	}

	public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
		return defaultBlockState();
	}

	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
	}

	/** Before a player's break removes the block; the stand-in's player breaks none. */
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		return state;
	}

	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
		return new ItemStack(this);
	}

	public float getFriction() {
		// Fixed for every block here; Minecraft reads it from the block's properties, higher for
		// ice.
		return 0.6F;
	}

	@Override
	public Item asItem() {
		return item == null ? Items.AIR : item;
	}

	/** Called by BlockItem's constructor: the block's item. */
	public static void bindItem(Block block, Item item) {
		if (block.item == null) block.item = item;
	}

	public boolean isIn(TagKey<Block> tag) {
		return BuiltInRegistries.BLOCK.isInTag(tag, this);
	}

	public String getDescriptionId() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		if (id == null && idKey() != null) id = idKey().location();
		return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
	}

	@Override
	public String toString() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		// A registered block prints its bare id here, where Minecraft wraps it as Block{id}.
		return id == null ? "Block{" + getClass().getSimpleName() + "}" : id.toString();
	}
}

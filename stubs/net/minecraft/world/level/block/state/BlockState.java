// Stand-in for Minecraft's BlockState: plain, only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.world.level.block.state.properties.Property;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One interned combination of property values of a block; the block's behaviour answers for it. */
public final class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;
	private final Map<Map<Property<?>, Comparable<?>>, BlockState> table;

	BlockState(Block block, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, BlockState> table) {
		this.block = block;
		this.values = values;
		this.table = table;
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block b) {
		return block == b;
	}

	public boolean is(TagKey<Block> tag) {
		return block.isIn(tag);
	}

	public boolean isAir() {
		return block.isAirBlock();
	}

	public boolean hasProperty(Property<?> p) {
		return values.containsKey(p);
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> p) {
		Comparable<?> v = values.get(p);
		if (v == null) throw new IllegalArgumentException("No property " + p + " on " + this);
		return (T) v;
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
		if (!values.containsKey(p)) throw new IllegalArgumentException("No property " + p + " on " + this);
		if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException(v + " is not a value of " + p);
		Map<Property<?>, Comparable<?>> m = new java.util.LinkedHashMap<>(values);
		m.put(p, v);
		return table.get(m);
	}

	public FluidState getFluidState() {
		return block.fluidState(this);
	}

	public boolean canBeReplaced() {
		return ((BlockBehaviour) block).replaceable(this);
	}

	public boolean canSurvive(LevelReader level, BlockPos pos) {
		return block.canSurvive(this, level, pos);
	}

	public int getLightEmission() {
		return ((BlockBehaviour) block).lightEmission(this);
	}

	/**
	 * Takes one colour for the whole block and ignores the state, level and pos, while Minecraft
	 * lets a block's map colour vary with its state.
	 */
	public MapColor getMapColor(BlockGetter level, BlockPos pos) {
		return ((BlockBehaviour) block).mapColor();
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return block.getShape(this, level, pos, ctx);
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return getCollisionShape(level, pos, CollisionContext.empty());
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
		return block.getCollisionShape(this, level, pos, ctx);
	}

	/**
	 * True when any single box covers the unit cube, even a box that reaches past it; Minecraft
	 * asks that the collision shape equal the full cube exactly.
	 */
	public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
		for (AABB b : getCollisionShape(level, pos).toAabbs())
			if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
		return false;
	}

	/** True when the collision shape covers the whole face on that side. */
	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) {
		return Block.coversFace(getCollisionShape(level, pos), side, 0.0, 1.0);
	}

	public boolean isSuffocating(BlockGetter level, BlockPos pos) {
		return ((BlockBehaviour) block).suffocates(this, level, pos);
	}

	public BlockState rotate(Rotation rotation) {
		return block.rotate(this, rotation);
	}

	public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir,
			BlockPos neighborPos, BlockState neighbor, RandomSource random) {
		return block.updateShape(this, level, ticks, pos, dir, neighborPos, neighbor, random);
	}

	public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) {
		block.onPlace(this, level, pos, old, moved);
	}

	public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moved) {
		block.affectNeighborsAfterRemoval(this, level, pos, moved);
	}

	public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
		block.tick(this, level, pos, random);
	}

	public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean past) {
		block.entityInside(this, level, pos, entity, applier, past);
	}

	public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
		return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
		return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
	}

	@Override
	public String toString() {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) j.add(e.getKey().getName() + "=" + name(e.getKey(), e.getValue()));
		return block + (values.isEmpty() ? "" : j.toString());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
		return p.getName((T) v);
	}
}

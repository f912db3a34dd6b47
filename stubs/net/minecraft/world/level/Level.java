// Stand-in for Minecraft's Level: plain, only what the mod calls. Holds the flat world's blocks,
// block entities and entities; ServerLevel adds the server's tick and effects.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelReader, ScheduledTickAccess {
	public static final int MIN_Y = -64;
	public static final int HEIGHT = 384;
	public static final int GROUND_TOP = 63;

	private final boolean clientSide;
	protected final RandomSource random = RandomSource.create();
	/** Blocks that were set; an unset position reads the flat world's layer. */
	protected final Map<Long, BlockState> blocks = new HashMap<>();
	protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
	protected final List<Entity> entities = new ArrayList<>();
	private final Map<Integer, Entity> byId = new HashMap<>();
	private final Map<UUID, Entity> byUuid = new HashMap<>();
	protected long gameTime;
	protected long dayTime;
	private final WorldBorder border = new WorldBorder(5.9999968E7);
	private DamageSources damageSources;

	protected Level(boolean clientSide) {
		this.clientSide = clientSide;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	/** The server running this level (null on a client). */
	public net.minecraft.server.@Nullable MinecraftServer getServer() {
		return null;
	}

	// ---- height and chunks ----

	public int getMinY() {
		return MIN_Y;
	}

	public int getMaxY() {
		return MIN_Y + HEIGHT - 1;
	}

	public int getHeight() {
		return HEIGHT;
	}

	public boolean isOutsideBuildHeight(BlockPos pos) {
		return isOutsideBuildHeight(pos.getY());
	}

	public boolean isOutsideBuildHeight(int y) {
		return y < getMinY() || y > getMaxY();
	}

	/** Every chunk of the flat world is loaded; only the height limits a position. */
	public boolean hasChunkAt(BlockPos pos) {
		return !isOutsideBuildHeight(pos);
	}

	public boolean hasChunk(int cx, int cz) {
		return true;
	}

	public LevelChunk getChunk(int cx, int cz) {
		return new LevelChunk(this, cx, cz);
	}

	public WorldBorder getWorldBorder() {
		return border;
	}

	// ---- blocks ----

	/** The flat world's layer at height y (what an unset position holds). */
	public static BlockState flatState(int y) {
		if (y < MIN_Y || y > GROUND_TOP) return Blocks.AIR.defaultBlockState();
		if (y == GROUND_TOP) return Blocks.GRASS_BLOCK.defaultBlockState();
		if (y >= GROUND_TOP - 3) return Blocks.DIRT.defaultBlockState();
		return Blocks.STONE.defaultBlockState();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState s = blocks.get(pos.asLong());
		return s != null ? s : flatState(pos.getY());
	}

	/** The positions that were set (BlockPos.asLong -> state), for the client's copy of the world. */
	public Map<Long, BlockState> setBlocks() {
		return blocks;
	}

	@Override
	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		BlockEntity be = blockEntities.get(pos.asLong());
		return be == null || be.isRemoved() ? null : be;
	}

	/** The blocks that were set (not the flat layers) within a box of positions (both corners inclusive). */
	public Map<BlockPos, BlockState> blocksIn(BlockPos from, BlockPos to) {
		Map<BlockPos, BlockState> out = new LinkedHashMap<>();
		for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
			BlockPos p = BlockPos.of(e.getKey());
			if (p.getX() >= from.getX() && p.getX() <= to.getX() && p.getY() >= from.getY() && p.getY() <= to.getY()
					&& p.getZ() >= from.getZ() && p.getZ() <= to.getZ()) out.put(p, e.getValue());
		}
		return out;
	}

	/** The block entities in a block-position range of x and z (both ends inclusive). */
	public Map<BlockPos, BlockEntity> blockEntitiesIn(int x0, int z0, int x1, int z1) {
		Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
		for (BlockEntity be : blockEntities.values()) {
			BlockPos p = be.getBlockPos();
			if (!be.isRemoved() && p.getX() >= x0 && p.getX() <= x1 && p.getZ() >= z0 && p.getZ() <= z1) out.put(p, be);
		}
		return out;
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return setBlock(pos, state, Block.UPDATE_ALL);
	}

	public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
		return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
	}

	/**
	 * Sets a block. On the server the old block's removal hook runs (its block entity still readable),
	 * the old block entity goes, a new one comes from the block, the new block's onPlace runs and
	 * the six neighbours' shapes are updated (unless UPDATE_KNOWN_SHAPE).
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (isOutsideBuildHeight(pos)) return false;
		pos = pos.immutable();
		long key = pos.asLong();
		BlockState old = getBlockState(pos);
		if (old == state) return false;
		if (state == flatState(pos.getY())) blocks.remove(key);
		else blocks.put(key, state);
		boolean blockChanged = old.getBlock() != state.getBlock();
		if (blockChanged && this instanceof ServerLevel sl) old.affectNeighborsAfterRemoval(sl, pos, false);
		BlockEntity oldBe = blockEntities.get(key);
		if (oldBe != null && (blockChanged || !oldBe.getType().isValid(state))) {
			oldBe.setRemoved();
			blockEntities.remove(key);
			oldBe = null;
		}
		if (getBlockState(pos) != state) return true; // the removal hook replaced it already
		if (oldBe != null) {
			oldBe.setBlockState(state);
		} else if (state.getBlock() instanceof EntityBlock eb) {
			BlockEntity be = eb.newBlockEntity(pos, state);
			if (be != null) {
				be.setLevel(this);
				blockEntities.put(key, be);
			}
		}
		if (!isClientSide()) state.onPlace(this, pos, old, false);
		if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && getBlockState(pos) == state) updateNeighbourShapes(pos, state, flags);
		if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
		return true;
	}

	private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
		for (Direction d : Direction.values()) {
			BlockPos n = pos.relative(d);
			BlockState ns = getBlockState(n);
			if (ns.isAir()) continue;
			BlockState updated = ns.updateShape(this, this, n, d.getOpposite(), pos, state, random);
			if (updated != ns) setBlock(n, updated, flags);
		}
	}

	/** Tells clients about a block change; the server sends block entity data. */
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	@Override
	public void scheduleTick(BlockPos pos, Block block, int delay) {
	}

	/** Height of the floor a standing entity would have at pos (top of its collision shape, 0 when empty). */
	public double getBlockFloorHeight(BlockPos pos) {
		VoxelShape s = getBlockState(pos).getCollisionShape(this, pos);
		return s.isEmpty() ? 0.0 : s.max(Direction.Axis.Y);
	}

	// ---- light ----

	/** Sky light 15 above the ground where nothing set stands above; block light falls off by distance from emitters. */
	public int getBrightness(LightLayer layer, BlockPos pos) {
		if (layer == LightLayer.SKY) {
			if (pos.getY() <= GROUND_TOP) return 0;
			for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
				BlockPos p = BlockPos.of(e.getKey());
				if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY()
						&& e.getValue().isCollisionShapeFullBlock(this, p)) return 0;
			}
			return 15;
		}
		int best = 0;
		for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
			int emit = e.getValue().getLightEmission();
			if (emit <= best) continue;
			BlockPos p = BlockPos.of(e.getKey());
			int d = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
			best = Math.max(best, emit - d);
		}
		return best;
	}

	/** 0 by day, up to 11 at night (day length 24000 ticks). */
	public int getSkyDarken() {
		long t = Math.floorMod(dayTime, 24000L);
		if (t < 12000) return 0;
		if (t < 13000) return (int) ((t - 12000) * 11 / 1000);
		if (t < 23000) return 11;
		return (int) ((24000 - t) * 11 / 1000);
	}

	public int getMaxLocalRawBrightness(BlockPos pos) {
		return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
	}

	// ---- time, random, registries ----

	public long getGameTime() {
		return gameTime;
	}

	public long getDayTime() {
		return dayTime;
	}

	public RandomSource getRandom() {
		return random;
	}

	public RegistryAccess registryAccess() {
		return RegistryAccess.INSTANCE;
	}

	public DamageSources damageSources() {
		if (damageSources == null) damageSources = new DamageSources(registryAccess());
		return damageSources;
	}

	// ---- entities ----

	/** Adds a new entity; false when a live entity of the level holds its UUID (a removed one no longer does). */
	public boolean addFreshEntity(Entity entity) {
		if (entity.isRemoved() || entityByUuid(entity.getUUID()) != null) return false;
		entities.add(entity);
		byId.put(entity.getId(), entity);
		byUuid.put(entity.getUUID(), entity);
		return true;
	}

	/** Drops an entity from the level's lists (removed entities after a tick, players leaving). */
	protected void forgetEntity(Entity entity) {
		entities.remove(entity);
		byId.remove(entity.getId(), entity);
		byUuid.remove(entity.getUUID(), entity);
	}

	public @Nullable Entity getEntity(int id) {
		Entity e = byId.get(id);
		return e == null || e.isRemoved() ? null : e;
	}

	protected @Nullable Entity entityByUuid(UUID id) {
		Entity e = byUuid.get(id);
		return e == null || e.isRemoved() ? null : e;
	}

	public Iterable<Entity> getAllEntities() {
		return List.copyOf(entities);
	}

	public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : entities)
			if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
		return out;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : entities)
			if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
		return out;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, e -> true);
	}

	public abstract List<? extends Player> players();

	public @Nullable Player getPlayerByUUID(UUID id) {
		for (Player p : players()) if (p.getUUID().equals(id)) return p;
		return null;
	}

	public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDist, @Nullable Predicate<Entity> filter) {
		Player best = null;
		double bestD = maxDist < 0 ? Double.MAX_VALUE : maxDist * maxDist;
		for (Player p : players()) {
			if (p.isRemoved() || filter != null && !filter.test(p)) continue;
			double d = p.distanceToSqr(x, y, z);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}

	// ---- collision and rays ----

	/** No block collision box (and no solid entity other than the one asking) overlaps the box. */
	public boolean noCollision(@Nullable Entity entity, AABB box) {
		CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
		int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX);
		int y0 = Mth.floor(box.minY) - 1, y1 = Mth.floor(box.maxY);
		int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ);
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++) {
					BlockPos p = new BlockPos(x, y, z);
					BlockState s = getBlockState(p);
					if (s.isAir()) continue;
					for (AABB b : s.getCollisionShape(this, p, ctx).toAabbs())
						if (b.move(x, y, z).intersects(box)) return false;
				}
		for (Entity e : getEntities(entity, box, e -> entity == null ? e.canBeCollidedWith(null) : e.canBeCollidedWith(entity)))
			if (entity == null || !entity.isPassengerOfSameVehicle(e)) return false;
		return true;
	}

	public boolean noCollision(Entity entity) {
		return noCollision(entity, entity.getBoundingBox());
	}

	/** No live entity stands where the state's collision shape would be at pos. */
	public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
		for (AABB b : state.getCollisionShape(this, pos, ctx).toAabbs()) {
			AABB w = b.move(pos.getX(), pos.getY(), pos.getZ());
			if (!getEntities(null, w, e -> !e.isSpectator()
					&& (e instanceof net.minecraft.world.entity.LivingEntity || e.canBeCollidedWith(null))).isEmpty()) return false;
		}
		return true;
	}

	/** Walks the ray cell by cell and returns the first shape face it enters. */
	public BlockHitResult clip(ClipContext ctx) {
		Vec3 from = ctx.getFrom(), to = ctx.getTo();
		double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
		int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
		int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
		int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1, sz = dz > 0 ? 1 : -1;
		double tdx = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
		double tdy = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
		double tdz = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
		double tmx = dx == 0 ? Double.MAX_VALUE : ((dx > 0 ? x + 1 - from.x : from.x - x) * tdx);
		double tmy = dy == 0 ? Double.MAX_VALUE : ((dy > 0 ? y + 1 - from.y : from.y - y) * tdy);
		double tmz = dz == 0 ? Double.MAX_VALUE : ((dz > 0 ? z + 1 - from.z : from.z - z) * tdz);
		double bestT = Double.MAX_VALUE;
		BlockHitResult best = null;
		double entry = 0;
		for (int guard = 0; guard < 100000 && entry <= Math.min(bestT, 1.0); guard++) {
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = getBlockState(pos);
			if (!state.isAir() || !state.getFluidState().isEmpty()) {
				List<AABB> boxes = new ArrayList<>(ctx.getBlockShape(state, this, pos).toAabbs());
				boxes.addAll(ctx.getFluidShape(state.getFluidState()).toAabbs());
				for (AABB b : boxes) {
					double[] hit = rayBox(from, dx, dy, dz, b.move(x, y, z));
					if (hit != null && hit[0] < bestT) {
						bestT = hit[0];
						Vec3 at = new Vec3(from.x + dx * hit[0], from.y + dy * hit[0], from.z + dz * hit[0]);
						best = new BlockHitResult(at, Direction.values()[(int) hit[1]], pos, hit[2] != 0);
					}
				}
			}
			if (x == ex && y == ey && z == ez) break;
			if (tmx <= tmy && tmx <= tmz) {
				entry = tmx;
				x += sx;
				tmx += tdx;
			} else if (tmy <= tmz) {
				entry = tmy;
				y += sy;
				tmy += tdy;
			} else {
				entry = tmz;
				z += sz;
				tmz += tdz;
			}
		}
		if (best != null) return best;
		return BlockHitResult.miss(to, nearest(-dx, -dy, -dz), BlockPos.containing(to));
	}

	/** Ray (from + t*d, t in [0,1]) against a box: {t, face ordinal, inside?1:0}, or null. A ray that starts
	 *  inside the box meets it where it passes out (the sentry's line-of-sight steps through its own block so). */
	private static double[] rayBox(Vec3 o, double dx, double dy, double dz, AABB b) {
		double[] origin = {o.x, o.y, o.z}, dir = {dx, dy, dz};
		double[] min = {b.minX, b.minY, b.minZ}, max = {b.maxX, b.maxY, b.maxZ};
		Direction[] negFace = {Direction.WEST, Direction.DOWN, Direction.NORTH};
		Direction[] posFace = {Direction.EAST, Direction.UP, Direction.SOUTH};
		double tmin = Double.NEGATIVE_INFINITY, tmax = Double.POSITIVE_INFINITY;
		Direction face = null, out = null;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(dir[i]) < 1e-12) {
				if (origin[i] < min[i] || origin[i] > max[i]) return null;
				continue;
			}
			double t1 = (min[i] - origin[i]) / dir[i], t2 = (max[i] - origin[i]) / dir[i];
			double near = Math.min(t1, t2), far = Math.max(t1, t2);
			if (near > tmin) {
				tmin = near;
				face = dir[i] > 0 ? negFace[i] : posFace[i];
			}
			if (far < tmax) {
				tmax = far;
				out = dir[i] > 0 ? posFace[i] : negFace[i];
			}
		}
		if (tmax < Math.max(tmin, 0) || tmin > 1) return null;
		if (tmin < 0) return tmax > 1 ? null : new double[]{tmax, out.ordinal(), 1};
		return new double[]{tmin, face.ordinal(), 0};
	}

	private static Direction nearest(double x, double y, double z) {
		Direction best = Direction.NORTH;
		double bestDot = Double.NEGATIVE_INFINITY;
		for (Direction d : Direction.values()) {
			double dot = d.getStepX() * x + d.getStepY() * y + d.getStepZ() * z;
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		return best;
	}

	// ---- effects (the server sends them; a client level shows them) ----

	public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
	}

	public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		playSound(except, x, y, z, Holder.direct(sound), source, volume, pitch);
	}

	public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
	}

	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	/** A level event (sound or effect id at a position) for clients to show. */
	public void levelEvent(int type, BlockPos pos, int data) {
	}

	public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
	}

	public enum ExplosionInteraction {
		NONE
	}
}

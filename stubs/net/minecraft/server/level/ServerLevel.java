// Stand-in for Minecraft's ServerLevel: plain, only what the mod calls. The flat overworld: its
// tick (scheduled block ticks, block entity tickers, entities, removal, END_LEVEL_TICK) and the
// effects it sends to players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage = new DimensionDataStorage();
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final List<ServerPlayer> players = new ArrayList<>();
	private final List<ScheduledTick> scheduled = new ArrayList<>();
	private long tickOrder;

	public ServerLevel(MinecraftServer server) {
		super(false);
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public DimensionDataStorage getDataStorage() {
		return dataStorage;
	}

	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	@Override
	public List<ServerPlayer> players() {
		return players;
	}

	public @Nullable Entity getEntity(UUID id) {
		return entityByUuid(id);
	}

	public boolean isPvpAllowed() {
		// Fixed true here; Minecraft reads the server's PvP setting.
		return true;
	}

	public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
		// The position is ignored here; Minecraft derives regional difficulty from the world
		// difficulty, day time and the chunk's inhabited time.
		return new DifficultyInstance();
	}

	// ---- entities and players ----

	/** Adds the entity; every player of the level starts tracking it. */
	@Override
	public boolean addFreshEntity(Entity entity) {
		if (!super.addFreshEntity(entity)) return false;
		// Every player starts tracking at once, regardless of distance; Minecraft's chunk map
		// tracks only players within the entity type's tracking range.
		for (ServerPlayer p : List.copyOf(players))
			if (p != entity) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, p);
		return true;
	}

	/** A joining player: added as an entity, then it starts tracking every entity of the level. */
	public void addNewPlayer(ServerPlayer player) {
		if (!super.addFreshEntity(player)) return;
		for (Entity e : List.copyOf(entities))
			if (e != player && !e.isRemoved()) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(e, player);
		players.add(player);
		for (ServerPlayer p : List.copyOf(players))
			if (p != player) EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(player, p);
	}

	public void removePlayerImmediately(ServerPlayer player) {
		players.remove(player);
		forgetEntity(player);
	}

	// ---- tick ----

	public void tick() {
		gameTime++;
		// Day time always advances here; Minecraft holds it when the daylight cycle game rule is
		// off.
		dayTime++;
		runScheduledTicks();
		tickBlockEntities();
		for (Entity e : List.copyOf(entities)) {
			if (e.isRemoved() || e.getVehicle() != null) continue;
			e.tick();
			tickPassengers(e);
		}
		for (Entity e : List.copyOf(entities))
			if (e.isRemoved() && !(e instanceof ServerPlayer)) forgetEntity(e);
		ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
	}

	private void tickPassengers(Entity vehicle) {
		for (Entity p : List.copyOf(vehicle.getPassengers())) {
			if (p.isRemoved() || p.getVehicle() != vehicle) continue;
			p.rideTick();
			tickPassengers(p);
		}
	}

	private void runScheduledTicks() {
		List<ScheduledTick> due = new ArrayList<>();
		for (ScheduledTick t : scheduled) if (t.due <= gameTime) due.add(t);
		if (due.isEmpty()) return;
		scheduled.removeAll(due);
		due.sort(Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
		for (ScheduledTick t : due) {
			BlockState s = getBlockState(t.pos);
			if (s.is(t.block)) s.tick(this, t.pos, random);
		}
	}

	private void tickBlockEntities() {
		for (BlockEntity be : List.copyOf(blockEntities.values())) {
			if (be.isRemoved()) continue;
			BlockState s = getBlockState(be.getBlockPos());
			if (s.getBlock() instanceof EntityBlock eb) tickOne(eb, s, be, be.getType());
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, BlockEntity be, BlockEntityType<T> type) {
		BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
		if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
	}

	@Override
	public void scheduleTick(BlockPos pos, Block block, int delay) {
		scheduled.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(delay, 1), tickOrder++));
	}

	private record ScheduledTick(BlockPos pos, Block block, long due, long order) {
	}

	// ---- what players are sent ----

	/** Sends the block entity's update packet (if it has one) to every player. */
	@Override
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
		// Only the block entity packet is sent, to all players; Minecraft also sends the block
		// change, and only to players watching the chunk.
		BlockEntity be = getBlockEntity(pos);
		if (be == null) return;
		Packet<?> packet = be.getUpdatePacket();
		if (packet != null) for (ServerPlayer p : List.copyOf(players)) p.connection.send(packet);
	}

	/** Sends the sound to the players in hearing range (16 blocks, more when louder), except the given one. */
	@Override
	public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
		ClientboundSoundPacket packet = new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, random.nextLong());
		double range = 16.0 * Math.max(volume, 1.0F);
		for (ServerPlayer p : List.copyOf(players))
			if (p != except && p.distanceToSqr(x, y, z) < range * range) p.connection.send(packet);
	}

	public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
			double xDist, double yDist, double zDist, double speed) {
		return sendParticles(particle, false, false, x, y, z, count, xDist, yDist, zDist, speed);
	}

	public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
			double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
		// alwaysShow is dropped here, while Minecraft puts both flags into the packet.
		Packet<?> packet = packet(particle, x, y, z, count, xDist, yDist, zDist, speed);
		int sent = 0;
		for (ServerPlayer p : List.copyOf(players)) if (sendParticles(p, overrideLimiter, x, y, z, packet)) sent++;
		return sent;
	}

	public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
			double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
		return sendParticles(player, overrideLimiter, x, y, z, packet(particle, x, y, z, count, xDist, yDist, zDist, speed));
	}

	/** Every particle packet goes through here: sent when the player is within 32 blocks (512 when forced). */
	public boolean sendParticles(ServerPlayer player, boolean force, double x, double y, double z, Packet<?> packet) {
		if (player.level() != this) return false;
		if (!player.blockPosition().closerToCenterThan(new Vec3(x, y, z), force ? 512.0 : 32.0)) return false;
		player.connection.send(packet);
		return true;
	}

	private static Packet<?> packet(ParticleOptions particle, double x, double y, double z,
			int count, double xDist, double yDist, double zDist, double speed) {
		return new ClientboundLevelParticlesPacket(particle, x, y, z,
				(float) xDist, (float) yDist, (float) zDist, (float) speed, count);
	}

	/**
	 * Blocks within the radius go (unless the interaction is NONE or TRIGGER); entities within twice
	 * the radius take damage and are pushed, both falling off with distance. Fire is not made.
	 */
	@Override
	public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
		// Only entities are hurt and pushed here and fire is ignored; Minecraft's explosion also
		// breaks blocks, can start fires and scales damage by ray exposure.
		Vec3 c = new Vec3(x, y, z);
		Explosion explosion = new Explosion();
		double reach = radius * 2.0;
		for (Entity e : getEntities(null, new AABB(c, c).inflate(reach), e -> true)) {
			if (e.ignoreExplosion(explosion)) continue;
			Vec3 d = e.position().subtract(c);
			double dist = d.length();
			if (dist > reach) continue;
			double impact = 1.0 - dist / reach;
			e.hurtServer(this, damageSources().explosion(source, source), (float) (impact * (radius * 7.0 + 1.0)));
			if (dist > 1.0E-4) e.push(d.x / dist * impact, d.y / dist * impact, d.z / dist * impact);
		}
		playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 4.0F, 0.8F);
	}

	public void setDayTime(long time) {
		dayTime = time;
	}

	/** Every entity of the type in this level that passes the filter. */
	@SuppressWarnings("unchecked")
	public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : getAllEntities()) if (e.getType() == type && filter.test((T) e)) out.add((T) e);
		return out;
	}
}

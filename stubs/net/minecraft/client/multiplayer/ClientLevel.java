// Stand-in for Minecraft's ClientLevel: plain, only what the mod calls. The client's copy of the world:
// its own entity and block entity objects, kept in step with the server by the stand-in's connection;
// its tick runs the client side of entities and block entities. Sounds and particles it is given are
// heard (SoundManager) and kept (the last 256 particles).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level implements BlockAndTintGetter {
	private final Minecraft minecraft;
	private final List<AbstractClientPlayer> players = new ArrayList<>();
	private final List<Particle> particles = new ArrayList<>();

	public ClientLevel(Minecraft minecraft) {
		super(true);
		this.minecraft = minecraft;
	}

	@Override
	public List<AbstractClientPlayer> players() {
		return players;
	}

	// ---- entities (added and removed by the connection) ----

	/** Adds an entity (with the server's id and UUID); ENTITY_LOAD fires. */
	public void addEntity(Entity entity) {
		if (!addFreshEntity(entity)) return;
		if (entity instanceof AbstractClientPlayer p) players.add(p);
		ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
	}

	public void removeEntity(int id, Entity.RemovalReason reason) {
		Entity e = getEntity(id);
		if (e == null) return;
		e.remove(reason);
		forget(e);
	}

	private void forget(Entity e) {
		forgetEntity(e);
		players.remove(e);
	}

	public Iterable<Entity> entitiesForRendering() {
		return getAllEntities();
	}

	public int getEntityCount() {
		return entities.size();
	}

	/** The live block entities. */
	public Collection<BlockEntity> blockEntities() {
		List<BlockEntity> out = new ArrayList<>();
		for (BlockEntity be : blockEntities.values()) if (!be.isRemoved()) out.add(be);
		return out;
	}

	/** The server moved the entity: it goes there now and counts as coming from where it was (its next tick sees the move, even over several syncs). */
	public void moveFromServer(Entity e, double x, double y, double z) {
		if (e.movedFrom == null) e.movedFrom = new double[]{e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot()};
		e.setPos(x, y, z);
	}

	/** The server's clock. */
	public void setGameTime(long gameTime, long dayTime) {
		this.gameTime = gameTime;
		this.dayTime = dayTime;
	}

	// ---- tick ----

	/** Block entity tickers, then entities (passengers through their vehicles); entities removed on the client go. */
	public void tick() {
		for (BlockEntity be : blockEntities()) {
			BlockState s = getBlockState(be.getBlockPos());
			if (s.getBlock() instanceof EntityBlock eb) tickOne(eb, s, be, be.getType());
		}
		for (Entity e : List.copyOf(entities)) {
			if (e.isRemoved() || e.getVehicle() != null) continue;
			e.tick();
			tickPassengers(e);
		}
		for (Entity e : List.copyOf(entities)) if (e.isRemoved()) forget(e);
	}

	@SuppressWarnings("unchecked")
	private <T extends BlockEntity> void tickOne(EntityBlock block, BlockState state, BlockEntity be, BlockEntityType<T> type) {
		BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
		if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
	}

	private void tickPassengers(Entity vehicle) {
		for (Entity p : vehicle.getPassengers()) {
			if (p.isRemoved() || p.getVehicle() != vehicle) continue;
			p.rideTick();
			tickPassengers(p);
		}
	}

	// ---- what the client shows ----

	/** A sound played by the local player is heard at once (the server sends it to everyone else). */
	@Override
	public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
		if (except == minecraft.player) playLocalSound(x, y, z, sound.value(), source, volume, pitch, false);
	}

	@Override
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
	}

	@Override
	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
		particles.add(new Particle(particle, x, y, z, dx, dy, dz));
		if (particles.size() > 256) particles.remove(0);
	}

	/** A particle packet: count particles spread around the point (gaussian by the distances), or one moving along them when count is 0. */
	public void addParticles(ClientboundLevelParticlesPacket p) {
		if (p.count() == 0) {
			addParticle(p.particle(), p.x(), p.y(), p.z(), p.maxSpeed() * p.xDist(), p.maxSpeed() * p.yDist(), p.maxSpeed() * p.zDist());
			return;
		}
		for (int i = 0; i < p.count(); i++) {
			addParticle(p.particle(), p.x() + random.nextGaussian() * p.xDist(), p.y() + random.nextGaussian() * p.yDist(), p.z() + random.nextGaussian() * p.zDist(),
					random.nextGaussian() * p.maxSpeed(), random.nextGaussian() * p.maxSpeed(), random.nextGaussian() * p.maxSpeed());
		}
	}

	/** The particles added lately, oldest first. */
	public List<Particle> particles() {
		return particles;
	}

	/** The stand-in has no weather. */
	public float getRainLevel(float partialTick) {
		return 0.0F;
	}

	public float getThunderLevel(float partialTick) {
		return 0.0F;
	}

	public int getSeaLevel() {
		return GROUND_TOP;
	}

	/** Marks sections for re-meshing; the stand-in keeps no block meshes, so there is nothing to redo. */
	public void setSectionRangeDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
	}

	public record Particle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
	}
}

/*
 * Runs a dish entity that climbs straight up, speeding up every tick, until it reaches a fixed
 * height above the build ceiling, where the server sets a synced OPEN flag and registers the dish
 * with Relays. Once open it stops moving and registers itself again every 100 ticks, and it is
 * taken out of Relays when a removal destroys it. Only a creative player can remove it by hitting
 * it. The owner and open flag are saved, so a dish loaded while open skips the climb.
 */
package technologies.next.bots.rail;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.NbtIn;
import technologies.next.bots.NbtOut;

/** The orbiting relay dish: rides a rocket to the sky, unfolds at the ceiling, and stays parked there. */
public class OrbitingDishEntity extends Entity {

    /**
     * Synced to clients so both sides take the open branch in tick; only the server sets it to
     * true.
     */
    private static final EntityDataAccessor<Boolean> OPEN =
            SynchedEntityData.defineId(OrbitingDishEntity.class, EntityDataSerializers.BOOLEAN);

    /** Blocks above the build ceiling the dish parks at. */
    public static final int ABOVE_TOP = 6;

    /**
     * Null when the dish was placed without a player; it is passed to Relays as is.
     */
    @Nullable private UUID owner;
    /**
     * Distance moved per tick while climbing; it starts at 0, is not saved, and so starts again
     * from 0 after a reload.
     */
    private double climb;
    /**
     * Counts ticks spent open on whichever side is ticking; it is not saved.
     */
    public int openAge;

    public OrbitingDishEntity(EntityType<?> type, Level world) {
        super(type, world);
        // With gravity and physics off, tick moves the dish purely through setPos.
        setNoGravity(true);
        this.noPhysics = true;
    }

    public boolean isOpen() { return this.entityData.get(OPEN); }

    public void setOwner(@Nullable Player player) { this.owner = player == null ? null : player.getUUID(); }

    /** The dish's fixed altitude: just above the level's build ceiling. */
    public double ceiling() { return this.level().getMaxY() + ABOVE_TOP; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OPEN, false);
    }

    @Override
    public void tick() {
        super.tick();
        Level world = this.level();
        if (isOpen()) {
            openAge++;
            this.setDeltaMovement(0, 0, 0);
            // Registering again every 100 ticks keeps an open dish listed in Relays, including one
            // that was loaded already open.
            if (world instanceof ServerLevel sl && this.tickCount % 100 == 1) {
                Relays.addDish(sl, this, this.owner);
            }
            return;
        }
        // Grows by 0.06 each tick, so the step is 0.06k after k ticks until it is capped at 2.2 on
        // the 37th tick, since 0.06 × 37 = 2.22.
        climb = Math.min(2.2, climb + 0.06);
        double y = this.getY() + climb;
        // A step that would reach or pass the ceiling snaps the dish to it exactly; on the client
        // this only moves it, and the open state arrives through the synced flag.
        if (y >= ceiling()) {
            this.setPos(this.getX(), ceiling(), this.getZ());
            if (world instanceof ServerLevel sl) {
                entityData.set(OPEN, true);
                Relays.addDish(sl, this, this.owner);
                sl.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 4f, 1.5f);
                sl.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY(), this.getZ(), 40, 1.5, 0.4, 1.5, 0.05);
            }
            return;
        }
        this.setPos(this.getX(), y, this.getZ());
        if (world instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() - 0.4, this.getZ(), 6, 0.1, 0.2, 0.1, 0.03);
            sl.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() - 1.0, this.getZ(), 3, 0.15, 0.5, 0.15, 0.01);
            if (this.tickCount % 8 == 0) sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 3f, 0.6f);
        } else {
            // Clients draw one local flame per tick; the server broadcasts particles and sound
            // instead.
            world.addParticle(ParticleTypes.FLAME, this.getX(), this.getY() - 0.4, this.getZ(), 0, -0.1, 0);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only removals that destroy the dish unregister it; removals such as chunk unloading, for
        // which shouldDestroy is false, leave its Relays entry in place.
        if (this.level() instanceof ServerLevel sl && reason.shouldDestroy()) {
            Relays.removeDish(sl, this.getUUID());
        }
        super.remove(reason);
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource src, float amount) {
        // Only a hit traced to a creative player discards the dish; every other hit is ignored and
        // reported as no damage.
        if (!this.level().isClientSide() && src.getEntity() instanceof Player p && p.getAbilities().instabuild) {
            this.discard();
            return true;
        }
        return false;
    }

    /**
     * Other entities pass through it, but it stays pickable so a player can still aim at and hit
     * it.
     */
    @Override public boolean canBeCollidedWith(Entity other) { return false; }
    @Override public boolean isPickable() { return true; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        NbtIn n = new NbtIn(input);
        // A missing Owner tag loads as unowned.
        this.owner = n.hasUUID("Owner") ? n.getUUID("Owner") : null;
        this.entityData.set(OPEN, n.getBooleanOr("Open", false));
    }
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        NbtOut n = new NbtOut(output);
        if (this.owner != null) n.putUUID("Owner", this.owner);
        n.putBoolean("Open", isOpen());
    }
}

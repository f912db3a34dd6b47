package technologies.next.bots;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The plasma bolt: a fast bolt with no gravity. Only foes count as targets; a hit deals
 * damage through the plasma damage type and pushes the target along the shot.
 */
public class PlasmaBoltEntity extends AbstractArrow {
    /** Muzzle speed, blocks/tick. */
    public static final float SPEED = 8.0f;
    public static final float SPREAD = 0.0f;
    /** Knockback strength on an entity hit. */
    private static final double PUSH = 0.42;
    /** Lifespan in ticks. 8 b/t for 40 ticks is 320 blocks. */
    private static final int MAX_LIFE = 40;
    private int flight;
    /** Client-side spawn point, used to measure how far the bolt has flown. */
    public Vec3 spawnOrigin;
    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // The spawn point and previous rotations are set from the packet, so the first frame
        // doesn't interpolate from zero.
        spawnOrigin = position();
        yRotO = getYRot();
        xRotO = getXRot();
    }
    public float flownAt(float tickDelta) {
        // Before spawnOrigin is set, the distance is estimated as elapsed ticks times current
        // speed. 3.5 ticks at 8 gives 28.
        if (spawnOrigin == null) return (tickCount + tickDelta) * (float) getDeltaMovement().length();
        return (float) getPosition(tickDelta).distanceTo(spawnOrigin);
    }

    public PlasmaBoltEntity(EntityType<? extends PlasmaBoltEntity> type, Level world) {
        super(type, world);
    }

    public PlasmaBoltEntity(Level world, double x, double y, double z) {
        super(VectorBots.PLASMA_BOLT, world);
        setPos(x, y, z);
    }

    /** No gravity: the bolt flies straight. */
    protected double getDefaultGravity() {
        return 0.0;
    }

    protected float getWaterInertia() {
        // An inertia of 1.0 keeps water from slowing the bolt.
        return 1.0f;
    }

    /** Only foes can be hit. */
    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity)) return false;
        // Non-living entities and non-foes are passed through rather than hit.
        return entity instanceof LivingEntity le && SentryTurretBlockEntity.isFoe(le);
    }

    /** Full damage and a shove instead of a lodged arrow. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Level w = level();
        // Damage, sparks and sound happen only on the server, and only to foes.
        if (!w.isClientSide() && hit.getEntity() instanceof LivingEntity le
                && SentryTurretBlockEntity.isFoe(le)) {
            le.hurt(new DamageSource(w.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(VectorBots.PLASMA_DAMAGE)), (float) getBaseDamage());
            Ballistics.impactSparks(w, hit.getLocation(), getDeltaMovement(), 6);
            // Shoved along the shot and slightly up.
            Vec3 v = getDeltaMovement();
            double len = v.length();
            // This guards the normalisation against a zero-length velocity.
            if (len > 1.0e-6) {
                // The vertical push is floored at 0.12 of PUSH, about 0.05, so even a downward
                // shot lifts slightly.
                le.push(v.x / len * PUSH, Math.max(v.y / len, 0.12) * PUSH, v.z / len * PUSH);
                le.syncVelocity = true;
            }
            w.playSound(null, hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                    SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.HOSTILE, 0.35f, 1.7f);
        }
        // The bolt is removed on any entity hit, on both sides, so it never lodges.
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Level w = level();
        if (!w.isClientSide()) {
            Vec3 at = hit.getLocation();
            Ballistics.impactSparks(w, at, getDeltaMovement(), 5);
            w.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXTINGUISH_FIRE,
                    SoundSource.BLOCKS, 0.28f, 2.0f);
        }
        discard();
    }

    /** Expires after MAX_LIFE ticks of flight. */
    @Override
    public void tick() {
        super.tick();
        // The bolt is discarded on its 41st tick. The isRemoved check skips bolts already removed
        // by a hit during super.tick().
        if (++flight > MAX_LIFE && !isRemoved()) discard();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    /**
     * The default of 2.0 is the damage dealt on hit unless setBaseDamage changes it.
     */
    private double baseDmg = 2.0;
    public void setBaseDamage(double d) { this.baseDmg = d; }
    public double getBaseDamage() { return this.baseDmg; }
}

package technologies.next.bots;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A fast, feeble tracer round. It has no gravity and no water drag, so it flies in a
 * straight line, and it is discarded after {@link #MAX_LIFE} ticks of flight.
 */
public class AutocannonRoundEntity extends AbstractArrow {

    /** blocks per tick — very fast, near-hitscan, but still a real flying round. */
    public static final float SPEED = 12f;
    /** accuracy jitter: none. */
    public static final float SPREAD = 0f;
    /** Push on a hit, blocks/tick. Deliberately tiny so a hit does not fling the target. */
    private static final double PUSH = 0.033;
    /** lifetime in ticks — at {@link #SPEED} this is ~240 blocks. */
    private static final int MAX_LIFE = 20;
    public static final float SIZE = 0.32F;

    private int flight;

    /** Where the round was when the client created it from the spawn packet. */
    public net.minecraft.world.phys.Vec3 spawnOrigin;

    /**
     * Sets the previous rotation to the current one, so the first rendered frame does not
     * interpolate from the default rotation. The spawn position becomes the origin that flownAt
     * measures from.
     */
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        spawnOrigin = position();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** metres flown at {@code dt} into the current tick — renderer sim age. */
    public float flownAt(float dt) {
        // Before the spawn packet sets an origin, distance is estimated from age times current
        // speed. For example, tickCount 3, dt 0.5 and speed 12 give 42 metres.
        if (spawnOrigin == null) return (tickCount + dt) * (float) getDeltaMovement().length();
        return (float) getPosition(dt).distanceTo(spawnOrigin);
    }

    public Vec3 viewOffset;
    public boolean viewChecked;

    /** When set, the round hits nothing: no damage, no push and no impact sparks. */
    public boolean visualOnly;

    public AutocannonRoundEntity(EntityType<? extends AutocannonRoundEntity> type, Level world) {
        super(type, world);
    }

    public AutocannonRoundEntity(Level world, double x, double y, double z) {
        super(VectorBots.AUTOCANNON_ROUND, world);
        setPos(x, y, z);
    }

    /** this round always draws a tracer. */
    public boolean tracer() { return true; }

    @Override
    protected double getDefaultGravity() { return 0.0; }

    /** hitscan: no water drag either. */
    @Override
    protected float getWaterInertia() { return 1.0f; }

    /** Flies through everything except living entities this round may hit. */
    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity)) return false;
        return entity instanceof LivingEntity le && hits(le);
    }

    /** who may be hit by this round: the Cradle's target rule when a Cradle fired it,
     *  the turret's foe rule otherwise. */
    private boolean hits(LivingEntity le) {
        // Checked inside hits(), so both collision and damage ignore a visual-only round.
        if (visualOnly) return false;
        if (getOwner() instanceof CradleEntity cr) return CradleEntity.isCradleTarget(cr, le);
        return SentryTurretBlockEntity.isFoe(le);
    }

    private static net.minecraft.world.damagesource.DamageSource autocannon(Level w) {
        return new net.minecraft.world.damagesource.DamageSource(
                w.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                        .getOrThrow(VectorBots.AUTOCANNON_DAMAGE));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Level w = level();
        // Damage is applied only on the server, and only to targets that hits() accepts.
        if (!w.isClientSide() && hit.getEntity() instanceof LivingEntity le && hits(le)) {
            le.hurtServer((net.minecraft.server.level.ServerLevel) le.level(), autocannon(w), (float) getBaseDamage());
            // a light impulse along the flight direction, with the vertical part
            // raised to at least 0.12 so the target always gets a touch of lift
            net.minecraft.world.phys.Vec3 v = getDeltaMovement();
            double len = v.length();
            // A zero-length velocity would divide by zero here, so a round that is standing still
            // pushes nothing.
            if (len > 1.0e-6) {
                // The push is the flight direction scaled to PUSH, with its vertical part at least
                // 0.12. For level flight at (12, 0, 0) this gives (0.033, 0.00396, 0).
                le.push(v.x / len * PUSH, Math.max(v.y / len, 0.12) * PUSH, v.z / len * PUSH);
                le.syncVelocity = true;
            }
        }
        // Discards on every entity hit, on the client as well, even when hits() refused damage.
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Level w = level();
        if (w instanceof net.minecraft.server.level.ServerLevel sw && !visualOnly) {
            // a spark where it came to rest
            sw.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                    getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        }
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        // flight counts ticks on both client and server, so the round is discarded on its 21st
        // tick even if it hit nothing.
        if (++flight > MAX_LIFE && !isRemoved()) discard(); // lifetime only — no max-range gate
    }

    @Override
    protected net.minecraft.world.item.ItemStack getDefaultPickupItem() {
        return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW);
    }

    // Per-shell base damage, default 2.
    private double baseDamage = 2.0;
    public void setBaseDamage(double d) { this.baseDamage = d; }
    public double getBaseDamage() { return baseDamage; }
}

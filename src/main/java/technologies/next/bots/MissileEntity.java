package technologies.next.bots;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Missile — an arrow entity that accelerates to cruise speed, optionally homes
 * on a target, and detonates on impact with splash damage to foes.
 *
 * While it has a target it keeps steering; without one it only boosts for the
 * first BOOST_TICKS ticks and then flies on as an ordinary arrow. It
 * self-detonates after MAX_LIFE ticks.
 *
 * {@link #flownAt} gives the distance flown for rendering.
 */
public class MissileEntity extends AbstractArrow {
    public static final float LAUNCH_SPEED = 1.2f;
    public static final float CRUISE_SPEED = 4.4f;
    /**
     * From LAUNCH_SPEED 1.2 it takes 8 ticks to reach cruise: (4.4 - 1.2) / 0.4 = 8.
     */
    public static final float BOOST_ACCEL = 0.4f;            // speed gained per tick up to cruise
    public static final double DIRECT_DAMAGE = 30.0;
    public static final double BLAST_R = 2.5;                 // splash radius
    public static final double BLAST_DAMAGE = 14.0;          // splash damage at the center
    private static final int ARM_DELAY = 3;                  // ticks before homing starts
    private static final int BOOST_TICKS = 10;               // ticks of powered flight without a target
    private static final float TURN_DEG = 16.5f;             // max steering turn per tick, in degrees
    private static final int MAX_LIFE = 80;                  // ticks before self-detonation

    /** Ticks flown (server side). */
    private int flight;
    /** Entity id of the homing target, 0 for none. Not saved. */
    private int targetId;
    /** Launch point, set on the client from the spawn packet. Not saved. */
    public net.minecraft.world.phys.Vec3 spawnOrigin;

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // The first known client position becomes the launch point. The old rotations are copied
        // so the first frame doesn't interpolate from zero.
        spawnOrigin = position();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Distance flown at the given partial tick: measured from
     * {@link #spawnOrigin} when known, else estimated from age and speed.
     */
    public float flownAt(float partial) {
        // Without an origin, speed is assumed constant since spawn.
        if (spawnOrigin == null) return (tickCount + partial) * (float) getDeltaMovement().length();
        return (float) getPosition(partial).distanceTo(spawnOrigin);
    }

    public MissileEntity(EntityType<? extends MissileEntity> type, Level world) {
        super(type, world);
    }

    public MissileEntity(Level world, double x, double y, double z) {
        super(VectorBots.MISSILE, world);
        setPos(x, y, z);
    }

    /** Set the homing target; null clears it. */
    public void aimAt(Entity target) {
        this.targetId = target == null ? 0 : target.getId();
    }

    @Override
    protected double getDefaultGravity() {
        return 0.02;   // light drop
    }

    @Override
    protected float getWaterInertia() {
        return 1.0f;   // no extra slowdown in water
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity)) return false;
        // it only detonates on what it can actually hurt
        return entity instanceof LivingEntity le && SentryTurretBlockEntity.isFoe(le);
    }

    @Override
    public void tick() {
        Level w = level();
        if (!w.isClientSide()) {
            // Only the server counts flight, so on the client it stays 0.
            flight++;
            net.minecraft.world.phys.Vec3 cur = getDeltaMovement();
            double cl = cur.length();
            // Powered flight: accelerate toward cruise speed while boosting or homing.
            if (cl > 1.0e-6 && (targetId != 0 || flight <= BOOST_TICKS)) {
                // For example, a speed of 1.2 becomes 1.6 this tick, and 4.2 is capped at 4.4.
                double v = Math.min(CRUISE_SPEED, cl + BOOST_ACCEL);
                // Home only after ARM_DELAY ticks; drop a target that is gone or dead.
                net.minecraft.world.entity.Entity t = null;
                // For the first 3 ticks it flies straight even with a target set.
                if (flight > ARM_DELAY && targetId != 0) {
                    t = w.getEntity(targetId);
                    // Clearing targetId means boosting ends once BOOST_TICKS have passed.
                    if (t == null || !t.isAlive()) { targetId = 0; t = null; }
                }
                if (t != null) steer(t.getBoundingBox().getCenter().subtract(this.position()), v);
                else setDeltaMovement(cur.scale(v / cl));
            }
        }
        // The velocity is set before super.tick() so this tick's movement uses it.
        super.tick();
        // Self-detonates on the 81st counted tick if nothing was hit.
        if (!w.isClientSide() && flight > MAX_LIFE && !this.isRemoved())
            detonate(position(), null);   // out of fuel
        if (w.isClientSide() && !this.isRemoved()) exhaustTrail(w);
    }

    // How far behind the entity position the exhaust sits.
    private static final double TAIL_BACK = 0.875;

    private void exhaustTrail(Level w) {
        // The trail starts on the third tick.
        if (tickCount < 2) return;
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        double len = v.length();
        if (len < 1.0e-4) return;   // no direction to trail along
        net.minecraft.world.phys.Vec3 dir = v.scale(1.0 / len);
        net.minecraft.world.phys.Vec3 tail =
                this.position().subtract(dir.scale(TAIL_BACK));
        Ballistics.trail(w, this.getId(), tail, dir, Ballistics.TRAIL_MISSILE);
    }

    /** Turn the heading toward {@code toTarget} by at most TURN_DEG/tick. */
    private void steer(net.minecraft.world.phys.Vec3 toTarget, double speed) {
        double tl = toTarget.length();
        net.minecraft.world.phys.Vec3 cur = getDeltaMovement();
        double cl = cur.length();
        if (tl < 1.0e-4 || cl < 1.0e-6) return;   // no usable direction
        net.minecraft.world.phys.Vec3 want = toTarget.scale(1.0 / tl);
        net.minecraft.world.phys.Vec3 c = cur.scale(1.0 / cl);
        double dot = net.minecraft.util.Mth.clamp(c.dot(want), -1.0, 1.0);
        // 57.29578 is degrees per radian.
        double ang = Math.acos(dot) * 57.29578;   // degrees to the target
        net.minecraft.world.phys.Vec3 dir;
        if (ang <= TURN_DEG) dir = want;
        else {
            // The heading is blended, not rotated, so each turn is only about TURN_DEG.
            double k = TURN_DEG / ang;   // rotate a fixed fraction toward it (lerp)
            dir = c.scale(1.0 - k).add(want.scale(k)).normalize();
        }
        setDeltaMovement(dir.scale(speed));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Level w = level();
        Entity e = hit.getEntity();
        // Direct damage comes from getBaseDamage(), which is 2.0 unless set.
        if (!w.isClientSide() && e instanceof LivingEntity le && SentryTurretBlockEntity.isFoe(le)) {
            le.hurtServer((net.minecraft.server.level.ServerLevel) le.level(),
                    w.damageSources().explosion(this, null), (float) this.getBaseDamage());
            push(le, this.position());
            // The directly hit entity is passed in so splash damage skips it and it isn't hit
            // twice.
            detonate(this.position(), le);
            return;
        }
        // Anything else that stops the missile detonates it without direct damage.
        detonate(this.position(), null);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        detonate(hit.getLocation(), null);
    }

    /**
     * Splash damage and knockback to foes in range (except {@code direct}),
     * explosion effects, then removal.
     */
    private void detonate(net.minecraft.world.phys.Vec3 at, Entity direct) {
        Level w = level();
        if (!w.isClientSide()) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    at.x - BLAST_R, at.y - BLAST_R, at.z - BLAST_R,
                    at.x + BLAST_R, at.y + BLAST_R, at.z + BLAST_R);
            // The cube query is narrowed to a sphere below, using each entity's box center.
            for (Entity e : w.getEntities(this, box, Entity::isAlive)) {
                if (e == direct || !(e instanceof LivingEntity le) || !SentryTurretBlockEntity.isFoe(le)) continue;
                double d = le.getBoundingBox().getCenter().distanceTo(at);
                if (d > BLAST_R) continue;
                // Damage is 14 at the center, 9.8 at 1.25 blocks and 5.6 at the 2.5-block edge; it
                // never drops below 40%.
                float k = (float) (1.0 - d / BLAST_R);   // falloff: edge hits deal less, the center the most
                le.hurtServer((net.minecraft.server.level.ServerLevel) le.level(),
                        w.damageSources().explosion(this, null), (float) (BLAST_DAMAGE * (0.4f + 0.6f * k)));
                push(le, at);
            }
            w.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.6f, 0.85f);
            if (w instanceof net.minecraft.server.level.ServerLevel sw) {
                sw.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        at.x, at.y, at.z, 4, 0.7, 0.7, 0.7, 0.0);
                sw.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        at.x, at.y, at.z, 12, 0.8, 0.6, 0.8, 0.02);
            }
        }
        // Removal runs on both sides, even when the effects are server-only.
        discard();
    }

    /** Push the entity away from {@code at}, always with some upward lift. */
    private static void push(LivingEntity le, net.minecraft.world.phys.Vec3 at) {
        net.minecraft.world.phys.Vec3 away = le.getBoundingBox().getCenter().subtract(at);
        double l = away.length();
        // When the centers coincide, the push goes straight up at 0.275.
        if (l < 1.0e-4) le.push(0.0, 0.275, 0.0);
        else le.push((away.x / l) * KNOCKBACK, Math.max(away.y / l, 0.3) * KNOCKBACK, (away.z / l) * KNOCKBACK);
        le.syncVelocity = true;   // send the new velocity to clients
    }

    private static final double KNOCKBACK = 0.55;

    @Override
    protected ItemStack getDefaultPickupItem() {
        // When picked up, it yields a plain arrow.
        return new ItemStack(Items.ARROW);
    }

    /** Damage dealt on a direct hit. */
    private double baseDamage = 2.0;
    public void setBaseDamage(double d) { this.baseDamage = d; }
    public double getBaseDamage() { return baseDamage; }
}

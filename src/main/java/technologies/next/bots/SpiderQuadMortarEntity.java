package technologies.next.bots;

import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mortar variant of the spider-quad: shares the {@link SpiderQuadEntity} chassis and
 * replaces its combat with indirect fire. Targets must lie inside a range band, the
 * tube solves a lobbed ballistic arc, and each shot launches one {@link MortarShellEntity}
 * plus a {@link Ballistics} muzzle effect.
 */
public class SpiderQuadMortarEntity extends SpiderQuadEntity {
    /** Reload ticks between shots. */
    public static final int RELOAD = 90;
    /** Cooldown ticks before the first shot after spawning. */
    public static final int FIRST_LOAD = 40;
    /** Slew rates (deg/tick) for yaw and elevation. */
    public static final float YAW_SLEW = 5f, ELEV_SLEW = 2.0f;
    /** Alignment tolerances (deg) that must be met before firing. */
    public static final float TOL_YAW = 2f, TOL_ELEV = 1.2f;
    /** Cap on the lead offset (blocks) added to the target point. */
    public static final double LEAD_MAX = 8.0;

    // Smoothed horizontal velocity of the target, and the target it was measured for.
    private Vec3 leadVel = Vec3.ZERO;
    private LivingEntity leadFor;

    public SpiderQuadMortarEntity(EntityType<? extends SpiderQuadMortarEntity> type, Level level) {
        super(type, level);
        // Overwrites the inherited cooldown so the first shot waits 40 ticks after spawning.
        this.gunCooldown = FIRST_LOAD;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SpiderQuadEntity.createAttributes();
    }

    @Override
    protected Item recallItem() {
        return VectorBots.SPIDER_QUAD_MORTAR_ITEM;
    }

    // Chassis-local remote camera eye: below the elevation hinge, just ahead of the tube mouth.
    private static final float[] MORTAR_EYE = {0f, SpiderQuadMortarRig.PITCH_PIV[1] - 5f, SpiderQuadMortarRig.MUZZLE[2] + 4f};

    @Override
    public RemoteKind remoteKind() {
        return RemoteKind.SPIDER_QUAD_MORTAR;
    }

    @Override
    public boolean remoteHasFireModes() {
        return false; // single modeless lobbed shot
    }

    /** Maximum reach (blocks) of the mortar and of the artillery aim point. */
    private static final double ARTY_RANGE = 36.0;

    /** Artillery mode: the ground point under the remote's stick offset ({@code null} if none). */
    private Vec3 artyAim(Level level, RemoteDrive drive) {
        // The stick offset is scaled to ARTY_RANGE and clamped to a circle. With full sideways and
        // forward (1, 1) the offset is 50.9 long, so it is cut to about 25.46 on each axis.
        double dx = drive.sideways * ARTY_RANGE, dz = drive.forward * ARTY_RANGE;
        double len = Math.hypot(dx, dz);
        if (len > ARTY_RANGE) {
            dx *= ARTY_RANGE / len;
            dz *= ARTY_RANGE / len;
        }
        return SpiderQuadMortarRig.groundAt(level, getX() + dx, getZ() + dz, this);
    }

    @Override
    public float[] remoteEyeRig() {
        return MORTAR_EYE;
    }

    @Override
    protected String modeKey() {
        return "vectorbots.spider_quad_mortar.mode.";
    }

    @Override
    protected double range() {
        return ARTY_RANGE;
    }

    /** Horizontal (XZ) distance ranks / bands the candidate. */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    @Override
    protected LivingEntity acquire(Level level) {
        double max = ARTY_RANGE;
        Vec3 here = position();
        // Prefer whoever last hurt us, if it is a reachable foe.
        LivingEntity attacker = getLastHurtByMob();
        // The last attacker wins over nearer foes but must still pass the band and sight checks.
        if (attacker != null && attacker != this && SentryTurretBlockEntity.isFoe(attacker) && inBand(here, attacker) && hasLineOfSight(attacker))
            return attacker;
        // The box reaches 64 blocks up and down because the band limits only horizontal distance.
        AABB box = getBoundingBox().inflate(max, 64.0, max);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != this && SentryTurretBlockEntity.isFoe(e));
        // Otherwise the horizontally nearest foe inside the band and in sight.
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            double d = flat(here, e.position());
            if (d < bestDist && inBand(here, e) && hasLineOfSight(e)) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** Range band: MIN_RANGE..ARTY_RANGE, with the minimum relaxed to MIN_RANGE_LOW for foes at least LOW_DROP below. */
    private static boolean inBand(Vec3 here, LivingEntity e) {
        double d = flat(here, e.position());
        // A foe at least 8 blocks below may be as close as 3 blocks; otherwise the minimum is 9. A
        // foe 5 blocks out and 10 below is in band, but one 5 blocks out and 5 below is not.
        double min = (e.getY() - here.y <= -SpiderQuadMortarRig.LOW_DROP) ? SpiderQuadMortarRig.MIN_RANGE_LOW : SpiderQuadMortarRig.MIN_RANGE;
        return d >= min && d <= ARTY_RANGE;
    }

    /**
     * Besides the plain ray check, a living target sufficiently below us counts as
     * visible when a solvable lofted arc to it clears the terrain (same
     * {@link SpiderQuadMortarRig#arcHit} test the fire gate uses).
     */
    @Override
    public boolean hasLineOfSight(Entity e) {
        if (super.hasLineOfSight(e)) return true;
        if (!(e instanceof LivingEntity) || e.level() != this.level()) return false;
        // Only foes at least 3 blocks below get the arc check.
        if (e.getY() > this.getY() - 3.0) return false;
        Vec3 center = e.getBoundingBox().getCenter();
        Vec3 pivot = SpiderQuadMortarRig.yawPivot(this.position(), this.yBodyRot, 0f);
        float wy = Ballistics.yawTo(pivot, center);
        float elev0 = entityData.get(GUN_ELEV);
        // Solved from the muzzle at the current elevation. The trace then starts from the muzzle
        // moved to the solved elevation.
        float[] ss = SpiderQuadMortarRig.solve(SpiderQuadMortarRig.muzzlePoint(this.position(), this.yBodyRot, 0f, wy, elev0), center);
        if (ss == null) return false; // no arc reaches it
        Vec3 tip = SpiderQuadMortarRig.muzzlePoint(this.position(), this.yBodyRot, 0f, wy, ss[0]);
        return SpiderQuadMortarRig.arcHit(this.level(), tip, Ballistics.axis(wy, -ss[0]), ss[1], this) == null;
    }

    @Override
    protected void serverCombat(Level level) {
        if (gunCooldown > 0) gunCooldown--;
        RemoteDrive drive = remoteDrive;
        // Remote input bit 1024 held on a live drive = artillery mode (aim at ground and fire).
        boolean arty = drive != null && drive.live && drive.held(RemoteDrive.ARTY);
        boolean hold = drive == null && getMode() == 2;

        // Target: designated by the remote; artillery mode has none (the impact point comes from the drive).
        if (drive != null) {
            Vec3 here = position();
            // Artillery mode clears the target every tick it is held.
            target = arty ? null
                    : drive.designate(level, this,
                            e -> SentryTurretBlockEntity.isFoe(e)
                                    && inBand(here, e));
        } else if (target != null) {
            double d = flat(position(), target.position());
            // Drop when dead, held, out of sight, past reach, or inside the standoff (with 1.5 slack).
            if (!target.isAlive() || target.isRemoved() || hold || !hasLineOfSight(target) || d > ARTY_RANGE + 2.0
                    || d < ((target.getY() - getY() <= -SpiderQuadMortarRig.LOW_DROP) ? SpiderQuadMortarRig.MIN_RANGE_LOW : SpiderQuadMortarRig.MIN_RANGE) - 1.5) target = null;
        }
        // Scanning happens only every 5th tick without a target; scanTick advances only when the
        // earlier conditions hold.
        if (drive == null && target == null && !hold && ++scanTick >= 5) {
            scanTick = 0;
            target = acquire(level);
        }
        entityData.set(LOCKED, target != null);

        // Lead tracking: smoothed per-tick horizontal displacement of the current target.
        if (target != leadFor) {
            leadFor = target;
            leadVel = Vec3.ZERO;
        } else if (target != null) {
            Vec3 disp = new Vec3(target.getX() - target.xo, 0, target.getZ() - target.zo);
            // Exponential smoothing, 0.7 old and 0.3 new, horizontal only. A steady 0.2
            // blocks/tick reads 0.06 after one tick and 0.102 after two.
            leadVel = leadVel.scale(0.7).add(disp.scale(0.3));
        }

        // Aim: artillery point / target / remote / idle.
        float bob = target != null ? -SpiderQuadRig.LOCK_SINK : 0f;
        float yaw = entityData.get(AIM_YAW), elev = entityData.get(GUN_ELEV);
        float wantYaw, wantElev;
        boolean solved = false;
        float flight = 0f;
        Vec3 artyPoint = arty ? artyAim(level, drive) : null;
        if (artyPoint != null) {
            // ARTILLERY: solve the lob onto the ground aim point (no lead — it's a fixed point).
            Vec3 pivot = SpiderQuadMortarRig.yawPivot(this.position(), this.yBodyRot, bob);
            wantYaw = Ballistics.yawTo(pivot, artyPoint);
            Vec3 muzzle = SpiderQuadMortarRig.muzzlePoint(this.position(), this.yBodyRot, bob, wantYaw, elev);
            float[] ss = SpiderQuadMortarRig.solve(muzzle, artyPoint);
            if (ss != null) {
                wantElev = ss[0];
                flight = ss[1];
                solved = true;
            } else wantElev = elev;
        } else if (arty) {
            // No ground point under the aim: hold the current aim.
            wantYaw = yaw;
            wantElev = elev;
        } else if (target != null) {
            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 pivot = SpiderQuadMortarRig.yawPivot(this.position(), this.yBodyRot, bob);
            wantYaw = Ballistics.yawTo(pivot, center);
            Vec3 muzzle = SpiderQuadMortarRig.muzzlePoint(this.position(), this.yBodyRot, bob, wantYaw, elev);
            Vec3 aim = center;
            float[] ss = SpiderQuadMortarRig.solve(muzzle, aim);
            // Lead the foe's velocity by its flight time when that stays solvable (capped at LEAD_MAX).
            if (ss != null) {
                // Lead = smoothed velocity × flight ticks. For example, 0.2 blocks/tick over 50
                // ticks gives 10 blocks, which is capped to 8.
                Vec3 lead = leadVel.scale(ss[1]);
                if (lead.length() > LEAD_MAX) lead = lead.normalize().scale(LEAD_MAX);
                Vec3 led = center.add(lead);
                float ledYaw = Ballistics.yawTo(pivot, led);
                // Re-solve from the muzzle turned toward the led point, at the first solution's
                // elevation. If that fails, the unled aim and solution stay in use.
                Vec3 muzzle2 = SpiderQuadMortarRig.muzzlePoint(this.position(), this.yBodyRot, bob, ledYaw, ss[0]);
                float[] ss2 = SpiderQuadMortarRig.solve(muzzle2, led);
                if (ss2 != null) {
                    aim = led;
                    ss = ss2;
                }
            }
            wantYaw = Ballistics.yawTo(pivot, aim);
            if (ss != null) {
                wantElev = ss[0];
                flight = ss[1];
                solved = true;
            } else wantElev = elev;
        } else if (drive != null) {
            // Remote without a target: follow the drive's yaw at idle elevation.
            wantYaw = drive.yaw;
            wantElev = SpiderQuadMortarRig.IDLE_ELEV;
        } else {
            // Idle: face body forward at idle elevation.
            wantYaw = this.yBodyRot;
            wantElev = SpiderQuadMortarRig.IDLE_ELEV;
        }

        // wrapDegrees makes the yaw slew take the shorter way round. Each tick moves at most 5° of
        // yaw and 2° of elevation.
        yaw += Mth.clamp(Mth.wrapDegrees(wantYaw - yaw), -YAW_SLEW, YAW_SLEW);
        elev += Mth.clamp(wantElev - elev, -ELEV_SLEW, ELEV_SLEW);
        entityData.set(AIM_YAW, Mth.wrapDegrees(yaw));
        entityData.set(GUN_ELEV, elev);

        // Fire only with a target or artillery point, a solved arc, a loaded tube and, under remote, input bit 1 held.
        if (target == null && !arty || !solved || gunCooldown > 0) return;
        if (drive != null && !drive.live) return;
        if (drive != null && !drive.held(RemoteDrive.FIRE)) return;
        boolean aligned = Math.abs(Mth.wrapDegrees(wantYaw - yaw)) < TOL_YAW && Math.abs(wantElev - elev) < TOL_ELEV;
        if (!aligned) return;
        // Fire only if the simulated arc from the muzzle meets no block before landing.
        Vec3 tip = SpiderQuadMortarRig.muzzlePoint(this.position(), this.yBodyRot, bob, yaw, elev);
        // The shell flies along the solved direction, while the tip uses the slewed aim. The two
        // differ by at most TOL_YAW and TOL_ELEV.
        Vec3 axis = Ballistics.axis(wantYaw, -wantElev);
        if (!arcClear(level, tip, axis, flight)) {
            // In artillery mode the cooldown stays 0, so the blocked arc is checked again every
            // tick.
            if (!arty) gunCooldown = 30; // target mode retries shortly; artillery keeps checking
            return;
        }
        fire(level, tip, axis);
        gunCooldown = RELOAD;
    }

    /** Whether the lofted arc from the muzzle meets no terrain ({@link SpiderQuadMortarRig#arcHit}). */
    private boolean arcClear(Level level, Vec3 from, Vec3 axis, float flight) {
        return SpiderQuadMortarRig.arcHit(level, from, axis, flight, this) == null;
    }

    private void fire(Level level, Vec3 tip, Vec3 axis) {
        MortarShellEntity shell = new MortarShellEntity(level, tip.x, tip.y, tip.z);
        shell.setOwner(this);
        shell.setDeltaMovement(axis.scale(SpiderQuadMortarRig.SPEED));
        level.addFreshEntity(shell);

        // Muzzle effect at the tube.
        Ballistics.muzzleShot(level, tip, axis, 4, false, this.getId(), 0);

        // Launch report at the tube.
        level.playSound(null, tip.x, tip.y, tip.z,
                SoundEvents.GENERIC_EXPLODE, SoundSource.NEUTRAL, 1.2f, 1.6f + random.nextFloat() * 0.1f);
        level.playSound(null, tip.x, tip.y, tip.z, SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1.0f, 0.6f);

        // Counts shots fired in the synced SHOTS value.
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
    }

}

package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Geometry and ballistics of the spider-quad's mortar variant: mount pivots,
 * elevation and range limits, the arc solver and terrain traces. Chassis transforms
 * come from {@link SpiderQuadRig}.
 * <p>The controlling elevation is {@code GUN_ELEV} of the shared synced aim (positive =
 * nose up).
 */
public final class SpiderQuadMortarRig {
    private SpiderQuadMortarRig() {}

    /** Turret yaw pivot (model px). */
    public static final float[] YAW_PIV = {0f, 26f, -3f};
    /** Elevation hinge (model px). */
    public static final float[] PITCH_PIV = {0f, 34f, -3f};
    /** Tube mouth (model px). */
    public static final float[] MUZZLE = {0f, 34f, 12f};

    // Elevation arc (slaved to GUN_ELEV). Elevation-positive = nose up (SpiderQuadRig).
    public static final float ELEV_MIN = 45f;
    public static final float ELEV_MAX = 88f;
    /** Resting elevation. */
    public static final float IDLE_ELEV = 60f;

    // Range band (blocks) and shell ballistics (blocks/tick, blocks/tick²).
    public static final double MIN_RANGE = 9.0;
    /** Reduced minimum range for targets at least {@link #LOW_DROP} below the muzzle. */
    public static final double MIN_RANGE_LOW = 3.0;
    public static final double LOW_DROP = 8.0;
    /**
     * Equal to ARTY_RANGE in the mortar entity.
     */
    public static final double MAX_RANGE = 36.0;
    public static final double SPEED = 1.5;
    public static final double GRAVITY = 0.05;

    /** Muzzle position (WORLD) after elevation, turret yaw and the chassis transform. */
    public static Vec3 muzzlePoint(Vec3 base, float bodyYaw, float bob, float aimYaw, float elev) {
        // Elevation about the hinge is applied first, then turret yaw, then the chassis. The tube
        // mouth only lands on the tube in that order.
        double[] p = SpiderQuadRig.aboutX(MUZZLE[0], MUZZLE[1], MUZZLE[2], PITCH_PIV, -elev);
        p = SpiderQuadRig.aboutY(p[0], p[1], p[2], YAW_PIV, bodyYaw - aimYaw);
        return SpiderQuadRig.toWorld(base, bodyYaw, p[0], p[1] + bob, p[2]);
    }

    /** Turret yaw pivot (WORLD). */
    public static Vec3 yawPivot(Vec3 base, float bodyYaw, float bob) {
        return SpiderQuadRig.toWorld(base, bodyYaw, YAW_PIV[0], YAW_PIV[1] + bob, YAW_PIV[2]);
    }

    /** Solve an arc within [ELEV_MIN, ELEV_MAX] (degrees), returning {aimElevDeg, flightTicks}
     * or {@code null} when the target is outside the range band or no elevation works.
     * <p>Scans downward from ELEV_MAX in 0.5° steps for the first elevation whose arc reaches
     * the target height at the target's distance, then refines that crossing by bisection.
     */
    public static float[] solve(Vec3 muzzle, Vec3 target) {
        double dx = target.x - muzzle.x, dz = target.z - muzzle.z, dy = target.y - muzzle.y;
        double d = Math.sqrt(dx * dx + dz * dz);
        // dy is measured from the muzzle to the aim point; it decides whether the reduced 3-block
        // minimum applies.
        if (d < (dy <= -LOW_DROP ? MIN_RANGE_LOW : MIN_RANGE) || d > MAX_RANGE) return null;
        // Rejected when even the steepest elevation already reaches the target height.
        if (residual(ELEV_MAX, d, dy) >= 0) return null;
        double lo = 0, hi = 0;
        boolean found = false;
        // The scan runs from 87.5° down to 45° inclusive. The first elevation whose arc is at or
        // above the target is the steepest, plunging solution.
        for (double e = ELEV_MAX - 0.5; e >= ELEV_MIN - 1e-9; e -= 0.5) {
            if (residual(e, d, dy) >= 0) { lo = e; hi = e + 0.5; found = true; break; }
        }
        if (!found) return null;
        // Bisect between the reaching (lo) and non-reaching (hi) elevations.
        for (int i = 0; i < 24; i++) {
            double m = 0.5 * (lo + hi);
            if (residual(m, d, dy) >= 0) lo = m;
            else hi = m;
        }
        double elev = 0.5 * (lo + hi);
        // Flight time follows from the horizontal speed and is usually not a whole number of
        // ticks.
        double t = d / (SPEED * Math.cos(Math.toRadians(elev)));
        return new float[]{(float) elev, (float) t};
    }

    /** Top collider surface in the column at x/z, traced from the build limit down;
     * {@code null} when the chunk isn't loaded or the column is empty. */
    public static @Nullable Vec3 groundAt(Level level, double x, double z, Entity ctx) {
        if (!level.hasChunkAt(BlockPos.containing(x, level.getMinY(), z))) return null;
        // The trace starts half a block below the top of the build height.
        Vec3 from = new Vec3(x, level.getMinY() + level.getHeight() - 0.5, z);
        Vec3 to = new Vec3(x, level.getMinY(), z);
        BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ctx));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    /**
     * First block the ballistic arc meets, or {@code null} if the shell would fly clean.
     * Steps the way the shell does (advance by velocity, then apply {@link #GRAVITY}) with a
     * per-tick block clip.
     */
    public static @Nullable Vec3 arcHit(Level level, Vec3 origin, Vec3 dir, float flight, Entity shooter) {
        Vec3 vel = dir.scale(SPEED), pos = origin;
        // The last two ticks before landing are not checked.
        int steps = (int) flight - 2;
        for (int i = 0; i < steps; i++) {
            Vec3 next = pos.add(vel);
            // Gravity is applied after the move, matching residual's n(n−1)/2 drop.
            vel = vel.add(0, -GRAVITY, 0);
            BlockHitResult h = level.clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
            if (h.getType() != HitResult.Type.MISS) return h.getLocation();
            pos = next;
        }
        return null;
    }

    /** Arc height relative to the target at its horizontal distance (≥0: at or above it). */
    private static double residual(double elevDeg, double d, double dy) {
        double e = Math.toRadians(elevDeg);
        double t = d / (SPEED * Math.cos(e));
        // t·(t−1) instead of t² matches the tick stepping in arcHit, which moves and then applies
        // gravity. The drop after n ticks is therefore g·n(n−1)/2; after 3 ticks it is
        // 0.05·(0+1+2) = 0.15.
        return t * SPEED * Math.sin(e) - 0.5 * GRAVITY * t * (t - 1.0) - dy;
    }
}

package technologies.next.bots;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry and leg solver for the spider-quad. Constants are group-local model
 * pixels (16 per block) with {@code +x} right, {@code +y} up, {@code +z} forward.
 */
public final class SpiderQuadRig {
    private SpiderQuadRig() {}

    /** Group-local drop of the leg set (model px). */
    public static final float DROP = 5f;
    /** Body Y pivot (model px). */
    public static final float BODY_PIV_Y = 17f;
    /** Leg segment lengths: coxa, femur, tibia (model px). */
    public static final float COXA = 2.5f, LF = 14f, LT = 24.5f;
    /** Resting paw sole height. */
    public static final float ANKLE_H = 4f;
    // Trot pair index per leg: legs of the same pair step together.
    public static final int[] PAIR = {0, 1, 1, 0};
    /** Hip anchors per leg (model px). */
    public static final float[][] HIP = {{9, 14.5f, 10}, {-9, 14.5f, 10}, {9, 14.5f, -10}, {-9, 14.5f, -10}};
    /** Resting foot positions per leg (model px). */
    public static final float[][] REST = {
            {24f, ANKLE_H, 25f}, {-24f, ANKLE_H, 25f},
            {24f, ANKLE_H, -24.5f}, {-24f, ANKLE_H, -24.5f}};

    /** Turret yaw pivot (model px). */
    public static final float[] TURRET_PIV = {0f, 25f, -2.5f};
    /** Gun elevation pivot (model px). */
    public static final float[] GUN_PIV = {0f, 28.8f, 3f};

    /** Launcher pitch pivot (model px). */
    public static final float[] LAUNCHER_PIV = {5.5f, 10.5f, 4f};
    /** Launcher tube mouth (model px). */
    public static final float[] TUBE_MOUTH = {5.5f, 7.25f, 15.05f};
    /** Gun bore tip (model px). */
    public static final float[] GUN_TIP = {0f, 28.8f, 28.65f};

    /** Gun elevation limits and launcher lift limit (degrees). */
    public static final float GUN_MIN = -10f, GUN_MAX = 35f, LAUNCHER_MAX = 30f;
    /** Body sink (model px) while locked on a target. */
    public static final float LOCK_SINK = 1.2f;

    /** Gun-mounted point (model px) → WORLD: gun elevation, turret yaw, then the chassis. */
    public static Vec3 gunPoint(Vec3 base, float bodyYaw, float bob, float turretYaw, float gunElev, float[] point) {
        // Gun elevation is applied before turret yaw, so the pitch hinge swings with the turret.
        double[] p = aboutX(point[0], point[1], point[2], GUN_PIV, -gunElev);
        p = aboutY(p[0], p[1], p[2], TURRET_PIV, bodyYaw - turretYaw);
        return toWorld(base, bodyYaw, p[0], p[1] + bob, p[2]);
    }

    /** Launcher-mounted point (model px) → WORLD: launcher lift, then the chassis (no turret yaw). */
    public static Vec3 launcherPoint(Vec3 base, float bodyYaw, float bob, float lift, float[] point) {
        // The launcher is body-fixed, so no turret yaw is applied.
        double[] p = aboutX(point[0], point[1], point[2], LAUNCHER_PIV, -lift);
        return toWorld(base, bodyYaw, p[0], p[1] + bob, p[2]);
    }

    /** WORLD unit vector the launcher shot rides: bodyYaw azimuth + -lift elevation. */
    public static Vec3 launcherAxis(float bodyYaw, float lift) {
        return Ballistics.axis(bodyYaw, -lift);
    }

    /** Group-local model px → WORLD, rotated by the body yaw about {@code base}. */
    public static Vec3 toWorld(Vec3 base, float bodyYaw, double x, double y, double z) {
        // At bodyYaw 0 local axes equal world axes. At 90, local +z (forward) maps to world −x,
        // matching Minecraft's yaw, where 90 faces −x.
        double a = Math.toRadians(-bodyYaw), c = Math.cos(a), s = Math.sin(a);
        double wx = x * c + z * s, wz = -x * s + z * c;
        // Model pixels become blocks at 16 per block; 24 px is 1.5 blocks.
        return new Vec3(base.x + wx / 16.0, base.y + y / 16.0, base.z + wz / 16.0);
    }

    /** Rotate about +x by {@code deg} (at 90°: +y→+z, +z→−y), pivoting at {@code piv}. */
    static double[] aboutX(double x, double y, double z, float[] piv, float deg) {
        double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
        double y0 = y - piv[1], z0 = z - piv[2];
        return new double[] {x, piv[1] + y0 * c - z0 * s, piv[2] + y0 * s + z0 * c};
    }

    /** Rotate about +y by {@code deg} (at 90°: +z→+x, +x→−z), pivoting at {@code piv}. */
    static double[] aboutY(double x, double y, double z, float[] piv, float deg) {
        double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
        double x0 = x - piv[0], z0 = z - piv[2];
        return new double[] {piv[0] + x0 * c + z0 * s, y, piv[2] - x0 * s + z0 * c};
    }
    /**
     * Closed-form coxa→femur→tibia solve for a foot target relative to a hip. Writes
     * {@code {psi (hip yaw), phi1 (femur angle), beta (knee angle)}} in degrees into {@code out};
     * the hip-to-foot distance is clamped to what the femur and tibia can reach.
     */
    public static void solveLeg(float[] hip, double fdx, double fdy, double fdz, float[] out) {
        double dx = fdx - hip[0], dz = fdz - hip[2];
        // psi is 0 for a foot straight out along +x and −90° for one straight ahead along +z.
        double psi = Math.atan2(-dz, dx);
        // Horizontal reach is measured from the end of the coxa, not from the hip.
        double R = Math.sqrt(dx * dx + dz * dz) - COXA;
        double h = fdy - hip[1];
        double D = Math.sqrt(R * R + h * h);
        // D is clamped between 10.501 and 38.499 px (|LF−LT| to LF+LT, less a 0.001 margin), so
        // the femur–tibia triangle always exists. Out-of-reach feet just stretch the leg straight.
        D = Math.max(Math.min(D, (LF + LT) - 0.001), Math.abs(LF - LT) + 0.001);
        // acos is clamped to [−1, 1] against rounding.
        double qA = Math.atan2(h, R), a1 = Math.acos(Math.max(-1, Math.min(1, (LF * LF + D * D - LT * LT) / (2 * LF * D))));
        double phi1 = qA + a1;
        double kx = LF * Math.cos(phi1), ky = LF * Math.sin(phi1);
        // beta is measured relative to the femur, not the body.
        double beta = Math.atan2(R - kx, -(h - ky)) - phi1;
        out[0] = (float) Math.toDegrees(psi);
        out[1] = (float) Math.toDegrees(phi1);
        out[2] = (float) Math.toDegrees(beta);
    }
}

package technologies.next.bots;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Nightjar rig constants and pose math — model units (16/block), scaled uniformly by {@link #SCALE}.
 */
public final class NightjarRig {
    private NightjarRig() {}

    public static final float SCALE = 2.173913f;
    /**
     * Every s(...) constant below is already scaled; do not scale it again.
     */
    private static float s(float v) { return v * SCALE; }

    // ──────────────────────────────────────────── chain pivots (model units) ──
    public static final float[] PELVIS_PIV = {0, s(47), s(-3)};
    public static final float[] TORSO_PIV = {0, s(52), s(-3)};
    /** Arm pivots (x = ±). */
    public static final float[][] ARM_PIV = {{s(19), s(57), s(-0.5f)}, {s(-19), s(57), s(-0.5f)}};
    public static final float[] LAUNCH_PIV = {0, s(66), s(-16)};
    public static final float[][] HIP = {{s(15), s(46), s(-5)}, {s(-15), s(46), s(-5)}};
    public static final float[][] REST = {{s(17), s(6), s(6)}, {s(-17), s(6), s(6)}};
    /**
     * The two leg bone lengths for solveLeg, L1 from the hip and L2 to the ankle. Reach spans L2 -
     * L1 to L1 + L2.
     */
    public static final float L1 = s(22), L2 = s(30), ANKLE_H = s(6);

    // ──────────────────────────────────────────── gun out-points (model units) ──
    public static final float[][] GUN_TIP = {{s(26.5f), s(56.5f), s(37.55f)}, {s(-26.5f), s(56.5f), s(37.55f)}};
    public static final float[][] TUBE_MOUTH = {{s(9), s(69.75f), s(-3.4f)}, {s(-9), s(69.75f), s(-3.4f)}};

    // ──────────────────────────────────────────── condensed motion knobs ──
    public static final float ARM_MIN = -15f, ARM_MAX = 40f, LAUNCHER_MAX = 40f, TORSO_LIMIT = 120f;

    public static final float RECOIL = s(3);
    public static final float STRIDE = s(18), LIFT = s(7), DUTY = 0.65f;
    /**
     * 0.35: phase below SWING is swing, the rest is stance. SWING under 0.5 keeps the legs from
     * swinging at once.
     */
    public static final float SWING = 1.0f - DUTY;     // swing fraction of the cycle
    public static final int CYCLE_TICKS = 60;
    /**
     * s(18) ≈ 39.13 / 0.65 ≈ 60.2 model units ≈ 3.76 blocks per cycle, or about 0.063 blocks/tick
     * over 60 ticks.
     */
    public static final double CYCLE_DIST = STRIDE / DUTY / 16.0;
    /** Nominal hull speed, blocks per tick. */
    public static final double NOMINAL = CYCLE_DIST / CYCLE_TICKS;
    /** Foot radius from the hull centre, blocks. */
    public static final double FOOT_R = Math.hypot(REST[0][0], REST[0][2]) / 16.0;

    // ──────────────────────────────────────────── mechanical sink ──
    public static final float SINK = s(1.0f);
    // sink phases in ticks: ease down, hold, recover
    public static final float SINK_DOWN = 3.5f, SINK_HOLD = 1.5f, SINK_BACK = 9.0f;

    // ──────────────────────────────────────────── body-motion knobs ──
    public static final float ANKLE_COMP = s(1.0f);
    public static final float LEAN_MAX = 3.0f;
    /** Sideways weight-shift amplitude. */
    public static final float COM_SHIFT = s(1.2f);
    /** Weight-shift onset after touchdown, settle time (cycle fractions) and damping ratio. */
    public static final float SHIFT_DELAY = 0.02f;
    public static final float SHIFT_PEAK = 0.09f, SHIFT_ZETA = 0.76f;
    public static final float RISE = s(0.6f);

    // ──────────────────────────────────────────── torso attitude ──
    public static final float NOD = 1.0f;   // nose-down at full sink, degrees
    public static final float TWIST = 1.5f;   // opposes the stride twist, degrees

    public static double legPhase(double walkDist, int i) {
        double p = walkDist / CYCLE_DIST + (i == 0 ? 0.0 : 0.5);
        return p - Math.floor(p);
    }

    /** Sink depth {@code t} ticks after a footfall: ease down, hold, recover. */
    public static float sinkCurve(float t) {
        if (t < 0.0f) {
            return 0.0f;
        }
        // Ease-out to SINK over 3.5 ticks (t 1.75 gives 0.75 SINK), hold 1.5, cubic return over 9.
        // Continuous at each boundary; 0 after 14 ticks.
        if (t < SINK_DOWN) {
            float u = 1.0f - t / SINK_DOWN;
            return SINK * (1.0f - u * u);
        }
        t -= SINK_DOWN;
        if (t < SINK_HOLD) {
            return SINK;
        }
        t -= SINK_HOLD;
        if (t < SINK_BACK) {
            float u = 1.0f - t / SINK_BACK;
            return SINK * u * u * u;
        }
        return 0.0f;
    }

    /** Sideways weight shift: settles toward the new stance side after each touchdown. */
    public static float comShift(double walkDist, float walk) {
        // d is the phase since leg 0 touched down less the delay, wrapped to [0, 1). The first half
        // settles from -1 to +1, the second half back.
        double d = legPhase(walkDist, 0) - (SWING + SHIFT_DELAY);
        d -= Math.floor(d);
        // settle saturates at x = 3, i.e. 0.27 of a cycle after each switch.
        double side = d < 0.5 ? -1.0 + 2.0 * settle(d / SHIFT_PEAK)
                : 1.0 - 2.0 * settle((d - 0.5) / SHIFT_PEAK);
        return (float) (COM_SHIFT * walk * side);
    }

    /** Underdamped step response, 0 → 1. */
    private static double settle(double x) {
        if (x <= 0.0) {
            return 0.0;
        }
        if (x >= 3.0) {
            return 1.0;
        }
        // 0.4224 = 1 - 0.76², so k = ζ / sqrt(1 - ζ²) ≈ 1.169. The peak is at x = 1, about 2.5%
        // overshoot; at x = 3 it is within 2e-5 of 1, so the clamp adds no visible step.
        double k = SHIFT_ZETA / Math.sqrt(0.4224f); // 1 - ζ²
        double a = Math.PI * x;
        return 1.0 - Math.exp(-k * a) * (Math.cos(a) + k * Math.sin(a));
    }

    /** Body rise while either leg swings. */
    public static float rise(double walkDist, float walk) {
        double pl = legPhase(walkDist, 0);
        double pr = legPhase(walkDist, 1);
        // A sin² bump per swinging leg, peaking at mid-swing. The legs never swing together, so
        // the rise peaks at RISE * walk.
        double sl = pl < SWING ? Math.sin(Math.PI * pl / SWING) : 0.0;
        double sr = pr < SWING ? Math.sin(Math.PI * pr / SWING) : 0.0;
        sl *= sl;
        sr *= sr;
        return (float) (RISE * walk * (sl + sr));
    }

    public static float nod(float sink) {
        // Linear in sink: full SINK gives NOD degrees.
        return NOD * sink / SINK;
    }

    /** Torso twist against the swinging leg. */
    public static float twist(double walkDist, float walk) {
        double pl = legPhase(walkDist, 0);
        double pr = legPhase(walkDist, 1);
        double fwdLeft;
        // Swing of leg 0 drives the value from -1 to +1 and swing of leg 1 drives it back. Double
        // stance holds the last end value, so the curve has no jumps.
        if (pl < SWING) {
            fwdLeft = -1.0 + 2.0 * smooth(pl / SWING);
        } else if (pr < SWING) {
            fwdLeft = 1.0 - 2.0 * smooth(pr / SWING);
        } else {
            fwdLeft = pl < 0.5 ? 1.0 : -1.0;
        }
        return (float) (-TWIST * walk * fwdLeft);
    }

    private static double smooth(double u) {
        // Clamped smoothstep, 0 → 1 with zero slope at both ends.
        u = Math.max(0.0, Math.min(1.0, u));
        return u * u * (3.0 - 2.0 * u);
    }

    /** World point of an arm-mounted part, through arm elevation and convergence. */
    public static Vec3 gunPoint(Vec3 base, float bodyYaw, float sink, float lean, float torsoYaw, float elev,
            float conv, int side, float[] p) {
        // Elevation is applied first, then convergence; the rotations do not commute, so swapping
        // them moves the point.
        double[] q = SpiderQuadRig.aboutX(p[0], p[1], p[2], ARM_PIV[side], -elev);
        double[] c = SpiderQuadRig.aboutY(q[0], q[1], q[2], ARM_PIV[side], conv);
        return upper(base, bodyYaw, sink, lean, torsoYaw, c);
    }

    /** World point of a launcher part, through the launcher lift. */
    public static Vec3 launcherPoint(Vec3 base, float bodyYaw, float sink, float lean, float torsoYaw, float lift,
            float[] p) {
        double[] q = SpiderQuadRig.aboutX(p[0], p[1], p[2], LAUNCH_PIV, -lift);
        return upper(base, bodyYaw, sink, lean, torsoYaw, q);
    }

    // torso twist, pelvis lean and sink, then into the world
    private static Vec3 upper(Vec3 base, float bodyYaw, float sink, float lean, float torsoYaw, double[] q) {
        // Order: torso twist relative to the body, then pelvis lean, then sink is lowered and the
        // point goes into the world.
        double[] r = SpiderQuadRig.aboutY(q[0], q[1], q[2], TORSO_PIV, -Mth.wrapDegrees(torsoYaw - bodyYaw));
        double[] t = SpiderQuadRig.aboutX(r[0], r[1], r[2], PELVIS_PIV, lean);
        return SpiderQuadRig.toWorld(base, bodyYaw, t[0], t[1] - sink, t[2]);
    }

    /** Two-bone leg IK: writes hip roll, thigh pitch and knee bend (degrees) into {@code out}. */
    public static void solveLeg(float[] hip, double ax, double ay, double az, float[] out) {
        double vx = ax - hip[0];
        double vy = ay - hip[1];
        double vz = az - hip[2];
        // Hip roll is taken in the x-y plane; the thigh and knee are solved in the rolled plane.
        double roll = Math.atan2(vx, -vy);
        double down = Math.hypot(vx, vy);
        double d0 = Math.hypot(down, vz);
        // Reach is clamped just inside [|L1 - L2|, L1 + L2], so acos stays defined and the leg
        // never locks straight. An unreachable target is approached along the same line.
        double d = Math.min(Math.max(d0, Math.abs(L1 - L2) + 0.001), L1 + L2 - 0.001);
        double a = Math.atan2(vz, down);
        double c = (L1 * L1 + d * d - L2 * L2) / (2.0 * L1 * d);
        double th1 = a - Math.acos(Math.max(-1.0, Math.min(1.0, c)));
        double kz = L1 * Math.sin(th1);
        double ky = -L1 * Math.cos(th1);
        // Rescales the target to the clamped reach so the shin ends where the triangle closes.
        double sc = d / Math.max(d0, 1e-6);
        double tz = vz * sc;
        double ty = -down * sc;
        double th2 = Math.atan2(tz - kz, -(ty - ky));
        out[0] = (float) Math.toDegrees(roll);
        out[1] = (float) Math.toDegrees(th1);
        // th2 is the absolute shin angle; the knee output is its bend relative to the thigh.
        out[2] = (float) Math.toDegrees(th2 - th1);
    }
}

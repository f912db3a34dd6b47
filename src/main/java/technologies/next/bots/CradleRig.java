/*
 * Holds shared numeric constants for the cradle rig; the private constructor keeps it from being
 * instantiated. Gait constants pair a cycle length in ticks with a distance per cycle, and the
 * per-tick speeds are derived from them. The jump section keeps the tap and full-charge velocities
 * plus a table that steps between them. The aim section stores four parallel tables for standing
 * and four for walking, each row matching one ELEV entry.
 */
package technologies.next.bots;

/**
 * Rig constants for the cradle ground rig: gait, jump, rider eye, silhouette and
 * the per-elevation aim tables.
 */
public final class CradleRig {

    private CradleRig() {}

    /** model scale */
    public static final float SCALE = 1.25f;

    // --- gait ---------------------------------------------------------------
    public static final int WALK_CYCLE = 40;
    public static final double WALK_DIST = 1.838235294117647;
    public static final double WALK_SWING = 0.31999999999999995;
    /** run cycle: half the walk cycle */
    public static final int RUN_CYCLE = 20;
    public static final double RUN_DIST = 5.859375;
    public static final double RUN_SWING = 0.6;
    /**
     * BACK_DIST is WALK_DIST times BACK_K: 1.838235 × 0.7 = 1.286765. SIDE_DIST is WALK_DIST ×
     * 0.625 = 1.148897.
     */
    public static final double BACK_DIST = 1.286765;
    public static final double SIDE_DIST = 1.148897;
    /**
     * Each crouch distance is 0.6 of its standing one, for example 1.838235 × 0.6 = 1.102941 and
     * 1.286765 × 0.6 = 0.772059.
     */
    public static final double C_WALK_DIST = 1.102941;            // crouch
    public static final double C_BACK_DIST = 0.772059;
    public static final double C_SIDE_DIST = 0.689338;

    // turn-in-place gait
    public static final int TURN_CYCLE = 24;
    public static final double TURN_DEG = 40.0;
    public static final double TURN_SWING = 0.4;
    public static final float BACK_K = 0.7f;
    public static final float SIDE_K = 0.65f;
    public static final float CROUCH_K = 0.3f;

    // distance per tick at the base cycle
    public static final double WALK_V = 0.04595588235294117;
    /**
     * Example: 5.859375 / 20 = 0.29296875 per tick. WALK_V is the same ratio for walking:
     * 1.838235294117647 / 40 = 0.04595588235294117.
     */
    public static final double RUN_V = RUN_DIST / RUN_CYCLE;

    // --- jump ---------------------------------------------------------------
    public static final int JUMP_WINDUP = 1;
    public static final int JUMP_PUSH = 2;
    public static final int LAND_TICKS = 14;
    public static final double JUMP_V = 0.7091106204686293;       // tap jump
    public static final double JUMP_H = 3.2;
    public static final double JUMP_H_FULL = 6.2;                 // fully charged jump
    public static final int JUMP_CHARGE_TICKS = 20;
    public static final int JUMP_TAP_TICKS = 4;
    /**
     * The 13 table entries, indices 0 to 12, rise monotonically from JUMP_V to this value, so
     * changing either end value means changing the table too.
     */
    public static final double JUMP_V_FULL = 1.0260414133065776;

    /** Upward jump velocity by charge step. Index 0 = a tap (= JUMP_V); the last == JUMP_V_FULL. */
    public static final double[] JUMP_V_TABLE = {
            0.7091106204686293, 0.7391854036057695, 0.7692601867429099, 0.7977239497108408,
            0.8250572286778792, 0.8523905076449179, 0.8795507752909639, 0.9046425296578133,
            0.9297342840246627, 0.9548260383915121, 0.97959098681046, 1.0028162000585188,
            1.0260414133065776 };

    // --- skeleton -----------------------------------------------------------
    public static final float FOOT_X = 15.0f;
    public static final float FOOT_Z = 0.0f;

    /**
     * Equals CradleHEntity.EYE_Y.
     */
    public static final float RIDER_EYE_Y = 77.17f;
    public static final float RIDER_Z = -3.125f;

    /** Eye height at rest. */
    public static final float EYE_REST_Y = 61.736f;

    /** Vertical offset of the crouch pose. */
    public static final float CROUCH_DY = -10.1357f;

    /** the declared silhouette */
    public static final float WIDTH = 3.75f, HEIGHT = 5.625f;

    // --- weapon convergence -------------------------------------------------
    /** convergence distance */
    public static final double CONVERGE = 24.0;

    // --- aim tables, one row per elevation ----------------------------------
    /** elevation steps in degrees */
    public static final float[] ELEV = {-20f, -10f, 0f, 12f, 25f};

    // muzzle positions
    public static final float[][] AIM_MUZZLE = {
            { -18.405f, 50.616f, 79.469f },
            { -18.457f, 65.099f, 82.523f },
            { -18.505f, 79.892f, 83.017f },
            { -18.558f, 98.575f, 80.901f },
            { -18.620f, 117.869f, 74.300f },
    };

    // barrel axes
    public static final float[][] AIM_AXIS = {
            { 0.050f, -0.352f, 0.935f },
            { 0.050f, -0.185f, 0.982f },
            { 0.050f, -0.012f, 0.999f },
            { 0.050f, 0.194f, 0.980f },
            { 0.050f, 0.407f, 0.912f },
    };

    // eye positions
    public static final float[][] AIM_EYE = {
            { 1.211f, 75.3f, -1.772f },
            { 1.211f, 75.3f, -1.772f },
            { 1.211f, 75.3f, -1.772f },
            { 1.211f, 75.3f, -1.772f },
            { 1.211f, 75.3f, -1.772f },
    };

    // turret pivots
    public static final float[][] AIM_PIV = {
            { 2.390f, 53.208f, -4.140f },
            { 2.390f, 53.208f, -4.140f },
            { 2.390f, 53.208f, -4.140f },
            { 2.390f, 53.208f, -4.140f },
            { 2.390f, 53.208f, -4.140f },
    };

    // --- the same tables while walking --------------------------------------
    public static final float[][] WALK_MUZZLE = {
            { -20.359f, 49.419f, 79.515f },
            { -20.400f, 63.863f, 82.775f },
            { -20.449f, 78.704f, 83.464f },
            { -20.567f, 97.626f, 81.628f },
            { -20.629f, 116.991f, 75.373f },
    };

    /**
     * As in AIM_AXIS, each row is close to unit length, for example 0.049² + 0.360² + 0.932² ≈
     * 1.0006.
     */
    public static final float[][] WALK_AXIS = {
            { 0.049f, -0.360f, 0.932f },
            { 0.049f, -0.192f, 0.980f },
            { 0.050f, -0.017f, 0.999f },
            { 0.050f, 0.196f, 0.979f },
            { 0.050f, 0.409f, 0.911f },
    };

    /**
     * Eye and pivot rows repeat one value for every elevation, here and in AIM_EYE and AIM_PIV, so
     * only the muzzle and axis rows change with ELEV.
     */
    public static final float[][] WALK_EYE = {
            { -0.792f, 75.18f, -1.316f },
            { -0.792f, 75.18f, -1.316f },
            { -0.792f, 75.18f, -1.316f },
            { -0.792f, 75.18f, -1.316f },
            { -0.792f, 75.18f, -1.316f },
    };

    /**
     * Row i of every aim table pairs with ELEV[i]. All eight tables have five rows, one per
     * elevation step, so adding a step means adding a row to each of them.
     */
    public static final float[][] WALK_PIV = {
            { -0.0f, 53.183f, -4.558f },
            { -0.0f, 53.183f, -4.558f },
            { -0.0f, 53.183f, -4.558f },
            { -0.0f, 53.183f, -4.558f },
            { -0.0f, 53.183f, -4.558f },
    };
}

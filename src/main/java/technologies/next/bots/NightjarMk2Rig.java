package technologies.next.bots;

/** Nightjar Mk. II rig constants: gait, muzzles and eye point (model units, 16 per block). */
public final class NightjarMk2Rig {
    private NightjarMk2Rig() {}

    // ──────────────────── walk loop ──
    public static final int CYCLE_TICKS = 32;
    public static final float DUTY = 0.65f;
    public static final double CYCLE_DIST = 3.01003; // blocks per gait cycle
    /** Nominal hull speed, blocks per tick. */
    public static final double NOMINAL = CYCLE_DIST / CYCLE_TICKS;
    /** Outer foot offsets (model units). */
    public static final float FOOT_X = 27f, FOOT_Z = -12f;
    /**
     * sqrt(27² + 12²) / 16 ≈ 1.847 blocks; scales body turning into gait advance.
     */
    public static final double FOOT_R = Math.hypot(FOOT_X, FOOT_Z) / 16.0;   // blocks
    /**
     * stomp() places a moving footfall STRIDE * 0.5 ahead of FOOT_Z.
     */
    public static final float STRIDE = 31.305f;          // model z

    // ──────────────────── gun points (model units) ──
    public static final float[][] MUZZLE = {
            {-11.0f, 92.606f, 36.0f},
            {-13.5f, 78.356f, 52.5f},
            {0.7f, 81.656f, 46.5f},
            {-8.5f, 95.606f, 14.75f}};
    public static final float[][] AXIS = {{0f, 0f, 1f}, {0f, 0f, 1f}, {0f, 0f, 1f}, {0f, 0f, 1f}};
    public static final float[] EYE = {0f, 81.693f, 23.669f};
    /** The AA dome's slew pivot. */
    public static final float[] AA_PIVOT = {-8.5f, 91.356f, 3.0f};
}

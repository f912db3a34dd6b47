/*
 * Holds fixed per-stance offset tables sampled at seven elevation breakpoints and returns values
 * linearly interpolated between the two nearest samples. Each instance keeps two arrays indexed by
 * stance, then elevation row, then column. Muzzle rows have six columns that form two triples,
 * chosen by side. Eye rows have three columns. Both public lookups go through the one private
 * interpolator, which clamps the elevation, finds the bracketing rows and blends each requested
 * column. The two shared instances, FA and H, are built once from literal data, and nothing in the
 * class changes them afterwards.
 */
package technologies.next.bots;

public final class CradleAimTable {
    /**
     * Breakpoints must stay strictly ascending and match the seven rows of every stance block. A
     * repeated value would make the interpolation divide by zero for that segment.
     */
    public static final float[] ELEV = {-30, -15, 0, 20, 40, 60, 75};
    /**
     * Stance constants index the first dimension of both tables, so each table's five stance
     * blocks must appear in exactly this order.
     */
    public static final int STAND = 0, WALK = 1, CROUCH = 2, AIR = 3, FLY = 4;

    /**
     * Per stance, seven rows of six values: columns 0 to 2 are read for side 0 and columns 3 to 5
     * for side 1.
     */
    private final float[][][] muz;
    /**
     * Per stance, seven rows of three values, read without a side offset.
     */
    private final float[][][] eye;

    private CradleAimTable(float[][][] muz, float[][][] eye) {
        this.muz = muz;
        this.eye = eye;
    }

    /**
     * Interpolates n consecutive columns starting at from. The row must hold at least from + n
     * columns, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static float[] at(float[][] row, float elev, int from, int n) {
        // Elevations outside -30..75 are held at the end rows rather than extrapolated. A NaN
        // elevation passes through the clamp unchanged and makes every output NaN.
        elev = Math.max(ELEV[0], Math.min(ELEV[ELEV.length - 1], elev));
        int i = 0;
        // The i < length - 2 bound caps the segment at index 5, so row i + 1 stays in range even
        // when elev is exactly 75. Because the test is strict, a value on a breakpoint such as 20
        // stops at the lower segment: i = 2 with t = 1, which yields row 3 exactly.
        while (i < ELEV.length - 2 && elev > ELEV[i + 1]) {
            i++;
        }
        // Example for elev 10: the loop stops at i = 2 (0 to 20), so t = 10 / 20 = 0.5. For FA
        // STAND side 0, the middle column becomes 70.58 + (90.04 - 70.58) * 0.5 = 80.31.
        float t = Math.max(0, Math.min(1, (elev - ELEV[i]) / (ELEV[i + 1] - ELEV[i])));
        // A fresh array is returned on every call, so callers may change the result without
        // touching the shared tables.
        float[] out = new float[n];
        for (int k = 0; k < n; k++) {
            out[k] = row[i][from + k] + (row[i + 1][from + k] - row[i][from + k]) * t;
        }
        return out;
    }

    /**
     * Side must be 0 or 1; any other value reads past the six columns and throws. A stance outside
     * 0..4 also throws.
     */
    public float[] muzzle(int stance, float elev, int side) {
        return at(muz[stance], elev, side * 3, 3);
    }

    /**
     * Eye lookups ignore side and always read columns 0 to 2.
     */
    public float[] eye(int stance, float elev) {
        return at(eye[stance], elev, 0, 3);
    }

    /**
     * Five stance blocks of seven rows each. In every muzzle row the side 1 triple repeats side 0
     * with the first value negated. Every eye block repeats one triple across all seven rows, so
     * eye() returns the same values at any elevation for a given stance.
     */
    public static final CradleAimTable FA = new CradleAimTable(
            new float[][][]{
                    {
                            {35.49f, 46.59f, 44.08f, -35.49f, 46.59f, 44.08f},
                            {35.49f, 57.51f, 54.69f, -35.49f, 57.51f, 54.69f},
                            {35.19f, 70.58f, 62.11f, -35.19f, 70.58f, 62.11f},
                            {34.59f, 90.04f, 66.42f, -34.59f, 90.04f, 66.42f},
                            {34.07f, 109.93f, 63.9f, -34.07f, 109.93f, 63.9f},
                            {33.72f, 127.91f, 54.7f, -33.72f, 127.91f, 54.7f},
                            {33.56f, 138.78f, 44.02f, -33.56f, 138.78f, 44.02f}},
                    {
                            {35.47f, 50.22f, 40.65f, -35.47f, 50.22f, 40.65f},
                            {35.47f, 61.14f, 51.25f, -35.47f, 61.14f, 51.25f},
                            {35.17f, 74.21f, 58.66f, -35.17f, 74.21f, 58.66f},
                            {34.57f, 93.66f, 62.98f, -34.57f, 93.66f, 62.98f},
                            {34.05f, 113.55f, 60.46f, -34.05f, 113.55f, 60.46f},
                            {33.7f, 131.52f, 51.26f, -33.7f, 131.52f, 51.26f},
                            {33.53f, 142.39f, 40.58f, -33.53f, 142.39f, 40.58f}},
                    {
                            {35.49f, 41.59f, 44.08f, -35.49f, 41.59f, 44.08f},
                            {35.49f, 52.51f, 54.69f, -35.49f, 52.51f, 54.69f},
                            {35.19f, 65.58f, 62.11f, -35.19f, 65.58f, 62.11f},
                            {34.59f, 85.04f, 66.42f, -34.59f, 85.04f, 66.42f},
                            {34.07f, 104.93f, 63.9f, -34.07f, 104.93f, 63.9f},
                            {33.72f, 122.91f, 54.7f, -33.72f, 122.91f, 54.7f},
                            {33.56f, 133.78f, 44.02f, -33.56f, 133.78f, 44.02f}},
                    {
                            {35.49f, 52.62f, 41.95f, -35.49f, 52.62f, 41.95f},
                            {35.49f, 63.54f, 52.56f, -35.49f, 63.54f, 52.56f},
                            {35.19f, 76.61f, 59.98f, -35.19f, 76.61f, 59.98f},
                            {34.59f, 96.07f, 64.29f, -34.59f, 96.07f, 64.29f},
                            {34.07f, 115.96f, 61.77f, -34.07f, 115.96f, 61.77f},
                            {33.72f, 133.94f, 52.57f, -33.72f, 133.94f, 52.57f},
                            {33.56f, 144.81f, 41.89f, -33.56f, 144.81f, 41.89f}},
                    {
                            {35.49f, 44.64f, 60.81f, -35.49f, 44.64f, 60.81f},
                            {35.49f, 55.56f, 71.41f, -35.49f, 55.56f, 71.41f},
                            {35.19f, 68.63f, 78.83f, -35.19f, 68.63f, 78.83f},
                            {34.59f, 88.09f, 83.15f, -34.59f, 88.09f, 83.15f},
                            {34.07f, 107.98f, 80.63f, -34.07f, 107.98f, 80.63f},
                            {33.72f, 125.96f, 71.43f, -33.72f, 125.96f, 71.43f},
                            {33.56f, 136.82f, 60.74f, -33.56f, 136.82f, 60.74f}}},
            new float[][][]{
                    {{0, 87.39f, 5.72f}, {0, 87.39f, 5.72f}, {0, 87.39f, 5.72f},
                            {0, 87.39f, 5.72f}, {0, 87.39f, 5.72f}, {0, 87.39f, 5.72f}, {0, 87.39f, 5.72f}},
                    {{-0.0f, 90.88f, 2.66f}, {-0.0f, 90.88f, 2.66f}, {-0.0f, 90.88f, 2.66f},
                            {-0.0f, 90.88f, 2.66f}, {-0.0f, 90.88f, 2.66f}, {-0.0f, 90.88f, 2.66f}, {-0.0f, 90.88f, 2.66f}},
                    {{0, 82.39f, 5.72f}, {0, 82.39f, 5.72f}, {0, 82.39f, 5.72f},
                            {0, 82.39f, 5.72f}, {0, 82.39f, 5.72f}, {0, 82.39f, 5.72f}, {0, 82.39f, 5.72f}},
                    {{0, 93.34f, 3.81f}, {0, 93.34f, 3.81f}, {0, 93.34f, 3.81f},
                            {0, 93.34f, 3.81f}, {0, 93.34f, 3.81f}, {0, 93.34f, 3.81f}, {0, 93.34f, 3.81f}},
                    {{0, 86.55f, 20.82f}, {0, 86.55f, 20.82f}, {0, 86.55f, 20.82f},
                            {0, 86.55f, 20.82f}, {0, 86.55f, 20.82f}, {0, 86.55f, 20.82f}, {0, 86.55f, 20.82f}}});

    /**
     * The AIR and FLY blocks are identical in both tables, so those two stances give equal results
     * here. Only the STAND eye block varies with elevation: it changes between rows 1 and 2 and
     * between rows 4 and 5 and is flat elsewhere. For example, elev -7.5 gives i = 1 and t = 0.5,
     * so the middle value is 60.83 + (62.16 - 60.83) * 0.5 = 61.495.
     */
    public static final CradleAimTable H = new CradleAimTable(
            new float[][][]{
                    {
                            {45.01f, 17.94f, 104.89f, -45.01f, 17.94f, 104.89f},
                            {45.0f, 45.34f, 117.43f, -45.0f, 45.34f, 117.43f},
                            {45.0f, 65.88f, 118.67f, -45.0f, 65.88f, 118.67f},
                            {45.0f, 103.18f, 116.7f, -45.0f, 103.18f, 116.7f},
                            {45.0f, 139.88f, 101.37f, -45.0f, 139.88f, 101.37f},
                            {25.42f, 185.75f, 71.79f, -25.42f, 185.75f, 71.79f},
                            {24.43f, 202.53f, 45.98f, -24.43f, 202.53f, 45.98f}},
                    {
                            {44.99f, 32.86f, 102.48f, -44.99f, 32.86f, 102.48f},
                            {44.97f, 60.26f, 115.01f, -44.97f, 60.26f, 115.01f},
                            {44.97f, 78.9f, 118.62f, -44.97f, 78.9f, 118.62f},
                            {44.97f, 116.19f, 116.65f, -44.97f, 116.19f, 116.65f},
                            {44.97f, 152.88f, 101.32f, -44.97f, 152.88f, 101.32f},
                            {25.41f, 196.84f, 80.78f, -25.41f, 196.84f, 80.78f},
                            {24.42f, 213.62f, 54.98f, -24.42f, 213.62f, 54.98f}},
                    {
                            {45.01f, 23.95f, 105.68f, -45.01f, 23.95f, 105.68f},
                            {45.0f, 51.35f, 118.21f, -45.0f, 51.35f, 118.21f},
                            {45.0f, 69.99f, 121.83f, -45.0f, 69.99f, 121.83f},
                            {45.0f, 107.29f, 119.86f, -45.0f, 107.29f, 119.86f},
                            {45.0f, 143.99f, 104.53f, -45.0f, 143.99f, 104.53f},
                            {25.42f, 187.99f, 85.91f, -25.42f, 187.99f, 85.91f},
                            {24.43f, 204.77f, 60.11f, -24.43f, 204.77f, 60.11f}},
                    {
                            {45.01f, 35.15f, 103.71f, -45.01f, 35.15f, 103.71f},
                            {45.0f, 62.56f, 116.25f, -45.0f, 62.56f, 116.25f},
                            {45.0f, 81.2f, 119.86f, -45.0f, 81.2f, 119.86f},
                            {45.0f, 118.49f, 117.89f, -45.0f, 118.49f, 117.89f},
                            {45.0f, 155.2f, 102.56f, -45.0f, 155.2f, 102.56f},
                            {25.42f, 199.2f, 82.73f, -25.42f, 199.2f, 82.73f},
                            {24.43f, 215.98f, 56.92f, -24.43f, 215.98f, 56.92f}},
                    {
                            {45.01f, 35.15f, 103.71f, -45.01f, 35.15f, 103.71f},
                            {45.0f, 62.56f, 116.25f, -45.0f, 62.56f, 116.25f},
                            {45.0f, 81.2f, 119.86f, -45.0f, 81.2f, 119.86f},
                            {45.0f, 118.49f, 117.89f, -45.0f, 118.49f, 117.89f},
                            {45.0f, 155.2f, 102.56f, -45.0f, 155.2f, 102.56f},
                            {25.42f, 199.2f, 82.73f, -25.42f, 199.2f, 82.73f},
                            {24.43f, 215.98f, 56.92f, -24.43f, 215.98f, 56.92f}}},
            new float[][][]{
                    {{0, 60.83f, -0.15f}, {0, 60.83f, -0.15f}, {0, 62.16f, -1.64f},
                            {0, 62.16f, -1.64f}, {0, 62.16f, -1.64f}, {0, 63.31f, -5.11f}, {0, 63.31f, -5.11f}},
                    {{-0.0f, 75.18f, -1.64f}, {-0.0f, 75.18f, -1.64f}, {-0.0f, 75.18f, -1.64f},
                            {-0.0f, 75.18f, -1.64f}, {-0.0f, 75.18f, -1.64f}, {-0.0f, 75.18f, -1.64f}, {-0.0f, 75.18f, -1.64f}},
                    {{0, 67.03f, 0.34f}, {0, 67.03f, 0.34f}, {0, 67.03f, 0.34f},
                            {0, 67.03f, 0.34f}, {0, 67.03f, 0.34f}, {0, 67.03f, 0.34f}, {0, 67.03f, 0.34f}},
                    {{0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f},
                            {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}},
                    {{0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f},
                            {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}, {0, 77.76f, -0.89f}}});
}

/*
 * Holds the control pod's per-cell shape tables in pixel units (16 per block), in the unrotated
 * frame that ControlPodShapes treats as facing north. CELLS lists the occupied cell offsets from
 * the anchor, and BOXES gives each cell's collision boxes. PICK_EXTRA adds boxes used only for the
 * outline, and CLEAR_VIEW holds one flag per cell. The same index refers to the same cell in all
 * four tables, and ControlPodShapes checks their lengths and the anchor when it loads.
 */
package technologies.next.bots;

/**
 * 操縦ポッドの各マスの形状データ（px 単位）。
 * {@link #CELLS}・{@link #BOXES}・{@link #PICK_EXTRA}・{@link #CLEAR_VIEW} は同順・同数。
 */
public final class ControlPodShapeData {

    /**
     * 16 px is 1.0 block and 37 px is 2.3125 blocks, the same seat X and Z that dismountSpots uses
     * as its sort centre.
     */
    public static final float SEAT_X = 16f;
    public static final float SEAT_Y = 9.6f;
    public static final float SEAT_Z = 37f;
    /** 座席から乗員の腰までの距離（ブロック単位）。 */
    public static final double SEAT_HIP = 0.6;

    private ControlPodShapeData() {}

    /** 占有マス（dx, dy, dz）。 */
    public static final int[][] CELLS = {
        {0, 0, 0}, {1, 0, 0},
        {0, 0, 1}, {1, 0, 1},
        {0, 0, 2}, {1, 0, 2},
        {0, 1, 1}, {1, 1, 1},
        {0, 1, 2}, {1, 1, 2},
    };

    /**
     * Each box is {minX, minY, minZ, maxX, maxY, maxZ} within its cell, which is how build reads
     * indices 0–5.
     */
    public static final float[][][] BOXES = {
        {
            { 1, 0, 1.5f, 16, 3, 16 },
            { 3, 0.8f, 1.6f, 16, 14.8f, 16 },
        },
        {
            { 0, 0, 1.5f, 15, 3, 16 },
            { 0, 0.8f, 1.6f, 13, 14.8f, 16 },
        },
        {
            { 1, 0, 0, 16, 3, 16 },
            { 5, 3, 0, 16, 16, 2 },
            { 3.4f, 3, 11.4f, 10.8f, 9.8f, 16 },
            { 10.6f, 3, 14, 16, 9.6f, 16 },
        },
        {
            { 0, 0, 0, 15, 3, 16 },
            { 0, 3, 0, 11, 16, 2 },
            { 5.2f, 3, 11.4f, 12.6f, 9.8f, 16 },
            { 0, 3, 14, 5.4f, 9.6f, 16 },
        },
        {
            { 1, 0, 0, 16, 3, 15.6f },
            { 3.4f, 3, 0, 10.8f, 9.8f, 5 },
            { 10.6f, 3, 0, 16, 9.6f, 12 },
            { 11, 9.6f, 8, 16, 16, 10.7f },
            { 14, 3, 10, 16, 16, 13.4f },
            { 2.5f, 3, 12.4f, 16, 8.4f, 15.6f },
        },
        {
            { 0, 0, 0, 15, 3, 15.6f },
            { 5.2f, 3, 0, 12.6f, 9.8f, 5 },
            { 0, 3, 0, 5.4f, 9.6f, 12 },
            { 0, 9.6f, 8, 5, 16, 10.7f },
            { 0, 3, 10, 2, 16, 13.4f },
            { 0, 3, 12.4f, 13.5f, 8.4f, 15.6f },
        },
        {
            { 5, 0, 0, 16, 14.4f, 2 },
            { 1, 13.4f, 0.4f, 16, 15.9f, 11.8f },
            { 1.4f, 5, 2, 8.2f, 13.4f, 10.6f },
            { 8, 5.6f, 2, 16, 7, 9.2f },
        },
        {
            { 0, 0, 0, 11, 14.4f, 2 },
            { 0, 13.4f, 0.4f, 15, 15.9f, 11.8f },
            { 7.8f, 5, 2, 14.6f, 13.4f, 10.6f },
            { 0, 5.6f, 2, 8, 7, 9.2f },
        },
        {
            { 11, 0, 8, 16, 15.2f, 10.7f },
            { 14, 0, 10, 16, 5, 13.4f },
        },
        {
            { 0, 0, 8, 5, 15.2f, 10.7f },
            { 0, 0, 10, 2, 5, 13.4f },
        },
    };

    /** 輪郭（視線判定）にだけ足す箱。当たり判定には入らない。 */
    public static final float[][][] PICK_EXTRA = {
        {},
        {},
        { { 8, 3, 14.6f, 10.2f, 11.6f, 16 } },
        { { 5.8f, 3, 14.6f, 8.4f, 11.6f, 16 } },
        { { 8, 3, 0, 10.2f, 11.6f, 2.4f } },
        {
            { 5.8f, 3, 0, 8.4f, 11.6f, 2.4f },
            { 6.5f, 15.6f, 13, 8.5f, 16, 15 },
        },
        {},
        {},
        { { 8.6f, 7, 6, 11.4f, 13, 10.8f } },
        {
            { 4.6f, 7, 6, 7.4f, 13, 10.8f },
            { 6.5f, 0, 13, 8.5f, 15.4f, 15 },
        },
    };

    /** マスごとの視界フラグ。 */
    public static final boolean[] CLEAR_VIEW = {
        false, false, false, false, true, true, false, false, true, true,
    };
}

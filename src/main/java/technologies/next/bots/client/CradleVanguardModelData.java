package technologies.next.bots.client;

/**
 * Raw design data for the Cradle-Vanguard model, kept apart from the renderers so the geometry
 * tables stay readable. Each piece is a box spanning {@code (minX,minY,minZ, maxX,maxY,maxZ)}.
 */
final class CradleVanguardModelData {
    /** Number of pieces. */
    static final int PARTS = 21;

    /**
     * Holds only static tables and is never instantiated.
     */
    private CradleVanguardModelData() {}

    /**
     * Six floats per piece, min corner then max corner, so the array holds PARTS * 6 = 126 values
     * and piece i starts at index i * 6.
     */
    static final float[] PIECE = {
        // Pieces 0-10
        -1.2F,-10F,-1.2F, 1.2F,1F,1.2F,
        -1.7F,1F,-1.7F,   1.7F,2.8F,1.7F,
        -2F,-12F,-5.6F,   2F,-10F,5.6F,
        -1.4F,-12.6F,-6.2F, 1.4F,-10F,-5.6F,
        -0.95F,-48F,1,    0.95F,-12F,4.6F,
        -0.6F,-46F,-5.6F, 0.6F,-12F,1F,
        -0.25F,-45F,-6.5F,0.25F,-13F,-5.6F,
        -1F,-44F,2,       1F,-16F,2.7F,
        -0.55F,-51F,-5.6F,0.55F,-46F,3.6F,
        -0.5F,-55F,-3.6F, 0.5F,-51F,2.6F,
        -0.45F,-58F,-1.2F,0.45F,-55F,1.6F,
        // Pieces 11-20
        -10F,-30F,-11F,   12F,4F,-9F,
        -10.8F,-31.2F,-11.6F,12.8F,-30F,-8.4F,
        -10.8F,4F,-11.6F, 12.8F,5.2F,-8.4F,
        -10.8F,-30F,-11.6F, -10F,4F,-8.4F,
        12F,-30F,-11.6F,  12.8F,4F,-8.4F,
        -2.5F,-17F,-12.6F,4.5F,-10F,-11F,
        -8F,-25.6F,-11.3F,10F,-24.8F,-11F,
        -9.2F,-2.6F,-11.3F,11.2F,2.8F,-11F,
        -3F,-26F,-9F,     3F,-21F,-6.6F,
        -3F,-6F,-9F,      3F,-1F,-6.6F
    };

    /**
     * This and the following tables hold one entry per piece, indexed like PIECE. Each must stay
     * PARTS long and in the same order.
     */
    static final int[] JOINT = {
        11,11,11,11,11,11,11,11,11,11,11,      // pieces 0-10
        5,5,5,5,5,5,5,5,5,5                     // pieces 11-20
    };

    static final int[] TILE = {
        // Pieces 0-10
        1,9,9,4,2,4,17,11,4,4,4,
        // Pieces 11-20
        3,9,9,9,9,4,11,10,4,4
    };

    static final int[] GLOW = {
        // Pieces 0-10
        -1,-1,-1,-1,-1,-1,-1,0x7FDFFF,-1,-1,-1,
        // Pieces 11-20
        -1,-1,-1,-1,-1,-1,0x7FDFFF,-1,-1,-1
    };

    static final int[] DEPLOY = {
        0,0,0,0,0,0,0,0,0,0,0,
        1,1,1,1,1,1,1,1,2,2
    };
}

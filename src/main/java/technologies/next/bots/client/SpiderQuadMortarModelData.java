package technologies.next.bots.client;

/**
 * Design data for the spider-quad mortar model, read by {@link SpiderQuadMortarRenderer}. Blank
 * placeholder: the model art is not in the tree, so there are no pieces.
 */
final class SpiderQuadMortarModelData {
    private SpiderQuadMortarModelData() {}

    /** One row per piece: box min xyz, max xyz. JOINT (0..19), TILE and GLOW hold one entry per piece. */
    static final float[][] PIECE = {};
    static final int[] JOINT = {};
    static final int[] TILE = {};
    static final boolean[] GLOW = {};
}

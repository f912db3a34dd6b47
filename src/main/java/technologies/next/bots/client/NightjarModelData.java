package technologies.next.bots.client;

/**
 * Design data for the Nightjar model, read by {@link NightjarRenderer}. Blank placeholder: the model
 * art is not in the tree, so there are no pieces.
 */
final class NightjarModelData {
    private NightjarModelData() {}

    /** One row per piece: box min xyz, max xyz. JOINT, TILE, GLOW and SHOCK hold one entry per piece. */
    static final float[][] PIECE = {};
    static final int[] JOINT = {};
    static final int[] TILE = {};
    static final boolean[] GLOW = {};
    /** Foot pieces that stay put when the foot compresses. */
    static final boolean[] SHOCK = {};
}

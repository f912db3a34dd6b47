package technologies.next.bots.client;

/**
 * Design data for the Control Pod model, read by {@link ControlPodRenderer}. Blank placeholder: the
 * model art is not in the tree, so there are no pieces and no hologram panes.
 */
final class ControlPodModelData {
    private ControlPodModelData() {}

    /**
     * One row per piece: box min xyz, max xyz, pivot xyz, rotation about X, Y, Z in degrees. JOINT,
     * TILE, GLOW and FIX hold one entry per piece, in the same order.
     */
    static final float[][] PIECE = {};
    static final int[] JOINT = {};
    static final int[] TILE = {};
    static final boolean[] GLOW = {};
    static final boolean[] FIX = {};

    /** One row per hologram pane: position xyz, width, height, yaw, pitch; HOLO_ROLE per pane. */
    static final float[][] HOLO = {};
    static final int[] HOLO_ROLE = {};

    /** Per joint: AXIS (0 fixed, 1 about X, 2 slide along Y, else about Z), OFF/ON pose values, PIVOT xyz. */
    static final int[] AXIS = {};
    static final float[] OFF = {};
    static final float[] ON = {};
    static final float[][] PIVOT = {};
}

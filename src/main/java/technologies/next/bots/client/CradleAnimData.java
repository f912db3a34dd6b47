package technologies.next.bots.client;

/**
 * Clip data for the cradle, read by {@link CradleAnim}: fixed-point poses of {@link CradleAnim#STRIDE}
 * slots each, and the elevation bins. Blank placeholder: the clips are not in the tree, so every pose
 * is the rest pose (identity rotation, no offset, straight fingers).
 */
final class CradleAnimData {
    private CradleAnimData() {}

    /** Elevation bins in degrees, ascending: the Cradle's aim elevations. */
    static final float[] ELEV = technologies.next.bots.CradleRig.ELEV;

    /**
     * Poses in CradleRenderer's layout: idle 1, aim E, crouch E, walk 4E,
     * run 4E, jump 2, land 2, reload 2, with E = ELEV.length.
     */
    static final int POSES = 7 + 10 * ELEV.length;

    static final short[] RAW = new short[POSES * CradleAnim.STRIDE];

    static {
        // Quaternion w is slot 3 of each joint, scaled by 32767.
        for (int p = 0; p < POSES; p++)
            for (int j = 0; j < CradleAnim.JOINTS; j++) RAW[p * CradleAnim.STRIDE + j * 7 + 3] = 32767;
    }
}

package technologies.next.bots.client;

/**
 * Skeleton data for the cradle, read by {@link CradleAnim} and CradleRenderer. Blank placeholder: the
 * model art is not in the tree, so only the joint hierarchy is kept and every size and offset is zero.
 */
final class CradleModelData {
    private CradleModelData() {}

    /**
     * Parent joint per joint ({@link CradleAnim#JOINTS} entries, lower than the child, -1 for the root):
     * 0 pelvis, 1 torso, 2-6 left arm, 7-11 right arm, 12-16 left leg, 17-21 right leg, 22 cockpit,
     * 23 lamp bar, 24 gun, 25/26 jet nozzles, 27 backpack, 28 drum.
     */
    static final int[] PARENT = {-1, 0, 1, 2, 3, 4, 5, 1, 7, 8, 9, 10, 0, 12, 13, 14, 15, 0, 17, 18, 19, 20,
        1, 1, 1, 1, 1, 1, 24};
    /** Torso yaw/pitch pivot in joint 1's space. */
    static final float[] TORSO_PIV = {0f, 0f, 0f};
    /** 5 floats per finger (3 fingers): base x, base y, then the three segment lengths. */
    static final float[] FINGER = new float[15];
    static final float[] THUMB_BASE = {0f, 0f, 0f};
    /** The three thumb segment lengths. */
    static final float[] THUMB_L = {0f, 0f, 0f};
}

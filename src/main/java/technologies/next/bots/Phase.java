package technologies.next.bots;

import net.minecraft.core.BlockPos;

/**
 * A fixed 0..1 phase offset derived from a block position, so neighbouring
 * animations aren't frame-locked.
 */
public final class Phase {
    private Phase() {}

    public static float of(BlockPos p) {
        int h = p.getX() * 73856093 ^ p.getY() * 19349663 ^ p.getZ() * 83492791;
        // Only the low 8 bits are used, giving multiples of 1/256 from 0 to 255/256.
        return (h & 0xFF) / 256.0f;
    }
}

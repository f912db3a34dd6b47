/*
 * Defines what a block entity must report to act as a camera: whether it is usable and recording,
 * its yaw, pitch and lens position for a given partial tick, and an optional label. It also offers
 * static helpers for finding cameras. within scans loaded chunks around a position and returns
 * sorted camera positions, at checks a single position, and nearest picks the closest entry from a
 * list such as the one within returns.
 */
package technologies.next.bots;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * 可作为视角（镜头）的方块实体的共同接口，附带查找附近镜头的工具方法。
 */
public interface CamSource {
    /** 此刻是否作为镜头可用。 */
    boolean isCamera();

    /** 此刻是否真在录制。 */
    boolean recording();

    /** 镜头在世界中的水平朝向（度）。 */
    float camWorldYaw(float tickDelta);

    /** 镜头在世界中的俯仰（度）。 */
    float camWorldPitch(float tickDelta);

    /**
     * 镜头所在的世界位置——即 {@link #camWorldYaw}/{@link #camWorldPitch} 的原点。
     */
    Vec3 camLensPos(float tickDelta);

    /** 镜头显示名；默认没有。 */
    default String camLabel() { return null; }

    /**
     * 列出 {@code from} 附近 {@code radius} 格内、已加载区块中作为镜头的方块实体位置，按 {@link BlockPos} 自然序排序。
     * 未加载的区块跳过。
     */
    static List<BlockPos> within(Level level, BlockPos from, int radius) {
        List<BlockPos> out = new ArrayList<>();
        if (level == null || from == null) return out;
        // Comparing squared distances against radius squared avoids a square root, e.g. radius 4
        // accepts distSqr up to 16.
        int r2 = radius * radius;
        // Shifting right by 4 floors to chunk coordinates even for negatives, e.g. x = -3 with
        // radius 5 spans chunks -8>>4 = -1 through 2>>4 = 0.
        for (int cx = (from.getX() - radius) >> 4; cx <= (from.getX() + radius) >> 4; cx++)
            for (int cz = (from.getZ() - radius) >> 4; cz <= (from.getZ() + radius) >> 4; cz++) {
                // Chunks that are not loaded are skipped, as the contract above promises.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                // Only entries that are CamSource, report isCamera, and lie within the radius are
                // kept, and immutable() guarantees the stored positions cannot change later.
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet())
                    if (e.getValue() instanceof CamSource c && c.isCamera() && e.getKey().distSqr(from) <= r2)
                        out.add(e.getKey().immutable());
            }
        out.sort(null);   // BlockPos 按坐标自然序排序，结果顺序确定
        return out;
    }

    /** {@code pos} 处若有镜头就返回，否则 null。 */
    static CamSource at(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        // A block entity that implements CamSource but reports isCamera false also yields null.
        return level.getBlockEntity(pos) instanceof CamSource c && c.isCamera() ? c : null;
    }

    /** 离 {@code from} 最近的那台；距离相同时取列表中靠前的，列表为空时返回 null。 */
    static BlockPos nearest(List<BlockPos> cams, BlockPos from) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (BlockPos p : cams) {
            double d = p.distSqr(from);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }
}

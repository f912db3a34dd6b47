package technologies.next.bots.rail;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

/**
 * A trail of where the train has been, in world space, newest point first.
 *
 * It can also be {@code seed}ed: walking the rails outward from the tile under the
 * head, so the trail follows the track (curves included) from the start.
 */
public final class TrainTrail {
    private static final double STEP = 0.25;

    private final ArrayDeque<Vec3> pts = new ArrayDeque<>();
    private double total;

    public void clear() { pts.clear(); total = 0; }
    public boolean isEmpty() { return pts.isEmpty(); }

    /** Append the current head once we've travelled far enough; drop the oldest points while the trail is longer than windowLength. */
    public void record(Vec3 head, double windowLength) {
        Vec3 last = pts.peekFirst();
        if (last == null) { pts.addFirst(head); return; }
        double d = last.distanceTo(head);
        if (d >= STEP) { pts.addFirst(head); total += d; }
        // never drop below two points
        while (total > windowLength && pts.size() > 2) {
            Vec3 old = pts.removeLast();
            Vec3 nxt = pts.peekLast();
            total -= old.distanceTo(nxt);
        }
    }

    /** Position at {@code distance} behind the recorded head. */
    public Vec3 at(Vec3 head, double distance) {
        // Distance is measured from the live head, so the gap between it and the newest stored
        // point counts too.
        Vec3 prev = head, prev2 = null;
        double remaining = distance;
        for (Vec3 p : pts) {
            double seg = prev.distanceTo(p);
            // The 1e-6 guard skips zero-length segments, which would otherwise divide by zero.
            if (seg >= remaining && seg > 1.0e-6) return prev.lerp(p, remaining / seg);
            remaining -= seg;
            prev2 = prev; prev = p;
        }
        // ran off the recorded end — extend along the last segment's direction
        Vec3 dir = (prev2 != null && prev2.distanceTo(prev) > 1.0e-6)
                ? prev.subtract(prev2).normalize() : new Vec3(-1, 0, 0);
        return prev.add(dir.scale(remaining));
    }

    /**
     * Seed the trail by walking the rails from {@code head} against {@code dir}.
     * Replaces anything previously recorded.
     */
    public void seed(Level level, Vec3 head, Vec3 dir, double windowLength) {
        clear();
        addFirst(head);

        Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();

        // find the rail under the head
        BlockPos at = BlockPos.containing(head.x, head.y + 0.1, head.z);
        // Tries the block at the head first, then the one under it, for a head resting just above
        // its rail.
        if (!level.getBlockState(at).is(BlockTags.RAILS)) at = at.below();

        // snap the backward heading to the nearest axis
        int bdx = (int) Math.round(-flat.x), bdz = (int) Math.round(-flat.z);
        // On an x/z tie the X axis wins.
        if (Math.abs(flat.x) >= Math.abs(flat.z)) { bdz = 0; bdx = flat.x >= 0 ? -1 : 1; }
        else { bdx = 0; bdz = flat.z >= 0 ? -1 : 1; }

        Vec3 last = head;
        // About one block per tile. For example, a window of 5.3 gives 8 steps.
        final int maxSteps = (int) Math.ceil(windowLength) + 2;
        for (int i = 0; i < maxSteps && level.getBlockState(at).is(BlockTags.RAILS); i++) {
            int[][] ex = exits(level.getBlockState(at));
            if (ex == null) break;
            // exit that best continues our heading
            int[] pick = null; double best = -9;
            for (int[] e : ex) {
                double sc = e[0] * bdx + e[1] * bdz;
                if (sc > best) { best = sc; pick = e; }
            }
            // Exits are unit axis vectors, so the score is 1 for straight on, 0 for a turn and -1
            // for a reversal. Below 0.5, only a dead-straight continuation passes.
            if (pick == null || best < 0.5) break; // doesn't continue our direction — stop here
            // resolve slope: a raised exit is looked for one block up first
            BlockPos nx = at.offset(pick[0], 0, pick[1]);
            BlockPos ok = null;
            // A raised exit tries one block up first. Otherwise the same level is tried, then one
            // block below for a descent.
            for (BlockPos c : pick[2] > 0 ? new BlockPos[]{nx.above(), nx, nx.below()}
                                          : new BlockPos[]{nx, nx.below(), nx.above()}) {
                if (level.getBlockState(c).is(BlockTags.RAILS)) { ok = c; break; }
            }
            if (ok == null) break;
            Vec3 c = centre(level, ok);
            Vec3 mid = last.lerp(c, 0.5);
            addLast(mid); addLast(c); // midpoint keeps curves smooth
            last = c;
            // new heading = where we actually went
            bdx = pick[0]; bdz = pick[1];
            // continue through the exit other than the one we came in by
            int[][] ex2 = exits(level.getBlockState(ok));
            if (ex2 == null) break;
            int[] next = null;
            // The exit equal to -pick is the one we entered by. Any other exit becomes the heading
            // for the next tile.
            for (int[] e : ex2) if (!(e[0] == -pick[0] && e[1] == -pick[1])) next = e;
            if (next == null) break;
            bdx = next[0]; bdz = next[1];
            at = ok;
        }
        // recompute total length
        total = 0;
        Vec3 prev = null;
        for (Vec3 p : pts) { if (prev != null) total += prev.distanceTo(p); prev = p; }
    }

    private void addFirst(Vec3 p) { pts.addFirst(p); }
    private void addLast(Vec3 p) { pts.addLast(p); }

    private static Vec3 centre(Level level, BlockPos p) {
        int[][] ex = exits(level.getBlockState(p));
        boolean asc = ex != null && (ex[0][2] > 0 || ex[1][2] > 0);
        // The rail surface sits 0.0625 above the block floor. Ascending tiles are centred half a
        // block higher, at the slope's middle.
        return new Vec3(p.getX() + 0.5, p.getY() + 0.0625 + (asc ? 0.5 : 0.0), p.getZ() + 0.5);
    }

    /**
     * Exit directions of {@code state}'s rail, or null if it isn't a rail.
     */
    public static int[][] exitsOf(BlockState state) {
        return exits(state);
    }

    /**
     * Exit directions of a rail tile as {dx, dz, raised}: the third element is 1 for the
     * raised end of an ascending rail and 0 otherwise. Null if the block isn't a rail.
     */
    private static int[][] exits(BlockState state) {
        if (!(state.getBlock() instanceof BaseRailBlock rail)) return null;
        RailShape shape = state.getValue(rail.getShapeProperty());
        return switch (shape) {
            case NORTH_SOUTH -> new int[][]{{0, -1, 0}, {0, 1, 0}};
            case EAST_WEST -> new int[][]{{1, 0, 0}, {-1, 0, 0}};
            case ASCENDING_EAST -> new int[][]{{1, 0, 1}, {-1, 0, 0}};
            case ASCENDING_WEST -> new int[][]{{-1, 0, 1}, {1, 0, 0}};
            case ASCENDING_NORTH -> new int[][]{{0, -1, 1}, {0, 1, 0}};
            case ASCENDING_SOUTH -> new int[][]{{0, 1, 1}, {0, -1, 0}};
            case SOUTH_EAST -> new int[][]{{0, 1, 0}, {1, 0, 0}};
            case SOUTH_WEST -> new int[][]{{0, 1, 0}, {-1, 0, 0}};
            case NORTH_WEST -> new int[][]{{0, -1, 0}, {-1, 0, 0}};
            case NORTH_EAST -> new int[][]{{0, -1, 0}, {1, 0, 0}};
        };
    }

    public void write(CompoundTag tag) {
        ListTag list = new ListTag();
        int n = 0;
        for (Vec3 p : pts) {
            // Only even-indexed points are kept, so the head survives. In a seeded trail (head,
            // mid, centre, mid, centre…) this keeps the rail centres and drops the midpoints.
            if ((n++ % 2) != 0) continue; // store every other point
            list.add(DoubleTag.valueOf(p.x)); list.add(DoubleTag.valueOf(p.y)); list.add(DoubleTag.valueOf(p.z));
        }
        tag.put("Trail", list);
    }

    public void read(CompoundTag tag) {
        clear();
        ListTag list = tag.getListOrEmpty("Trail");
        Vec3 prev = null;
        // Only complete x, y, z triples are read. A missing tag leaves the trail empty.
        for (int i = 0; i + 2 < list.size(); i += 3) {
            Vec3 p = new Vec3(list.getDoubleOr(i, 0), list.getDoubleOr(i + 1, 0), list.getDoubleOr(i + 2, 0));
            pts.addLast(p);
            // Total is rebuilt from the stored points only, so after a save and load it can come
            // out shorter than before.
            if (prev != null) total += prev.distanceTo(p);
            prev = p;
        }
    }
}

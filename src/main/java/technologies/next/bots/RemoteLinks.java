package technologies.next.bots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.rail.Relays;

/**
 * Range, ownership, lookup and roster ordering for remote units linked from a Control Pod — no networking,
 * no rendering. Entity units are looked up by entity id, block-entity units by block position.
 */
public final class RemoteLinks {

    private RemoteLinks() {}

    public static final int BOOT_TICKS = 50;

    public static final int STALE_TICKS = 5;

    public static final int LOST_GRACE = 20;

    public static final int ROSTER_MAX = 64;

    public static final int NAME_MAX = 24;

    public static final int RANGE_MIN = 32;

    public static final int RANGE_CAP = 128;

    public static final int ROSTER_PERIOD = 20;

    /** Reasons a link ends. */
    public static final int END_NONE = 0;
    public static final int END_DESTROYED = 1;
    public static final int END_RANGE = 2;
    public static final int END_LOST = 3;

    /**
     * How far from a pod the unit may be controlled: derived from the server's view and simulation
     * distance, extended by relays, and for entities capped by their tracking range.
     */
    public static int maxRange(ServerLevel w, RemoteUnit u) {
        var s = w.getServer();
        int view = s.getPlayerList().getViewDistance();
        int sim = s.getPlayerList().getSimulationDistance();
        // Base range is 16 blocks per chunk of the smaller of view and simulation distance, less 3
        // chunks, kept within 32..128. For example view 12 and sim 8 give 16 * 5 = 80, and sim 4
        // gives 16, which is raised to 32.
        int range = Mth.clamp(16 * (Math.min(view, sim) - 3), RANGE_MIN, RANGE_CAP);
        var at = posOf(u);
        // The relay bonus can lift the range past RANGE_CAP, but never past 256, which is the same
        // radius scan() searches while relays are active.
        range = Math.min(Relays.RANGE_CAP, range + Relays.bonus(w, net.minecraft.core.BlockPos.containing(at), at));
        if (u instanceof net.minecraft.world.entity.Entity e) {
            // The client tracking range is in chunks, so it is scaled to blocks and shrunk by 8
            // blocks. Beyond that the unit could stop being tracked while still linked.
            int track = s.getScaledTrackingDistance(e.getType().clientTrackingRange() * 16) - 8;
            // The tracking limit never pulls the range below 16 blocks.
            range = Math.min(range, Math.max(16, track));
        }
        return range;
    }

    /** An unowned unit may be controlled by anyone, an owned one only by its owner. */
    public static boolean mayControl(net.minecraft.server.level.ServerPlayer p, RemoteUnit u) {
        var o = u.remoteOwner();
        return o == null || o.equals(p.getUUID());
    }

    /** Where a unit is — an entity's position, else the block's centre. */
    public static Vec3 posOf(RemoteUnit u) {
        if (u instanceof net.minecraft.world.entity.Entity e) return e.position();
        if (u instanceof net.minecraft.world.level.block.entity.BlockEntity b)
            return net.minecraft.world.phys.Vec3.atCenterOf(b.getBlockPos());
        // A unit that is neither an entity nor a block entity reports the origin. sameWorld()
        // rejects such a unit anyway.
        return Vec3.ZERO;
    }

    public static double distance(BlockPos pod, RemoteUnit u) {
        return Vec3.atCenterOf(pod).distanceTo(posOf(u));
    }

    public static boolean sameWorld(Level w, RemoteUnit u) {
        if (u instanceof net.minecraft.world.entity.Entity e) return e.level() == w;
        if (u instanceof net.minecraft.world.level.block.entity.BlockEntity b) return b.getLevel() == w;
        // A unit of neither kind is never in any world, so it can never be listed or linked.
        return false;
    }

    public static boolean gone(RemoteUnit u) {
        if (u instanceof net.minecraft.world.entity.Entity e) return e.isRemoved() || !e.isAlive();
        if (u instanceof net.minecraft.world.level.block.entity.BlockEntity b) return b.isRemoved();
        return false;
    }

    /**
     * Every unit the driver {@code p} seated at {@code pod} may link right now, sorted by
     * {@linkplain #groupOf name group} (ungrouped last), then name, distance and kind, capped at
     * {@link #ROSTER_MAX}.
     */
    public static List<RemoteUnit> scan(ServerLevel w, BlockPos pod, net.minecraft.server.level.ServerPlayer p) {
        List<RemoteUnit> out = new ArrayList<>();
        // Search radius: wider while relays are active.
        int r = technologies.next.bots.rail.Relays.active(w) ? Relays.RANGE_CAP : RANGE_CAP;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pod).inflate(r);
        // Entity units are found by bounding box; block-entity units by walking the loaded chunks in range.
        for (var e : w.getEntitiesOfClass(Mob.class, box,
                x -> x instanceof RemoteUnit && x.isAlive())) {
            consider(out, w, pod, p, (RemoteUnit) e);
        }
        // Chunk coordinates use an arithmetic shift, which rounds down for negative positions as
        // well. For example -1 >> 4 is -1.
        for (int cx = (pod.getX() - r) >> 4; cx <= (pod.getX() + r) >> 4; cx++)
            for (int cz = (pod.getZ() - r) >> 4; cz <= (pod.getZ() + r) >> 4; cz++) {
                // getChunkNow gives null for a chunk that isn't loaded. Such chunks are skipped
                // and are never loaded by the scan.
                var ch = w.getChunkSource().getChunkNow(cx, cz);
                // The loop walks a fresh list built from the chunk's block entities, not the
                // chunk's own map.
                if (ch != null) for (var be : new ArrayList<>(ch.getBlockEntities().values()))
                    if (be instanceof RemoteUnit u && !be.isRemoved()) consider(out, w, pod, p, u);
            }
        // Group, name and distance are precomputed so the comparator doesn't re-read them per comparison.
        List<SortKey> keys = new ArrayList<>(out.size());
        for (var u : out) {
            String name = u.remoteName().getString();
            keys.add(new SortKey(u, groupOf(u.remoteKind(), name), name, distance(pod, u)));
        }
        keys.sort(RemoteLinks::order);
        List<RemoteUnit> sorted = new ArrayList<>(Math.min(keys.size(), ROSTER_MAX));
        // The cap is applied after sorting, so the first 64 in roster order are kept, not the
        // first 64 found.
        for (int i = 0; i < keys.size() && i < ROSTER_MAX; i++) sorted.add(keys.get(i).unit());
        return sorted;
    }

    private record SortKey(RemoteUnit unit, String group, String name, double dist) {}

    private static int order(SortKey a, SortKey b) {
        // Ungrouped last.
        if (a.group().isEmpty() != b.group().isEmpty()) return a.group().isEmpty() ? 1 : -1;
        int k = compareNames(a.group(), b.group());
        if (k == 0) k = compareNames(a.name(), b.name());
        if (k == 0) k = Double.compare(a.dist(), b.dist());
        // Kind ordinal is the last tie-break. Two units equal in group, name and distance still
        // get a fixed order.
        return k != 0 ? k : Integer.compare(a.unit().remoteKind().ordinal(), b.unit().remoteKind().ordinal());
    }

    /**
     * The group a roster row folds under: the name up to its first separator, upper-cased, so
     * {@code ZOMBIE-1, ZOMBIE-2, …} fold to one {@code ZOMBIE} group.
     *
     * <p>An empty answer — a missing name, or one equal to its kind's own label — means <b>ungrouped</b>.
     */
    public static String groupOf(RemoteKind kind, String name) {
        // A unit still carrying its kind's default label counts as ungrouped, so unnamed units
        // sort after every named group.
        if (name == null || name.isEmpty() || (kind != null && name.equals(kind.label))) return "";
        return groupOfName(name);
    }

    public static String groupOfName(String name) {
        String s = (name == null ? "" : name.trim());
        // The first separator after the first character ends the group.
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-' || c == '_' || c == '/' || c == ':' || Character.isWhitespace(c))
                return s.substring(0, i).toUpperCase(java.util.Locale.ROOT);
        }
        return s.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Natural order: runs of digits compare by value (leading zeros ignored), the rest case-insensitively,
     * so {@code ZOMBIE-1, ZOMBIE-02, ZOMBIE-3, zombie-10} come out in the order a person reads them.
     */
    static int compareNames(String a, String b) {
        int i = 0, j = 0, la = a.length(), lb = b.length();
        while (i < la && j < lb) {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (isDigit(ca) && isDigit(cb)) {
                int si = i, sj = j;
                // Find the end of each digit run, then skip leading zeros (keeping at least one digit).
                while (i < la && isDigit(a.charAt(i))) i++;
                while (j < lb && isDigit(b.charAt(j))) j++;
                while (si < i - 1 && a.charAt(si) == '0') si++;
                while (sj < j - 1 && b.charAt(sj) == '0') sj++;
                // After zero-stripping, "10" vs "3" compares 2 digits against 1, so 10 is larger.
                // "02" vs "3" compares '2' with '3'. "02" and "2" tie here and scanning continues.
                int k = Integer.compare(i - si, j - sj); // more significant digits is the larger number
                for (int n = 0; k == 0 && n < i - si; n++) k = Character.compare(a.charAt(si + n), b.charAt(sj + n));
                if (k != 0) return k;
            } else {
                // A digit meeting a non-digit also lands here and compares as characters.
                int k = Character.compare(Character.toUpperCase(ca), Character.toUpperCase(cb));
                if (k != 0) return k;
                i++; j++;
            }
        }
        // Equal so far: the one with less left over comes first.
        return Integer.compare(la - i, lb - j);
    }

    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    private static void consider(List<RemoteUnit> out, ServerLevel w, BlockPos pod, net.minecraft.server.level.ServerPlayer p, RemoteUnit u) {
        // Availability is not checked here. Unavailable units are still listed, and entryOf()
        // marks them.
        if (mayControl(p, u) && sameWorld(w, u) && distance(pod, u) <= maxRange(w, u)) out.add(u);
    }

    /** Freeze a live unit into the roster row the screen draws, against the pod it was scanned from. */
    public static ControlPodBlockEntity.RosterEntry entryOf(BlockPos pod, RemoteUnit u) {
        boolean entity = u instanceof net.minecraft.world.entity.Entity;
        return new ControlPodBlockEntity.RosterEntry(u.remoteKind(), u.remoteName().getString(),
                entity ? ((net.minecraft.world.entity.Entity) u).getId() : -1,
                entity ? null : ((net.minecraft.world.level.block.entity.BlockEntity) u).getBlockPos(),
                (int) Math.round(distance(pod, u)), u.remoteHealth(),
                !u.remoteAvailable(),
                u.remoteAvailable() && u.remoteCrewed());
    }

    /**
     * Turns a roster row back into a unit: by entity id when it has one, else by block position in a
     * loaded chunk.
     */
    @org.jetbrains.annotations.Nullable
    public static RemoteUnit resolve(net.minecraft.world.level.Level w, int entityId, @org.jetbrains.annotations.Nullable BlockPos pos) {
        if (w == null) return null;
        // An id that now belongs to an entity which is not a RemoteUnit resolves to null.
        if (entityId >= 0) return w.getEntity(entityId) instanceof RemoteUnit u ? u : null;
        // A position in an unloaded chunk resolves to null rather than being looked up.
        if (pos != null && w.hasChunkAt(pos) && w.getBlockEntity(pos) instanceof RemoteUnit u) return u;
        return null;
    }
}

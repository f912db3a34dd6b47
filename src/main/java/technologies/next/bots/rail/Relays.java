package technologies.next.bots.rail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.MortarShellEntity;

/// Relay towers and orbiting dishes: link bonuses and dish fire missions.
public final class Relays {
    /// Radius around a tower within which a pod or unit gains the tower bonus.
    public static final double TOWER_R = 48;

    /// Bonus granted when a tower is in range.
    public static final int TOWER_BONUS = 64;

    /// Bonus granted when a dish covers the pod or the unit.
    public static final int DISH_BONUS = 128;

    /// A dish covers a spot if the horizontal distance is within this multiple of
    /// the height difference. Straight down is centre.
    public static final double CONE_TAN = 0.9;

    /// Ticks a dish needs to reload after a strike.
    public static final int STRIKE_COOLDOWN = 600;

    /// Shells per strike, scattered around the target.
    public static final int STRIKE_SHELLS = 4;

    public static final int RANGE_CAP = 256;

    private Relays() {}

    /// A deployed orbiting dish as tracked by the ledger.
    public record Dish(
            UUID id,
            double x, double y, double z,
            @Nullable UUID owner,
            String name,
            long readyAt
    ) {
        public Vec3 pos() {
            return new Vec3(x, y, z);
        }

        @Nullable
        public UUID owner() {
            return owner;
        }
    }

    private static final String KEY = "vectorbots_relays";

    static final class Ledger extends SavedData {
        /**
         * Both directions of the codec pass a null lookup provider; read and save never use it.
         */
        static final SavedDataType<Ledger> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("vectorbots", "relays"),
                Ledger::new,
                CompoundTag.CODEC.xmap(t -> read(t, null), l -> l.save(new CompoundTag(), null)),
                null);

        /// Packed positions of placed towers.
        final Set<Long> towers = new HashSet<>();
        final Map<UUID, Dish> dishes = new HashMap<>();

        /**
         * Gives null when the key is absent or does not hold exactly four ints.
         */
        static UUID uid(CompoundTag c, String k) {
            int[] parts = c.getIntArray(k).orElse(null);
            return parts == null || parts.length != 4 ? null : UUIDUtil.uuidFromIntArray(parts);
        }

        static Ledger read(CompoundTag nbt, HolderLookup.Provider lookup) {
            Ledger l = new Ledger();
            // A missing array loads as no towers.
            for (long p : nbt.getLongArray("towers").orElse(new long[0])) l.towers.add(p);
            ListTag list = nbt.getListOrEmpty("dishes");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompoundOrEmpty(i);
                UUID id = uid(c, "id");
                // Missing fields fall back to zero or an empty name; a readyAt of 0 means the dish
                // is ready at once.
                l.dishes.put(id, new Dish(id,
                        c.getDoubleOr("x", 0), c.getDoubleOr("y", 0), c.getDoubleOr("z", 0),
                        uid(c, "o"), c.getStringOr("n", ""),
                        c.getLongOr("r", 0)));
            }
            return l;
        }

        public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
            long[] t = new long[towers.size()];
            int i = 0;
            for (long p : towers) t[i++] = p;
            nbt.putLongArray("towers", t);
            ListTag list = new ListTag();
            for (Dish d : dishes.values()) {
                CompoundTag c = new CompoundTag();
                c.putIntArray("id", UUIDUtil.uuidToIntArray(d.id()));
                c.putDouble("x", d.x());
                c.putDouble("y", d.y());
                c.putDouble("z", d.z());
                // The owner is written only when set, so an ownerless dish reads back with a null
                // owner.
                if (d.owner() != null) c.putIntArray("o", UUIDUtil.uuidToIntArray(d.owner()));
                c.putString("n", d.name());
                c.putLong("r", d.readyAt());
                list.add(c);
            }
            nbt.put("dishes", list);
            return nbt;
        }
    }

    static Ledger ledger(ServerLevel w) {
        return w.getDataStorage().computeIfAbsent(Ledger.TYPE);
    }

    public static void addTower(ServerLevel w, BlockPos p) {
        Ledger l = ledger(w);
        // Marks dirty only when the set actually changed, so re-adding a known tower causes no
        // save.
        if (l.towers.add(p.asLong())) l.setDirty();
    }

    public static void removeTower(ServerLevel w, BlockPos p) {
        Ledger l = ledger(w);
        if (l.towers.remove(p.asLong())) l.setDirty();
    }

    public static List<BlockPos> towers(ServerLevel w) {
        List<BlockPos> out = new ArrayList<>();
        for (long p : ledger(w).towers) out.add(BlockPos.of(p));
        return out;
    }

    /// Whether the level has any tower or dish.
    public static boolean active(ServerLevel w) {
        Ledger l = ledger(w);
        return !l.towers.isEmpty() || !l.dishes.isEmpty();
    }

    /// Registers or updates a dish; a known dish keeps its cooldown.
    public static void addDish(ServerLevel w, Entity dish, @Nullable UUID owner) {
        Ledger l = ledger(w);
        Dish old = l.dishes.get(dish.getUUID());
        String name = dish.hasCustomName() ? dish.getCustomName().getString() : "ORBITING DISH";
        // Keeps the stored readyAt so re-registering a dish does not clear its cooldown.
        Dish nd = new Dish(dish.getUUID(), dish.getX(), dish.getY(), dish.getZ(), owner, name,
                old == null ? 0 : old.readyAt());
        // Records compare by value, so an unchanged dish is not rewritten or marked dirty.
        if (!nd.equals(old)) {
            l.dishes.put(nd.id(), nd);
            l.setDirty();
        }
    }

    /// Forgets a dish, cooldown included.
    public static void removeDish(ServerLevel w, UUID id) {
        Ledger l = ledger(w);
        if (l.dishes.remove(id) != null) l.setDirty();
    }

    public static List<Dish> dishes(ServerLevel w) {
        // Returns a copy; callers cannot change the ledger through it.
        return new ArrayList<>(ledger(w).dishes.values());
    }

    /// Is `p` inside this dish's look-down cone? Anything less than 8 blocks below
    /// the dish is out.
    public static boolean covers(Dish d, Vec3 p) {
        double up = d.y() - p.y;
        if (up < 8.0) return false;
        double dx = p.x - d.x(), dz = p.z - d.z();
        // The cone widens with height. A dish 40 blocks up covers a radius of 36; at the 8-block
        // minimum the radius is 7.2. Squared distances avoid a square root.
        double r = up * CONE_TAN;
        return dx * dx + dz * dz <= r * r;
    }

    public static boolean dishCovers(ServerLevel w, Vec3 p) {
        for (Dish d : ledger(w).dishes.values()) if (covers(d, p)) return true;
        return false;
    }

    /// Link bonus for a pod and unit: the tower bonus if a tower is in range of
    /// either, the dish bonus if a dish covers either.
    public static int bonus(ServerLevel w, BlockPos pod, Vec3 unit) {
        Ledger l = ledger(w);
        int b = 0;
        Vec3 pv = Vec3.atCenterOf(pod);
        for (long tower : l.towers) {
            Vec3 c = Vec3.atCenterOf(BlockPos.of(tower));
            // Compared squared: 48 * 48 = 2304.
            if (c.distanceToSqr(pv) <= TOWER_R * TOWER_R || c.distanceToSqr(unit) <= TOWER_R * TOWER_R) {
                b = TOWER_BONUS;
                break;
            }
        }
        for (Dish d : l.dishes.values())
            if (covers(d, pv) || covers(d, unit)) {
                // Bonuses do not add. A dish raises the result to 128 whether or not a tower gave
                // 64.
                b = Math.max(b, DISH_BONUS);
                break;
            }
        return b;
    }

    /// Fire mission. `caller` is the commanding owner: their own dish is preferred,
    /// an ownerless dish is a public resource, and someone else's is off limits.
    public static String strike(ServerLevel w, @Nullable UUID caller, Vec3 target) {
        // A target in an unloaded chunk is refused before any dish's cooldown is spent.
        if (!w.hasChunkAt(BlockPos.containing(target))) return "TARGET NOT LOADED";
        Dish best = null;
        boolean anyCover = false;
        for (Dish d : ledger(w).dishes.values()) {
            if (!covers(d, target)) continue;
            anyCover = true;
            // A reloading dish still counts as cover, so the caller gets "DISH RELOADING" rather
            // than "NO DISH OVER TARGET".
            if (d.readyAt() > w.getGameTime()) continue;
            // A null caller matches only ownerless dishes.
            boolean mine = d.owner() == null || d.owner().equals(caller);
            // The first of the caller's own dishes is kept once found. An ownerless pick is
            // replaced by any later eligible dish.
            if (mine && (best == null || best.owner() == null)) best = d;
        }
        if (best == null) return anyCover ? "DISH RELOADING" : "NO DISH OVER TARGET";

        Ledger l = ledger(w);
        // The stored record is replaced with a new readyAt 600 ticks ahead.
        l.dishes.put(best.id(), new Dish(best.id(), best.x(), best.y(), best.z(),
                best.owner(), best.name(), w.getGameTime() + STRIKE_COOLDOWN));
        l.setDirty();

        // Shells start 2 blocks below the dish, but no more than 140 above the target. A dish at y
        // 200 over a target at y 40 gives 180.
        double top = Math.min(best.y() - 2, target.y + 140);
        for (int i = 0; i < STRIKE_SHELLS; i++) {
            double a = i * Math.PI * 0.5 + w.getRandom().nextDouble();
            // The first shell falls dead centre. The others land 2.5 to 4 blocks out, about a
            // quarter turn apart plus jitter.
            double r = i == 0 ? 0 : 2.5 + w.getRandom().nextDouble() * 1.5;
            MortarShellEntity s = new MortarShellEntity(w,
                    target.x + Math.cos(a) * r, top - i * 14, target.z + Math.sin(a) * r);
            s.setDeltaMovement(0, -1.2, 0);
            w.addFreshEntity(s);
        }
        w.playSound(null, target.x, target.y, target.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.NEUTRAL, 2f, 0.5f);
        return "FIRE MISSION · " + best.name();
    }
}

package technologies.next.bots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Cradle docks - the stored block a cradle returns to. Players pick a cradle with the terminal and
 * then click a block to set its dock.
 *
 * <p>The map is {@code cradleUuid -> (pos, owner)} in one ledger stored per level.
 */
public final class CradleDocks {
    public static final int VERSION = 1;

    /** Ticks an armed pick waits for the target block click. */
    static final int PICK_TICKS = 600;
    /** Arrival radius in blocks used by {@link #home(Entity)}. */
    static final double HOME_R = 2.5;
    private static final String KEY = "vectorbots_cradle_docks";

    private CradleDocks() {
    }

    /** Dock particle, shown to the dock's owner within 64 blocks while holding the terminal. */
    private static final DustParticleOptions MARK = new DustParticleOptions(0x5EDB73, 1f);

    /**
     * owner is the cradle's remoteOwner at the time the dock was set and is not updated
     * afterwards. A dock with a null owner shows no marker to anyone.
     */
    private record Dock(BlockPos pos, @Nullable UUID owner) {}

    private static final class Ledger extends SavedData {
        /**
         * Both codec directions pass a null lookup, which read and save never use.
         */
        static final SavedDataType<Ledger> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("vectorbots", "cradle_docks"),
                Ledger::new,
                CompoundTag.CODEC.xmap(t -> read(t, null), l -> l.save(new CompoundTag(), null)),
                null);
        final Map<UUID, Dock> map = new HashMap<>();

        /**
         * Entries without a four-int "c" id are dropped. A missing "p" reads as packed 0, the
         * block at 0,0,0. A missing or malformed "o" gives a null owner. If an id repeats, the
         * later entry wins.
         */
        static Ledger read(CompoundTag nbt, HolderLookup.Provider lookup) {
            Ledger ledger = new Ledger();
            ListTag list = nbt.getListOrEmpty("docks");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompoundOrEmpty(i);
                int[] id = c.getIntArray("c").orElse(null);
                if (id == null || id.length != 4) {
                    continue;
                }
                int[] own = c.getIntArray("o").orElse(null);
                ledger.map.put(UUIDUtil.uuidFromIntArray(id), new Dock(
                        BlockPos.of(c.getLongOr("p", 0L)),
                        own != null && own.length == 4 ? UUIDUtil.uuidFromIntArray(own) : null));
            }
            return ledger;
        }

        public CompoundTag save(CompoundTag nbt, HolderLookup.Provider lookup) {
            ListTag list = new ListTag();
            for (Map.Entry<UUID, Dock> e : map.entrySet()) {
                CompoundTag c = new CompoundTag();
                c.putIntArray("c", UUIDUtil.uuidToIntArray(e.getKey()));
                c.putLong("p", e.getValue().pos().asLong());
                // The owner is written only when present; read turns its absence back into null.
                if (e.getValue().owner() != null) {
                    c.putIntArray("o", UUIDUtil.uuidToIntArray(e.getValue().owner()));
                }
                list.add(c);
            }
            nbt.put("docks", list);
            return nbt;
        }
    }

    /**
     * There is one ledger per level, created empty on first use. A dock is found only while the
     * cradle is in the level where the dock was set.
     */
    private static Ledger ledger(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Ledger.TYPE);
    }

    /** The stored dock of a cradle or {@code null}. */
    @Nullable
    public static BlockPos dock(Entity cradle) {
        if (!(cradle instanceof CradleEntity) || !(cradle.level() instanceof ServerLevel level)) {
            return null;
        }
        Dock d = ledger(level).map.get(cradle.getUUID());
        return d == null ? null : d.pos();
    }

    /** Pins {@code pos} as the dock of {@code cradle} (overwrites any previous one). */
    public static void setDock(Entity cradle, BlockPos pos) {
        if (!(cradle instanceof CradleEntity ce) || !(ce.level() instanceof ServerLevel level) || pos == null) {
            return;
        }
        Ledger l = ledger(level);
        // immutable() stops a mutable position from changing the stored dock later. setDirty gets
        // the change saved.
        l.map.put(ce.getUUID(), new Dock(pos.immutable(), ce.remoteOwner()));
        l.setDirty();
    }

    public static void clearDock(Entity cradle) {
        // Any entity is accepted here, unlike dock and setDock.
        if (cradle == null || !(cradle.level() instanceof ServerLevel level)) {
            return;
        }
        Ledger l = ledger(level);
        // The ledger is marked dirty only when an entry was actually removed.
        if (l.map.remove(cradle.getUUID()) != null) {
            l.setDirty();
        }
    }

    /** Cradles whose dock sits within {@code range} blocks of {@code where} (dead cradles skipped). */
    public static List<Entity> docked(ServerLevel level, Vec3 where, double range) {
        List<Entity> out = new ArrayList<>();
        Ledger l = ledger(level);
        for (Map.Entry<UUID, Dock> e : l.map.entrySet()) {
            // Distances are compared squared, so range 4 is checked against 16. level.getEntity
            // finds only loaded entities, so docks of unloaded cradles are skipped.
            if (Vec3.atBottomCenterOf(e.getValue().pos()).distanceToSqr(where) <= range * range
                    && level.getEntity(e.getKey()) instanceof CradleEntity ce && ce.isAlive()) {
                out.add(ce);
            }
        }
        return out;
    }

    /** A cradle can accept a fresh crew: alive, empty, and not remotely driven. */
    public static boolean free(Entity cradle) {
        return cradle instanceof CradleEntity ce && ce.isAlive() && !ce.isVehicle()
                && ce.remoteDrive() == null;
    }

    /** Seats an NPC onto a free cradle. */
    public static boolean board(LivingEntity crew, Entity cradle) {
        // Players never board, and a crew already riding something is refused.
        if (!(crew != null && !(crew instanceof Player) && free(cradle)
                && CradleEntity.npcMayRide(crew) && !crew.isPassenger())) {
            return false;
        }
        return crew.startRiding(cradle, true, true);
    }

    /** The NPC mounted on a cradle, or {@code null}. */
    @Nullable
    public static LivingEntity crew(Entity cradle) {
        return cradle instanceof CradleEntity ce ? ce.npcRider() : null;
    }

    /**
     * Posts {@code home} as the home of the cradle's mounted NPC.
     * @param range home radius in blocks (at least 1)
     */
    public static void post(Entity cradle, BlockPos home, int range) {
        // Only Mob crews take a home; other riders are ignored.
        if (crew(cradle) instanceof Mob mob && home != null) {
            mob.setHomeTo(home, Math.max(1, range));
        }
    }

    /** Orders the cradle's crew (if any) to walk back to its stored dock; returns whether one existed. */
    public static boolean sendHome(Entity cradle) {
        BlockPos d = dock(cradle);
        if (d == null) {
            return false;
        }
        post(cradle, d, 1);
        return true;
    }

    /** Cradle within 2.5 blocks of its stored dock (horizontal distance). */
    public static boolean home(Entity cradle) {
        BlockPos d = dock(cradle);
        // The cradle's y is replaced by the dock's, so only horizontal distance counts. A cradle 2
        // blocks east and 1.5 south of the dock center gives 4 + 2.25 = 6.25, exactly on the
        // limit, so it counts as home.
        return d != null && Vec3.atBottomCenterOf(d).distanceToSqr(cradle.position().x, d.getY(), cradle.position().z) <= HOME_R * HOME_R;
    }

    /** Any foe NPC within {@code range} of the cradle. */
    public static boolean threat(Entity cradle, double range) {
        if (!(cradle instanceof CradleEntity ce)) {
            return false;
        }
        // inflate grows the box on each axis, so the search area is a box and reaches further than
        // range along its diagonals.
        return !ce.level().getEntitiesOfClass(LivingEntity.class,
                ce.getBoundingBox().inflate(range),
                e -> e.isAlive() && CradleEntity.isNpcFoe(ce, e)).isEmpty();
    }

    /** Dismounts the crew and clears its home. */
    public static void disembark(Entity cradle) {
        LivingEntity crew = crew(cradle);
        if (crew != null) {
            crew.stopRiding();
            if (crew instanceof Mob mob) {
                // Clear the sticky home so a seatless crew returns to normal idle behavior.
                mob.setHomeTo(BlockPos.ZERO, -1);
            }
        }
    }

    static void init() {
        // Right-click a cradle with the terminal: shift clears the stored dock, otherwise a pick is
        // armed that waits PICK_TICKS for the next block click.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!player.getItemInHand(hand).is(VectorBots.TERMINAL)
                    || !(entity instanceof CradleEntity ce) || player.isSpectator()) {
                return InteractionResult.PASS;
            }
            // The client returns before the ownership check. Shift stores -1, which disarms any
            // pending client pick.
            if (world.isClientSide()) {
                // Client side only arms the pick so the follow-up block click is consumed too.
                clientPickUntil = player.isShiftKeyDown() ? -1 : world.getGameTime() + PICK_TICKS;
                return InteractionResult.SUCCESS;
            }
            // A cradle with no remote owner can be docked by anyone.
            if (ce.remoteOwner() != null && !ce.remoteOwner().equals(player.getUUID())) {
                player.sendOverlayMessage(Component.translatable("vectorbots.dock.not_yours"));
                return InteractionResult.FAIL;
            }
            // Shift also drops this player's pending pick, so a later block click is not taken as
            // a dock.
            if (player.isShiftKeyDown()) {
                PICKS.remove(player.getUUID());
                clearDock(ce);
                player.sendOverlayMessage(Component.translatable("vectorbots.dock.cleared", ce.getDisplayName()));
                return InteractionResult.SUCCESS;
            }
            // Each player has one pick; a new one replaces the last.
            PICKS.put(player.getUUID(), new Pick(ce.getUUID(), world.getGameTime() + PICK_TICKS));
            player.sendOverlayMessage(Component.translatable("vectorbots.dock.pick", ce.getDisplayName()));
            world.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.PLAYERS, 0.5f, 1.6f);
            return InteractionResult.SUCCESS;
        });

        // The pick click: the block above the one the player hits becomes the cradle's dock.
        // Client consumes too so the block's use action does not fire.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!player.getItemInHand(hand).is(VectorBots.TERMINAL)) {
                return InteractionResult.PASS;
            }
            if (world.isClientSide()) {
                if (clientPickUntil >= 0 && world.getGameTime() <= clientPickUntil) {
                    clientPickUntil = -1;
                    return InteractionResult.SUCCESS;
                }
                return InteractionResult.PASS;
            }
            Pick p = PICKS.get(player.getUUID());
            // An absent or expired pick passes, so the block's own use action runs.
            if (p == null || world.getGameTime() > p.until()) {
                PICKS.remove(player.getUUID());
                return InteractionResult.PASS;
            }
            // The pick is removed before the cradle lookup, so it is spent even when the cradle is
            // not found in this level.
            PICKS.remove(player.getUUID());
            if (world instanceof ServerLevel level && level.getEntity(p.cradle()) instanceof CradleEntity ce) {
                // The dock is always the block above the hit block, whichever face was clicked.
                BlockPos at = hit.getBlockPos().above();
                setDock(ce, at);
                player.sendOverlayMessage(Component.translatable("vectorbots.dock.set",
                        ce.getDisplayName(), at.getX(), at.getY(), at.getZ()));
                world.playSound(null, at, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 0.7f, 1.3f);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        // Faint dock markers (owner-only, within 64 blocks) so placed docks read in the world.
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            // Runs once every 20 game ticks.
            if (level.getGameTime() % 20 != 7) {
                return;
            }
            // The ledger is fetched only when some player holds the terminal.
            Ledger l = null;
            for (ServerPlayer sp : level.players()) {
                if (!(sp.getMainHandItem().is(VectorBots.TERMINAL)
                        || sp.getOffhandItem().is(VectorBots.TERMINAL))) {
                    continue;
                }
                if (l == null) {
                    l = ledger(level);
                }
                for (Dock d : l.map.values()) {
                    // closerThan is strict, so a dock exactly 64 blocks away is not shown.
                    if (!sp.getUUID().equals(d.owner()) || !d.pos().closerThan(sp.blockPosition(), 64)) {
                        continue;
                    }
                    // Bit 0 of i picks the x side and bit 1 the z side, giving the four corners at
                    // ±0.6 around the block center. The particle after the loop marks the center.
                    for (int i = 0; i < 4; i++) {
                        double ox = (i & 1) == 0 ? -0.6 : 0.6;
                        double oz = (i & 2) == 0 ? -0.6 : 0.6;
                        // Particles go to this player only, so players never see each other's
                        // docks.
                        level.sendParticles(sp, MARK, true, false,
                                d.pos().getX() + 0.5 + ox, d.pos().getY() + 0.08, d.pos().getZ() + 0.5 + oz,
                                1, 0, 0, 0, 0);
                    }
                    level.sendParticles(sp, MARK, true, false,
                            d.pos().getX() + 0.5, d.pos().getY() + 0.08, d.pos().getZ() + 0.5, 1, 0, 0, 0, 0);
                }
            }
        });
    }

    private record Pick(UUID cradle, long until) {}

    /**
     * Held on the server and in memory only. An entry stays until it is used, replaced, cleared
     * with shift, or found expired by the next block click.
     */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();

    /** Client-side mirror of an armed pick started by clicking a cradle (for consuming the block click). */
    private static long clientPickUntil = -1;

    /** Number of stored docks in this level. */
    public static int count(ServerLevel level) {
        return ledger(level).map.size();
    }

    private static net.minecraft.world.phys.AABB near(Vec3 c, double r) {
        return new net.minecraft.world.phys.AABB(c, c).inflate(r);
    }
}

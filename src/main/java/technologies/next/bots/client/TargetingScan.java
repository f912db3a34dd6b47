package technologies.next.bots.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import technologies.next.bots.CradleEntity;
import technologies.next.bots.SentryTurretBlockEntity;

/**
 * The targeting scan and its tracker: the boresight lock and the lead
 * solve, for the machine the player is seated in or the remote unit the
 * console is driving.
 */
final class TargetingScan {
    /** Ticks between entity rescans. */
    private static final int SCAN_EVERY = 4;
    /** Detection range with a gun. */
    private static final double SCAN_RANGE = 200.0;
    /** Detection range without a gun. */
    private static final double MELEE_RANGE = 48.0;
    /** Maximum number of shown tracks. */
    private static final int MAX_TRACKS = 12;
    /** Entities tracked from one scan. */
    private static final int POOL = 36;
    /** Raycasts spent per tick confirming line of sight. */
    private static final int LOS_PER_TICK = 3;
    /** Ticks a seen-once target stays on screen after it hides. */
    private static final int BLOCK_MEMORY = 40;
    /** Cone captured by a scan. */
    private static final float PICK_DEG = 12f;
    /** A lock holds wider than capture, against jitter. */
    private static final float HOLD_DEG = 20f;
    /** Minimum ticks on a lock before it may jump to a clearly better bearing. */
    private static final int LOCK_MIN = 10;
    /** Base lag the lead must cover, ticks. */
    private static final float LAG = 1.5f;
    /** Smoothing factor for the per-tick velocity estimate. */
    private static final double MOTION_K = 0.5;
    /** Smoothing of the measured aim-ray range. */
    private static final double FAR_K = 0.35;

    private TargetingScan() {}

    /**
     * Per-entity state that survives rescans: the last position, the smoothed velocity, line of
     * sight and the bearing from boresight.
     */
    static final class Track {
        final LivingEntity e;
        private double lastX;
        private double lastY;
        private double lastZ;
        private double vx;
        private double vy;
        private double vz;
        /**
         * Half of MIN_VALUE lets clock - lastSeen stay without overflow while far exceeding
         * BLOCK_MEMORY, so a never-seen track is not remembered.
         */
        private int lastSeen = Integer.MIN_VALUE / 2;
        private boolean visible;
        /**
         * Starts at the worst bearing until update() measures it.
         */
        private float offAxis = 180f;

        private Track(LivingEntity e) {
            this.e = e;
            lastX = e.getX();
            lastY = e.getY();
            lastZ = e.getZ();
        }

        boolean visible() {
            return visible;
        }

        Vec3 velocity() {
            return new Vec3(vx, vy, vz);
        }

        Vec3 center(float td) {
            return e.getPosition(td).add(0, e.getBbHeight() * 0.5, 0);
        }

        /** The bounding box moved to the entity's interpolated position. */
        AABB box(float td) {
            Vec3 p = e.getPosition(td);
            // Shifts the current box by the gap between the interpolated and current positions.
            return e.getBoundingBox().move(p.x - e.getX(), p.y - e.getY(), p.z - e.getZ());
        }
    }

    /**
     * BY_ID and ORDER hold the same tracks; ORDER is nearest first as of the last rescan.
     */
    private static final Map<Integer, Track> BY_ID = new HashMap<>();
    private static final List<Track> ORDER = new ArrayList<>();
    private static final List<Track> SHOWN = new ArrayList<>();
    private static final List<LivingEntity> FOUND = new ArrayList<>();

    private static CradleEntity owner;
    // Current boresight lock and the tick it was taken.
    private static Track locked;
    private static int lockedAt;
    private static int clock;
    private static int cursor;
    // Smoothed range along the aim ray, and the block range along the look ray.
    private static double far = 160.0;
    /**
     * While false, the next range measurement replaces far outright instead of being blended in.
     */
    private static boolean farKnown;
    private static double lineDist = 160.0;
    private static float lag = LAG;

    /** The machine under the targeter: the seated chassis, or the remote unit
     *  this console is driving. */
    static CradleEntity machine() {
        CradleEntity c = CradleClient.cradle();
        // A seated chassis takes precedence over a remote unit.
        return c != null ? c : RemoteClient.unit() instanceof CradleEntity r ? r : null;
    }

    static List<Track> tracks() {
        return SHOWN;
    }

    static Track locked() {
        return locked;
    }

    /**
     * Adding the partial tick makes the age advance continuously between ticks.
     */
    static float lockAge(float td) {
        return clock - lockedAt + td;
    }

    static double far() {
        return far;
    }

    static double lineDist() {
        return lineDist;
    }

    static float lag() {
        return lag;
    }

    /**
     * Runs the scan once per game tick: detection, motion, line of sight,
     * the lock pick, the lead solve, and the shown set.
     */
    static void tick(Minecraft mc) {
        CradleEntity c = machine();
        if (c == null || mc.level == null || mc.player == null || !TargetingConfig.enabled()) {
            reset();
            return;
        }
        // Hold everything while the game is paused.
        if (mc.isPaused()) {
            // Returning before clock++ freezes memory and lock timers during the pause.
            return;
        }
        // Switching machines discards every track from the previous one.
        if (c != owner) {
            reset();
            owner = c;
        }
        clock++;
        boolean gun = c.hasGun();
        Vec3 eye = c.remoteEye(1f);
        Vec3 look = Vec3.directionFromRotation(mc.player.getXRot(), mc.player.getYRot());
        if (clock % SCAN_EVERY == 0) {
            rescan(mc, c, eye, gun ? SCAN_RANGE : MELEE_RANGE);
        }
        update(eye, look);
        lineOfSight(mc.level, c, eye);
        pick();
        // Base lead plus the player's ping in ticks.
        lag = LAG + pingTicks(mc);
        // Without a lock or a gun, far and lineDist keep their last values.
        if (locked != null && gun) {
            // Range along the solved aim ray, smoothed once known.
            Vec3 aim = TargetingMath.solve(c, locked.center(1f), locked.velocity(), far, lag, 1f);
            double d = rayDist(mc.level, c, eye, aim.subtract(eye).normalize());
            // Exponential smoothing, e.g. far 160 and a measured 60 give 160 - 100 * 0.35 = 125.
            far = farKnown ? far + (d - far) * FAR_K : d;
            farKnown = true;
            lineDist = rayDist(mc.level, c, eye, look);
        }
        // Shown tracks: the lock first, then remembered ones nearest first.
        SHOWN.clear();
        if (locked != null) {
            SHOWN.add(locked);
        }
        for (Track t : ORDER) {
            if (SHOWN.size() >= MAX_TRACKS) {
                break;
            }
            if (t != locked && remembered(t)) {
                SHOWN.add(t);
            }
        }
    }

    private static void reset() {
        owner = null;
        locked = null;
        farKnown = false;
        far = 160.0;
        lineDist = 160.0;
        BY_ID.clear();
        ORDER.clear();
        SHOWN.clear();
        FOUND.clear();
    }

    // --- scan ---------------------------------------------------------------

    private static void rescan(Minecraft mc, CradleEntity c, Vec3 eye, double range) {
        FOUND.clear();
        double r2 = range * range;
        for (Entity en : mc.level.entitiesForRendering()) {
            if (en instanceof LivingEntity le && le != c && le.distanceToSqr(eye) <= r2
                    && SentryTurretBlockEntity.isFoe(le) && !le.isPassengerOfSameVehicle(c)
                    && !le.isInvisibleTo(mc.player)) {
                FOUND.add(le);
            }
        }
        FOUND.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        // Carry existing tracks, with their motion and memory, across the rescan.
        Map<Integer, Track> old = new HashMap<>(BY_ID);
        BY_ID.clear();
        ORDER.clear();
        for (LivingEntity le : FOUND) {
            // FOUND is sorted, so the cap keeps the 36 nearest.
            if (ORDER.size() >= POOL) {
                break;
            }
            Track t = old.get(le.getId());
            if (t == null || t.e != le) {
                t = new Track(le);
            }
            BY_ID.put(le.getId(), t);
            ORDER.add(t);
        }
        FOUND.clear();
        // A lock whose entity fell out of the pool is dropped.
        if (locked != null && !BY_ID.containsKey(locked.e.getId())) {
            locked = null;
            farKnown = false;
        }
    }

    /** Runs every tick: drops dead tracks, samples motion and bearing. */
    private static void update(Vec3 eye, Vec3 look) {
        // Iterating backwards lets remove(i) run without skipping the next track.
        for (int i = ORDER.size() - 1; i >= 0; i--) {
            Track t = ORDER.get(i);
            LivingEntity e = t.e;
            if (e.isRemoved() || !e.isAlive()) {
                ORDER.remove(i);
                BY_ID.remove(e.getId());
                if (t == locked) {
                    locked = null;
                    farKnown = false;
                }
                continue;
            }
            // Velocity is in blocks per tick, half-blended each tick, e.g. vx 0.2 and a step of
            // 0.4 give 0.3.
            t.vx += ((e.getX() - t.lastX) - t.vx) * MOTION_K;
            t.vy += ((e.getY() - t.lastY) - t.vy) * MOTION_K;
            t.vz += ((e.getZ() - t.lastZ) - t.vz) * MOTION_K;
            t.lastX = e.getX();
            t.lastY = e.getY();
            t.lastZ = e.getZ();
            Vec3 to = t.center(1f).subtract(eye).normalize();
            // The clamp keeps acos defined when rounding pushes the dot product past ±1.
            t.offAxis = (float) Math.toDegrees(Math.acos(Mth.clamp(to.dot(look), -1, 1)));
        }
    }

    /** Spreads a few clip rays per tick across the set and the lock. */
    private static void lineOfSight(Level w, CradleEntity c, Vec3 eye) {
        int budget = LOS_PER_TICK;
        if (locked != null) {
            // The lock is checked every tick and costs one ray from the budget.
            see(w, c, eye, locked);
            budget--;
        }
        int n = Math.min(budget, ORDER.size());
        for (int i = 0; i < n; i++) {
            // The cursor persists across ticks and rescans; the modulo keeps it in range if ORDER
            // shrank, and n = 0 avoids the modulo when ORDER is empty.
            cursor = (cursor + 1) % ORDER.size();
            see(w, c, eye, ORDER.get(cursor));
        }
    }

    private static void see(Level w, CradleEntity c, Vec3 eye, Track t) {
        // Eye first, body center second.
        t.visible = clear(w, c, eye, t.e.getEyePosition()) || clear(w, c, eye, t.e.getBoundingBox().getCenter());
        if (t.visible) {
            t.lastSeen = clock;
        }
    }

    private static boolean clear(Level w, CradleEntity c, Vec3 from, Vec3 to) {
        return w.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, c)).getType() == HitResult.Type.MISS;
    }

    /** Distance to the first block along dir, capped at 160. */
    private static double rayDist(Level w, CradleEntity c, Vec3 eye, Vec3 dir) {
        BlockHitResult hit = w.clip(new ClipContext(eye, eye.add(dir.scale(160)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, c));
        // A miss reports the full 160 cast length.
        return hit.getType() == HitResult.Type.MISS ? 160 : hit.getLocation().distanceTo(eye);
    }

    private static boolean remembered(Track t) {
        // Visible now, or seen within the last 40 ticks.
        return t.visible || clock - t.lastSeen <= BLOCK_MEMORY;
    }

    // --- lock ---------------------------------------------------------------

    /** Picks the lock by off-axis angle from boresight. The zoom factor
     *  scales both the capture and the hold cone. */
    private static void pick() {
        float zoom = (float) (RemoteClient.active() ? RemoteClient.zoom(1f) : CradleClient.zoom(1f));
        if (locked != null && (!remembered(locked) || locked.offAxis > HOLD_DEG * zoom)) {
            locked = null;
            farKnown = false;
        }
        Track best = null;
        for (Track t : ORDER) {
            // Only visible tracks can be captured; on a tie the earlier, nearer track wins.
            if (t.visible && t.offAxis <= PICK_DEG * zoom && (best == null || t.offAxis < best.offAxis)) {
                best = t;
            }
        }
        if (best == null || best == locked) {
            return;
        }
        // && binds before ||: switch when there is no lock, or when the lock has held at least 10
        // ticks and best is under half its bearing (locked at 8°, best must be under 4°).
        if (locked == null || clock - lockedAt >= LOCK_MIN && best.offAxis < locked.offAxis * 0.5f) {
            locked = best;
            lockedAt = clock;
            farKnown = false;
        }
    }

    private static float pingTicks(Minecraft mc) {
        ClientPacketListener h = mc.getConnection();
        PlayerInfo me = h == null ? null : h.getPlayerInfo(mc.player.getUUID());
        return me == null ? 0f : me.getLatency() / 50f;
    }
}

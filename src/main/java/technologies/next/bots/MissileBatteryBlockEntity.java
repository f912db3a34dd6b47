package technologies.next.bots;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class MissileBatteryBlockEntity extends BlockEntity implements RemoteUnit {
    /** World-engagement reach. */
    public static final double RANGE = 128.0;
    /** Cluster radius; a foe plus its neighbours inside it must reach MIN_CLUSTER. */
    public static final double CLUSTER_R = 2.5;
    public static final int MIN_CLUSTER = 3;
    public static final double FRIEND_MARGIN = 0.5;
    /** Most missiles held ready. */
    public static final int READY_MAX = 8;
    /** game ticks one magazine slot takes to reload. */
    public static final int RELOAD_TICKS = 100;
    /** Missiles per salvo. */
    public static final int SALVO = 4;
    /**
     * Ticks between missiles within one salvo.
     */
    public static final int SALVO_GAP = 10;
    /** Pause after a salvo. */
    public static final int SALVO_PAUSE = 40;
    public static final double GUN_RANGE = 96.0;
    public static final double GUN_DAMAGE = 2.0;
    /** Ticks between autocannon rounds. */
    public static final int GUN_INTERVAL = 1;
    /**
     * Nearest foes line-of-sight checked per single-target acquire.
     */
    private static final int GUN_LOS_BUDGET = 6;
    /** Autocannon magazine capacity. */
    public static final int GUN_MAG_CAP = 512;
    public static final int GUN_BELT = 200;
    /** Re-belt dwell once belt, magazine and feed are all empty. */
    public static final int GUN_REBELT_TICKS = 60;
    private static final int GUN_SYNC_INTERVAL = 20;
    public static final int GUN_FLASH_TICKS = 2;
    public static final int GUN_SOUND_EVERY = 6;
    /** Client-side autocannon fire-loop hook, called while the gun is firing; may be null. */
    public static volatile BiConsumer<Level, BlockPos> gunLoopHook;
    private static final int ACQUIRE_INTERVAL = 20;
    /** Degrees the barrel may be off target, in yaw or pitch, and still fire. */
    private static final float AIM_TOL = 6.0f;
    /** Cap on the acquire countdown after a held shot, so a retarget comes soon. */
    private static final int HOLD_RETARGET = 10;
    /** Cluster candidates line-of-sight checked per acquire. */
    private static final int LOS_BUDGET = 12;
    /** Foes considered per acquire for cluster density. */
    private static final int FOE_BUDGET = 64;
    /**
     * Degrees turned per tick; a 180-degree yaw swing takes 60 ticks.
     */
    private static final float TURN_YAW = 3.0f;
    private static final float TURN_PITCH = 2.0f;
    /** Maximum depression (positive pitch points down). */
    public static final float PITCH_DEPRESS = 42.0f;
    /** Maximum elevation. */
    public static final float PITCH_ELEVATE = 75.0f;
    /** Height of the muzzle pivot above the block. */
    public static final double MUZZLE_Y = 2.875;
    /** Ticks launch pose held before reset. */
    public static final int LAUNCH_TICKS = 6;
    /**
     * Radians to degrees, 180 / pi.
     */
    private static final float DEG = 57.29578f;
    /**
     * Missile tube mouths of the two 2x4 pods, in pixels relative to the block
     * {x: across, y: above the base, z: forward}.
     */
    static final float[][] TUBE = {
        {-15.5f, 50.5f, 23.9f}, {-20.5f, 50.5f, 23.9f}, {-15.5f, 41.5f, 23.9f}, {-20.5f, 41.5f, 23.9f},
        { 15.5f, 50.5f, 23.9f}, { 20.5f, 50.5f, 23.9f}, { 15.5f, 41.5f, 23.9f}, { 20.5f, 41.5f, 23.9f},
    };
    /** Elevation pivot height in pixels above the block's base. */
    static final float TUBE_PIVOT_Y = 46.0f;
    /** Autocannon barrel mouths, same pixel space as {@link #TUBE}. */
    static final float[][] GUN_TUBE = {
        {-3.0f, 46.0f, 45.0f}, {3.0f, 46.0f, 45.0f},
    };
    /** Casing ejection ports, same pixel space as {@link #TUBE}. */
    public static final float[][] GUN_EJECT = {{-6.5f, 41.5f, 12.0f}, {6.5f, 41.5f, 12.0f}};

    /** Entity id of the current target, or 0. */
    private int targetId;
    /** Missiles ready to launch. */
    private int ready = READY_MAX;
    private int launch;          // >0 while the launch pose is held
    private int lastTube;        // 0..7 tube of the missile just fired
    private boolean gunActive;   // autocannon streaming onto current target
    private int gunAnchor;       // game time when the gun opened fire
    private boolean gunFeed;     // live ammo feed available this acquire
    private int gunBelt = GUN_BELT;   // rounds left in autocannon belt
    private int gunRebelt;       // >0: ticks left until the belt is refilled
    private boolean holdFire;    // guard blocked last shot
    private int acquire;         // ticks to next target search
    private int reloadT;         // ticks into current reload
    private int salvoLeft;       // missiles left in the salvo
    private int gap;             // ticks to next in salvo
    private int pause;           // Post-salvo recock delay
    private int tube;            // launch counter, picks the next tube
    private boolean gunOnly;     // current target autocannon-only, missiles stand down
    private int gunCool;         // ticks until next autocannon round
    private int gunTube;         // alternating autocannon barrel
    private int gunShots;        // rounds fired, paces casing ejection
    /**
     * Rounds left until the next sync while firing.
     */
    private int gunSyncCool;
    /** Loaded autocannon magazine, drawn on when the belt runs out. */
    private ItemStack gunMag = ItemStack.EMPTY;
    /** Turret yaw/pitch in degrees, and last tick's for partial-tick interpolation. */
    private float yaw, prevYaw, pitch, prevPitch;
    /**
     * False until the first aim step, which snaps to the goal instead of slewing.
     */
    private boolean aimInit;
    /** The owning player, or null. */
    @Nullable private UUID owner;
    /** True only on the client-view save path: the wire copy omits owner. */
    private boolean clientView;
    /** True while an operator aims the turret by hand. */
    private boolean manual;
    private float manualYaw, manualPitch;
    /* the server's last aim broadcast, to detect operator-driven change. */
    private float syncedYaw, syncedPitch;
    /**
     * Starts far in the past but only at half of Long.MIN_VALUE, so the subtraction in syncRemote
     * cannot overflow and the first echo is never throttled.
     */
    private long syncedAt = Long.MIN_VALUE / 2;

    /** Live {@link RemoteDrive} while an operator drives this battery remotely, else null. */
    @Nullable private RemoteDrive remoteDrive;
    /** Whether remote control leaves the battery on automatic fire. */
    private boolean remoteAuto;

    /** Custom device name; null shows the kind's default label. */
    @Nullable private String deviceName;

    public MissileBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(VectorBots.MISSILE_BATTERY_BE, pos, state);
    }

    // ---- server loop ---------------------------------------------------------

    public static void serverTick(Level world, BlockPos pos, BlockState state, MissileBatteryBlockEntity be) {
        // Remote control is resolved first, then the aim is stepped, then reload, salvo and gun
        // gates run, so every fire test this tick sees the current aim and operator input.
        final int preT = be.targetId;
        /* resolve the remote operator first so this tick's targeting and fire gates follow it. */
        RemoteDrive rd = be.remoteDrive;
        // A drive that is stale, or whose pilot is dead or removed, is released before anything
        // reads it.
        if (rd != null && (rd.stale(world) || !rd.pilot.isAlive() || rd.pilot.isRemoved())) {
            be.remoteDetach();
            rd = null;
        }
        /* automatic mode: the battery runs itself and ignores the operator. */
        if (rd != null && be.remoteAuto) { rd.take(RemoteDrive.RELOAD); rd = null; }
        if (rd == null && be.manual) { be.manual = false; be.sync(); } /* operator gone: leave manual aim */
        /* operator input gates the gun and the missiles. */
        boolean fireOn = true, missileOn = true;
        if (rd != null) {
            // Manual aim is copied every tick, so the turret follows the operator's seat view.
            be.manualYaw = rd.yaw; be.manualPitch = rd.pitch; /* seat view IS turret's aim */
            if (!be.manual) { be.manual = true; be.sync(); } /* switch to manual aim */
            /* the operator designates the target. */
            LivingEntity pick = rd.designate(world, be, SentryTurretBlockEntity::isFoe);
            be.targetId = pick == null ? 0 : pick.getId();
            be.gunOnly = false;
            // Pinning the countdown here every tick keeps the automatic search from ever running
            // and overwriting the operator's designation.
            be.acquire = ACQUIRE_INTERVAL;
            // These gates apply only to a non-automatic operator. In automatic mode rd is already
            // null, so both stay true.
            fireOn = rd.live && rd.held(RemoteDrive.FIRE);
            missileOn = rd.live && rd.take(RemoteDrive.RELOAD);
        }
        // aimStep must run before onTarget below, or fire tests would compare against last tick's
        // pose.
        aimStep(world, pos, state, be); /* slew this tick before any fire/hold test */
        final int preReady = be.ready;
        // Captured before the reset below, so the final sync can tell whether the hold verdict
        // changed.
        final boolean preHold = be.holdFire;
        /* clear per tick hold-fire verdict, a guard sets it again below if it blocks a shot. */
        be.holdFire = false;
        GunDiag.stage(0, pos, "battery server tick is running");

        /* re-belt: once belt, magazine and feed are all empty, refill the belt after a dwell. */
        if (be.gunRebelt > 0) {
            if (--be.gunRebelt == 0) {
                be.gunBelt = GUN_BELT;
                world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.3f, 1.35f);
                be.sync();
            }
        } else if (be.gunDry()) {
            be.gunRebelt = GUN_REBELT_TICKS;
            GunDiag.stage(2, pos, "belt dry \u2014 re-belt started, ticks", GUN_REBELT_TICKS);
            be.sync();
        }

        /* acquisition: a missile cluster first, otherwise a single foe for the autocannon only. */
        if (--be.acquire <= 0) {
            be.acquire = ACQUIRE_INTERVAL;
            // The next tube is passed so the line of sight is checked from the mouth that will
            // actually fire.
            LivingEntity tgt = acquire(world, pos, be.nextTube());
            if (tgt != null) { be.targetId = tgt.getId(); be.gunOnly = false; }
            else {
                // Uses the barrel that fires next, matching the barrel gunFire will pick.
                LivingEntity single = acquireSingle(world, pos, be.gunTube & 1);
                be.targetId = single == null ? 0 : single.getId();
                be.gunOnly = single != null;
            }
            // This lamp value is refreshed only once per acquire interval, not every tick.
            be.gunFeed = feedSlot(world, pos) != null; /* snapshot for screen lamp */
        }

        /* reload one ready per interval, cap at magazine capacity. */
        if (be.ready < READY_MAX) {
            // One missile per RELOAD_TICKS: an empty rack of 8 takes 8 * 100 = 800 ticks to fill.
            if (++be.reloadT >= RELOAD_TICKS) { be.reloadT = 0; be.ready++;
                world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.35f, 0.7f); }
        } else be.reloadT = 0;
        if (be.pause > 0) be.pause--;
        /* launch-pose countdown to reset. */
        if (be.launch > 0) be.launch--;

        boolean fired = false;
        if (be.salvoLeft > 0) {
            /* continue the salvo only while the target stays valid for the next tube. */
            if (--be.gap <= 0) {
                LivingEntity tgt = valid(world, pos, be.targetId, be.nextTube());
                if (tgt != null && !blastSafe(world, tgt)) {
                    /* friendly in the blast: hold fire, keep the salvo armed, retarget soon. */
                    be.holdFire = true; be.gap = 1; be.retargetSoon();
                } else if (tgt != null && !onTarget(pos, be, tgt)) {
                    /* still slewing: hold the salvo until on target. */
                    be.holdFire = true; be.gap = 1;
                } else if (tgt != null && be.ready > 0) {
                    // Each launch costs one ready missile and one salvo slot. The next launch
                    // waits SALVO_GAP ticks.
                    be.fire(world, pos, tgt); be.ready--; be.salvoLeft--; be.gap = SALVO_GAP; be.launch = LAUNCH_TICKS; fired = true;
                    if (be.salvoLeft == 0) be.pause = SALVO_PAUSE;
                } else {
                    // Out of missiles or target lost: the salvo ends with a full pause. The target
                    // is cleared only if it became invalid.
                    be.salvoLeft = 0; be.pause = SALVO_PAUSE; be.targetId = tgt == null ? 0 : be.targetId;
                }
            }
        } else if (be.pause == 0 && be.ready > 0 && !be.gunOnly && missileOn) {
            /* start a salvo on a valid, blast-safe target; gun-only targets skip missiles. */
            LivingEntity start = valid(world, pos, be.targetId, be.nextTube());
            if (start != null) {
                // The salvo size is capped by missiles on hand; with 2 ready a salvo is 2. gap = 1
                // launches on the next tick.
                if (blastSafe(world, start)) { be.salvoLeft = Math.min(SALVO, be.ready); be.gap = 1; }
                else { be.holdFire = true; be.retargetSoon(); }
            }
        }
        /* autocannon gates: target, belt, operator input, range/bearing/LOS, friendly line, aim. */
        final boolean wasGunActive = be.gunActive;
        if (be.gunCool > 0) be.gunCool--;
        // With GUN_INTERVAL 1 the cooldown is spent on the next tick, so the gun fires every tick
        // while all gates pass.
        if (be.gunCool <= 0) {
            LivingEntity gt;
            if (be.targetId == 0) { gt = null; GunDiag.fail(1, pos, "no target"); }
            else if (be.gunRebelt > 0) { gt = null; GunDiag.fail(2, pos, "re-belting, ticks left", be.gunRebelt); }
            else if (!fireOn) gt = null;
            else {
                GunDiag.stage(1, pos, "target entity id", be.targetId);
                GunDiag.stage(2, pos, "belt rounds", be.gunBelt);
                gt = gunValid(world, pos, be.targetId, be.gunTube & 1);
                if (gt == null) GunDiag.fail(3, pos, "range/bearing/LOS");
                else GunDiag.stage(3, pos, "in range, line of sight");
            }
            /* friendly on the line means no shot. */
            if (gt != null && !lineSafe(world, pos, gt, be.gunTube & 1)) {
                GunDiag.fail(4, pos, "friendly on the line");
                be.holdFire = true; be.retargetSoon(); gt = null;
            } else if (gt != null) GunDiag.stage(4, pos, "line clear");
            /* fire only once the barrel is on target. */
            if (gt != null && !onTarget(pos, be, gt)) { GunDiag.fail(4, pos, "still slewing \u2014 barrel not on target"); gt = null; }
            if (gt == null) be.gunActive = false;
            else {
                if (!be.gunActive) { be.gunActive = true; be.gunAnchor = (int) world.getGameTime(); }
                be.gunFire(world, pos, gt);
                be.gunCool = GUN_INTERVAL;
                // While firing, a sync goes out once per GUN_SYNC_INTERVAL rounds instead of once
                // per round.
                if (--be.gunSyncCool <= 0) { be.gunSyncCool = GUN_SYNC_INTERVAL; be.sync(); }
            }
        }
        /* sync only when visible state changed; otherwise echo remote aim at a low rate. */
        if (be.targetId != preT || be.ready != preReady || fired || be.gunActive != wasGunActive || be.holdFire != preHold) be.sync();
        else if (rd != null) be.syncRemote(world); /* keep operator's own readout honest while dragging. */
    }

    /** Low-rate echo of operator drag, so the world readout tracks the remote aim. */
    private void syncRemote(Level w) {
        // Sends at most every 2 game ticks, and only when the operator moved the aim by half a
        // degree or more since the last broadcast.
        if (w.getGameTime() - syncedAt < 2) return;
        if (Math.abs(Mth.wrapDegrees(manualYaw - syncedYaw)) >= 0.5f || Math.abs(manualPitch - syncedPitch) >= 0.5f) sync();
    }

    /** The held target if still a live hostile in reach AND the barrel can bear. */
    private static LivingEntity valid(Level world, BlockPos pos, int id, int tubeK) {
        if (id == 0) return null;
        Entity e = world.getEntity(id);
        if (!(e instanceof LivingEntity le) || !SentryTurretBlockEntity.isFoe(le)) return null;
        Vec3 mz = muzzle(pos);
        Vec3 aim = le.getBoundingBox().getCenter();
        // Compared squared to skip the root; 128 * 128 = 16384.
        if (aim.distanceToSqr(mz) > RANGE * RANGE) return null;
        if (!canBear(mz, aim)) return null;       /* outside the pitch limits */
        /* line from the tube to the target blocked: no shot. */
        if (!clear(world, pos, tubePoint(pos, TUBE[tubeK], aim), aim)) return null;
        return le;
    }

    /** Bring the next target search forward after a held shot. */
    private void retargetSoon() {
        if (acquire > HOLD_RETARGET) acquire = HOLD_RETARGET;
    }

    /** No friendly inside the missile's blast around the target. */
    private static boolean blastSafe(Level world, LivingEntity tgt) {
        return SentryTurretBlockEntity.blastClear(world, tgt, 3.0);
    }

    /** No friendly on the line from the gun barrel to the target. */
    private static boolean lineSafe(Level world, BlockPos pos, LivingEntity tgt, int barrel) {
        Vec3 from = tubePoint(pos, GUN_TUBE[barrel], tgt.getBoundingBox().getCenter());
        return SentryTurretBlockEntity.lineClear(world, from, tgt, 0.6);
    }

    /** The held target if still a foe in gun range, within the pitch limits, with a clear line from the barrel. */
    private static LivingEntity gunValid(Level world, BlockPos pos, int id, int barrel) {
        if (id == 0) return null;
        Entity e = world.getEntity(id);
        if (!(e instanceof LivingEntity le) || !SentryTurretBlockEntity.isFoe(le)) return null;
        Vec3 mz = muzzle(pos);
        Vec3 aim = le.getBoundingBox().getCenter();
        if (aim.distanceToSqr(mz) > GUN_RANGE * GUN_RANGE) return null;
        if (!canBear(mz, aim)) return null;
        if (!clear(world, pos, tubePoint(pos, GUN_TUBE[barrel], aim), aim)) return null;
        return le;
    }

    /** Center of the densest reachable foe cluster, preferring one with no friendly in the blast. */
    private static LivingEntity acquire(Level world, BlockPos pos, int tubeK) {
        Vec3 mz = muzzle(pos);
        // The inflated box is a cube; the distance test below trims it to the sphere of RANGE.
        AABB box = new AABB(pos).inflate(RANGE);
        List<LivingEntity> foes = new ArrayList<>();
        for (Entity e : world.getEntities((Entity) null, box, Entity::isAlive)) {
            if (!(e instanceof LivingEntity le) || !SentryTurretBlockEntity.isFoe(le)) continue;
            if (le.getBoundingBox().getCenter().distanceToSqr(mz) <= RANGE * RANGE) foes.add(le);
        }
        // Fewer foes than MIN_CLUSTER cannot form a cluster, so the pair scan is skipped.
        if (foes.size() < MIN_CLUSTER) return null;
        /* nearest first, so the budgets drop the farthest foes. */
        foes.sort(Comparator.comparingDouble(foe -> foe.getBoundingBox().getCenter().distanceToSqr(mz)));
        // The cap bounds the pair scan to 64 * 63 / 2 = 2016 distance checks.
        if (foes.size() > FOE_BUDGET) foes = foes.subList(0, FOE_BUDGET);
        int n = foes.size();
        int[] near = new int[n];
        double r2 = CLUSTER_R * CLUSTER_R;
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
            // Each close pair counts once for both foes, so near[i] is foe i's neighbour count,
            // not counting itself.
            if (foes.get(i).position().distanceToSqr(foes.get(j).position()) <= r2) { near[i]++; near[j]++; }
        }
        /* densest centers first. */
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Sorted descending by neighbour count.
        java.util.Arrays.sort(order, (first, second) -> Integer.compare(near[second.intValue()], near[first.intValue()]));
        int checked = 0;
        LivingEntity held = null; /* first reachable center, used if none is blast-safe */
        for (int k = 0; k < n; k++) {
            int i = order[k];
            // The order is densest first, so once a center falls below MIN_CLUSTER every later one
            // does too; the post-increment caps the line-of-sight work at LOS_BUDGET candidates.
            if (near[i] + 1 < MIN_CLUSTER || checked++ >= LOS_BUDGET) break;
            LivingEntity le = foes.get(i);
            Vec3 aim = le.getBoundingBox().getCenter();
            if (!canBear(mz, aim) || !clear(world, pos, tubePoint(pos, TUBE[tubeK], aim), aim)) continue;
            if (blastSafe(world, le)) return le;
            if (held == null) held = le;
        }
        /* nothing blast-safe: keep the first reachable center; firing re-checks and holds. */
        return held;
    }

    /** Nearest single foe the autocannon can reach, preferring a friendly-free line.
     * Missiles stand down on these. */
    private static LivingEntity acquireSingle(Level world, BlockPos pos, int barrel) {
        Vec3 mz = muzzle(pos);
        AABB box = new AABB(pos).inflate(GUN_RANGE);
        List<LivingEntity> foes = new ArrayList<>();
        for (Entity e : world.getEntities((Entity) null, box, Entity::isAlive)) {
            if (!(e instanceof LivingEntity le) || !SentryTurretBlockEntity.isFoe(le)) continue;
            if (le.getBoundingBox().getCenter().distanceToSqr(mz) <= GUN_RANGE * GUN_RANGE) foes.add(le);
        }
        foes.sort(Comparator.comparingDouble(foe -> foe.getBoundingBox().getCenter().distanceToSqr(mz)));
        int checked = 0;
        LivingEntity held = null; /* nearest reachable even if its line is not friendly-safe */
        for (LivingEntity le : foes) {
            // Nearest first, so only the GUN_LOS_BUDGET closest foes get a line-of-sight check.
            if (checked++ >= GUN_LOS_BUDGET) break;
            Vec3 aim = le.getBoundingBox().getCenter();
            if (!canBear(mz, aim) || !clear(world, pos, tubePoint(pos, GUN_TUBE[barrel], aim), aim)) continue;
            if (lineSafe(world, pos, le, barrel)) return le;
            if (held == null) held = le;
        }
        return held;
    }

    // ---- ballistics ----------------------------------------------------------

    /** Whether the pitch from {@code muzzle} to {@code aim} lies within the turret's limits. */
    public static boolean canBear(Vec3 muzzle, Vec3 aim) {
        double dx = aim.x - muzzle.x, dy = aim.y - muzzle.y, dz = aim.z - muzzle.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        // Positive pitch points down: a target 10 blocks up at 10 out gives -45, within limits; 10
        // down at 5 out gives about +63.4, past PITCH_DEPRESS.
        float p = (float) -(Mth.atan2(dy, h) * DEG);
        return p <= PITCH_DEPRESS && p >= -PITCH_ELEVATE;
    }

    /** World point of the muzzle pivot, also the remote view point. */
    public static Vec3 muzzle(BlockPos pos) {
        // Block at (0, 64, 0) gives a pivot at (0.5, 66.875, 0.5).
        return new Vec3(pos.getX() + 0.5, pos.getY() + MUZZLE_Y, pos.getZ() + 0.5);
    }

    /**
     * World position of tube point {@code t} with the turret aimed at {@code aim}:
     * rotated about the elevation pivot by pitch, then by yaw.
     */
    static Vec3 tubePoint(BlockPos pos, float[] t, Vec3 aim) {
        Vec3 mz = muzzle(pos);
        double dx = aim.x - mz.x, dy = aim.y - mz.y, dz = aim.z - mz.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +z: a target straight along +z gives atan2 = 90, minus 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * DEG) - 90.0f;
        float pitch = (float) -(Mth.atan2(dy, h) * DEG);
        // Clamped like aimStep, so the point matches the pose the barrel can actually reach.
        pitch = Mth.clamp(pitch, -PITCH_ELEVATE, PITCH_DEPRESS);
        /* t local to the pivot (rides the pitch), rotated out by pitch then yaw. */
        double lx = t[0], ly = t[1] - TUBE_PIVOT_Y, lz = t[2];
        double pr = Math.toRadians(pitch);
        double cp = Math.cos(pr), sp = Math.sin(pr);
        // Rotation about the across axis by pitch, in pivot-relative pixels.
        double ly1 = ly * cp - lz * sp, lz1 = ly * sp + lz * cp;
        double yr = Math.toRadians(-yaw);
        double cy = Math.cos(yr), sy = Math.sin(yr);
        // Rotation about the vertical axis by yaw.
        double lx2 = lx * cy + lz1 * sy, lz2 = -lx * sy + lz1 * cy;
        // Pixels to blocks at 16 per block; y adds the pivot height back.
        return new Vec3(pos.getX() + 0.5 + lx2 / 16.0,
                        pos.getY() + (TUBE_PIVOT_Y + ly1) / 16.0,
                        pos.getZ() + 0.5 + lz2 / 16.0);
    }

    /** Next launch tube: alternates pods, then steps through the slots. */
    private int nextTube() { return (tube & 1) * 4 + ((tube >> 1) & 3); }

    /** Whether the line from {@code from} to {@code to} is clear; blocks in the battery's own
     * 3x3 base layer are passed through, up to six hops. */
    private static boolean clear(Level world, BlockPos self, Vec3 from, Vec3 to) {
        Vec3 p = from;
        for (int hop = 0; hop < 6; hop++) {
            net.minecraft.world.phys.BlockHitResult hit = world.clip(new net.minecraft.world.level.ClipContext(
                p, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return true;
            BlockPos h = hit.getBlockPos();
            boolean mine = h.getY() == self.getY()
                && Math.abs(h.getX() - self.getX()) <= 1 && Math.abs(h.getZ() - self.getZ()) <= 1;
            if (!mine) return false;
            Vec3 d = to.subtract(p).normalize();
            Vec3 next = hit.getLocation().add(d.scale(0.02));
            // If nudging past the hit brings the ray no closer to the target, the target lies
            // inside the battery's own base, so it counts as reachable; this check also prevents
            // an endless hop loop.
            if (next.distanceToSqr(to) >= p.distanceToSqr(to)) return true;
            p = next;
        }
        // Six base blocks in a row without reaching the target counts as blocked.
        return false;
    }

    /**
     * Launches one missile from the next tube along the current barrel pose and advances the tube
     * counter.
     */
    private void fire(Level world, BlockPos pos, LivingEntity tgt) {
        Vec3 aim = tgt.getBoundingBox().getCenter();
        /* next tube, alternating pods. */
        int pod = tube & 1, slot = (tube >> 1) & 3;
        int k = pod * 4 + slot;
        tube++;
        lastTube = k;
        /* missile leaves the tube mouth along the current aim. */
        Vec3 from = Ballistics.rigPoint(pos, TUBE_PIVOT_Y, yaw, pitch,
            TUBE[k][0], TUBE[k][1], TUBE[k][2]);
        Vec3 ax = Ballistics.axis(yaw, pitch);
        MissileEntity m = new MissileEntity(world, from.x, from.y, from.z);
        m.shoot(ax.x, ax.y, ax.z, 1.2f, 0f);
        m.setBaseDamage(30);
        m.aimAt(tgt);
        world.addFreshEntity(m);
        // The last argument alternates with the tube counter, so consecutive launches alternate
        // pods.
        Ballistics.muzzleShot(world, from, ax, 5, false, pos.hashCode(), 2 + (tube & 1));
        world.playSound(null, pos, VectorBots.MISSILE_LAUNCH, SoundSource.BLOCKS, 3.4f, 0.55f);
    }

    /** Fires one autocannon round from the next barrel, drawing it from the belt.
     * GunDiag stages 5 to 8 trace each shot. */
    private void gunFire(Level world, BlockPos pos, LivingEntity tgt) {
        Vec3 aim = tgt.getBoundingBox().getCenter();
        /* alternate barrels. */
        int b = gunTube++ & 1;
        Vec3 from = Ballistics.rigPoint(pos, TUBE_PIVOT_Y, yaw, pitch,
            GUN_TUBE[b][0], GUN_TUBE[b][1], GUN_TUBE[b][2]);
        double dx = aim.x - from.x, dy = aim.y - from.y, dz = aim.z - from.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-6) { GunDiag.fail(5, pos, "zero aim vector"); return; }
        GunDiag.stage(5, pos, "range to target (m)", (long) len);
        // Ammo is drawn only after the aim vector is checked, so a degenerate shot costs nothing.
        // Clearing gunActive stops the client fire loop at once.
        if (!drawRound(world, pos)) { GunDiag.fail(6, pos, "belt empty and no arrows; re-belt ticks", GUN_REBELT_TICKS); gunActive = false; return; }
        GunDiag.stage(6, pos, "belt rounds left", gunBelt);
        AutocannonRoundEntity round = new AutocannonRoundEntity(world, from.x, from.y, from.z);
        round.shoot(dx / len, dy / len, dz / len, 12f, 0f);
        round.setBaseDamage(GUN_DAMAGE);
        boolean spawned = world.addFreshEntity(round);
        /* muzzle effect on every other round. */
        if ((gunTube & 1) == 0) Ballistics.muzzleShot(world, from, new Vec3(dx / len, dy / len, dz / len), 3, false, pos.hashCode(), b);
        if (!spawned) GunDiag.fail(7, pos, "world refused the round; entity id", round.getId());
        else if (world.getEntity(round.getId()) == null) GunDiag.fail(8, pos, "accepted but absent; entity id", round.getId());
        else { GunDiag.stage(7, pos, "accepted, entity id", round.getId()); GunDiag.stage(8, pos, "round exists in world \u2014 THE GUN FIRES"); }
        /* a casing every sixth round. */
        if (gunShots++ % 6 == 0) ejectCasing(world, pos, b, aim);
    }

    private void ejectCasing(Level world, BlockPos pos, int barrel, Vec3 aim) {
        /* Intentionally empty. */
    }

    // ---- belt ----------------------------------------------------------------

    /** Takes one round: from the belt, else refills the belt from the magazine, else from a
     * container above or below. */
    private boolean drawRound(Level world, BlockPos pos) {
        if (gunBelt > 0) { gunBelt--; return true; }
        // A magazine that no longer holds rounds is skipped.
        if (SentryTurretBlockEntity.isRound(gunMag) && !gunMag.isEmpty()) {
            gunMag.shrink(1);
            if (gunMag.isEmpty()) gunMag = ItemStack.EMPTY;
            // One magazine item buys a whole belt: the belt is set to GUN_BELT minus the round
            // being fired now, for example 200 - 1 = 199.
            gunBelt = GUN_BELT - 1;
            return true;
        }
        Feed f = feedSlot(world, pos);
        // Same rate as the magazine: one item taken from the container refills the belt to
        // GUN_BELT - 1.
        if (f != null) { f.inv.removeItem(f.slot, 1); f.inv.setChanged(); gunBelt = GUN_BELT - 1; return true; }
        return false;
    }

    /** A round's slot in a container next to the battery. */
    private static final class Feed { private final Container inv; private final int slot;
        private Feed(Container inv, int slot) { this.inv = inv; this.slot = slot; } }
    /**
     * Returns the first slot holding rounds in a container above, then below; null when neither
     * has any.
     */
    private static Feed feedSlot(Level world, BlockPos pos) {
        for (Direction d : new Direction[]{Direction.UP, Direction.DOWN}) {
            Container inv = SentryTurretBlockEntity.inventoryAt(world, pos.relative(d));
            if (inv == null) continue;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (SentryTurretBlockEntity.isRound(inv.getItem(i))) return new Feed(inv, i);
            }
        }
        return null;
    }

    /**
     * Without a level, only belt and magazine are counted.
     */
    private boolean gunDry() { return gunBelt <= 0 && gunMagazineCount() <= 0 && (level == null || feedSlot(level, worldPosition) == null); }

    /* ---- loaded magazine ---- */

    public int gunMagazineCount() { return SentryTurretBlockEntity.isRound(gunMag) ? gunMag.getCount() : 0; }

    /** Loads rounds from {@code held} into the magazine; a different kind is refused.
     * Returns how many were taken. */
    public int loadGun(ItemStack held) {
        if (!SentryTurretBlockEntity.isRound(held)) return 0;
        // A different kind of round is refused, so the magazine holds one kind only.
        if (SentryTurretBlockEntity.isRound(gunMag) && !ItemStack.isSameItemSameComponents(gunMag, held)) return 0;
        // Takes only what fits: 500 loaded with 64 held takes 12.
        int n = Math.min(GUN_MAG_CAP - gunMagazineCount(), held.getCount());
        if (n <= 0) return 0;
        if (SentryTurretBlockEntity.isRound(gunMag)) gunMag.grow(n);
        else gunMag = held.copyWithCount(n);
        // Takes the rounds out of the caller's stack.
        held.shrink(n);
        sync();
        return n;
    }

    /** Empties the magazine and returns its contents. */
    public ItemStack unloadGun() {
        // Hands over the stored stack itself; the battery keeps no reference after this.
        ItemStack out = gunMag;
        gunMag = ItemStack.EMPTY;
        sync();
        return out;
    }

    // ---- live aim + client animation -----------------------------------------

    /** Turns the turret one step toward the target, the manual aim, or the rest pose.
       Shared by server and client. */
    static void aimStep(Level world, BlockPos pos, BlockState state, MissileBatteryBlockEntity be) {
        be.prevYaw = be.yaw;
        be.prevPitch = be.pitch;
        Entity t = be.targetId == 0 ? null : world.getEntity(be.targetId);
        float goalYaw, goalPitch;
        // A dead or missing target falls through to manual aim or the rest pose.
        if (t != null && t.isAlive()) {
            Vec3 mz = muzzle(pos);
            Vec3 aim = t.getBoundingBox().getCenter();
            double dx = aim.x - mz.x, dy = aim.y - mz.y, dz = aim.z - mz.z;
            goalYaw   = (float) (Mth.atan2(dz, dx) * DEG) - 90.0f;
            goalPitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * DEG);
        } else if (be.manual) {
            /* operator holds aim: turret stays where they pointed, no snap home. */
            goalYaw = be.manualYaw;
            goalPitch = be.manualPitch;
        } else {
            /* no target: face the block's direction with the barrels raised slightly. */
            goalYaw   = state.getValue(MissileBatteryBlock.FACING).toYRot();
            // Negative pitch points up, so the rest pose raises the barrels 18 degrees.
            goalPitch = -18.0f;
        }
        goalPitch = Mth.clamp(goalPitch, -PITCH_ELEVATE, PITCH_DEPRESS);
        // The first step snaps to the goal, so a freshly loaded turret does not slew in from zero.
        if (!be.aimInit) { be.aimInit = true; be.yaw = goalYaw; be.prevYaw = goalYaw; be.pitch = goalPitch; be.prevPitch = goalPitch; }
        else {
            be.yaw   = approach(be.yaw, goalYaw, TURN_YAW);
            be.pitch = approach(be.pitch, goalPitch, TURN_PITCH);
        }
    }

    /** Client tick: slews the turret and runs the fire-loop hook while the gun fires. */
    public static void clientTick(Level world, BlockPos pos, BlockState state, MissileBatteryBlockEntity be) {
        aimStep(world, pos, state, be);
        if (be.gunActive) {
            // The volatile hook is read once into a local, so a concurrent reset to null cannot
            // hit between the check and the call.
            BiConsumer<Level, BlockPos> hook = gunLoopHook;
            if (hook != null) hook.accept(world, pos);
        }
    }

    /** Whether the barrel is within {@link #AIM_TOL} of the target in yaw and pitch. */
    private static boolean onTarget(BlockPos pos, MissileBatteryBlockEntity be, LivingEntity tgt) {
        Vec3 mz = muzzle(pos);
        Vec3 aim = tgt.getBoundingBox().getCenter();
        double dx = aim.x - mz.x, dy = aim.y - mz.y, dz = aim.z - mz.z;
        float gy = (float) (Mth.atan2(dz, dx) * DEG) - 90.0f;
        float gp = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * DEG);
        gp = Mth.clamp(gp, -PITCH_ELEVATE, PITCH_DEPRESS);
        // wrapDegrees measures across the +/-180 seam, so 179 against -179 counts as 2 degrees
        // off.
        return Math.abs(Mth.wrapDegrees(gy - be.yaw)) <= AIM_TOL
            && Math.abs(Mth.wrapDegrees(gp - be.pitch)) <= AIM_TOL;
    }

    /**
     * Steps at most max degrees the short way round: from 170 toward -170 the gap is +20, clamped
     * to +3, giving 173.
     */
    private static float approach(float cur, float goal, float max) {
        float d = Mth.wrapDegrees(goal - cur);
        d = Mth.clamp(d, -max, max);
        return Mth.wrapDegrees(cur + d);
    }

    /** World position of tube {@code k}'s mouth at the given aim. */
    public static Vec3 tubeMouth(BlockPos pos, float yaw, float pitch, int k) {
        // floorMod maps any index, including negatives, onto a tube: -1 gives 7.
        float[] t = TUBE[Math.floorMod(k, TUBE.length)];
        return Ballistics.rigPoint(pos, TUBE_PIVOT_Y, yaw, pitch, t[0], t[1], t[2]);
    }

    /**
     * Interpolates along the short arc so the render never spins the long way across the seam.
     */
    public float renderYaw(float tickDelta) { return prevYaw + Mth.wrapDegrees(yaw - prevYaw) * tickDelta; }
    public float renderPitch(float tickDelta) { return prevPitch + Mth.wrapDegrees(pitch - prevPitch) * tickDelta; }

    /** Current target entity id, or 0. */
    public int targetEntityId() { return targetId; }
    /** Missiles ready to launch. */
    public int readyRounds() { return ready; }
    /** True while the launch pose is held. */
    public boolean launching() { return launch > 0; }
    /** Ticks left in the launch pose. */
    public int launchLeft() { return launch; }
    /** Tube index of the missile just fired. */
    public int lastTubeIndex() { return lastTube; }
    /** True while the autocannon is firing. */
    public boolean gunFiring() { return gunActive; }

    /** Game time when the autocannon opened fire. */
    public int gunAnchorTick() { return gunAnchor; }
    /** Rounds in the loaded magazine. */
    public int gunRounds() { return gunMagazineCount(); }
    public boolean gunFeeding() { return gunFeed; }

    /** Rounds left in current belt (status screen). */
    public int gunBeltRounds() { return gunBelt; }
    /** True during the re-belt dwell. */
    public boolean gunRebelting() { return gunRebelt > 0; }

    /** Whether a guard held the last shot. */
    public boolean holdingFire() { return holdFire; }

    // ---- persistence ---------------------------------------------------------

    private void sync() {
        // Marks the block dirty on both sides; only the server records the sent aim and pushes the
        // update to clients.
        setChanged();
        if (level != null && !level.isClientSide()) {
            syncedYaw = manualYaw; syncedPitch = manualPitch; syncedAt = level.getGameTime();
            // Flag 2 sends the block update to clients without a neighbour update.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
    @Override protected void saveAdditional(ValueOutput output) {
        NbtOut nbt = new NbtOut(output);
        HolderLookup.Provider lookup = getLevel() != null ? getLevel().registryAccess() : null;
        super.saveAdditional(nbt.raw());
        nbt.putInt("Target", targetId); nbt.putInt("Ready", ready); nbt.putInt("Reload", reloadT);
        nbt.putInt("Launch", launch); nbt.putInt("Tube", lastTube);
        nbt.putBoolean("GunOnly", gunOnly); nbt.putBoolean("GunActive", gunActive); nbt.putInt("GunAnchor", gunAnchor);
        nbt.putBoolean("GunFeed", gunFeed); nbt.putInt("GunBelt", gunBelt); nbt.putInt("GunRebelt", gunRebelt);
        nbt.putBoolean("Hold", holdFire);
        if (owner != null && !clientView) nbt.putUUID("Owner", owner); /* the client copy never carries the owner */
        nbt.putBoolean("Manual", manual);
        nbt.putBoolean("RemoteAuto", remoteAuto);
        if (deviceName != null) nbt.putString("DeviceName", deviceName);
        nbt.putFloat("ManualYaw", manualYaw); nbt.putFloat("ManualPitch", manualPitch);
        // The count is stored apart from a single-count stack so the magazine keeps amounts up to
        // GUN_MAG_CAP; load clamps it back to 1..GUN_MAG_CAP.
        if (!gunMag.isEmpty()) { nbt.putStack("GunMag", gunMag.copyWithCount(1)); nbt.putInt("GunMagCount", gunMag.getCount()); }
    }
    @Override protected void loadAdditional(ValueInput input) {
        NbtIn nbt = new NbtIn(input);
        input.lookup();
        super.loadAdditional(nbt.raw());
        // Absent keys leave these fields as they are.
        if (nbt.contains("Target")) targetId = nbt.getIntOr("Target", 0);
        // Clamped into 0..READY_MAX, so saved data cannot overfill the rack.
        if (nbt.contains("Ready")) ready = Mth.clamp(nbt.getIntOr("Ready", 0), 0, READY_MAX);
        if (nbt.contains("Reload")) reloadT = nbt.getIntOr("Reload", 0);
        if (nbt.contains("Launch")) launch = nbt.getIntOr("Launch", 0);
        if (nbt.contains("Tube")) lastTube = Mth.clamp(nbt.getIntOr("Tube", 0), 0, 7);
        if (nbt.contains("GunOnly")) gunOnly = nbt.getBooleanOr("GunOnly", false);
        if (nbt.contains("GunActive")) gunActive = nbt.getBooleanOr("GunActive", false);
        if (nbt.contains("GunAnchor")) gunAnchor = nbt.getIntOr("GunAnchor", 0);
        if (nbt.contains("GunFeed")) gunFeed = nbt.getBooleanOr("GunFeed", false);
        if (nbt.contains("GunBelt")) gunBelt = Mth.clamp(nbt.getIntOr("GunBelt", 0), 0, GUN_BELT);
        if (nbt.contains("GunRebelt")) gunRebelt = Mth.clamp(nbt.getIntOr("GunRebelt", 0), 0, GUN_REBELT_TICKS);
        // These keys fall back to defaults when absent.
        holdFire = nbt.getBooleanOr("Hold", false);
        owner = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        manual = nbt.getBooleanOr("Manual", false);
        remoteAuto = nbt.getBooleanOr("RemoteAuto", false);
        deviceName = nbt.contains("DeviceName") ? nbt.getStringOr("DeviceName", "") : null;
        manualYaw = nbt.getFloatOr("ManualYaw", 0f); manualPitch = nbt.getFloatOr("ManualPitch", 0f);
        gunMag = nbt.contains("GunMag") ? nbt.getStack("GunMag") : ItemStack.EMPTY;
        if (!gunMag.isEmpty() && nbt.contains("GunMagCount")) gunMag.setCount(Math.max(1, Math.min(GUN_MAG_CAP, nbt.getIntOr("GunMagCount", 0))));
    }
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        clientView = true;
        // The flag is set only around this save, so only the client copy drops Owner; finally
        // resets it even if the save throws.
        try { return saveWithoutMetadata(lookup); } finally { clientView = false; }
    }

    /** Sets the owning player. */
    public void setOwner(UUID id) { this.owner = id; setChanged(); }

    // ---- RemoteUnit ----------------------------------------------------------

    @Override public RemoteKind remoteKind() { return RemoteKind.MISSILE_BATTERY; }
    @Override public boolean remoteHasFireModes() { return true; }
    @Override public boolean remoteAutoFire() { return remoteAuto; }
    @Override public void remoteSetAutoFire(boolean auto) {
       // No change, no reset: a repeated call keeps the current target.
       if (remoteAuto == auto) return;
       remoteAuto = auto;
       targetId = 0;
       // Switching to auto searches on the next tick; switching to manual waits a full interval.
       acquire = auto ? 1 : ACQUIRE_INTERVAL;
       if (level != null && !level.isClientSide()) sync();
    }
    @Override @Nullable public UUID remoteOwner() { return owner; }
    @Override public Component remoteName() { return Component.literal(deviceName != null ? deviceName : remoteKind().label); }
    @Override public void remoteRename(@Nullable String name) { deviceName = name; sync(); }
    @Override public boolean remoteAvailable() { return !isRemoved() && remoteDrive == null; }
    /** View from the muzzle pivot. */
    @Override public Vec3 remoteEye(float td) { return muzzle(worldPosition); }
    @Override public float remoteYaw(float td) { return renderYaw(td); }
    @Override public float remotePitch(float td) { return renderPitch(td); }
    @Override public float remoteHealth() { return Float.NaN; }
    @Override public double remoteRange() { return RANGE; }
    @Override public void remoteAttach(RemoteDrive d) {
       // Only one drive at a time, and none on a removed battery.
       if (remoteDrive != null || isRemoved()) return;
       // The drive starts from the live aim, so the view does not jump on attach.
       remoteDrive = d; d.yaw = yaw; d.pitch = pitch; /* operator starts from the live aim */
       /* drop automatic targeting and any running salvo. */
       targetId = 0; salvoLeft = 0; gunOnly = false; acquire = ACQUIRE_INTERVAL;
    }
    @Override public void remoteDetach() {
       remoteDrive = null; manual = false;            /* back to automatic targeting */
       // acquire = 1 makes automatic search run on the next server tick.
       targetId = 0; salvoLeft = 0; gunActive = false; acquire = 1;
       if (level != null && !level.isClientSide()) sync();
    }
    @Override @Nullable public RemoteDrive remoteDrive() { return remoteDrive; }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

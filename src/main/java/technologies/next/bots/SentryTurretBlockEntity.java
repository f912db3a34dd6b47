package technologies.next.bots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * The Sentry Turret block entity: an autonomous plasma emplacement. On a short acquire timer it
 * scans its range for the nearest foe with a line clear of friendlies, slews toward it and, once on
 * target, fires {@link PlasmaBoltEntity} bolts from alternating twin tubes. Sustained fire builds
 * heat until the turret has to vent. A remote pilot can take over the aim and the trigger.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class SentryTurretBlockEntity extends BlockEntity implements RemoteUnit {

    /** Engagement radius in blocks; the acquire scan searches no farther. */
    public static final double RANGE = 16.0;
    /** Muzzle height above the block floor; also the lowest height a bolt spawns at. */
    public static final double MUZZLE_Y = 0.78;
    /** Barrel exit, out along the aim ray from the muzzle. */
    public static final double MUZZLE_OUT = 1.01875;
    /** Half-separation of the twin tubes' exits, measured perpendicular to the aim ray. */
    private static final double TUBE_SPAN = 0.08125;
    /** Magazine capacity in rounds. */
    public static final int MAG_CAP = 256;
    /** Ticks between shots. */
    private static final int FIRE_INTERVAL = 3;
    /** Spin-up ticks before the first shot. */
    private static final int SPINUP_TICKS = 6;
    /** Heat added per shot. */
    private static final int HEAT_PER_SHOT = 10;
    /** Heat bled per server tick. */
    private static final int HEAT_COOL = 1;
    /** Heat bled per server tick while venting. */
    private static final int HEAT_VENT = 3;
    /** Overheat cutoff, and the heat venting must fall to before firing resumes. */
    private static final int HEAT_MAX = 160;
    private static final int HEAT_RESUME = 40;
    /** Max yaw/pitch (degrees) off-line before a shot is withheld, so it tracks before firing. */
    private static final float AIM_TOL = 2.5F;
    /** Gimbal pivot height in the rig frame; the muzzles orbit this point. */
    public static final double RIG_GUN_AXIS_Y = 12.0;
    /** Each tube's bore length from the pivot to the muzzle. */
    public static final double RIG_BORE_Z = 16.3;
    /** Half-separation of the twin muzzles perpendicular to the aim. */
    public static final double RIG_BORE_X = 1.3;
    /** Clearance margin (blocks) around friendly bodies for the line-of-fire checks. */
    public static final double FRIEND_PAD = 0.6;
    /** Guard radius around named foes in the blast check. */
    public static final double NAMED_GUARD_R = 0.75;

    // Ticks between acquire scans while no pilot drives.
    private static final int ACQUIRE_INTERVAL = 10;
    /** Acquire wake (ticks) while fire is held for a friendly in the line. */
    private static final int HOLD_RETARGET = 2;
    /** Max line-of-sight probes per acquire scan. */
    private static final int LOS_BUDGET = 8;
    /** Per-tick turret slew (degrees). */
    private static final float TURN_YAW = 9.0F;
    // Pitch slew per tick, slower than yaw.
    private static final float TURN_PITCH = 7.0F;
    /** Base damage the plasma bolt carries. */
    private static final double PULSE_DAMAGE = 2.5;

    /** Ticks of muzzle flash after a shot. */
    public static final int PULSE_TICKS = 2;

    /** Radians to degrees. */
    private static final float DEG = 57.29578F;

    /** Targeted entity id (0 = none). */
    private int targetId;
    /** Rounds in reach, cached at the acquire scan. */
    private int ammo;
    /** Flash ticks left after a shot. */
    private int pulse;
    /** Which tube fired the last pulse (0 = left, 1 = right) — drives the muzzle flash side. */
    private int lastTube;
    /** Fire held this tick because a friendly is in the line of fire. */
    private boolean hold;
    /** The loaded round stack. */
    private ItemStack magazine = ItemStack.EMPTY;
    /** The placer; not sent to clients. */
    @Nullable private java.util.UUID owner;
    /** Set while serialising the client update tag, so the owner is left out. */
    private boolean clientView;
    /** Set while a remote pilot owns the aim; the barrels slew to {@code manualYaw/Pitch}. */
    private boolean manual;
    private float manualYaw;
    private float manualPitch;
    /** Operator aim at the last sync; remote aim re-syncs only once it has moved half a degree. */
    private float syncedYaw;
    private float syncedPitch;
    /** Quantized heat last synced to clients (`heat >> 3`), or -1 = never. */
    private int syncedHeat = -1;
    private boolean syncedVenting;
    /** Game time of the last sync; remote-driven syncs are rate-limited against it. */
    private long syncedAt = Long.MIN_VALUE / 2;
    /** Server-only remote drive, or {@code null} when no pilot is attached. */
    @Nullable private RemoteDrive remoteDrive;
    /** Player remote mode: auto-fire (the autonomous loop runs) vs the pilot's trigger. */
    private boolean remoteAuto;
    /** The mob designated under the remote pilot's aim (0 = none). */
    private int lockId;
    /** Ticks until the next shot may leave the tube. */
    private int cooldown;
    /** Ticks until the next acquire scan (reset to {@value #ACQUIRE_INTERVAL}). */
    private int acquire;
    /** Rounds fired — alternates the firing tube. */
    private int tube;
    /** Spin-up counter; the first shot waits {@value #SPINUP_TICKS} ticks. */
    private int spin;
    /** Accumulated barrel heat. One shot adds {@value #HEAT_PER_SHOT}; it bleeds
     *  {@value #HEAT_COOL}/tick ({@value #HEAT_VENT} while venting). Server-authoritative, synced
     *  quantized to /8. */
    private int heat;
    /** True between an overheat cutoff (`heat >= HEAT_MAX`) and cooling to `HEAT_RESUME`: no shots. */
    private boolean venting;
    /** Current aim: slews toward the target, the pilot's aim, or an idle sweep about the block facing. */
    private float yaw;
    private float prevYaw;
    private float pitch;
    private float prevPitch;
    /** Set on the first aim tick so the slew settles instead of animating from the 0/0 field default. */
    private boolean aimInit;

    /** Guard tier: not guarded. */
    public static final int GUARD_NONE = 0;
    /** Guard tier: guarded at its body only (named foes). */
    public static final int GUARD_BODY = 1;
    /** Guard tier: guarded with the full pad (friends). */
    public static final int GUARD_FULL = 2;

    /** Perpendicular miss distance (blocks) that still counts as on target. */
    private static final double AIM_MISS = 0.3;

    /** Pilot-set device name; {@code null} uses the kind's label. */
    @Nullable private String deviceName;

    public SentryTurretBlockEntity(BlockPos pos, BlockState state) {
        super(VectorBots.SENTRY_TURRET_BE, pos, state);
    }

    /** Server tick: fold in a remote pilot's aim and trigger, then aim, acquire and engage. */
    public static void serverTick(Level world, BlockPos pos, BlockState state, SentryTurretBlockEntity be) {
        // Snapshot of the synced fields; any change by the end of the tick forces a full sync.
        int wasTarget = be.targetId;
        int wasAmmo = be.ammo;
        boolean wasHold = be.hold;
        // Hold is recomputed every tick and stays set only if a line-of-fire check fails below.
        be.hold = false;
        // Decremented before any shot this tick, so a fresh pulse is still at PULSE_TICKS at the
        // end-of-tick fired check.
        if (be.pulse > 0) be.pulse--;

        // A remote pilot steers and triggers the barrels; the autonomous loop stands down below.
        RemoteDrive rd = be.remoteDrive;
        boolean driving = rd != null && !rd.stale(world) && rd.pilot.isAlive() && !rd.pilot.isRemoved();
        // A stale or dead pilot detaches here. remoteDetach sets acquire to 1, so the decrement
        // below scans on this same tick.
        if (!driving && rd != null) { be.remoteDetach(); driving = false; rd = null; }
        int wasLock = be.lockId;
        // In auto mode the drive stays attached, but the tick runs as if undriven: no designation,
        // no manual aim, and the autonomous loop fires.
        if (driving && be.remoteAuto) { driving = false; rd = null; }  // auto pilot: autonomous loop below
        if (!driving) be.lockId = 0;
        // Synced once on the transition, so clients stop slewing to the pilot's aim.
        if (!driving && be.manual) { be.manual = false; be.sync(); }

        // Remote trigger: the pilot's fire button gates the shot.
        boolean trigger = true;
        if (driving) {
            be.manualYaw = rd.yaw;
            be.manualPitch = rd.pitch;
            if (!be.manual) { be.manual = true; be.sync(); }
            // The foe designated under the pilot's aim becomes the lock.
            LivingEntity pick = rd.designate(world, be, SentryTurretBlockEntity::isFoe);
            be.lockId = pick == null ? 0 : pick.getId();
            // Clear the autonomous target while the pilot drives.
            be.targetId = 0;
            // The acquire timer is held full while driven, so driving never triggers a scan.
            be.acquire = ACQUIRE_INTERVAL;
            // Only the manual path reads the pilot's trigger; undriven ticks keep it true.
            trigger = rd.live && rd.held(RemoteDrive.FIRE);
        }

        // Aiming runs before the scan, so a newly acquired target is first tracked on the next
        // tick. The shot check below uses the yaw and pitch stepped this tick.
        aimStep(world, pos, state, be);
        // Cooling comes before any shot this tick and never goes below 0. From cold, with a shot
        // every 3 ticks, heat after the nth shot is 7n + 3, so the 23rd shot (164) reaches
        // HEAT_MAX.
        be.heat = Math.max(0, be.heat - (be.venting ? HEAT_VENT : HEAT_COOL));
        // Venting bleeds 3 per tick, so from 160 it takes 40 ticks to reach HEAT_RESUME.
        if (be.venting && be.heat <= HEAT_RESUME) be.venting = false;   // cooled — resume firing
        // Re-acquire on a timer; the scan also refreshes the ammo count.
        if (!driving && --be.acquire <= 0) {
            be.acquire = ACQUIRE_INTERVAL;
            LivingEntity tgt = acquire(world, pos);
            be.targetId = tgt == null ? 0 : tgt.getId();
            // ammo is refreshed only here and in load and unload, not per shot.
            be.ammo = countAmmo(world, pos, be);
        }

        // Decremented before the check, so FIRE_INTERVAL 3 gives one shot every third tick: set to
        // 3, then 2, 1, 0, and fire.
        if (be.cooldown > 0) be.cooldown--;
        if (driving) {
            manualFire(world, pos, be, trigger);
        } else if (be.targetId != 0 && be.cooldown <= 0 && trigger) {
            Entity e = world.getEntity(be.targetId);
            Vec3 muzzle = muzzle(pos);
            // An even round count fires the left tube (-1) and an odd one the right; tube++ after
            // each shot alternates them.
            int side = ((be.tube & 1) == 0) ? -1 : 1;
            Vec3 from = barrelTip(pos, be.yaw, be.pitch, side);
            // The target is re-validated on every shot tick. Losing foe status, range or block
            // sight drops it in the else branch.
            if (e instanceof LivingEntity le && isFoe(le) && inRange(muzzle, le)
                    && lineOfSight(world, pos, from, aimPoint(le))) {
                // A friendly in the line holds fire without dropping the target, so the barrels
                // keep tracking it.
                if (!lineClear(world, from, le, FRIEND_PAD)) {
                    be.hold = true;
                    // Pull the next scan in to at most 2 ticks, so a clear foe can replace the
                    // blocked one.
                    if (be.acquire > HOLD_RETARGET) be.acquire = HOLD_RETARGET;  // re-scan soon
                } else if (!onTarget(be, from, aimPoint(le))) {
                    // Still slewing onto the mark: withhold the shot.
                    be.spin = 0;
                } else if (be.spin < SPINUP_TICKS) {
                    // Spin counts only while on target. Any slew off the mark resets it, so each
                    // re-lock waits the full 6 ticks.
                    be.spin++;   // barrels spinning up toward first slug — no shot yet
                } else if (!be.venting && drawRound(world, pos, be)) {
                    fire(world, pos, from, be.yaw, be.pitch, le);
                    be.tube++;
                    be.lastTube = (side < 0) ? 0 : 1;
                    be.pulse = PULSE_TICKS;
                    be.cooldown = FIRE_INTERVAL;
                    be.heat += HEAT_PER_SHOT;
                    // Overheated: cut fire and spin until it vents.
                    if (be.heat >= HEAT_MAX) {
                        // Overheat also zeroes spin, so after venting the barrels spin up again
                        // before the next shot.
                        be.venting = true;
                        be.spin = 0;
                        world.playSound(null, pos, net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                                net.minecraft.sounds.SoundSource.BLOCKS, 0.35F, 1.6F);
                    }
                }
            } else {
                // The dropped target is not replaced until the acquire timer runs out.
                be.targetId = 0;       // target gone, out of range or out of sight
                be.spin = 0;
            }
        } else if (be.targetId == 0 || !trigger) {
            be.spin = 0;               // no target or trigger released: spin down
        }

        // Only a shot sets pulse to PULSE_TICKS, and the decrement at the top of the tick runs
        // before any shot, so equality here means a bolt left this tick. The sync then carries the
        // flash and the tube side.
        boolean fired = be.pulse == PULSE_TICKS;
        if (be.targetId != wasTarget || be.lockId != wasLock || be.ammo != wasAmmo || fired || be.hold != wasHold) {
            be.sync();
        } else if (driving) {
            be.syncRemote(world);
        }
    }

    /** Server: the remote manual shot, fired straight down the barrels' line once the aim has reached
     *  the pilot's commanded yaw/pitch. Same spin-up, tube alternation and heat as autonomous fire. */
    private static void manualFire(Level world, BlockPos pos, SentryTurretBlockEntity be,
            boolean trigger) {
        if (!trigger) { be.spin = 0; return; }
        // Cooldown is checked before aim, so spin survives between manual shots.
        if (be.cooldown > 0) return;
        // The yaw error is wrapped, so 179 against -179 is 2°. Pitch is compared unwrapped.
        if (Math.abs(Mth.wrapDegrees(be.manualYaw - be.yaw)) > AIM_TOL
                || Math.abs(be.manualPitch - be.pitch) > AIM_TOL) { be.spin = 0; return; }  // still slewing to the commanded aim
        int side = ((be.tube & 1) == 0) ? -1 : 1;
        Vec3 from = barrelTip(pos, be.yaw, be.pitch, side);
        Vec3 ax = Ballistics.axis(be.yaw, be.pitch);
        // With no target, the whole RANGE along the barrel axis must be clear of guarded bodies. A
        // blocked axis holds fire and spins down.
        if (!axisClear(world, from, ax, RANGE, FRIEND_PAD)) { be.hold = true; be.spin = 0; return; }
        if (be.spin < SPINUP_TICKS) { be.spin++; return; }   // barrels spinning up to first slug
        // Venting keeps spin; the overheat below has already reset it.
        if (be.venting || !drawRound(world, pos, be)) return;
        launch(world, from, ax, be.yaw, be.pitch);
        be.tube++;
        be.lastTube = (side < 0) ? 0 : 1;
        be.pulse = PULSE_TICKS;
        be.cooldown = FIRE_INTERVAL;
        be.heat += HEAT_PER_SHOT;
        if (be.heat >= HEAT_MAX) {
            be.venting = true;
            be.spin = 0;
            world.playSound(null, pos, net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.35F, 1.6F);
        }
    }

    /** True when no guarded body lies within its radius (plus {@code pad} for friends) of the ray
     *  {@code ax}·{@code len} from {@code from}. */
    private static boolean axisClear(Level world, Vec3 from, Vec3 ax, double len, double pad) {
        Vec3 to = from.add(ax.scale(len));
        // The query box is the segment's bounds grown by pad + 1, wide enough for bodies whose
        // half-width is at most 1 block.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(from, to).inflate(pad + 1.0);
        for (Entity e : world.getEntities((Entity) null, box, Entity::isAlive)) {
            if (e instanceof LivingEntity le) {
                int tier = guardTier(le);
                if (tier == GUARD_NONE) continue;
                // Clearance radius is half the body width, plus pad for friends only. A 0.6-wide
                // friend gets 0.3 + 0.6 = 0.9; a named foe of the same width gets 0.3.
                double r = (tier == GUARD_FULL ? pad : 0.0) + le.getBbWidth() * 0.5;
                if (segDist2(from, to, le.getBoundingBox().getCenter()) <= r * r) return false;
            }
        }
        return true;
    }

    /** Remote-driven turrets re-sync only on visible change: aim moved ≥ ½°, or the quantized heat
     *  or venting state changed. */
    private void syncRemote(Level w) {
        // Rate-limited to every 2 ticks.
        if (w.getGameTime() - syncedAt < 2) return;
        // Wrapped so an aim crossing ±180° compares by its short arc. heat >> 3 buckets heat by 8:
        // 80 and 87 both send 10, so small changes don't resync.
        boolean aim = Math.abs(Mth.wrapDegrees(manualYaw - syncedYaw)) >= 0.5F
                || Math.abs(manualPitch - syncedPitch) >= 0.5F;
        // Quantize heat to the /8 the sync sends.
        if (aim || (heat >> 3) != syncedHeat || venting != syncedVenting) sync();
    }

    /** The autonomous target pick: foes in range, nearest first, with at most {@value #LOS_BUDGET}
     *  line-of-sight probes. A visible foe whose line is clear of friendlies wins; otherwise the
     *  nearest visible but friend-blocked foe is returned, so the turret tracks it and holds fire. */
    private static LivingEntity acquire(Level world, BlockPos pos) {
        Vec3 muzzle = muzzle(pos);
        // This is a cube of half-size RANGE around the block; inRange then trims it to a sphere
        // about the muzzle.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(pos).inflate(RANGE);
        List<LivingEntity> foes = new ArrayList<>();
        for (Entity e : world.getEntities((Entity) null, box, Entity::isAlive)) {
            if (e instanceof LivingEntity le && isFoe(le) && inRange(muzzle, le)) foes.add(le);
        }
        // Nearest first.
        foes.sort(java.util.Comparator.comparingDouble(f -> f.position().distanceToSqr(muzzle)));
        int checked = 0;
        LivingEntity held = null;
        for (LivingEntity le : foes) {
            // The budget counts every probed foe, blocked or not, so only the 8 nearest are ever
            // considered.
            if (checked++ >= LOS_BUDGET) break;
            Vec3 aim = aimPoint(le);
            // The probe starts from the untubed spawn point, while the shot check in serverTick
            // uses the live barrel tip.
            Vec3 from = spawnPoint(pos, muzzle, aim);
            if (!lineOfSight(world, pos, from, aim)) continue;      // blocks obstruct the bolt
            if (lineClear(world, from, le, FRIEND_PAD)) return le;
            // Only the nearest visible but friend-blocked foe is kept as the fallback.
            if (held == null) held = le;
        }
        // None clear of friendlies: track the nearest blocked foe, or null.
        return held;
    }

    /** A living, non-player, non-villager, non-golem, untamed entity that is hostile, or a mob whose
     *  target the turret guards. */
    public static boolean isFoe(LivingEntity e) {
        if (!e.isAlive() || e.isDeadOrDying()) return false;
        // Exclusions come before the Enemy test, so a tamed animal, villager or golem is never a
        // foe even if it is also an Enemy.
        if (e instanceof Player) return false;
        if (e instanceof AbstractVillager || e instanceof IronGolem) return false;
        if (e instanceof TamableAnimal t && t.isTame()) return false;
        if (e instanceof Enemy) return true;
        // A non-Enemy mob is a foe only while its current target is guarded. A null target isn't
        // guarded.
        return e instanceof Mob m && isGuarded(m.getTarget());
    }

    /** Players, villagers, iron golems, tamed animals and this mod's own entities. */
    private static boolean isGuarded(LivingEntity t) {
        if (t == null || !t.isAlive()) return false;
        if (t instanceof Player || t instanceof AbstractVillager || t instanceof IronGolem) return true;
        if (t instanceof TamableAnimal tt && tt.isTame()) return true;
        // Any entity registered under the vectorbots namespace counts as guarded.
        return "vectorbots".equals(EntityType.getKey(t.getType()).getNamespace());
    }

    /** Any living non-foe except armor stands. */
    public static boolean isFriend(LivingEntity e) {
        if (!e.isAlive() || e.isDeadOrDying()) return false;
        // Armor stands are neither friend nor foe, so guardTier gives them GUARD_NONE and they
        // never block fire.
        if (e instanceof ArmorStand) return false;
        return !isFoe(e);
    }

    /** A living foe with a custom name. */
    public static boolean isNamedFoe(LivingEntity e) {
        return e.isAlive() && !e.isDeadOrDying() && isFoe(e) && e.hasCustomName();
    }

    /** How the line-of-fire and blast checks guard {@code e}. */
    public static int guardTier(LivingEntity e) {
        // Friends are checked first. A named foe gets only its body guarded; any other foe gets
        // nothing.
        if (isFriend(e)) return GUARD_FULL;
        return isNamedFoe(e) ? GUARD_BODY : GUARD_NONE;
    }

    /** True when no guarded body lies within its radius (plus {@code pad} for friends) of the line
     *  from {@code from} to the target's centre. */
    public static boolean lineClear(Level world, Vec3 from, LivingEntity tgt, double pad) {
        Vec3 to = tgt.getBoundingBox().getCenter();
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(from, to).inflate(pad + 1.0);
        // The target is excluded from the query, so its own body never blocks the line; other
        // named foes still do.
        for (Entity e : world.getEntities(tgt, box, Entity::isAlive)) {
            if (e instanceof LivingEntity le) {
                int tier = guardTier(le);
                if (tier == GUARD_NONE) continue;
                double r = (tier == GUARD_FULL ? pad : 0.0) + le.getBbWidth() * 0.5;
                if (segDist2(from, to, le.getBoundingBox().getCenter()) <= r * r) return false;
            }
        }
        return true;
    }
    /** True when no guarded body's centre lies within {@code r} of the target's centre; named foes
     *  are only guarded up to {@link #NAMED_GUARD_R}. */
    public static boolean blastClear(Level world, LivingEntity tgt, double r) {
        Vec3 at = tgt.getBoundingBox().getCenter();
        // A cube of half-size r; the distance test below trims it to a sphere of centres.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r);
        for (Entity e : world.getEntities(tgt, box, Entity::isAlive)) {
            if (e instanceof LivingEntity le) {
                int tier = guardTier(le);
                if (tier == GUARD_NONE) continue;
                // Friends are guarded out to the full blast radius, named foes to at most 0.75.
                // With r = 3, a friend 2.5 blocks away blocks the blast, but a named foe does not.
                double g = tier == GUARD_FULL ? r : Math.min(NAMED_GUARD_R, r);
                if (le.getBoundingBox().getCenter().distanceToSqr(at) <= g * g) return false;
            }
        }
        return true;
    }

    /** Squared distance from {@code p} to the segment {@code a}–{@code b}. */
    private static double segDist2(Vec3 a, Vec3 b, Vec3 p) {
        double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
        double len2 = abx * abx + aby * aby + abz * abz;
        // A near-zero segment degenerates to the distance from a.
        if (len2 < 1.0E-9) return p.distanceToSqr(a);
        double t = ((p.x - a.x) * abx + (p.y - a.y) * aby + (p.z - a.z) * abz) / len2;
        // Clamping t to 0..1 measures to the segment, not the infinite line. With a = (0,0,0), b =
        // (10,0,0) and p = (12,1,0), t = 1.2 clamps to 1, giving 2² + 1² = 5.
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return p.distanceToSqr(a.x + abx * t, a.y + aby * t, a.z + abz * t);
    }

    /** Within {@link #RANGE} of the muzzle. */
    private static boolean inRange(Vec3 muzzle, LivingEntity e) {
        return e.position().distanceToSqr(muzzle) <= RANGE * RANGE;
    }

    /** The point a shot aims at: the target's bounding-box centre. */
    private static Vec3 aimPoint(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    /** True while the muzzle flash is live. */
    public boolean pulsing() { return pulse > 0; }

    /** Flash ticks left after the last shot. */
    public int pulseLeft() { return pulse; }

    /** Targeted entity id (0 = none). */
    public int targetId() { return targetId; }

    /** Client tick: fade the flash and ease the aim toward its goal. */
    public static void clientTick(Level world, BlockPos pos, BlockState state, SentryTurretBlockEntity be) {
        if (be.pulse > 0) be.pulse--;
        aimStep(world, pos, state, be);
    }

    /** Both sides aim through here. With a target: slew toward its centre as seen from the muzzle.
     *  Piloted: slew to the pilot's aim. Idle: a level muzzle panning in a slow sine sweep about the
     *  block's facing, phased per block so a row of turrets doesn't sweep in lockstep. */
    static void aimStep(Level world, BlockPos pos, BlockState state, SentryTurretBlockEntity be) {
        be.prevYaw = be.yaw;
        be.prevPitch = be.pitch;
        float goalYaw, goalPitch;
        Entity t = be.targetId == 0 ? null : world.getEntity(be.targetId);
        // A live target takes priority over both the pilot's aim and the idle sweep.
        if (t != null && t.isAlive()) {
            Vec3 mz = muzzle(pos);
            Vec3 aim = t.getBoundingBox().getCenter();
            double dx = aim.x - mz.x, dy = aim.y - mz.y, dz = aim.z - mz.z;
            // This converts to the game's yaw convention: a target due +z gives atan2 = 90° and
            // yaw 0; a target due +x gives yaw -90.
            goalYaw = (float) (Mth.atan2(dz, dx) * DEG) - 90.0F;
            // Negated so aiming up gives a negative pitch: 3 up over 4 across gives about -36.9°.
            goalPitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * DEG);
        } else if (be.manual) {
            // Remote pilot attached: slew straight to the pilot's aim.
            goalYaw = be.manualYaw;
            goalPitch = be.manualPitch;
        } else {
            // Pan ±46° about the facing.
            float base = state.getValue(SentryTurretBlock.FACING).toYRot();
            // At 0.02 rad per tick, one full sweep takes about 314 ticks. The phase is scaled by
            // 2π to offset each block.
            goalYaw = base + Mth.sin(world.getGameTime() * 0.02F + phase(pos) * 6.283F) * 46.0F;
            goalPitch = 0.0F;
        }
        // aimInit is not saved, so after a load the aim snaps to its goal instead of slewing.
        if (!be.aimInit) {                 // first tick: settle on the mark, don't slew from zero
            be.aimInit = true;
            be.yaw = goalYaw;
            be.prevYaw = goalYaw;
            be.pitch = goalPitch;
            be.prevPitch = goalPitch;
            return;
        }
        be.yaw = approach(be.yaw, goalYaw, TURN_YAW);
        be.pitch = approach(be.pitch, goalPitch, TURN_PITCH);
    }

    /** Step {@code cur} toward {@code goal} by at most {@code max}, taking the short-way arc. */
    private static float approach(float cur, float goal, float max) {
        // Wrapping the difference takes the short way: from 170 toward -170 the step is +9, giving
        // 179. The result is wrapped back to -180..180.
        float d = Mth.wrapDegrees(goal - cur);
        d = Mth.clamp(d, -max, max);
        return Mth.wrapDegrees(cur + d);
    }

    /** The bolt spawn point {@link #MUZZLE_OUT} along the aim ray from the muzzle, with no tube offset. */
    public static Vec3 spawnPoint(BlockPos pos, Vec3 muzzle, Vec3 aim) {
        return spawnPoint(pos, muzzle, aim, 0);
    }

    /** Per-tube variant: offset {@link #TUBE_SPAN} sideways per {@code side}, horizontally
     *  perpendicular to the aim. The spawn height never drops below the muzzle height. */
    public static Vec3 spawnPoint(BlockPos pos, Vec3 muzzle, Vec3 aim, int side) {
        double dx = aim.x - muzzle.x, dy = aim.y - muzzle.y, dz = aim.z - muzzle.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A target at the muzzle returns the muzzle itself, avoiding a divide by zero.
        if (len < 1.0E-6) return muzzle;
        double ux = dx / len, uy = dy / len, uz = dz / len;
        double sx = 0.0, sz = 0.0;
        if (side != 0) {
            // Horizontal perpendicular to the line of fire: (-uz, ux) / |(ux, uz)|.
            double h = Math.sqrt(ux * ux + uz * uz);
            // For a near-vertical aim the horizontal perpendicular is undefined, so no tube offset
            // is applied.
            if (h > 1.0E-4) {
                sx = (-uz / h) * TUBE_SPAN * side;
                sz = (ux / h) * TUBE_SPAN * side;
            }
        }
        // Never spawn below the muzzle height.
        return new Vec3(muzzle.x + ux * MUZZLE_OUT + sx,
                Math.max(pos.getY() + MUZZLE_Y, muzzle.y + uy * MUZZLE_OUT),
                muzzle.z + uz * MUZZLE_OUT + sz);
    }

    /** The muzzle reference point: block centre at {@link #MUZZLE_Y}. */
    public static Vec3 muzzle(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + MUZZLE_Y, pos.getZ() + 0.5);
    }

    /** True when no block collider other than the turret's own block lies between {@code from} and
     *  {@code to}. */
    private static boolean lineOfSight(Level world, BlockPos self, Vec3 from, Vec3 to) {
        Vec3 p = from;
        // At most 4 casts. Passing out of the turret's own block more times than that counts as
        // blocked.
        for (int step = 0; step < 4; step++) {
            BlockHitResult hit = world.clip(new ClipContext(p, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) return true;
            // Any block other than the turret's own stops the line.
            if (!hit.getBlockPos().equals(self)) return false;
            // Hit the turret's own block: step just past the hit and cast again.
            Vec3 d = to.subtract(p).normalize();
            // Step 0.02 past the hit, so the next cast starts outside the face just hit.
            Vec3 next = hit.getLocation().add(d.scale(0.02));
            // If the step makes no progress toward the end, the rest of the line is treated as
            // clear.
            if (next.distanceToSqr(to) >= p.distanceToSqr(to)) return true;
            p = next;
        }
        return false;
    }

    /** World-space muzzle point of tube {@code side} (−1 left / +1 right) at the given
     *  {@code yaw}/{@code pitch}, via {@link Ballistics#rigPoint}. */
    public static Vec3 barrelTip(BlockPos pos, float yaw, float pitch, int side) {
        return Ballistics.rigPoint(pos, RIG_GUN_AXIS_Y, yaw, pitch, side * RIG_BORE_X,
                RIG_GUN_AXIS_Y, RIG_BORE_Z);
    }

    /** True when {@code aim}, seen from {@code from}, lies ahead of the barrel and within
     *  {@link #AIM_TOL} degrees of its axis or within {@link #AIM_MISS} blocks of it. */
    private static boolean onTarget(SentryTurretBlockEntity be, Vec3 from, Vec3 aim) {
        Vec3 ax = Ballistics.axis(be.yaw, be.pitch);
        Vec3 to = aim.subtract(from);
        double len = to.length();
        // A zero-length offset counts as on target.
        if (len < 1.0E-6) return true;
        double along = to.dot(ax);
        if (along <= 0) return false;                                   // behind the barrel
        double cos = along / len;                                       // cosine of the angle off the line of fire
        double miss = to.cross(ax).length();                            // off-axis (perp) distance
        // Either test passes. The miss test equals the perpendicular distance only for a unit
        // axis. A miss of 0.3 blocks matches 2.5° at about 6.9 blocks, so nearer targets get the
        // looser miss test and farther ones the angle test.
        return cos >= Math.cos(Math.toRadians(AIM_TOL)) || miss <= AIM_MISS;
    }

    /** Fire one {@link PlasmaBoltEntity} from {@code from} straight at the target's centre. */
    private static void fire(Level world, BlockPos pos, Vec3 from, float yaw, float pitch, LivingEntity tgt) {
        Vec3 aim = aimPoint(tgt);
        // Bolts fly from the tube tip at the target centre, not along the barrel axis; yaw and
        // pitch only orient the flash.
        double dx = aim.x - from.x, dy = aim.y - from.y, dz = aim.z - from.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0E-6) return;
        launch(world, from, new Vec3(dx / len, dy / len, dz / len), yaw, pitch);
    }

    /** Spawn and launch one bolt along {@code dir}, then the muzzle flash and sound. Shared by the
     *  auto path ({@link #fire}) and the manual path. */
    private static void launch(Level world, Vec3 from, Vec3 dir, float yaw, float pitch) {
        PlasmaBoltEntity bolt = new PlasmaBoltEntity(world, from.x, from.y, from.z);
        // Speed 8 with zero inaccuracy, so the bolt leaves exactly along dir.
        bolt.shoot(dir.x, dir.y, dir.z, 8.0F, 0.0F);
        bolt.setBaseDamage(PULSE_DAMAGE);
        world.addFreshEntity(bolt);
        Ballistics.muzzleShot(world, from, Ballistics.axis(yaw, pitch), 2,
                true, ((int) Math.floor(from.x) * 73856093) ^ ((int) Math.floor(from.z) * 19349663), 0);
        // Pitch varies randomly between 0.92 and 1.08.
        world.playSound(null, from.x, from.y, from.z, VectorBots.SENTRY_FIRE,
                SoundSource.BLOCKS, 0.7F, 0.92F + world.getRandom().nextFloat() * 0.16F);
    }

    /** Rounds in reach: the magazine plus every round in the adjacent inventories. */
    private static int countAmmo(Level world, BlockPos pos, SentryTurretBlockEntity be) {
        return findAmmo(world, pos, be).total;
    }

    /** The round feed: the turret's own magazine, the first round slot among the adjacent
     *  inventories, and the total rounds in reach. */
    private static final class Feed {
        private SentryTurretBlockEntity mag;   // turret, when its magazine holds rounds
        private Container inv;                 // first adjacent inventory holding rounds
        private int slot = -1;                 // first round slot in `inv`
        private int total;                     // rounds the feed can reach

        private boolean loaded() { return mag != null || inv != null; }
    }

    private static Feed findAmmo(Level world, BlockPos pos, SentryTurretBlockEntity be) {
        Feed f = new Feed();
        // The turret's own magazine.
        if (be != null && isRound(be.magazine)) {
            f.mag = be;
            f.total += be.magazine.getCount();
        }
        // Adjacent inventories: every round counts; the first round slot is recorded.
        for (Direction d : Direction.values()) {
            Container inv = inventoryAt(world, pos.relative(d));
            if (inv == null) continue;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (isRound(st)) {
                    f.total += st.getCount();
                    // The order of Direction.values() decides which inventory and slot are
                    // recorded first.
                    if (f.inv == null) { f.inv = inv; f.slot = i; }
                }
            }
        }
        return f;
    }

    /** Takes one round for a shot: from the magazine, else from the first round slot beside the
     *  turret; false when the feed is dry. */
    private static boolean drawRound(Level world, BlockPos pos, SentryTurretBlockEntity be) {
        Feed f = findAmmo(world, pos, be);
        if (f.mag != null) be.magazine.shrink(1);
        else if (f.inv != null) { f.inv.removeItem(f.slot, 1); f.inv.setChanged(); }
        return f.loaded();
    }

    /** The inventory at {@code p}: a chest as its whole (possibly double) container, else any
     *  {@link Container} block entity; {@code null} if none. */
    public static Container inventoryAt(Level world, BlockPos p) {
        BlockState st = world.getBlockState(p);
        if (st.getBlock() instanceof net.minecraft.world.level.block.ChestBlock cb) {
            return net.minecraft.world.level.block.ChestBlock.getContainer(cb, st, world, p, true);
        }
        return world.getBlockEntity(p) instanceof Container inv ? inv : null;
    }

    /** Rounds: arrows and tipped arrows. */
    public static boolean isRound(ItemStack st) {
        return st.is(net.minecraft.world.item.Items.ARROW)
                || st.is(net.minecraft.world.item.Items.TIPPED_ARROW);
    }

    /** Client update tag; leaves the owner out. */
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        clientView = true;
        // The finally resets the flag even if saving throws, so later disk saves keep the owner.
        try { return saveWithoutMetadata(lookup); } finally { clientView = false; }
    }

    /** Records the placer. */
    public void setOwner(@Nullable java.util.UUID id) { this.owner = id; setChanged(); }

    /** Barrel heat as a 0–1 fraction of the overheat cutoff. */
    public float heatFraction() { return Mth.clamp(heat / (float) HEAT_MAX, 0.0F, 1.0F); }

    /** True between an overheat cutoff and the vent clearing — no shots meanwhile. */
    public boolean venting() { return venting; }

    // --- RemoteUnit: a remote pilot can aim and fire the turret.

    public RemoteKind remoteKind() { return RemoteKind.SENTRY_TURRET; }

    /** Whoever placed it ({@code null} if unknown). */
    @Nullable public java.util.UUID remoteOwner() { return owner; }

    public Component remoteName() { return Component.literal(deviceName != null ? deviceName : remoteKind().label); }

    public void remoteRename(@Nullable String name) {
        deviceName = name;
        sync();
    }

    /** Free to be piloted while not removed and no pilot is attached. */
    public boolean remoteAvailable() { return !isRemoved() && remoteDrive == null; }

    /** The pilot's view point: the muzzle. */
    public Vec3 remoteEye(float td) { return muzzle(worldPosition); }

    public float remoteYaw(float td) { return renderYaw(td); }

    public float remotePitch(float td) { return renderPitch(td); }

    /** No health readout. */
    public float remoteHealth() { return Float.NaN; }

    /** The pilot's designate range. */
    public double remoteRange() { return RANGE; }

    /** Grab the turret. Ignored if already taken or removed. */
    public void remoteAttach(RemoteDrive d) {
        if (remoteDrive != null || isRemoved()) return;   // one pilot at a time
        remoteDrive = d;
        // The drive starts at the barrels' current aim, so taking control causes no jump.
        d.yaw = yaw;
        d.pitch = pitch;
        lockId = 0;
        targetId = 0;
        spin = 0;
        acquire = ACQUIRE_INTERVAL;
    }

    /** Turrets opt in to the auto-fire mode toggle. */
    public boolean remoteHasFireModes() { return true; }

    public boolean remoteAutoFire() { return remoteAuto; }

    public void remoteSetAutoFire(boolean auto) {
        if (remoteAuto == auto) return;
        remoteAuto = auto;
        targetId = 0;            // re-acquire under the new mode
        lockId = 0;
        spin = 0;
        acquire = auto ? 1 : ACQUIRE_INTERVAL;   // auto re-scans next tick; hold waits a full timer
        if (level != null && !level.isClientSide()) sync();
    }

    /** Release the pilot: autonomous aiming takes the barrels back and re-scans next tick. */
    public void remoteDetach() {
        remoteDrive = null;
        manual = false;
        lockId = 0;
        targetId = 0;
        spin = 0;
        acquire = 1;   // re-scan next server tick
        if (level != null && !level.isClientSide()) sync();
    }

    /** The active drive, or {@code null} when free. */
    @Nullable public RemoteDrive remoteDrive() { return remoteDrive; }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet body is built from getUpdateTag, so the owner stays off clients.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Per-block phase for the idle sweep, so a row of turrets doesn't sweep in lockstep. */
    public static float phase(BlockPos p) {
        return technologies.next.bots.Phase.of(p);
    }

    /** Interpolated aim for the renderer. */
    public float renderYaw(float tickDelta) { return prevYaw + Mth.wrapDegrees(yaw - prevYaw) * tickDelta; }

    // The delta is wrapped, so interpolation crosses ±180° the short way: from 178 to -178 it
    // moves +4, giving 180 at half a tick. Values may fall just outside ±180.
    public float renderPitch(float tickDelta) { return prevPitch + Mth.wrapDegrees(pitch - prevPitch) * tickDelta; }

    /** Rounds in reach, cached at the acquire scan. */
    public int ammoCount() { return ammo; }

    /** Target entity id (0 = none). */
    public int targetEntityId() { return targetId; }

    /** The target id, else the remote lock (0 = none). */
    public int lockEntityId() { return targetId != 0 ? targetId : lockId; }

    /** Which tube fired the last pulse (drives the per-tube flash). */
    public boolean pulseRight() { return lastTube == 1; }

    /** True while fire is held for a friendly in the line of fire. */
    public boolean holdingFire() { return hold; }

    /** Mark dirty and, on the server, push the state to clients, recording what was synced. */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Records what was sent whatever triggered the sync, so syncRemote compares against
            // the last sync of any kind.
            syncedYaw = manualYaw;
            syncedPitch = manualPitch;
            syncedHeat = heat >> 3;
            syncedVenting = venting;
            // syncedAt starts at Long.MIN_VALUE / 2, so the first subtraction in syncRemote cannot
            // overflow and the first remote sync is never rate-limited.
            syncedAt = level.getGameTime();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** Rounds currently in the magazine (0..{@value #MAG_CAP}). */
    public int magazineCount() { return isRound(magazine) ? magazine.getCount() : 0; }

    /** Top the magazine up from {@code held}; returns rounds taken. The ammo count updates at once. */
    public int load(ItemStack held) {
        if (!isRound(held)) return 0;
        // Only stack onto the same kind of round.
        if (isRound(magazine) && !ItemStack.isSameItemSameComponents(magazine, held)) return 0;
        // For example, with 250 rounds loaded and 16 held, it takes 6 and leaves 10 in hand.
        int room = MAG_CAP - magazineCount();
        int n = Math.min(room, held.getCount());
        if (n <= 0) return 0;
        // An empty magazine gets a copy, so the turret never shares the held stack.
        if (isRound(magazine)) magazine.grow(n);
        else magazine = held.copyWithCount(n);
        held.shrink(n);
        // Without a level, only the magazine counts.
        ammo = level == null ? magazineCount() : countAmmo(level, worldPosition, this);
        sync();
        return n;
    }

    /** Take the whole loaded stack out. Caller drops it. */
    public ItemStack unload() {
        ItemStack out = magazine;
        // The field is replaced, not cleared, so the returned stack stays intact.
        magazine = ItemStack.EMPTY;
        ammo = level == null ? 0 : countAmmo(level, worldPosition, this);
        sync();
        return out;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        NbtOut nbt = new NbtOut(output);
        HolderLookup.Provider lookup = getLevel() != null ? getLevel().registryAccess() : null;
        super.saveAdditional(nbt.raw());
        nbt.putInt("Cooldown", cooldown);
        nbt.putInt("Ammo", ammo);
        nbt.putInt("Target", targetId);
        nbt.putInt("Pulse", pulse);
        nbt.putInt("Tube", lastTube);
        nbt.putBoolean("Hold", hold);
        // clientView leaves the owner out of client update tags; a disk save always writes it.
        if (owner != null && !clientView) nbt.putUUID("Owner", owner);
        nbt.putBoolean("Manual", manual);
        nbt.putBoolean("RemoteAuto", remoteAuto);
        if (deviceName != null) nbt.putString("DeviceName", deviceName);
        nbt.putInt("Lock", lockId);
        nbt.putFloat("ManualYaw", manualYaw);
        nbt.putFloat("ManualPitch", manualPitch);
        nbt.putInt("Heat", heat);
        nbt.putBoolean("Venting", venting);
        if (!magazine.isEmpty()) {   // stored as one item plus its count
            // The magazine can hold up to 256, more than a stack's usual count limit, so the item
            // is saved as a count of one with the real count stored separately. Load clamps it to
            // 1..MAG_CAP.
            nbt.putStack("Magazine", magazine.copyWithCount(1));
            nbt.putInt("MagCount", magazine.getCount());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        NbtIn nbt = new NbtIn(input);
        HolderLookup.Provider lookup = input.lookup();
        super.loadAdditional(nbt.raw());
        // Keys read behind contains() keep their current value when absent; the fields below reset
        // to defaults instead.
        if (nbt.contains("Cooldown")) cooldown = nbt.getIntOr("Cooldown", 0);
        if (nbt.contains("Ammo")) ammo = nbt.getIntOr("Ammo", 0);
        if (nbt.contains("Target")) targetId = nbt.getIntOr("Target", 0);
        if (nbt.contains("Pulse")) {
            pulse = nbt.getIntOr("Pulse", 0);
        } else if (nbt.contains("Beam")) {
            pulse = nbt.getIntOr("Beam", 0);   // legacy key
        }
        // Masked to 0 or 1, the only tube indices pulseRight distinguishes.
        if (nbt.contains("Tube")) lastTube = nbt.getIntOr("Tube", 0) & 1;
        hold = nbt.getBooleanOr("Hold", false);
        owner = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        manual = nbt.getBooleanOr("Manual", false);
        remoteAuto = nbt.getBooleanOr("RemoteAuto", false);
        // A present key gives a name, possibly empty; an absent one gives null, so the kind's
        // label is used.
        deviceName = nbt.contains("DeviceName") ? nbt.getStringOr("DeviceName", "") : null;
        lockId = nbt.getIntOr("Lock", 0);
        manualYaw = nbt.getFloatOr("ManualYaw", 0.0F);
        manualPitch = nbt.getFloatOr("ManualPitch", 0.0F);
        heat = nbt.getIntOr("Heat", 0);
        venting = nbt.getBooleanOr("Venting", false);
        magazine = nbt.contains("Magazine") ? nbt.getStack("Magazine") : ItemStack.EMPTY;
        if (!magazine.isEmpty() && nbt.contains("MagCount")) {
            magazine.setCount(Math.max(1, Math.min(MAG_CAP, nbt.getIntOr("MagCount", 0))));
        }
    }
}

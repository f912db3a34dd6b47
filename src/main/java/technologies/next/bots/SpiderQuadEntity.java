package technologies.next.bots;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.kit.Kits;

/**
 * Spider quad drone. Follows, guards or holds per its mode, auto-targets the nearest foe with an autocannon
 * and a missile launcher, and can be piloted remotely. Nearby quads push each other apart.
 */
public class SpiderQuadEntity extends PathfinderMob implements RemoteUnit {

    public static final int FOLLOW = 0;   // follows owner
    public static final int GUARD = 1;    // stays near its home spot and wanders a little
    public static final int HOLD = 2;     // stays in place; no target acquisition
    public static final double RANGE = 32.0;
    // Autocannon bursts: a few rounds, then a longer rest.
    public static final int BURST = 3;            // rounds per burst
    public static final int BURST_GAP = 3;        // ticks between rounds inside a burst
    public static final int BURST_REST = 24;      // ticks between bursts (~1.2s)
    public static final int MISSILE_RELOAD = 200; // ticks between tube launches (~10 s)
    public static final double ROUND_DAMAGE = 4.0;

    // Multi-quad spacing: a small local push so a group spreads out instead of piling up.
    // Only other quads within SEP_SCAN are considered.
    public static final double SEP_RADIUS = 4.5;
    public static final double SEP_PUSH = 0.02;
    static final double SEP_SCAN = 9.0;

    protected static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.defineId(SpiderQuadEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> GUN_ELEV = SynchedEntityData.defineId(SpiderQuadEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Float> LAUNCHER = SynchedEntityData.defineId(SpiderQuadEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(SpiderQuadEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Boolean> LOCKED = SynchedEntityData.defineId(SpiderQuadEntity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Integer> SHOTS = SynchedEntityData.defineId(SpiderQuadEntity.class, EntityDataSerializers.INT);

    private UUID owner;
    private BlockPos home;
    protected LivingEntity target;
    protected int burstLeft;       // rounds remaining in the current burst
    protected int gunCooldown;     // ticks until the next round (burst gap or between-burst rest)
    /**
     * The first warhead can fly 60 ticks after spawn, and later ones after MISSILE_RELOAD.
     */
    protected int missileCooldown = 60; // next tube warhead in ticks (short countdown on spawn, then long)
    protected int scanTick;           // local hostile-scan throttle

    // Remote piloting state.
    @Nullable protected RemoteDrive remoteDrive;
    /** Remote override: self-acquire targets instead of following the pilot's aim. */
    protected boolean remoteAuto;
    /** Remote designated target. */
    @Nullable protected LivingEntity lock;
    /** Remote missile arm: set on a missile press, consumed by the next warhead launch. */
    protected boolean missileArmed;

    // Client-side aim tracking: the model interpolates between these.
    public float prevAimYaw, clientAimYaw;
    public float prevGunElev, clientGunElev;
    // Client-side launcher lift, interpolated by the renderer.
    public float prevLauncher, clientLauncher;
    public int lastShots;
    public int shotAge = 100;

    /**
     * A malus of -1 makes these path types impassable to the pathfinder.
     */
    public SpiderQuadEntity(EntityType<? extends SpiderQuadEntity> type, Level world) {
        super(type, world);
        // Never path through liquids or fire.
        this.setPathfindingMalus(PathType.WATER, -1.0F);
        this.setPathfindingMalus(PathType.LAVA, -1.0F);
        this.setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, -1.0F);
        this.setPathfindingMalus(PathType.FIRE, -1.0F);
        this.xpReward = 0;
        // Capped yaw rate with speed reduced while turning sharply.
        this.moveControl = new SteadyMove(this);
    }

    @Override
    protected net.minecraft.world.entity.ai.control.BodyRotationControl createBodyControl() {
        // Body turns toward the heading at the same capped rate.
        return new SteadyBody(this);
    }

    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(Level world) {
        return new LedgeNavigation(this, world);
    }

    /** Smooth body control: clamps the hull's per-tick yaw change. */
    private static final class SteadyBody extends net.minecraft.world.entity.ai.control.BodyRotationControl {
        private final net.minecraft.world.entity.Mob m;

        SteadyBody(net.minecraft.world.entity.Mob m) {
            super(m);
            this.m = m;
        }

        @Override
        public void clientTick() {
            // The body chases the entity yaw at most turnOf(m) degrees per tick, so a large
            // heading change is spread over several ticks.
            var rot = Mth.clamp(Mth.wrapDegrees(m.getYRot() - m.yBodyRot), -turnOf(m), turnOf(m));
            m.yBodyRot += rot;
            m.yHeadRot = m.yBodyRot; // head stays aligned with the body
        }
    }

    /**
     * Capped-turn movement: a MOVE_TO only rotates up to the turn cap per tick, and forward drive is scaled
     * down as the angle to the target grows beyond 30°, reaching zero at 80°. Other operations pass through.
     */
    private static final class SteadyMove extends net.minecraft.world.entity.ai.control.MoveControl {
        SteadyMove(net.minecraft.world.entity.Mob m) {
            super(m);
        }

        @Override
        public void tick() {
            if (operation != net.minecraft.world.entity.ai.control.MoveControl.Operation.MOVE_TO) {
                super.tick();
                return;
            }
            float before = mob.getYRot();
            // Capture the wanted offset before super.tick() acts on it.
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            double h2 = dx * dx + dz * dz;
            super.tick();
            // 0.36 is 0.6 blocks squared. Within that distance the yaw set by super.tick() is
            // undone so the hull does not spin on the spot.
            if (h2 < 0.36) {
                mob.setYRot(before); // on the point: no turning
                return;
            }
            // Converts the offset to Minecraft yaw, where 0° faces +Z. That is why 90° is
            // subtracted from the atan2 angle.
            float want = (float) (Mth.atan2(dz, dx) * (180F / (float) Math.PI)) - 90F;
            float diff = Mth.wrapDegrees(want - before);
            float turn = turnOf(mob);
            // Replaces whatever yaw super.tick() chose with one turned from the pre-tick yaw by at
            // most the cap.
            mob.setYRot(before + Mth.clamp(diff, -turn, turn));
            // Forward drive scaled by angle off the wanted yaw: full up to 30°, zero at 80°, cosine between.
            float a = Math.abs(diff);
            if (a > 30F) {
                // Example: 55° off gives (25 / 50) × 90° = 45°, so cos is about 0.71 and drive
                // drops to 71%.
                float k = a >= 80F ? 0F : Mth.cos((a - 30F) / 50F * ((float) Math.PI / 2F));
                // Must follow super.tick(), which sets zza from the speed; scaling it first would
                // be overwritten.
                mob.setZza(mob.zza * k);
            }
        }
    }

    static final float MAX_TURN = 8.0F;

    /** Max hull turn (°/tick) toward the heading. */
    protected float maxTurn() {
        return MAX_TURN;
    }

    static float turnOf(Mob m) {
        // Mobs that are not quads get the default 8°/tick.
        return m instanceof SpiderQuadEntity q ? q.maxTurn() : MAX_TURN;
    }

    /**
     * Ground navigation that skips the next path node once the quad stands roughly one block above it
     * and close to it horizontally.
     */
    private static final class LedgeNavigation extends net.minecraft.world.entity.ai.navigation.GroundPathNavigation {
        LedgeNavigation(Mob m, Level w) {
            super(m, w);
        }

        @Override
        protected void followThePath() {
            super.followThePath();
            if (path != null && !path.isDone()) {
                var n = path.getNextNodePos();
                double dy = mob.getY() - n.getY();
                // Skips the node only when standing 0.99 to 1.6 blocks above it and within 0.75 of
                // its centre on both X and Z.
                if (dy >= 0.99 && dy < 1.6
                        && Math.abs(mob.getX() - (n.getX() + 0.5)) < 0.75
                        && Math.abs(mob.getZ() - (n.getZ() + 0.5)) < 0.75)
                    path.advance();
            }
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(AIM_YAW, 0F);
        b.define(GUN_ELEV, 0F);
        b.define(LAUNCHER, 0F);
        b.define(MODE, 0);
        b.define(LOCKED, false);
        b.define(SHOTS, 0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new FollowOwner());
        goalSelector.addGoal(3, new GuardWander());
    }

    public void setOwner(Player p) {
        this.owner = p == null ? null : p.getUUID();
    }

    @Nullable
    public Player getOwnerPlayer() {
        return owner == null ? null : level().getPlayerByUUID(owner);
    }

    public int getMode() {
        return entityData.get(MODE);
    }

    public boolean isLocked() { return entityData.get(LOCKED); }

    public float getAimYaw() { return entityData.get(AIM_YAW); }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // An attached kit takes the right-click first.
        var kitRes = Kits.interact(this, player, hand);
        if (kitRes != null) return kitRes;
        if (hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        // No mode changes or pickup while remotely driven.
        if (remoteDrive != null) return InteractionResult.PASS;
        if (owner != null && !owner.equals(player.getUUID())) return InteractionResult.PASS;
        // The client only reports success; mode, owner and pickup change on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // An unowned quad is claimed by the first player who interacts with it empty-handed.
        if (owner == null) owner = player.getUUID();
        if (player.isShiftKeyDown()) {
            ItemStack st = new ItemStack(this.recallItem());
            // With a full inventory, the item is dropped at the quad instead.
            if (!player.addItem(st))
                this.spawnAtLocation((ServerLevel) level(), st);
            this.discard();
            return InteractionResult.CONSUME;
        }
        // The mode cycles FOLLOW, then GUARD, then HOLD, then back to FOLLOW. The number is also
        // the suffix of the overlay lang key.
        int m = (getMode() + 1) % 3;
        entityData.set(MODE, m);
        // Guard mode: anchor its home where it was ordered to guard.
        if (m == GUARD) { home = blockPosition(); setHomeTo(home, 16); } else setHomeTo(BlockPos.ZERO, -1);
        getNavigation().stop();
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(modeKey() + m));
        return InteractionResult.CONSUME;
    }

    /** The inventory item this quad turns back into when picked up; subclasses may override. */
    protected Item recallItem() {
        return VectorBots.SPIDER_QUAD_ITEM;
    }

    /** Lang-key prefix for the mode-switch overlay; subclasses point it at their own translatable set. */
    protected String modeKey() {
        return "vectorbots.spider_quad.mode.";
    }

    @Override
    public void tick() {
        super.tick();
        Level w = level();
        if (w.isClientSide()) {
            // Track the synced aim without wrap jumps so the renderer can interpolate.
            prevAimYaw = clientAimYaw; prevGunElev = clientGunElev; prevLauncher = clientLauncher;
            float ay = entityData.get(AIM_YAW);
            // The client yaw is kept unwrapped by adding the wrapped difference. A synced step
            // from 179 to -179 becomes 179 to 181, so interpolation never swings the long way
            // round. During the first two ticks it snaps to the synced value instead.
            clientAimYaw = this.tickCount < 2 ? ay : clientAimYaw + net.minecraft.util.Mth.wrapDegrees(ay - clientAimYaw);
            // Without this, the first rendered frame would interpolate from 0 to the spawn aim.
            if (this.tickCount < 2) prevAimYaw = clientAimYaw;
            clientGunElev = entityData.get(GUN_ELEV);
            clientLauncher = entityData.get(LAUNCHER);
            int s = entityData.get(SHOTS);
            // shotAge counts ticks since the SHOTS counter last changed and stops at 100. Starting
            // at 100 means nothing plays before the first round.
            if (s != lastShots) { lastShots = s; shotAge = 0; } else if (shotAge < 100) shotAge++;
            return;
        }
        // Detach a stale remote drive or one whose pilot is dead or gone.
        var rd = remoteDrive;
        // Detaching before combat means serverCombat already sees the drive as gone on this tick.
        if (rd != null && (rd.stale(w) || !rd.pilot.isAlive() || rd.pilot.isRemoved())) remoteDetach();

        separate(w);
        serverCombat(w);
    }

    /** Spacing radius; two quads are pushed apart while closer than the sum of their radii. */
    protected double sepReach() {
        return 2.25;
    }

    /** Small push away from nearby quads. Skipped while driven, holding, or airborne. */
    private void separate(Level w) {
        // Only reachable quads inside SEP_SCAN horizontally and 1 block vertically are summed; the
        // separation itself uses sepReach(), not SEP_RADIUS.
        if (remoteDrive != null || getMode() == HOLD || !onGround()) return;
        double ax = 0, az = 0;
        for (SpiderQuadEntity o : w.getEntitiesOfClass(SpiderQuadEntity.class,
                getBoundingBox().inflate(SEP_SCAN, 1.0, SEP_SCAN), q -> q != this && q.isAlive())) {
            double dx = getX() - o.getX(), dz = getZ() - o.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            double sep = sepReach() + o.sepReach();
            if (d >= sep) continue;
            // Linear falloff: 1 when touching, 0 at the combined reach. With the default 2.25 per
            // quad, sep is 4.5, so at d = 2.25 the weight is 0.5.
            double k = 1.0 - d / sep;
            // Coincident quads get a push direction from their entity id, so two stacked quads
            // with different ids are sent different ways instead of not moving at all. k was
            // already taken from the true distance (about 1 here) before d is reset to 1.
            if (d < 0.001) { double a = getId() * 2.399963; dx = Math.cos(a); dz = Math.sin(a); d = 1; }
            ax += (dx / d) * k;
            az += (dz / d) * k;
        }
        double n = Math.sqrt(ax * ax + az * az);
        if (n < 0.0001) return;
        // Scales the summed vector so the total push never exceeds SEP_PUSH per tick. For example,
        // n = 0.5 gives a push of 0.01, and any n of 1 or more gives 0.02.
        double s = SEP_PUSH * Math.min(1.0, n) / n;
        setDeltaMovement(getDeltaMovement().add(ax * s, 0, az * s));
    }

    /**
     * Server-side targeting, gun slew, autocannon bursts and missile launches. Aim yaw, elevation and
     * launcher lift are written to synced data for the client model.
     */
    protected void serverCombat(Level w) {
        // Cooldowns run down every server tick, even with no target, so a new target can be
        // engaged at once.
        if (gunCooldown > 0) gunCooldown--;
        if (missileCooldown > 0) missileCooldown--;

        // With remote auto-fire on, the quad targets on its own even while driven; otherwise the pilot aims.
        var drive = remoteDrive;
        boolean auto = drive != null && remoteAuto;
        // rd is null in auto mode, so every later "rd != null" check means manual piloting.
        RemoteDrive rd = auto ? null : drive; // set only for manual remote control
        // HOLD only stops acquisition while no one is driving.
        boolean hold = drive == null && getMode() == HOLD;
        boolean rEdge = drive != null && drive.live && drive.take(RemoteDrive.RELOAD);
        if (rd != null) {
            target = null;
            // The lock is re-designated from the pilot every tick rather than kept.
            lock = rd.designate(w, this, SentryTurretBlockEntity::isFoe);
            if (!rd.held(RemoteDrive.FIRE)) burstLeft = 0; // releasing fire cuts the burst
        } else {
            // Drop a dead, removed, out-of-range or unseen target.
            if (target != null && (!target.isAlive() || target.isRemoved() || this.distanceToSqr(target) > RANGE * RANGE
                    || hold || !this.hasLineOfSight(target))) {
                target = null;
                burstLeft = 0;
            }
        }
        // Target acquisition is throttled to every 5 ticks.
        if (rd == null && target == null && !hold && ++scanTick >= 5) {
            scanTick = 0;
            target = acquire(w);
        }
        // Outside manual control, no pilot lock or missile arm can persist.
        if (rd == null) { lock = null; missileArmed = false; }

        // The gun mount sits lower while a target is held.
        boolean locked = target != null || lock != null;
        entityData.set(LOCKED, locked);
        // The same bob goes into the pivot, the muzzle and the launcher points, so shots leave
        // from where the lowered model shows them.
        float bob = locked ? -1.2F : 0F;

        // Slew + aim solve from the gun mount's world position.
        Vec3 piv = SpiderQuadRig.toWorld(this.position(), this.yBodyRot, SpiderQuadRig.GUN_PIV[0],
                SpiderQuadRig.GUN_PIV[1] + bob, SpiderQuadRig.GUN_PIV[2]);
        float yaw = entityData.get(AIM_YAW);
        float elev = entityData.get(GUN_ELEV);
        float wantYaw;
        float wantElev;
        if (target != null) {
            Vec3 aim = target.getBoundingBox().getCenter();
            wantYaw = Ballistics.yawTo(piv, aim);
            // Elevation is negated pitch, limited to -10..35°, the same range the pilot gets.
            wantElev = Mth.clamp(-Ballistics.pitchTo(piv, aim), -10F, 35F);
        } else if (rd != null) {
            wantYaw = rd.yaw;
            wantElev = Mth.clamp(-rd.pitch, -10F, 35F); // driver look-pitch -> elevation
        } else {
            // Idle: slow ±25° sweep around the body heading, gun level.
            wantYaw = yBodyRot + 25.0F * Mth.sin(this.tickCount * 0.03926991F);
            wantElev = 0.0F;
        }
        // The gun slews at most 12°/tick in yaw and 6°/tick in elevation. A 90° swing therefore
        // takes 8 ticks before firing can begin.
        yaw += Mth.clamp(Mth.wrapDegrees(wantYaw - yaw), -12F, 12F);
        elev += Mth.clamp(wantElev - elev, -6F, 6F);
        entityData.set(AIM_YAW, Mth.wrapDegrees(yaw));
        entityData.set(GUN_ELEV, elev);

        // Launcher: raise toward 25° while a missile is wanted, otherwise lower to 0.
        float lift = entityData.get(LAUNCHER);
        LivingEntity mt = (rd != null ? lock : target);
        // Manual remote: a press arms one missile if a designated target is far enough and the tube is ready.
        if (rd != null) {
            // 64 is 8 blocks squared. An arm needs a fresh press with the tube ready and the lock
            // beyond 8 blocks.
            if (rEdge && lock != null && missileCooldown == 0 && this.distanceToSqr(lock) > 64) missileArmed = true;
            if (lock == null || !rd.live) missileArmed = false;
        }
        // Autonomously, any target beyond 8 blocks with the tube ready wants a missile. Manually,
        // an arm is also required.
        boolean wantMissile = mt != null && missileCooldown == 0 && this.distanceToSqr(mt) > 64
                && (rd == null || missileArmed);
        // The tube rises 3°/tick and falls 2°/tick. From 0 it passes 24° on the 8th tick, which
        // permits the launch.
        lift += wantMissile ? Math.min(3F, 25F - lift) : Math.max(-2F, -lift);
        entityData.set(LAUNCHER, lift);

        // Returns only after the launcher update, so the tube still lowers when there is nothing
        // to shoot.
        if (target == null && rd == null) return;
        // A manual pilot fires only while the fire input is held.
        boolean aligned = Math.abs(Mth.wrapDegrees(wantYaw - yaw)) < 3F && Math.abs(wantElev - elev) < 3F;
        if (aligned && gunCooldown == 0 && (rd == null || (rd.live && rd.held(RemoteDrive.FIRE)))) {
            // A new burst begins only after the last one ended. With the defaults, rounds come at
            // t, t+3 and t+6, and the next burst starts at t+30.
            if (burstLeft == 0) burstLeft = BURST;
            Vec3 tip = SpiderQuadRig.gunPoint(this.position(), this.yBodyRot, bob, yaw, elev, SpiderQuadRig.GUN_TIP);
            // Hold fire while a friendly is in the lane to an autonomous target.
            if (target == null || lineClear(w, tip, target)) fireRound(w, tip, yaw, elev);
            burstLeft--;
            gunCooldown = burstLeft > 0 ? BURST_GAP : BURST_REST; // between rounds OR between bursts
        }
        // Launch once the tube is nearly fully raised.
        if (wantMissile && lift >= 24F) {
            Vec3 mouth = SpiderQuadRig.launcherPoint(this.position(), this.yBodyRot, bob, lift, SpiderQuadRig.TUBE_MOUTH);
            // Skip the launch if a friendly blocks the lane; the reload still applies.
            boolean launch = lineClear(w, mouth, mt);
            if (launch) {
                Vec3 ax = SpiderQuadRig.launcherAxis(this.yBodyRot, lift);
                MissileEntity m = new MissileEntity(w, mouth.x, mouth.y, mouth.z);
                m.shoot(ax.x, ax.y, ax.z, 1.2F, 0.0F);
                m.setBaseDamage(30.0);
                m.setOwner(this);
                m.aimAt(mt);
                w.addFreshEntity(m);
                Ballistics.muzzleShot(w, mouth, ax, 5, false, this.getId(), 1);
                w.playSound(null, mouth.x, mouth.y, mouth.z, VectorBots.MISSILE_LAUNCH, SoundSource.NEUTRAL,
                        2.4F, 0.7F);
            }
            // The reload and arm reset apply even when the launch was skipped, so a blocked lane
            // costs a full reload.
            missileCooldown = MISSILE_RELOAD;
            missileArmed = false;
        }
    }

    /** Fires one autocannon round from the muzzle along the gun axis. */
    private void fireRound(Level w, Vec3 tip, float yaw, float elev) {
        // Negative elevation is passed as pitch, so positive elevation aims upward.
        Vec3 ax = Ballistics.axis(yaw, -elev); // pitch is negative elevation
        AutocannonRoundEntity round = new AutocannonRoundEntity(w, tip.x, tip.y, tip.z);
        round.setOwner(this);
        round.shoot(ax.x, ax.y, ax.z, 12f, 0f);
        round.setBaseDamage(ROUND_DAMAGE);
        w.addFreshEntity(round);
        Ballistics.muzzleShot(w, tip, ax, 2, false, this.getId(), 0);
        w.playSound(null, tip.x, tip.y, tip.z, VectorBots.SPIDER_QUAD_FIRE, SoundSource.NEUTRAL, 1.6f, 0.94f + this.random.nextFloat() * 0.12f);
        // Bumping the synced counter is how clients learn a round was fired; see shotAge.
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
    }

    protected double range() { return RANGE; }

    /** Nearest line-of-sight foe in range; the last attacker takes priority when it is a foe in range and sight. */
    protected LivingEntity acquire(Level w) {
        double range = range();
        LivingEntity hit = this.getLastHurtByMob();
        // A last attacker that is a foe in range and sight wins over any nearer foe.
        if (hit != null && hit != this && SentryTurretBlockEntity.isFoe(hit)
                && this.distanceToSqr(hit) < range * range && this.hasLineOfSight(hit)) return hit;
        AABB box = this.getBoundingBox().inflate(range);
        List<LivingEntity> list = w.getEntitiesOfClass(LivingEntity.class, box,
                o -> o != this && SentryTurretBlockEntity.isFoe(o));
        LivingEntity best = null;
        // Starting at range² means only foes strictly inside range can be picked.
        double bd = range * range;
        for (LivingEntity e : list) {
            double d = this.distanceToSqr(e);
            if (d < bd && this.hasLineOfSight(e)) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Friendly-fire gate: is the straight muzzle-to-target segment free of friendlies? Each friendly's
     * hitbox is padded by 0.4 for the test.
     */
    protected boolean lineClear(Level w, Vec3 from, LivingEntity tgt) {
        Vec3 to = tgt.getBoundingBox().getCenter();
        // The box is only a broad search around the segment. The exact test is the clip against
        // each padded hitbox below.
        AABB span = new AABB(from, to).inflate(1.0);
        java.util.List<LivingEntity> near = w.getEntitiesOfClass(LivingEntity.class, span,
                o -> o != this && o != tgt && SentryTurretBlockEntity.isFriend(o));
        for (LivingEntity f : near)
            if (f.getBoundingBox().inflate(0.4).clip(from, to).isPresent()) return false;
        return true;
    }

    /** Immune to fall damage. */
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        boolean hit = super.hurtServer(serverLevel, source, amount);
        if (hit && !this.level().isClientSide())
            MachineFx.hit(this, source, amount);
        return hit;
    }

    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return MachineFx.HURT;
    }

    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return null; // replaced by MachineFx.burst in tickDeath
    }

    @Override
    protected void tickDeath() {
        // The quad is removed on the first death tick, skipping the vanilla death animation. The
        // isRemoved check keeps the burst from repeating.
        if (!this.level().isClientSide() && !this.isRemoved()) {
            MachineFx.burst(this);
            this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    /** Keeps status effect particles off the machine. */
    @Override
    protected void updateInvisibilityStatus() {
        super.updateInvisibilityStatus();
        this.removeEffectParticles();
    }

    @Override
    public boolean removeWhenFarAway(double distSq) {
        return false; // never despawns
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        var nbt = new NbtOut(output);
        super.addAdditionalSaveData(nbt.raw());
        if (owner != null) nbt.putUUID("QuadOwner", owner);
        nbt.putInt("QuadMode", getMode());
        nbt.putFloat("QuadAim", entityData.get(AIM_YAW));
        nbt.putBoolean("RemoteAuto", remoteAuto);
        if (home != null) nbt.putLong("QuadHome", home.asLong());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        var nbt = new NbtIn(input);
        super.readAdditionalSaveData(nbt.raw());
        this.owner = nbt.hasUUID("QuadOwner") ? nbt.getUUID("QuadOwner") : null;
        // Mode is clamped to 0..2 so bad saved data still yields a valid mode.
        entityData.set(MODE, Mth.clamp(nbt.getIntOr("QuadMode", 0), 0, 2));
        entityData.set(AIM_YAW, nbt.getFloatOr("QuadAim", 0f));
        remoteAuto = nbt.getBooleanOr("RemoteAuto", false);
        // contains() is checked because 0L is also a valid packed position, BlockPos.ZERO, so the
        // default alone cannot mark an absent home.
        home = nbt.contains("QuadHome") ? BlockPos.of(nbt.getLongOr("QuadHome", 0L)) : null;
        // A guard with no saved home anchors where it loaded.
        if (getMode() == GUARD) { if (home == null) home = blockPosition(); setHomeTo(home, 16); }
    }

    /** FOLLOW start distance² (10 blocks); subclasses may override. */
    protected double followStartSq() { return 100; }
    /** FOLLOW stop distance² (6 blocks); subclasses may override. */
    protected double followStopSq() { return 36; }

    /** Follows the owner in FOLLOW mode while within 40 blocks. */
    private final class FollowOwner extends Goal {
        private Player p;
        private int repath;

        FollowOwner() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() {
            if (getMode() != FOLLOW || remoteDrive != null) return false;
            p = getOwnerPlayer();
            // Following starts beyond 10 blocks and stops within 6. The gap keeps the goal from
            // toggling every tick. Beyond 40 blocks the quad gives up.
            return p != null && !p.isSpectator() && distanceToSqr(p) > followStartSq() && distanceToSqr(p) < 40 * 40;
        }

        @Override public boolean canContinueToUse() {
            return getMode() == FOLLOW && remoteDrive == null && p != null && p.isAlive()
                    && distanceToSqr(p) > followStopSq() && distanceToSqr(p) < 40 * 40;
        }

        @Override public void start() { repath = 0; }

        // Repath to the owner's current position every 10 ticks.
        @Override public void tick() {
            // repath starts at 0, so the first tick paths at once, then every 10 ticks.
            if (--repath <= 0) { repath = 10; getNavigation().moveTo(p, 1.0); }
        }

        @Override public void stop() { p = null; getNavigation().stop(); }
    }

    /** Random strolling in GUARD mode while not remotely driven. */
    private final class GuardWander extends RandomStrollGoal {
        /**
         * Strolls at 0.6× speed, with 200 as RandomStrollGoal's interval.
         */
        GuardWander() { super(SpiderQuadEntity.this, 0.6, 200); }

        @Override public boolean canUse() { return getMode() == GUARD && remoteDrive == null && super.canUse(); }
        @Override public boolean canContinueToUse() { return getMode() == GUARD && remoteDrive == null && super.canContinueToUse(); }
    }

    // ---- RemoteUnit ----

    /** Remote camera eye in the rig's own frame: above and ahead of the gun mount. */
    private static final float[] REMOTE_EYE = {0.0F, SpiderQuadRig.GUN_PIV[1] + 2.5F, SpiderQuadRig.GUN_PIV[2] + 9.0F};
    /** Client-side eye offset from the body, used by remoteEye once eyePosed is set. */
    public float eyeDx, eyeDy, eyeDz;
    public boolean eyePosed;

    @Override public RemoteKind remoteKind() { return RemoteKind.SPIDER_QUAD; }
    @Nullable @Override public java.util.UUID remoteOwner() { return owner; }
    @Override public net.minecraft.network.chat.Component remoteName() { return remoteKind().nameOf(this); }

    @Override
    public boolean remoteAvailable() { return isAlive() && remoteDrive == null; }

    /** Eye pose in the rig frame used by remoteEye; subclasses may override. */
    public float[] remoteEyeRig() { return REMOTE_EYE; }

    @Override
    public net.minecraft.world.phys.Vec3 remoteEye(float td) {
        var eye = remoteEyeRig();
        net.minecraft.world.phys.Vec3 base = new net.minecraft.world.phys.Vec3(
                net.minecraft.util.Mth.lerp(td, this.xo, this.getX()),
                net.minecraft.util.Mth.lerp(td, this.yo, this.getY()),
                net.minecraft.util.Mth.lerp(td, this.zo, this.getZ()));
        // Client: the posed offset if set; otherwise the rig eye transformed by the body yaw.
        if (this.level().isClientSide() && eyePosed) return base.add(eyeDx, eyeDy, eyeDz);
        // Used on the server and before the eye is posed.
        return SpiderQuadRig.toWorld(base, net.minecraft.util.Mth.rotLerp(td, this.yBodyRotO, this.yBodyRot), eye[0], eye[1], eye[2]);
    }
    @Override
    public float remoteYaw(float td) {
        // Gun aim yaw: interpolated on the client, exact synced value on the server.
        return this.level().isClientSide()
                ? net.minecraft.util.Mth.rotLerp(td, this.prevAimYaw, this.clientAimYaw)
                : entityData.get(AIM_YAW);
    }
    @Override
    public float remotePitch(float td) {
        return 0f;
    }

    @Override
    public float remoteHealth() {
        return net.minecraft.util.Mth.clamp(this.getHealth() / this.getMaxHealth(), 0f, 1f);
    }

    @Override
    public double remoteRange() { return range(); }

    @Override
    public void remoteAttach(RemoteDrive d) {
        // While one pilot holds the quad, a second attach is ignored, and a dead quad cannot be
        // attached.
        if (remoteDrive != null || !isAlive()) return; // one operator
        remoteDrive = d;
        getNavigation().stop();
        target = null;
        lock = null;
        missileArmed = false; // no stale warhead carries into the new session
        burstLeft = 0;
        // Start the pilot's view where the gun already points.
        d.yaw = entityData.get(AIM_YAW);
        // The inverse of the elevation mapping in serverCombat: pitch is negated elevation.
        d.pitch = -entityData.get(GUN_ELEV);
    }

    @Override
    public boolean remoteHasFireModes() { return true; }

    @Override
    public boolean remoteAutoFire() { return remoteAuto; }

    @Override
    public void remoteSetAutoFire(boolean auto) {
        if (remoteAuto == auto) return;
        remoteAuto = auto;
        target = null;
        lock = null; // the old targeting state belongs to the other regime
        missileArmed = false;
        burstLeft = 0;
    }

    @Override
    public void remoteDetach() {
        remoteDrive = null;
        lock = null;
        missileArmed = false;
        target = null;
        burstLeft = 0;
        getNavigation().stop();
        entityData.set(LOCKED, false);
    }

    @Nullable
    @Override
    public RemoteDrive remoteDrive() { return remoteDrive; }

    /** While standing still, the hull only turns toward the aim once it leads the heading by more than this. */
    protected float remoteTurretFree() { return 70F; }

    /** Remote travel (server only): the hull turns toward the pilot's aim at the capped rate, drive is
     *  cosine-gated by the remaining angle, sneak halves speed and the jump input hops on the ground. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 v) {
        var d = remoteDrive;
        if (d == null || level().isClientSide() || !isAlive()) { super.travel(v); return; }
        // Input bits used here: 1 fire, 4 jump, 8 sneak, 1024 brake.
        boolean on = d.live && !d.held(RemoteDrive.ARTY); // held brake: no drive input
        float fwd = on ? d.forward : 0F;
        float side = on ? d.sideways : 0F;
        // Turn toward the aim; while not moving, only beyond the free angle.
        float rel = net.minecraft.util.Mth.wrapDegrees(d.yaw - this.getYRot());
        boolean moving = fwd != 0F || side != 0F;
        float want = moving ? Math.abs(rel)
                : Math.max(0F, Math.abs(rel) - remoteTurretFree());
        float turn = Math.min(want, maxTurn());
        // The turn keeps the sign of rel and never overshoots, since turn is at most |rel|.
        this.setYRot(this.getYRot() + (rel < 0 ? -turn : turn));
        float off = Math.abs(net.minecraft.util.Mth.wrapDegrees(d.yaw - this.getYRot()));
        // The same 30°-to-80° cosine gate as SteadyMove, applied to the angle left after this
        // tick's turn.
        float k = off <= 30F ? 1F : off >= 80F ? 0F
                : net.minecraft.util.Mth.cos((off - 30F) / 50F * ((float) Math.PI / 2F));
        // Sneak held = half speed.
        float h = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                * (on && d.held(RemoteDrive.CROUCH) ? 0.5f : 1f);
        setSpeed(h);
        if (on && d.held(RemoteDrive.JUMP) && onGround()) jumpFromGround();
        float mag = net.minecraft.util.Mth.sqrt(fwd * fwd + side * side);
        // Diagonal input is normalized. Forward plus strafe at 1 each gives a magnitude of 1.414,
        // so each is scaled by about 0.71.
        float n = (mag > 1F ? 1F / mag : 1F) * h * 0.98F * k;
        super.travel(new net.minecraft.world.phys.Vec3(side * n, 0, fwd * n));
    }
}

package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Nightjar — a heavy walker built on {@link SpiderQuadEntity}. Its turret
 * carries a pair of alternating autocannon arms and a two-tube missile
 * launcher; only the turret and barrels aim, the body keeps its own heading.
 */
public class NightjarEntity extends SpiderQuadEntity {

    public static final double RANGE = 48;
    public static final int SHOT_GAP = 3;
    public static final int VOLLEY = 12, VOLLEY_REST = 16;
    public static final int MISSILE_RELOAD = 100;
    public static final double ROUND_DAMAGE = 9; // per shot

    public static final float TURN = 4;
    // Step height; also the full-speed lean.
    public static final float STEP_UP = 3;
    public static final float TARGET_MARGIN = 1.8f;
    public static final double SEP_REACH = 4.5;

    private static final EntityDataAccessor<Float> AIM_DIST =
            SynchedEntityData.defineId(NightjarEntity.class, EntityDataSerializers.FLOAT);

    private int nextPod;
    // Gait + squash state
    public double walkDist = NightjarRig.CYCLE_DIST * 0.4, prevWalkDist = walkDist;
    public float lean, prevLean;
    public final float[] landAge = new float[]{-1000, -1000};
    public int stompAge = -1;

    public float clientAimDist, prevAimDist;

    public NightjarEntity(EntityType<? extends NightjarEntity> type, Level world) {
        super(type, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Big, slow walker: high health, high armor and full knockback resistance.
        return SpiderQuadEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 300)
                .add(Attributes.ARMOR, 16)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(Attributes.MOVEMENT_SPEED, 0.169)
                .add(Attributes.FOLLOW_RANGE, 56);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AIM_DIST, 0f);
    }

    public float maxUpStep() { return STEP_UP; }

    public float getPickRadius() { return TARGET_MARGIN; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Footfalls are voiced by stomp() instead.
    }

    @Override
    protected float maxTurn() { return TURN; }

    private static final float[] NIGHTJAR_EYE = {
            0, NightjarRig.TORSO_PIV[1] + 12, NightjarRig.TORSO_PIV[2] + 30};

    @Override public RemoteKind remoteKind() { return RemoteKind.NIGHTJAR; }
    @Override public float[] remoteEyeRig() { return NIGHTJAR_EYE; }

    @Override protected float remoteTurretFree() { return 100; }
    @Override protected Item recallItem() { return VectorBots.NIGHTJAR_ITEM; }
    @Override protected String modeKey() { return "vectorbots.nightjar.mode."; }
    /**
     * Same value as SEP_REACH.
     */
    @Override protected double sepReach() { return SEP_REACH; }
    @Override protected double range() { return RANGE; }
    /**
     * Squared distances: 16 blocks to start following.
     */
    @Override protected double followStartSq() { return 256; }
    /**
     * 12 blocks to stop; the gap keeps her from toggling at one distance.
     */
    @Override protected double followStopSq() { return 144; }

    // ================================================================ gait

    @Override
    public void tick() {
        super.tick();
        gaitClock();
        if (level().isClientSide()) {
            prevAimDist = clientAimDist;
            clientAimDist = entityData.get(AIM_DIST);
            // On the first ticks the previous value is snapped to the current one, so the lerp
            // doesn't start from 0.
            if (tickCount < 2) prevAimDist = clientAimDist;
        }
    }

    // Advances the walk cycle by the distance actually moved over the last tick,
    // so the steps freeze when she stalls.
    private void gaitClock() {
        prevWalkDist = walkDist;
        prevLean = lean;
        double vx = getX() - xo, vz = getZ() - zo;
        double v = Math.sqrt(vx * vx + vz * vz);
        // Turning in place also drives the cycle: the body yaw change is fed in at
        // the foot radius, clamped so a sudden yaw jump can't read as huge travel.
        float dyaw = Mth.clamp(Mth.wrapDegrees(yBodyRot - yBodyRotO), -12f, 12f);
        // Travel is capped at 0.5 per tick, so a teleport or large correction can't race the
        // cycle.
        double fs = Math.min(0.5, v + Math.abs(Math.toRadians(dyaw)) * NightjarRig.FOOT_R);
        // Drops tiny residual motion so the legs settle instead of creeping.
        if (fs < 0.004) fs = 0;
        // While a leg is still in its swing phase the cycle keeps advancing at
        // least at the NOMINAL rate, so stopping never leaves a foot in the air.
        boolean swinging = NightjarRig.legPhase(walkDist, 0) < 0.35f
                || NightjarRig.legPhase(walkDist, 1) < 0.35f;
        double adv = swinging ? Math.max(fs, NightjarRig.NOMINAL) : fs;
        if (adv > 0) {
            double nw = walkDist + adv;
            // A leg lands when its phase crosses the end of the swing; the landing
            // time is interpolated within the tick.
            for (int i = 0; i < 2; i++) {
                double phaseBefore = NightjarRig.legPhase(walkDist, i);
                double phaseAfter = NightjarRig.legPhase(nw, i);
                // A phase that drops during the tick means the cycle wrapped past the landing
                // point, so that also counts as a landing.
                if (phaseBefore < 0.35f
                        && (phaseAfter >= 0.35f
                        || phaseAfter < phaseBefore)) {
                    float frac = (float) Mth.clamp(
                            (0.35f - phaseBefore) * NightjarRig.CYCLE_DIST / adv, 0, 1);
                    // Landing time is kept in fractional ticks; the initial -1000 reads as a
                    // landing long past, so nothing sinks at spawn.
                    landAge[i] = tickCount + frac;
                    // Sound and dust only on the client.
                    if (level().isClientSide()) stomp(i, v > 0.01);
                }
            }
            walkDist = nw;
        }
        // Full lean of STEP_UP at NOMINAL speed or faster, and proportionally less below it.
        float want = STEP_UP * (float) Mth.clamp(v / NightjarRig.NOMINAL, 0, 1);
        // Eased lean toward the speed-based target.
        lean += (want - lean) * 0.08f;
    }

    // Each landing plays the step sound and kicks up dust from the block under
    // the landing foot.
    private void stomp(int i, boolean moving) {
        Level world = level();
        float[] r = NightjarRig.REST[i];
        Vec3 at = SpiderQuadRig.toWorld(position(), yBodyRot, r[0], 0,
                r[2] + (moving ? NightjarRig.STRIDE * 0.5 : 0));
        stompAge = tickCount;
        world.playLocalSound(at.x, at.y, at.z, VectorBots.NIGHTJAR_STEP,
                SoundSource.NEUTRAL, 2.5f, 0.95f + random.nextFloat() * 0.1f, false);
        BlockPos under = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState st = world.getBlockState(under);
        // Looks 0.2 below the foot, then one block lower, so a foot resting on a block edge still
        // finds ground.
        if (st.isAir()) { under = under.below(); st = world.getBlockState(under); }
        // No dust without a solid block below.
        if (st.isAir()) return;
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, st);
        for (int k = 0; k < 14; k++) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            double rr = 0.4 + random.nextDouble() * 0.9;
            // Dust ring with radius 0.4 to 1.3 blocks, spawned just above the top face of the
            // block found.
            world.addParticle(dust, at.x + Math.cos(a) * rr, under.getY() + 1.05,
                    at.z + Math.sin(a) * rr, Math.cos(a) * 0.15,
                    0.12 + random.nextDouble() * 0.1, Math.sin(a) * 0.15);
        }
    }

    // ================================================================ sink

    public float sinkAt(float time) {
        return Math.max(NightjarRig.sinkCurve(time - landAge[0]),
                NightjarRig.sinkCurve(time - landAge[1]));
    }

    // ================================================================ aim

    /**
     * Convergence for one turret side: the yaw delta (degrees, clamped to ±25)
     * for that side's barrel so both barrels cross at horizontal range
     * {@code dist}.
     */
    public static float convergence(int side, float dist) {
        // Under half a block the barrels stay parallel; this also covers the zero distance used
        // when driven or idle.
        if (dist < 0.5f) return 0;
        float[] a = NightjarRig.ARM_PIV[side];
        double xp = a[0];
        double dx0 = NightjarRig.GUN_TIP[side][0] - xp;
        // Distance to the crossing point in model units (16 per block), measured forward from this
        // arm's pivot. For example, 10 blocks gives 160 plus the torso-to-arm offset.
        double l = dist * 16.0 + NightjarRig.TORSO_PIV[2] - a[2];
        double rr = Math.hypot(xp, l);
        // Yaw that turns the barrel so its tip offset line passes through the centreline point at
        // distance l. The asin argument is clamped so very short ranges stay defined.
        double g = Math.asin(Mth.clamp(-dx0 / rr, -1, 1)) - Math.atan2(xp, l);
        return (float) Mth.clamp(Math.toDegrees(g), -25.0, 25.0);
    }

    // ================================================================ combat

    @Override
    protected void serverCombat(Level world) {
        if (gunCooldown > 0) gunCooldown--;
        if (missileCooldown > 0) missileCooldown--;

        // A remote drive in auto mode is treated like no drive: she scans and
        // fires on her own.
        RemoteDrive drive = remoteDrive;
        boolean auto = drive != null && remoteAuto;
        RemoteDrive rd = auto ? null : drive;
        // Hold mode applies only when undriven. It blocks scanning and drops any current target.
        boolean hold = drive == null && getMode() == 2;

        boolean rEdge = drive != null && drive.live && drive.take(RemoteDrive.RELOAD);

        if (rd != null) {
            target = null;
            lock = rd.designate(world, this, SentryTurretBlockEntity::isFoe);
            if (!rd.held(RemoteDrive.FIRE)) burstLeft = 0;
        } else {
            if (target != null && (!target.isAlive() || target.isRemoved()
                    || distanceToSqr(target) > 48 * 48 || hold
                    || !hasLineOfSight(target))) {
                target = null;
                burstLeft = 0;
            }
            // Throttled target scan.
            if (target == null && !hold && ++scanTick >= 5) {
                scanTick = 0;
                target = acquire(world);
            }
        }
        // Locks and missile arming exist only under manual drive.
        if (rd == null) { lock = null; missileArmed = false; }
        entityData.set(LOCKED, target != null || lock != null);

        Vec3 base = position();
        // Pose one tick ahead, matching what the client will render.
        float sink = sinkAt(tickCount + 1f);
        // Lean is eased between 0 and STEP_UP, so bank stays within 0..1.
        float bank = lean / STEP_UP;
        Vec3 gunBase = SpiderQuadRig.toWorld(base, yBodyRot,
                NightjarRig.comShift(walkDist, bank), 0, 0);
        float gunSink = sink - NightjarRig.rise(walkDist, bank);
        Vec3 piv = SpiderQuadRig.toWorld(base, yBodyRot,
                NightjarRig.TORSO_PIV[0], NightjarRig.ARM_PIV[0][1] - sink, NightjarRig.TORSO_PIV[2]);

        float yaw = entityData.get(AIM_YAW),
                elev = entityData.get(GUN_ELEV),
                dist = entityData.get(AIM_DIST);
        float wantYaw, wantElev, wantDist;
        if (target != null) {
            Vec3 aim = target.getBoundingBox().getCenter();
            wantYaw = Ballistics.yawTo(piv, aim);
            float rel = Mth.wrapDegrees(wantYaw - yBodyRot);
            // Adds the body lean back in, fully when aiming ahead, not at all at 90 degrees, and
            // reversed behind.
            wantElev = Mth.clamp(-Ballistics.pitchTo(piv, aim) + lean * Mth.cos(rel * Mth.DEG_TO_RAD),
                    -15f, 40f);
            // Convergence range is the horizontal distance to the target.
            wantDist = (float) Math.sqrt((aim.x - piv.x) * (aim.x - piv.x)
                    + (aim.z - piv.z) * (aim.z - piv.z));
            // Undriven and idle: turn the body toward a target behind her.
            if (drive == null && Math.abs(rel) > 90f && getNavigation().isDone()) {
                // Only when undriven and standing still, turning at TURN degrees per tick.
                setYRot(getYRot() + Mth.clamp(Mth.wrapDegrees(wantYaw - getYRot()), -TURN, TURN));
            }
        } else if (rd != null) {
            wantYaw = rd.yaw;
            float rel = Mth.wrapDegrees(wantYaw - yBodyRot);
            wantElev = Mth.clamp(-rd.pitch + lean * Mth.cos(rel * Mth.DEG_TO_RAD),
                    -15f, 40f);
            wantDist = 0;
        } else {
            // Idle: slow sweep around the body heading.
            wantYaw = yBodyRot + 20f * Mth.sin(tickCount * 0.03141593f);
            wantElev = 0;
            wantDist = 0;
        }
        // Turret traverse is limited to ±lim degrees from the body heading.
        float lim = 120f;
        float wantRel = Mth.clamp(Mth.wrapDegrees(wantYaw - yBodyRot), -lim, lim);
        // Slews at most 6 degrees per tick toward the clamped bearing.
        yaw += Mth.clamp(Mth.wrapDegrees(yBodyRot + wantRel - yaw), -6f, 6f);
        // Re-clamps after the slew because the body may have turned under the turret.
        yaw = yBodyRot + Mth.clamp(Mth.wrapDegrees(yaw - yBodyRot), -lim, lim);
        elev += Mth.clamp(wantElev - elev, -4, 4);
        // Convergence distance moves at most 4 blocks per tick, so crossing points shift smoothly.
        dist += Mth.clamp(wantDist - dist, -4, 4);
        entityData.set(AIM_YAW, Mth.wrapDegrees(yaw));
        entityData.set(GUN_ELEV, elev);
        entityData.set(AIM_DIST, dist);

        float lift = entityData.get(LAUNCHER);
        // Missile target: the designated lock when driven, otherwise the scan target.
        LivingEntity mt = rd != null ? lock : target;
        // When driven, a missile must be armed by the trigger edge on a lock
        // farther than 12 blocks.
        if (rd != null) {
            // 144 is 12 squared, so missiles arm only on locks farther than 12 blocks.
            if (rEdge && lock != null && missileCooldown == 0 && distanceToSqr(lock) > 144)
                missileArmed = true;
            if (lock == null || !rd.live) missileArmed = false;
        }
        boolean wantMissile = mt != null && missileCooldown == 0 && distanceToSqr(mt) > 144
                && (rd == null || missileArmed);
        // Raise the launcher toward 25 when a missile is wanted, otherwise lower it to 0.
        lift += wantMissile ? Math.min(3, 25f - lift)
                : Math.max(-2, -lift);
        entityData.set(LAUNCHER, lift);
        // Returns only after the launcher update, so the launcher still lowers when she has
        // nothing to aim at.
        if (target == null && rd == null) return;

        // Fire only once both yaw and elevation are within 3 degrees of the aim.
        boolean aligned = Math.abs(Mth.wrapDegrees(wantYaw - yaw)) < 3
                && Math.abs(wantElev - elev) < 3;
        if (aligned && gunCooldown == 0 && (rd == null || rd.live && rd.held(RemoteDrive.FIRE))) {
            if (burstLeft == 0) burstLeft = VOLLEY;
            // Alternate arms; each converges on its own.
            int side = ((entityData.get(SHOTS) + 1) & 1) == 1 ? 0 : 1;
            float conv = convergence(side, dist);
            float[] tipP = NightjarRig.GUN_TIP[side];
            Vec3 tip = NightjarRig.gunPoint(gunBase, yBodyRot, gunSink, lean, yaw, elev, conv, side, tipP);
            // Hold fire when the muzzle has no clear line to the target.
            if (target == null || lineClear(world, tip, target)) {
                Vec3 ahead = NightjarRig.gunPoint(gunBase, yBodyRot, gunSink, lean, yaw, elev, conv, side,
                        new float[]{tipP[0], tipP[1], tipP[2] + 16});
                fireArm(world, tip, ahead.subtract(tip).normalize());
            }

            // The burst count and cooldown advance even when a blocked line holds the round back.
            burstLeft--;
            // 3 ticks between the 12 shots of a volley, then a 16-tick rest.
            gunCooldown = burstLeft > 0 ? SHOT_GAP : VOLLEY_REST;
        }

        // Launch once the launcher is (nearly) fully raised.
        if (wantMissile && lift >= 24f) {
            float[] mp = NightjarRig.TUBE_MOUTH[nextPod];
            Vec3 mouth = NightjarRig.launcherPoint(gunBase, yBodyRot, gunSink, lean, yaw, lift, mp);
            if (lineClear(world, mouth, mt)) {
                Vec3 ax = NightjarRig.launcherPoint(gunBase, yBodyRot, gunSink, lean, yaw, lift,
                                new float[]{mp[0], mp[1], mp[2] + 16}).subtract(mouth).normalize();
                MissileEntity m = new MissileEntity(world, mouth.x, mouth.y, mouth.z);
                m.shoot(ax.x, ax.y, ax.z, 1.2f, 0);
                m.setBaseDamage(30);
                m.setOwner(this);
                m.aimAt(mt);
                world.addFreshEntity(m);
                // Muzzle effect for the tube that fired (sides 2 and 3).
                Ballistics.muzzleShot(world, mouth, ax, 5, false, getId(), 2 + nextPod);
                world.playSound(null, mouth.x, mouth.y, mouth.z,
                        VectorBots.MISSILE_LAUNCH, SoundSource.NEUTRAL, 3, 0.6f);
                nextPod = 1 - nextPod;
            }
            // Reload starts and arming clears even if the tube had no clear line. The tube only
            // alternates after an actual launch.
            missileCooldown = MISSILE_RELOAD;
            missileArmed = false;
        }
    }

    private void fireArm(Level world, Vec3 tip, Vec3 ax) {
        AutocannonRoundEntity round = new AutocannonRoundEntity(world, tip.x, tip.y, tip.z);
        round.setOwner(this);
        round.shoot(ax.x, ax.y, ax.z, 12f, 0);
        round.setBaseDamage(ROUND_DAMAGE);
        world.addFreshEntity(round);
        // Muzzle effect for the firing arm (shot parity selects the side).
        Ballistics.muzzleShot(world, tip, ax, 3, false, getId(), entityData.get(SHOTS) & 1);
        world.playSound(null, tip.x, tip.y, tip.z,
                VectorBots.NIGHTJAR_FIRE, SoundSource.NEUTRAL, 3,
                0.94f + random.nextFloat() * 0.12f);
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
    }

    // ================================================================ client

    public float aimDist(float td) { return Mth.lerp(td, prevAimDist, clientAimDist); }
    /**
     * Mirrors the server's arm choice one shot later: after a side-0 shot the count is odd, so an
     * odd count maps back to side 0.
     */
    public int lastSide() { return ((lastShots & 1) == 1) ? 0 : 1; }
}

package technologies.next.bots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nightjar Mk. II — a walker built on {@link SpiderQuadEntity}. Gun ids {@code 0=GL 1=MG 2=CC}
 * are fixed to the torso; {@code 3=AA} rides the dome turret.
 */
public class NightjarMk2Entity extends SpiderQuadEntity {

    /** Engagement range. */
    public static final double RANGE = 56.0;
    /** Gun ids. */
    public static final int GL = 0;
    public static final int MG = 1;
    public static final int CC = 2;
    public static final int AA = 3;
    /** Ticks between shots within a volley. */
    public static final int SHOT_GAP = 3;
    /** Shots per volley. */
    public static final int VOLLEY = 12;
    /** Rest ticks after a volley. */
    public static final int VOLLEY_REST = 16;
    /** Per-gun round damage; {@link #TIER} is each gun's muzzle-effect tier. */
    public static final double[] DAMAGE = { 14.0, 6.0, 9.0, 6.0 };
    /**
     * Indexed by gun id, in the same order as DAMAGE.
     */
    private static final int[] TIER = { 4, 2, 3, 2 };

    public static final float TURN = 4.0f;      // °/tick body traverse
    public static final float AA_TURN = 8.0f;   // °/tick dome turret
    public static final float STEP_UP = 3.0f;   // step height, blocks
    public static final float TARGET_MARGIN = 2.8f;
    public static final double SEP_REACH = 5.0;

    /** The fixed guns only fire within ±5° of the torso line, inside this elevation band. */
    private static final float FIX_YAW = 5.0f;
    private static final float FIX_ELEV_MIN = -25.0f;
    private static final float FIX_ELEV_MAX = 35.0f;

    /**
     * Synced so clients know which gun fired last and flash that one; it starts at 2 (CC).
     */
    private static final EntityDataAccessor<Integer> LAST_GUN =
            SynchedEntityData.defineId(NightjarMk2Entity.class, EntityDataSerializers.INT);

    /** Gait phase distance; advances with the hull's movement and turning. */
    public double walkDist = 1.7307672499999998;
    /**
     * Starts equal to walkDist so the first interpolated frame has no jump.
     */
    public double prevWalkDist = walkDist;
    /**
     * -1 until the first stomp, then the client tickCount of the latest footfall.
     */
    public int stompAge = -1;
    /** Client muzzle-flash ages per gun; idle at 100, reset to 0 when that gun fires. */
    public final int[] gunAge = { 100, 100, 100, 100 };
    public final net.minecraft.world.phys.Vec3[] liveMuzzle = new net.minecraft.world.phys.Vec3[4];
    public int liveMuzzleAge = -100;

    /** Max torso twist either side of the body, degrees. */
    public static final float TORSO_LIMIT = 120.0f;

    @Override protected net.minecraft.world.item.Item recallItem() { return VectorBots.NIGHTJAR_MK2_ITEM; }
    @Override protected String modeKey() { return "vectorbots.nightjar_mk2.mode."; }
    @Override protected double sepReach() { return SEP_REACH; }
    @Override protected double range() { return RANGE; }
    /**
     * Follow hysteresis on squared distance: start beyond 16 blocks, stop inside 12, so the hull
     * does not toggle at one edge.
     */
    @Override protected double followStartSq() { return 16.0 * 16; }
    @Override protected double followStopSq() { return 12.0 * 12; }

    public NightjarMk2Entity(EntityType<? extends NightjarMk2Entity> type, Level world) {
        super(type, world);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SpiderQuadEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.207)
                .add(Attributes.FOLLOW_RANGE, RANGE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(LAST_GUN, 2);
    }

    public int lastGun() { return entityData.get(LAST_GUN); }

    public float maxUpStep() { return STEP_UP; }
    public float getPickRadius() { return TARGET_MARGIN; }
    protected void playStepSound(BlockPos p, BlockState s) { /* stomps only */ }
    @Override protected float maxTurn() { return TURN; }

    @Override public RemoteKind remoteKind() { return RemoteKind.NIGHTJAR; }
    @Override public float[] remoteEyeRig() { return NightjarMk2Rig.EYE; }
    @Override protected float remoteTurretFree() { return 100f; }

    /** Torso heading for an aim yaw, clamped to ±{@link #TORSO_LIMIT} of the body. */
    public float torsoYaw(float aim) {
        // The offset is wrapped and clamped, the sum is not: body 10°, aim 200° gives offset -170,
        // clamped to -120, so the result is -110.
        return this.yBodyRot
                + net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(aim - this.yBodyRot), -TORSO_LIMIT, TORSO_LIMIT);
    }

    @Override
    public void tick() {
        super.tick();
        gaitClock();
        // Client only: ages climb back to 100, and on the tick shotAge reads 0 the synced gun
        // restarts at 0. The clamp keeps a bad synced id inside gunAge.
        if (level().isClientSide()) {
            // muzzle flashes + per-gun kick ease to rest
            for (int i = 0; i < gunAge.length; i++) if (gunAge[i] < 100) gunAge[i]++;
            if (shotAge == 0) {
                int g = net.minecraft.util.Mth.clamp(lastGun(), 0, gunAge.length - 1);
                gunAge[g] = 0;
            }
        }
    }

    public static double legPhase(double walkDist, int i) {
        // Fraction of the gait cycle in [0, 1); leg 1 runs half a cycle behind. walkDist 4.5 gives
        // 4.5 / 3.01003 = 1.495, so leg 0 is at 0.495 and leg 1 at 0.995.
        double p = walkDist / NightjarMk2Rig.CYCLE_DIST + (i == 0 ? 0 : 0.5);
        return p - Math.floor(p);
    }

    /** Gait clock driven by horizontal hull movement plus body turning. */
    private void gaitClock() {
        prevWalkDist = walkDist;
        double vx = getX() - xo;
        double vz = getZ() - zo;
        double v = Math.sqrt(vx * vx + vz * vz);
        // Foot speed is hull speed plus the yaw rate (capped at 12°/tick) times FOOT_R, so turning
        // in place still walks. At 4°/tick: 0.0698 rad × 1.847 ≈ 0.129 blocks/tick.
        float dyaw = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(yBodyRot - yBodyRotO), -12f, 12f);
        // Capped at 0.5 blocks, well under CYCLE_DIST, so a leg's phase can wrap at most once per
        // tick.
        double fs = Math.min(0.5, v + Math.abs(Math.toRadians(dyaw)) * NightjarMk2Rig.FOOT_R);
        // Below 0.004 blocks/tick the hull counts as standing and the gait freezes.
        if (fs < 0.004) fs = 0.0;
        double adv = fs;
        if (adv <= 0) return;
        double nw = walkDist + adv;
        for (int i = 0; i < 2; i++) {
            // a stomp lands when a leg's phase wraps
            if (legPhase(nw, i) < legPhase(walkDist, i) && level().isClientSide()) stomp(i, v > 0.01);
        }
        walkDist = nw;
    }

    private void stomp(int i, boolean moving) {
        net.minecraft.world.level.Level w = level();
        double sx = i == 0 ? NightjarMk2Rig.FOOT_X : -NightjarMk2Rig.FOOT_X;
        // A moving footfall lands half a stride ahead of the rest position.
        net.minecraft.world.phys.Vec3 at = SpiderQuadRig.toWorld(position(), yBodyRot, sx, 0,
                NightjarMk2Rig.FOOT_Z + (moving ? NightjarMk2Rig.STRIDE * 0.5f : 0));
        stompAge = tickCount;
        w.playLocalSound(at.x, at.y, at.z, VectorBots.NIGHTJAR_STEP, net.minecraft.sounds.SoundSource.NEUTRAL, 2.5f,
                0.95f + random.nextFloat() * 0.1f, false);
        // dust from the block under the foot
        net.minecraft.core.BlockPos under = net.minecraft.core.BlockPos.containing(at.x, at.y - 0.2, at.z);
        net.minecraft.world.level.block.state.BlockState st = w.getBlockState(under);
        // Looks 0.2 below the foot, then one block lower; if both are air, no dust.
        if (st.isAir()) { under = under.below(); st = w.getBlockState(under); }
        if (st.isAir()) return;
        net.minecraft.core.particles.BlockParticleOption dust =
                new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, st);
        for (int k = 0; k < 14; k++) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            double rr = 0.4 + random.nextDouble() * 0.9;
            // Dust spawns just above the block's top in a ring 0.4 to 1.3 from the foot and drifts
            // outward.
            w.addParticle(dust, at.x + Math.cos(a) * rr, under.getY() + 1.05, at.z + Math.sin(a) * rr,
                    Math.cos(a) * 0.15, 0.12 + random.nextDouble() * 0.1, Math.sin(a) * 0.15);
        }
    }

    // ─────────────────────────────────────── aim + fire ──

    /** World muzzle point for a gun; the AA gun rides the dome turret. */
    public net.minecraft.world.phys.Vec3 muzzle(net.minecraft.world.phys.Vec3 base, float yBodyRot, int g, float aaRel) {
        float[] m = NightjarMk2Rig.MUZZLE[g];
        double x = m[0], z = m[2];
        if (g == AA) {
            // turret-local → body frame (the dome slews rel° about the pivot)
            float[] p = NightjarMk2Rig.AA_PIVOT;
            // Rotates the turret-local muzzle about the pivot in the horizontal plane only; aaRel
            // 0 leaves it unchanged.
            double a = Math.toRadians(-aaRel);
            double dx = x - p[0], dz = z - p[2];
            x = p[0] + dx * Math.cos(a) + dz * Math.sin(a);
            z = p[2] - dx * Math.sin(a) + dz * Math.cos(a);
        }
        return SpiderQuadRig.toWorld(base, yBodyRot, x, m[1], z);
    }

    @Override
    protected void serverCombat(net.minecraft.world.level.Level w) {
        if (gunCooldown > 0) gunCooldown--;
        if (missileCooldown > 0) missileCooldown--;
        RemoteDrive drive = remoteDrive;
        // Auto remote drive behaves like no driver for targeting, but a non-null drive still
        // blocks parking and hull turning.
        boolean auto = drive != null && remoteAuto;
        RemoteDrive rd = auto ? null : drive;                             // manual drive
        boolean hold = drive == null && getMode() == 2;                   // parked
        if (rd != null) {
            // a manual drive designates its own lock; no autonomous target
            target = null;
            lock = rd.designate(w, this, SentryTurretBlockEntity::isFoe);
            // Releasing key 1 ends the volley; the next press starts a fresh one.
            if (!rd.held(RemoteDrive.FIRE)) burstLeft = 0;                // key let go = burst over
        } else if (target != null && (!target.isAlive() || target.isRemoved()
                || distanceToSqr(target) > RANGE * RANGE || hold || !hasLineOfSight(target))) {
            target = null;
            burstLeft = 0;
        }
        // Scans at most once every 5 ticks.
        if (rd == null && target == null && !hold && ++scanTick >= 5) {
            scanTick = 0;
            target = acquire(w);
        }
        if (rd == null) {
            lock = null;
            missileArmed = false;
        }
        entityData.set(LOCKED, target != null || lock != null);

        net.minecraft.world.phys.Vec3 base = this.position();
        float yaw = entityData.get(AIM_YAW);
        // Aim is measured from the CC muzzle at the current torso heading, not from the hull
        // origin.
        net.minecraft.world.phys.Vec3 ref = muzzle(base, torsoYaw(yaw), CC, 0f);
        float elev = entityData.get(GUN_ELEV);
        // aim at the target's centre, measured from the CC muzzle
        float wantYaw, wantElev;
        net.minecraft.world.phys.Vec3 aim = target != null ? target.getBoundingBox().getCenter() : null;
        if (aim != null) {
            wantYaw = technologies.next.bots.Ballistics.yawTo(ref, aim);
            // Elevation is the negated pitch (Minecraft pitch is positive downward), clamped to
            // -30..60°.
            wantElev = net.minecraft.util.Mth.clamp(-technologies.next.bots.Ballistics.pitchTo(ref, aim), -30f, 60f);
            // once the hull has stopped walking, turn it toward a target more than 100° off its facing
            if (drive == null && getNavigation().isDone()) {
                float dh = net.minecraft.util.Mth.wrapDegrees(wantYaw - getYRot());
                // Offsets up to 100° are left to the torso twist (±TORSO_LIMIT); only larger ones
                // turn the hull, at TURN per tick.
                if (Math.abs(dh) > 100f) setYRot(getYRot() + net.minecraft.util.Mth.clamp(dh, -TURN, TURN));
            }
        } else if (rd != null) {
            wantYaw = rd.yaw;                       // distant/unseen designation — follow the cursor
            wantElev = net.minecraft.util.Mth.clamp(-rd.pitch, -30f, 60f);
        } else {
            // idle sweep about the body heading
            wantYaw = this.yBodyRot + 20f * net.minecraft.util.Mth.sin(tickCount * 0.03141593f);
            wantElev = 0f;
        }
        // Both axes slew at AA_TURN (8°/tick); yaw takes the short way round, elevation does not
        // wrap.
        yaw += net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(wantYaw - yaw), -AA_TURN, AA_TURN);
        elev += net.minecraft.util.Mth.clamp(wantElev - elev, -AA_TURN, AA_TURN);
        entityData.set(AIM_YAW, net.minecraft.util.Mth.wrapDegrees(yaw));
        entityData.set(GUN_ELEV, elev);

        // no launcher on this walker
        entityData.set(LAUNCHER, 0f);
        // Aim still slews above; only firing needs a target or a manual drive.
        if (target == null && rd == null) return;
        // the fixed guns fire near the torso line, the AA gun once its turret is on the bearing
        float torso = torsoYaw(yaw);
        // Compared with the clamped torso heading, so a bearing past TORSO_LIMIT never satisfies
        // the fixed guns. The elevation band is narrower than the -30..60 aim clamp.
        boolean fixedOk = Math.abs(net.minecraft.util.Mth.wrapDegrees(wantYaw - torso)) < FIX_YAW
                && wantElev >= FIX_ELEV_MIN && wantElev <= FIX_ELEV_MAX;
        // The AA gun fires only once its actual aim is within 4° of the wanted aim on both axes.
        boolean aaOk = Math.abs(net.minecraft.util.Mth.wrapDegrees(wantYaw - yaw)) < 4f
                && Math.abs(wantElev - elev) < 4f;
        if (gunCooldown != 0 || (rd != null && (!rd.live || !rd.held(RemoteDrive.FIRE))) || !(fixedOk || aaOk)) return;
        if (burstLeft == 0) burstLeft = VOLLEY;            // fresh volley
        int gun;
        if (fixedOk) {
            // the GL opens the volley, then the MG and CC alternate
            gun = burstLeft == VOLLEY ? GL : ((VOLLEY - burstLeft) & 1) == 1 ? MG : CC;
        } else gun = AA;
        float aaRel = net.minecraft.util.Mth.wrapDegrees(yaw - torso);
        net.minecraft.world.phys.Vec3 tip = muzzle(base, torso, gun, aaRel);   // round spawns at the barrel
        // a blocked shot is skipped but still counts against the volley
        if (target == null || lineClear(w, tip, target)) {
            // With a target, rounds head straight at its centre; otherwise along the AA aim or the
            // torso heading.
            net.minecraft.world.phys.Vec3 ax = aim != null ? aim.subtract(tip).normalize()
                    : gun == AA ? technologies.next.bots.Ballistics.axis(yaw, -elev)
                    : technologies.next.bots.Ballistics.axis(torso, -wantElev);
            fireGun(w, gun, tip, ax);
        }
        burstLeft--;
        // gunCooldown drops at the start of each call, so a shot fires every 3 ticks. A volley
        // spans 33 ticks, then 16 idle ticks follow.
        gunCooldown = burstLeft > 0 ? SHOT_GAP : VOLLEY_REST;
    }

    private void fireGun(net.minecraft.world.level.Level w, int gun, net.minecraft.world.phys.Vec3 tip, net.minecraft.world.phys.Vec3 ax) {
        AutocannonRoundEntity round = new AutocannonRoundEntity(w, tip.x, tip.y, tip.z);
        round.setOwner(this);
        // Speed 12 with zero spread.
        round.shoot(ax.x, ax.y, ax.z, 12f, 0);
        round.setBaseDamage(DAMAGE[gun]);
        w.addFreshEntity(round);
        technologies.next.bots.Ballistics.muzzleShot(w, tip, ax, TIER[gun], false, this.getId(), gun);
        // per-gun volume + pitch
        float pitch = gun == 0 ? 0.8f : gun == 1 ? 1.12f : 0.94f;
        w.playSound(null, tip.x, tip.y, tip.z, VectorBots.NIGHTJAR_FIRE, net.minecraft.sounds.SoundSource.NEUTRAL,
                gun == 1 || gun == 3 ? 2.2f : 3f, pitch + random.nextFloat() * 0.12f);
        // Synced so clients flash the gun that actually fired.
        entityData.set(LAST_GUN, gun);
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
    }
}

/*
 * Runs a rideable two-legged walker mob that one controller at a time drives: a seated player, a
 * player linked through a RemoteDrive, or a seated non-hostile mob steered through NpcDrive. Each
 * server tick picks that controller and turns its inputs into fire, aim, slash, reload and
 * headlight actions, and publishes the results through synced flags and counters that only ever
 * grow. Movement physics (charged jump, underwater walking, jet boost and dash) runs only on the
 * instance that is locally authoritative for the vehicle. Clients compare the counters with the
 * last values they saw to start shot, reload, slash and jump animations, and they advance a gait
 * clock from observed motion to time footsteps and landing effects.
 */
package technologies.next.bots;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import technologies.next.bots.kit.Kits;

/**
 * The Cradle — a rideable walker with a charged jump, jet boost and dash,
 * carrying either a Longhammer autocannon or a Longknife.  It can be driven
 * from the seat, by a remote pilot, or by a soldier-size NPC crewman.
 */
public class CradleEntity extends Mob implements PlayerRideableJumping, RemoteUnit {
    /** Airborne share of the ground speed. */
    static final float AIR_CONTROL = 0.2f;
    /**
     * Horizontal speed multiplier at takeoff, before the takeoff block's friction is divided out
     * in controlStep.
     */
    static final double TAKEOFF_CARRY = 1.05;
    /** Blocks a descent must drop below its peak to play the landing. */
    static final float LAND_MIN_DROP = 1f;
    /** Airborne anim height tolerance over ground level, blocks. */
    static final double AIR_SHOW = 1.6;
    /** Jet boost fuel, ticks of burn. */
    public static final int BOOST_FUEL_MAX = 40;
    /** Fuel needed to start a boost. */
    public static final int BOOST_MIN_START = 6;
    /** Ground ticks before fuel regenerates. */
    static final int BOOST_REGEN_DELAY = 10;
    /** Ticks in water (not boosting) before fuel regenerates, and the per-tick amount. */
    static final int WATER_REGEN_DELAY = 4;
    /**
     * Added each tick to boostFuel while off the ground in water and not boosting, once
     * groundTicks passes WATER_REGEN_DELAY; from empty, 40 fuel refills in about 4 + 20 ticks,
     * against about 10 + 40 on land.
     */
    static final int WATER_REGEN = 2;
    /** Boost lift/brake/caps and horizontal thrust, blocks per tick. */
    static final double BOOST_LIFT = 0.14, BOOST_BRAKE = 0.24,
            BOOST_RISE_CAP = 0.32, BOOST_THRUST = 0.045,
            BOOST_H_CAP = 0.55;
    /** Dash: a short horizontal burst that spends fuel. */
    public static final int DASH_COST = 12;
    /**
     * Dash timing in ticks: dashHold forces the burst velocity for DASH_HOLD ticks (subclasses
     * change it through dashHoldTicks), dashBurn keeps the jet visuals on for DASH_BURN ticks, and
     * a new dash waits DASH_COOLDOWN ticks.
     */
    static final int DASH_HOLD = 3, DASH_BURN = 6, DASH_COOLDOWN = 24;
    /**
     * DASH_SPEED is the horizontal speed set on each hold tick, in blocks per tick, along the unit
     * dash direction; DASH_AIR_BRAKE scales horizontal speed on each brake tick, so 12 brake ticks
     * alone shrink 0.7 to about 0.7 × 0.6^12 ≈ 0.0015.
     */
    static final double DASH_SPEED = 0.7, DASH_AIR_BRAKE = 0.60;
    /**
     * Length of the air brake after a dash ends off the ground; it only starts when dashAirBrake()
     * returns true, and touching the ground clears it early.
     */
    static final int DASH_BRAKE_TICKS = 12;
    /**
     * Full drum size in rounds: finished reloads, built-in guns and saves taken mid-reload all use
     * this value, and loaded round counts are clamped to it.
     */
    public static final int DRUM = 180;
    /**
     * RELOAD_TICKS is the server reload countdown and also the client's reloadAge window; SHOT_GAP
     * allows at most one round every 2 ticks, so a held trigger empties a 180-round drum in about
     * 360 ticks.
     */
    public static final int RELOAD_TICKS = 50, SHOT_GAP = 2;
    /**
     * Server tick counts a held trigger must reach before firing: spin must reach SPIN_UP, and
     * when standing still raise must reach RAISE_TICKS.
     */
    public static final int SPIN_UP = 4, RAISE_TICKS = 8;
    /**
     * Base damage given to each AutocannonRoundEntity in shoot.
     */
    public static final double ROUND_DAMAGE = 6.0;
    // knife slash timing, reach and damage
    public static final int SLASH_TICKS = 12;
    /**
     * Ticks after a slash starts at which slashTick plays the sweep sound and then applies the
     * hit.
     */
    public static final int SLASH_STRIKE_TICK = 4, SLASH_HIT_TICK = 6;
    /**
     * Forward depth and lateral half-width, in blocks, of the slash box tested in slashHit; each
     * is widened by half the target's hitbox width.
     */
    public static final double SLASH_RANGE = 5.0, SLASH_HALF_WIDTH = 2.4;
    /**
     * Damage dealt by one slash to each target inside the box.
     */
    public static final float SLASH_DAMAGE = 14f;
    /**
     * Knockback strength applied to each target the slash damages.
     */
    public static final double SLASH_KNOCKBACK = 1.1;
    static final int DISMOUNT_DROP = 24;

    /**
     * Multiplier in tickWater's underwater thrust, used together with the depth factor and the
     * current speed.
     */
    static final double GROUND_K = 2.2026;
    /** Walk and run movement speeds. */
    public static final float WALK_SPEED = 0.020864379f;
    public static final float RUN_SPEED = 0.13301042f;
    /** Foot radius from the hull centre (model units → blocks). */
    static final double FOOT_R = Math.hypot(15, 0) / 16.0;
    /** Fastest gait phase rate per tick. */
    static final double MAX_RATE = 0.12;

    /**
     * Synced state read through hasGun, isFiring and the other getters; SHOTS, RELOADS, JUMPS and
     * SLASHES are counters the server only ever increments, so clients detect each new event by
     * comparing with the last value they saw.
     */
    private static final EntityDataAccessor<Boolean> GUN = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ROUNDS = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FIRING = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> AIMING = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SHOTS = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RELOADS = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CROUCH = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> JUMPS = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CHARGING = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SLASHES = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);
    /** A Longknife is carried (synced to clients). */
    private static final EntityDataAccessor<Boolean> KNIFE = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Jet boost or dash active. */
    private static final EntityDataAccessor<Boolean> BOOST = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Jet fuel remaining, ticks (server-authoritative; synced for the HUD). */
    private static final EntityDataAccessor<Integer> FUEL = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);
    /** Held sprint (synced so observers see the run gait). */
    private static final EntityDataAccessor<Boolean> RUN = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Headlight: 0 off, else 1 | lengthQuarters(7 bits) << 1 | (pitch + 90) << 8. */
    private static final EntityDataAccessor<Integer> LIGHT = SynchedEntityData.defineId(CradleEntity.class, EntityDataSerializers.INT);

    /**
     * UUID of the player allowed to mount weapons, board and pick up; set by setOwner or by the
     * first player to board, saved as CradleOwner, and reported by remoteOwner.
     */
    private UUID owner;
    /** Server-side remote-control link (null = not remotely driven). */
    @Nullable private RemoteDrive remoteDrive;
    /** Non-null while an AI soldier occupies the seat. */
    @Nullable private NpcDrive npc;
    /** Rate-limited heading under NPC control. */
    private float npcHeading;
    /** Tick of the last damage taken. */
    int npcHurtAt = -1000;
    /**
     * Stack of the mounted Longhammer, so takeGun and saving return that same stack; hasGun reads
     * the synced GUN flag instead.
     */
    private ItemStack gunStack = ItemStack.EMPTY;
    /**
     * Stack of the mounted Longknife; empty means none is mounted, although bladeCarried also
     * counts a Longknife held in the controller's main hand.
     */
    private ItemStack knifeStack = ItemStack.EMPTY;
    /**
     * Trigger input for this tick, filled from the seated client's input, the remote link or the
     * NPC, and cleared when nobody controls the Cradle.
     */
    private boolean fireHeld;
    /**
     * Jet state on the previous client tick, so the ignite and end sounds play only when the state
     * changes.
     */
    private boolean prevJetOn;
    /** Client: countdown to the next looping boost sound. */
    private int jetSoundT;
    /**
     * Extra downward speed subtracted each tick in water while airborne, falling and without jump
     * held.
     */
    private static final double WATER_SINK = 0.037;
    /** Water thrust factor at full submersion depth. */
    private static final float WATER_K_MIN = 0.5f;
    /** Vanilla's water-move acceleration, already applied by the vanilla water step. */
    private static final float VANILLA_WATER_ACCEL = 0.02f;
    /** -Dvectorbots.cradlediag=true logs periodic combat diagnostics. */
    private static final boolean DIAG = Boolean.getBoolean("vectorbots.cradlediag");
    /**
     * Aim input; together with fireHeld it drives raise and the synced AIMING flag.
     */
    private boolean aimHeld;
    /**
     * Ticks the trigger has been held while armed, capped at 100, and dropped to 0 as soon as the
     * gun is not armed or the trigger is released.
     */
    private int spin;
    /**
     * Ticks aim or fire has been held while armed, capped at 100; firing while standing still
     * needs at least RAISE_TICKS.
     */
    private int raise;
    /**
     * tickCount of the last round or empty click; starting at -100 lets the first shot fire at
     * once.
     */
    private int lastShot = -100;
    // Knife state: slashT >= 0 while a slash plays; hit applies once at SLASH_HIT_TICK.
    private int slashT = -1, lastSlash = -100;
    /**
     * Server ticks left in a reload; ROUNDS reads 0 meanwhile and becomes DRUM when this reaches
     * 0.
     */
    private int reloadLeft;
    /**
     * Server position from the previous tick; NaN until the first tick, so the first movement
     * delta counts as zero.
     */
    private double lastX = Double.NaN, lastZ;

    // jump state for the controlling instance
    public boolean jumpInput, crouchInput, jumpCharging, jumpStarted;
    /**
     * Ticks jump has been held on the ground, 0 to 20; prevJumpCharge holds the value from the
     * start of the tick so chargeProgress can interpolate.
     */
    public int jumpCharge, prevJumpCharge;
    /**
     * Launch speed chosen at release by jumpSpeed and applied when takeoff runs.
     */
    private double jumpPower;
    /**
     * Landing strength 0 to 1, derived from the drop below the peak; drives the landing stomp.
     */
    public float landPower;

    /**
     * Highest Y of the current airborne stretch and Y of the last ground contact; peakY is NaN
     * while on the ground.
     */
    private double peakY = Double.NaN, groundY = Double.NaN;
    /** server-side airborne timer (see {@link #serverAimState()}) */
    private int aimJump = -1, lastAimJumps;

    /*─────────── client animation state ───────────*/
    private boolean aimJumpSeen;
    /**
     * Walk cycle position: each whole unit is one full stride cycle, the two feet are half a cycle
     * apart, and only the fractional part matters.
     */
    public double gaitPhase, prevGaitPhase;
    public boolean clientMoving, clientRunning;
    /** -1 while stepping backwards, else +1. */
    public int fwdSign = 1;
    /** Share of the stride that is sideways, smoothed. */
    public float sideW;
    public boolean sideLeft = true;
    /** stepping in place while turning */
    public boolean clientTurning;
    public boolean turnLeft = true;
    /**
     * Target for sideW, the sideways share of the current movement; sideW follows it by at most
     * 0.2 per tick.
     */
    private float sideWTarget;
    /**
     * Ticks since the client saw the last shot, capped at 100, and the running total of shots
     * seen.
     */
    public int shotAge = 100, clientShots;
    private int lastShots;
    /**
     * Ticks since the client saw a reload start, capped at 1000; on the client isReloading is true
     * while this is under RELOAD_TICKS, so the initial 1000 reads as not reloading.
     */
    public int reloadAge = 1000;
    /**
     * Ticks since the client saw a slash start, capped at 100.
     */
    public int slashAge = 100;
    private int lastSlashes, lastReloads, lastJumps;
    /**
     * False until the first client tick copies the synced counters into the last-seen fields, so
     * counters raised before this entity loaded do not replay animations.
     */
    private boolean seen;

    // weapon posing state
    public float barrel, prevBarrel;
    /**
     * Barrel spin speed in degrees per tick: rises by 15 per tick while firing up to 60, falls by
     * 4 per tick otherwise.
     */
    private float barrelRate;
    /**
     * Weapon raise stage from 0, stowed, to 2, raised; it moves at most 1/6 per tick, so a full
     * raise takes 12 ticks.
     */
    public float raiseStage, prevRaiseStage;
    /**
     * Whether the slide is currently shown out; a piston sound plays only when the computed state
     * differs from this.
     */
    private boolean slideOut;

    // jump tricks
    public int jumpAge = -1;
    /**
     * Ticks since the last landing with landPower above zero, capped at 100 (a landing with no
     * power sets it straight to 100); chargeJump starts no charge until it exceeds 4.
     */
    public int landAge = 100;
    /**
     * Client ticks spent off the ground; a landing is evaluated only after at least 3.
     */
    private int airTicks;
    /* first-person camera offsets (model units), client only */
    public float camDy, camDx, camDz;
    public Vec3 fpMuzzle;
    public int fpMuzzleAge = -1000;

    /**
     * Jet boost active this tick on the controlling instance, recomputed by tickBoost from jump
     * input, height, jump age and fuel.
     */
    public boolean boosting;

    /** Dash burn is active. */
    public boolean dashing() { return dashBurn > 0; }
    /**
     * Jet fuel in ticks, 0 to BOOST_FUEL_MAX; boosting spends 1 per tick and a dash spends
     * DASH_COST.
     */
    public int boostFuel = BOOST_FUEL_MAX;
    /**
     * Ticks counted toward fuel regeneration, shared by the ground and water branches of
     * tickBoost; reset while airborne out of water or boosting, and by each dash.
     */
    private int groundTicks;

    /** One-shot dash request, consumed by the next dash tick. */
    public boolean dashInput;

    /**
     * Dash timers in ticks, each counting down: dashCool blocks a new dash, dashHold forces the
     * burst velocity, dashBrake damps it afterwards in the air, and dashBurn keeps the jet visuals
     * on.
     */
    private int dashCool, dashHold, dashBrake, dashBurn;
    /**
     * Unit horizontal direction of the current dash in world axes, fixed when the dash starts.
     */
    private double dashX, dashZ;

    /** Smoothed jet flame level. */
    public float boostLevel, prevBoostLevel;

    /*─────────── headlight ─────────── */
    /** Lamp position on the chassis front, model px (mirrored in x). */
    public static final float LAMP_X = 11.75f, LAMP_Y = 55.25f, LAMP_Z = 16.125f;
    /**
     * Ambient light thresholds for measureDark: at or below DARK_ON reads dark, at or above
     * DARK_OFF reads light, and 7 or 8 keeps the last result.
     */
    private static final int DARK_ON = 6, DARK_OFF = 9;
    /** 0 auto, 1 forced on, 2 forced off. */
    private int lightMode;
    /**
     * Last darkness result from measureDark, kept between measurements.
     */
    private boolean darkNow;
    /**
     * Ticks until the next darkness measurement; lightTick remeasures every 10 ticks and zeroes
     * this when nobody controls, so the next controller gets an immediate reading.
     */
    private int darkCheck;
    /**
     * Server-side lamp helper, created on first use; its contribution is discounted from block
     * light in measureDark, and it is cleared when the light goes off or the entity is removed.
     */
    private Headlight headlight;

    public static final float ARMED_BACK_K = 0.9f, ARMED_SIDE_K = 0.9f;

    /** NPC crewman who left the seat for a remote pilot; reboarded on detach. */
    @Nullable private UUID podCrew;

    /** Aim ray length and minimum aim distance ahead of the muzzle. */
    public static final double AIM_FAR = 160.0;
    /**
     * Used by aimPoint so the aim point is never closer than this many blocks beyond the muzzle's
     * depth along the look ray.
     */
    public static final double AIM_MIN_AHEAD = 3.0;

    public CradleEntity(EntityType<? extends CradleEntity> type, net.minecraft.world.level.Level world) {
        super(type, world);
        // Drops no experience when it dies.
        xpReward = 0;
    }

    /**
     * Defaults: MOVEMENT_SPEED starts at WALK_SPEED, knockback resistance is full, and the step
     * height is 1.5 blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 180.0)
                .add(Attributes.ARMOR, 13.0)
                .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Every accessor must be defined here before entityData.get or set touches it; FUEL starts
        // full to match boostFuel.
        super.defineSynchedData(b);
        b.define(GUN, false);
        b.define(ROUNDS, 0);
        b.define(FIRING, false);
        b.define(AIMING, false);
        b.define(SHOTS, 0);
        b.define(RELOADS, 0);
        b.define(CROUCH, false);
        b.define(JUMPS, 0);
        b.define(CHARGING, false);
        b.define(SLASHES, 0);
        b.define(KNIFE, false);
        b.define(BOOST, false);
        b.define(FUEL, BOOST_FUEL_MAX);
        b.define(RUN, false);
        b.define(LIGHT, 0);
    }

    /** Model-unit point (+x, +y up, +z forward) → world at {@code yaw}; 16 units per block. */
    public static Vec3 rootToWorld(Vec3 base, float yaw, float x, float y, float z) {
        // The negated yaw turns model axes into world axes: at yaw 0 the point (x, z) = (16, 0)
        // lands one block toward +x, and at yaw 90 a point 16 units forward lands one block toward
        // -x.
        double a = Math.toRadians(-yaw);
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(base.x + (x * c + z * s) / 16.0, base.y + y / 16.0,
                base.z + (-x * s + z * c) / 16.0);
    }

    /** Toggle against the current look; matching the auto state returns to auto. */
    void toggleLight(net.minecraft.world.entity.player.Player p) {
        // Example: in auto mode in the dark the lamp is lit, so a press asks for off; that differs
        // from darkNow and gives forced off (2). A second press asks for on, which matches darkNow
        // and returns to auto (0).
        boolean lit = lightMode == 1 || (lightMode == 0 && darkNow);
        boolean next = !lit;
        lightMode = next == darkNow ? 0 : (next ? 1 : 2);
        p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                lightMode == 0 ? "vectorbots.cradle.headlight.auto"
                : (next ? "vectorbots.cradle.headlight.on" : "vectorbots.cradle.headlight.off")));
    }

    /** Darkness at the rider's eye, ignoring block light no brighter than our
        own headlight.  Dark at <= 6, light again only at >= 9 (hysteresis). */
    private boolean measureDark(ServerLevel w) {
        // Sample point at the rider's eye in model units, lowered by the crouch offset when
        // crouched.
        float[] eye = {0, riderEyeY() - (isCrouched() ? -CradleRig.CROUCH_DY : 0), riderZ()};
        BlockPos at = BlockPos.containing(toWorld(eye));
        // Sky light is lowered by the level's current sky darkening and may go below zero; taking
        // the max with block light absorbs that.
        int sky = w.getBrightness(LightLayer.SKY, at) - w.getSkyDarken();
        int blk = w.getBrightness(LightLayer.BLOCK, at);
        // Light that our own lamps add at that block, 0 before the lamp helper exists.
        int own = headlight == null ? 0 : headlight.contribution(at);
        // block light at or below our own contribution doesn't count
        int amb = Math.max(sky, blk > own ? blk : 0);
        // Example: with darkNow false an ambient level of 7 still reads light; once dark, 8 still
        // reads dark and only 9 turns it light again.
        return darkNow ? amb < DARK_OFF : amb <= DARK_ON;
    }

    /**
     * Server headlight step each tick: decides whether the light is lit from the mode and the
     * darkness reading, places the lamps at both chassis lamp positions along the controller's
     * pitch, and packs the beam into LIGHT.
     */
    private void lightTick(net.minecraft.world.entity.player.Player p, @Nullable RemoteDrive rd) {
        // Lamps are placed only on the server; clients read the packed LIGHT value instead.
        if (!(level() instanceof ServerLevel sw)) return;
        boolean lit = false;
        // With no controller or a dead Cradle, the else branch returns the mode to auto and makes
        // the darkness check due at once.
        if (p != null && isAlive()) {
            // Darkness is remeasured every 10 ticks, not every tick.
            if (--darkCheck <= 0) { darkCheck = 10; darkNow = measureDark(sw); }
            lit = lightMode == 1 || (lightMode == 0 && darkNow);
        } else { lightMode = 0; darkCheck = 0; }
        if (lit) {
            if (headlight == null) headlight = new Headlight(getUUID());
            // crouching lowers the eye and the lamps
            float dy = isCrouched() ? -CradleRig.CROUCH_DY : 0f;
            // Beam pitch comes from the remote link when one is attached, otherwise from the
            // player's own look.
            float pitch = rd != null ? rd.pitch : p.getXRot();
            Vec3 eye = toWorld(new float[]{0, riderEyeY() - dy, riderZ()});
            Vec3[] lamps = {
                    toWorld(new float[]{ LAMP_X, LAMP_Y - dy, LAMP_Z }),
                    toWorld(new float[]{ -LAMP_X, LAMP_Y - dy, LAMP_Z })};
            // update places the beam and returns its length in blocks, which is packed into LIGHT
            // below.
            double len = headlight.update(sw, this, eye, lamps, getYRot(), pitch);
            // Example: length 10 and pitch -30 pack as 1 | 40 << 1 | 60 << 8 = 15441;
            // headlightLength reads back 40 × 0.25 = 10 and headlightPitch 60 - 90 = -30. The
            // length stops at 127 quarters and pitch is clamped to -90..90.
            int code = 1 | (Math.min(127, (int) Math.round(len * 4)) << 1)
                    | (Mth.clamp(Math.round(pitch) + 90, 0, 180) << 8);
            if (entityData.get(LIGHT) != code) entityData.set(LIGHT, code);
        } else {
            // Turning off removes placed lamps only when the helper reports some active.
            if (headlight != null && headlight.active()) headlight.clear(sw);
            if (entityData.get(LIGHT) != 0) entityData.set(LIGHT, 0);
        }
    }

    public boolean headlightOn() { return entityData.get(LIGHT) != 0; }
    /** Beam length: 0.25 block quanta up to 31.75. */
    public float headlightLength() { return ((entityData.get(LIGHT) >> 1) & 127) * 0.25f; }
    public float headlightPitch() { return ((entityData.get(LIGHT) >> 8) & 255) - 90f; }

    /**
     * A null player clears the owner, leaving the Cradle open to the next player who boards or
     * picks it up.
     */
    public void setOwner(net.minecraft.world.entity.player.Player p) { owner = p == null ? null : p.getUUID(); }

    public boolean hasGun() { return entityData.get(GUN); }
    public int rounds() { return entityData.get(ROUNDS); }
    public boolean isFiring() { return entityData.get(FIRING); }
    public boolean isAiming() { return entityData.get(AIMING); }
    /** A Longknife is carried (synced). */
    public boolean isKnifeCarried() { return entityData.get(KNIFE); }
    @Override public boolean isPickable() {
        // the local rider's own vehicle is not pickable
        if (level().isClientSide() && getControllingPassenger() instanceof net.minecraft.world.entity.player.Player
                && isLocalInstanceAuthoritative())
            return false;
        return super.isPickable();
    }
    /**
     * The two sides track reloads differently: the server counts reloadLeft down, while the client
     * times RELOAD_TICKS from the change in the RELOADS counter.
     */
    public boolean isReloading() { return level().isClientSide() ? reloadAge < RELOAD_TICKS : reloadLeft > 0; }
    public boolean isCrouched() {
        // The controlling client reads its local crouch input; every other instance, the server
        // included, reads the synced CROUCH flag.
        if (level().isClientSide() && isLocalInstanceAuthoritative()) return crouchInput;
        return entityData.get(CROUCH);
    }
    /**
     * Animation counts the Cradle as airborne while the client jump timer runs, even before it
     * leaves the ground.
     */
    public boolean isAirborneAnim() { return jumpAge >= 0 || !onGround(); }
    public net.minecraft.world.entity.player.Player rider() {
        // Only a player counts as rider; a seated mob is reported by npcRider instead.
        var p = getFirstPassenger();
        return p instanceof net.minecraft.world.entity.player.Player pl ? pl : null;
    }

    /** Torso yaw relative to the chassis; none for this class. */
    public float torsoYaw(net.minecraft.world.entity.player.Player p, float riderYaw, float bodyYaw) { return 0f; }

    /* ───────────── seat ───────────── */

    @Override public LivingEntity getControllingPassenger() { return rider(); }

    @Override
    protected boolean canAddPassenger(net.minecraft.world.entity.Entity passenger) {
        // Boarding needs an empty seat and no remote link; a player may always board, a mob only
        // if npcMayRide accepts it.
        return !isVehicle() && remoteDrive == null
                && (passenger instanceof net.minecraft.world.entity.player.Player || npcMayRide(passenger));
    }

    /** A soldier-size mob occupying the seat instead of a player. */
    @Nullable public LivingEntity npcRider() {
        return getFirstPassenger() instanceof LivingEntity le
                && !(le instanceof net.minecraft.world.entity.player.Player) ? le : null;
    }

    /** True while an AI soldier occupies the seat. */
    public boolean hasNpcRider() { return npcRider() != null; }

    /** Whoever is in control, player or soldier (null = none). */
    @Nullable public LivingEntity actor() {
        // A player controller, seated or remote, takes precedence over a seated mob.
        var p = operator();
        return p != null ? p : npcRider();
    }

    /** Mobs that may ride: alive, not hostile, not another Cradle, soldier size at most. */
    static boolean npcMayRide(net.minecraft.world.entity.Entity e) {
        // Example: a mob 0.6 wide and 1.95 tall qualifies; anything wider than 1 block or taller
        // than 2.4 does not.
        return e instanceof Mob m && !(e instanceof net.minecraft.world.entity.monster.Enemy)
                && !(e instanceof CradleEntity) && m.isAlive()
                && m.getBbWidth() <= 1.0f && m.getBbHeight() <= 2.4f;
    }

    /** Melee reach for the NPC driver: the knife's range when no gun is mounted. */
    protected double npcMeleeReach() { return !hasGun() && knifeAllowed() && !knifeStack.isEmpty() ? SLASH_RANGE : 0; }
    protected boolean npcShieldCapable() { return false; }
    /** NPC trigger readback. */
    protected boolean npcFire() { return npc != null && npc.fire; }
    protected boolean npcAim() { return npc != null && npc.aim; }

    /** Only the first seat is kept, and only for a player or an eligible mob. */
    private void keepSeat() {
        // Every passenger after the first is dismounted, and so is a mob in the seat while a
        // remote link exists; index 0 is treated as the seat.
        List<net.minecraft.world.entity.Entity> ps = getPassengers();
        for (int i = ps.size() - 1; i >= 0; i--) {
            net.minecraft.world.entity.Entity e = ps.get(i);
            boolean ok = i == 0 && (e instanceof net.minecraft.world.entity.player.Player
                    || (remoteDrive == null && npcMayRide(e)));
            if (!ok) e.stopRiding();
        }
    }

    /** A leaving non-player passenger is placed at a dismount spot. */
    @Override
    protected void removePassenger(net.minecraft.world.entity.Entity passenger) {
        // Players return before any of this; a mob is moved to a dismount spot with its motion and
        // stored fall distance cleared.
        super.removePassenger(passenger);
        if (level().isClientSide() || !(passenger instanceof LivingEntity le)
                || passenger instanceof net.minecraft.world.entity.player.Player) return;
        Vec3 at = getDismountLocationForPassenger(le);
        le.snapTo(at.x, at.y, at.z);
        le.setDeltaMovement(Vec3.ZERO);
        le.fallDistance = 0;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Side candidates in order, with the first two swapped by the passenger's main arm: a
        // right-handed passenger tries yaw +90, then -90, then 180, then 0 relative to the hull.
        boolean right = passenger.getMainArm() == HumanoidArm.RIGHT;
        float[] turns = {right ? 90f : -90f, right ? -90f : 90f, 180f, 0f};
        Vec3[] sides = new Vec3[turns.length];
        for (int i = 0; i < turns.length; i++) {
            // Each candidate is the point just clear of both hitboxes in that direction from this
            // Cradle's X/Z; standingSpot fills in the Y.
            Vec3 off = getCollisionHorizontalEscapeVector(getBbWidth(), passenger.getBbWidth(), getYRot() + turns[i]);
            sides[i] = new Vec3(getX() + off.x, 0, getZ() + off.z);
        }
        // prefer the lowest free spot beside the hull; otherwise search downward
        Vec3 at = null;
        // Every side is scanned upward and the lowest resulting Y wins, so a spot at ground level
        // beats one higher up.
        for (Vec3 s : sides) { Vec3 c = standingSpot(s.x, s.z, passenger, true); if (c != null && (at == null || c.y < at.y)) at = c; }
        // When no side works upward, scan downward under the hull centre first, then under each
        // side in order, taking the first spot found.
        if (at == null) {
            at = standingSpot(getX(), getZ(), passenger, false);
            for (int i = 0; at == null && i < sides.length; i++) at = standingSpot(sides[i].x, sides[i].z, passenger, false);
        }
        // Fall distance is cleared here for every passenger, players included, whom
        // removePassenger leaves alone.
        passenger.fallDistance = 0;
        // With no standing spot anywhere, the passenger is placed at this Cradle's own position.
        return at != null ? at : position();
    }

    /** A standing spot in one column: {@code upward} scans from the hull's
     *  base to just above its top; otherwise it scans down from the base. */
    private Vec3 standingSpot(double x, double z, LivingEntity passenger, boolean upward) {
        Level w = level();
        AABB mine = getBoundingBox();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each dismount pose is tried in order, and the first pose that fits anywhere in the
        // column wins.
        for (Pose pose : passenger.getDismountPoses()) {
            AABB body = passenger.getLocalBoundsForPose(pose);
            pos.set(x, mine.minY, z);
            if (upward) {
                // The upward scan covers the hull's full height plus 0.75 blocks.
                double top = mine.maxY + 0.75;
                while (pos.getY() < top) {
                    Vec3 at = footing(w, pos, x, z, passenger, body);
                    if (at != null) return at;
                    pos.move(Direction.UP);
                }
            } else {
                // The downward scan checks at most 24 blocks and stops at the world's minimum Y.
                for (int i = 0; i < DISMOUNT_DROP && pos.getY() > w.getMinY(); i++) {
                    pos.move(Direction.DOWN);
                    Vec3 at = footing(w, pos, x, z, passenger, body);
                    if (at != null) return at;
                }
            }
        }
        return null;
    }

    /** The spot on a valid floor at {@code pos} if the body fits there, else null. */
    private static Vec3 footing(Level w, BlockPos pos, double x, double z, LivingEntity passenger, AABB body) {
        double h = w.getBlockFloorHeight(pos);
        if (!DismountHelper.isBlockFloorValid(h)) return null;
        // The spot stands on the floor top at pos; the passenger's pose box is moved there and
        // must fit for the spot to count.
        Vec3 at = new Vec3(x, pos.getY() + h, z);
        return DismountHelper.canDismountTo(w, passenger, body.move(at)) ? at : null;
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Lamps placed by the headlight are cleared before the entity goes.
        if (!level().isClientSide() && headlight != null && level() instanceof ServerLevel sw)
            headlight.clear(sw);
        // passengers leave a destroyed Cradle
        if (!level().isClientSide() && reason.shouldDestroy() && isVehicle()) {
            for (net.minecraft.world.entity.Entity e : getPassengers()) e.stopRiding();
        }
        super.remove(reason);
    }

    public boolean canSprint() { return true; }

    @Override
    protected Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity passenger,
                                               EntityDimensions dims, float scale) {
        // Distance from the passenger's vehicle attachment point up to its eyes; subtracting it
        // puts the passenger's eyes at riderEyeY.
        double eyeToAttach = passenger.getEyeHeight() - passenger.getVehicleAttachmentPoint(this).y;
        // client-side camera offsets shift the seat; the server uses the plain seat
        double dy = level().isClientSide() ? camDy / 16.0 : 0,
               ox = (level().isClientSide() ? camDx : 0) / 16.0,
               oz = (riderZ() + (level().isClientSide() ? camDz : 0)) / 16.0;
        // Offsets are turned by hull yaw with the same rotation as rootToWorld, in blocks relative
        // to this entity.
        double a = Math.toRadians(-getYRot());
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(ox * c + oz * s, riderEyeY() / 16.0 - eyeToAttach + dy, -ox * s + oz * c);
    }

    @Override
    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this) {
            @Override public void clientTick() {
                // body and head locked to the hull yaw
                yBodyRot = getYRot();
                yHeadRot = getYRot();
            }
        };
    }

    /** Rider control: speed from sprint state, then the shared control step. */
    @Override protected void tickRidden(net.minecraft.world.entity.player.Player p, Vec3 input) {
        // After the parent step, speed follows the sprint state, and the player's look yaw and raw
        // forward and side values drive controlStep.
        super.tickRidden(p, input);
        setSpeed(getRiddenSpeed(p));
        controlStep(p.getYRot(), p.zza, p.xxa, input);
    }

    private void controlStep(float yaw, float fwd, float side, Vec3 input) {
        // The hull always takes the controller's yaw and never pitches; body and head rotations
        // follow it.
        setYRot(yaw);
        setXRot(0f);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // only the controlling side simulates jumping, water and boost
        if (!isLocalInstanceAuthoritative())
            return;
        // chargeJump runs first, so a release this tick can set jumpAge; takeoff below fires when
        // jumpAge is 1 and the Cradle is still on the ground.
        chargeJump();
        // takeoff: set the jump speed and carry horizontal speed past the
        // takeoff surface's friction
        if (jumpAge == 1 && onGround()) {
            float slip = level().getBlockState(
                    getBlockPosBelowThatAffectsMyMovement()).getBlock().getFriction();
            // Example: friction 0.6 gives carry 1.05 / (0.6 × 0.91) ≈ 1.92, so 0.1 blocks per tick
            // becomes about 0.19; on a block with friction 0.98 it is only about 1.18.
            double carry = TAKEOFF_CARRY / (slip * 0.91f);
            Vec3 v = getDeltaMovement();
            // Vertical speed is replaced by jumpPower, not added to; needsSync flags the changed
            // motion.
            setDeltaMovement(v.x * carry, jumpPower, v.z * carry);
            needsSync = true;
        }
        // Water runs before boost, so the boost step sees the sink already applied.
        tickWater(input);
        tickBoost(fwd, side);
    }

    /** Underwater walking: thrust scaled down with depth, and a steady sink
     *  unless jump is held. */
    private void tickWater(Vec3 input) {
        if (!isInWater()) return;
        if (!boosting && dashBurn <= 0) {
            // f is how far the water reaches up 60% of the hull height, clamped to 0..1; for
            // example f = 0.5 gives k = 1 - 0.5 × 0.5 = 0.75.
            double f = Math.max(0, Math.min(1, getFluidHeight(FluidTags.WATER)
                    / (getBbHeight() * 0.6)));
            float k = (float) (1.0 - (1.0 - WATER_K_MIN) * f);
            float aim = k * (float) GROUND_K * getSpeed() / 5f;
            moveRelative(aim - VANILLA_WATER_ACCEL, input);
        }
        // Sinking only applies off the ground.
        if (onGround()) return;
        Vec3 v = getDeltaMovement();
        // Holding jump, or any upward speed, suspends the sink, so a rising jump or boost is not
        // pulled down by it.
        if (!jumpInput && v.y <= 0) {
            setDeltaMovement(v.x, v.y - WATER_SINK, v.z);
            needsSync = true;
        }
    }

    @Override public boolean dismountsUnderwater() { return false; }

    /** Dash: one press = one fuel-spending burst toward the held direction
     *  (straight ahead with no direction held). */
    private void tickDash(float fwd, float side) {
        // Counters tick down before the request is read, so a cooldown of 24 allows the next dash
        // exactly 24 ticks after the last one.
        if (dashCool > 0) dashCool--;
        if (dashBurn > 0) dashBurn--;
        if (dashInput) {
            dashInput = false;
            // A press made while cooling down or short of fuel is dropped, not queued, because
            // dashInput is already cleared.
            if (dashCool <= 0 && boostFuel >= DASH_COST) {
                double yaw = Math.toRadians(getYRot());
                double s = Math.sin(yaw), c = Math.cos(yaw);
                double f = fwd, sd = side;
                // Input is normalized so a diagonal press dashes at the same speed. Example at yaw
                // 0 with forward 1 and side 1: each becomes 0.707, the direction is (0.707,
                // 0.707), and the burst is about 0.49 blocks per tick on each axis.
                double len = Math.sqrt(f * f + sd * sd);
                if (len > 0.001) {
                    f /= len;
                    sd /= len;
                    dashX = -s * f + c * sd;
                    dashZ = c * f + s * sd;
                } else {
                    dashX = -s;
                    dashZ = c;
                }
                boostFuel -= DASH_COST;
                dashCool = DASH_COOLDOWN;
                dashHold = dashHoldTicks();
                dashBurn = DASH_BURN;
                // A dash restarts the fuel regeneration delay.
                groundTicks = 0;
            }
        }
        if (dashHold > 0) {
            dashHold--;
            Vec3 v = getDeltaMovement();
            // Horizontal speed is overwritten on every hold tick; downward speed is cancelled
            // while upward speed is kept.
            setDeltaMovement(dashX * DASH_SPEED, Math.max(v.y, 0), dashZ * DASH_SPEED);
            needsSync = true;
            // The air brake starts only when the hold ends in the air and the class opts in
            // through dashAirBrake.
            if (dashHold == 0 && dashAirBrake() && !onGround()) dashBrake = DASH_BRAKE_TICKS;
        } else if (dashBrake > 0) {
            dashBrake--;
            if (onGround()) dashBrake = 0;
            else {
                Vec3 v = getDeltaMovement();
                setDeltaMovement(v.x * DASH_AIR_BRAKE, v.y, v.z * DASH_AIR_BRAKE);
                needsSync = true;
            }
        }
    }

    /** Jet boost while jump is held in the air; fuel regenerates on the
     *  ground and, more quickly, in water. */
    private void tickBoost(float fwd, float side) {
        boolean air = !onGround();
        boolean wet = isInWater();
        // No boost while jumpAge is 0 to 3, the first ticks of a charged jump.
        boolean past = jumpAge < 0 || jumpAge > 3;
        // Starting needs BOOST_MIN_START fuel, but a running boost continues down to the last
        // unit; 5 fuel cannot start a boost yet lets a running one burn 5 more ticks.
        boolean fuelOk = boosting ? boostFuel > 0 : boostFuel >= BOOST_MIN_START;
        boosting = jumpInput && air && past && fuelOk;
        // The dash step runs after boosting is decided and before any early return, so dashing
        // also works on the ground and in water.
        tickDash(fwd, side);
        if (!air) {
            // On the ground, fuel refills by 1 per tick once more than 10 ground ticks have
            // passed.
            if (++groundTicks > BOOST_REGEN_DELAY) boostFuel = Math.min(BOOST_FUEL_MAX, boostFuel + 1);
            return;
        }
        // Airborne in water without boosting, fuel refills faster and no thrust is applied.
        if (wet && !boosting) {
            if (++groundTicks > WATER_REGEN_DELAY) boostFuel = Math.min(BOOST_FUEL_MAX, boostFuel + WATER_REGEN);
            return;
        }
        groundTicks = 0;
        if (!boosting) return;
        boostFuel--;
        Vec3 v = getDeltaMovement();
        // Falling is braked by 0.24 per tick and rising gains 0.14, both capped at 0.32, while a
        // faster climb is left alone. Examples: -0.5 becomes -0.26, 0.1 becomes 0.24, and 0.4
        // stays 0.4.
        double vy = v.y < 0 ? Math.min(v.y + BOOST_BRAKE, BOOST_RISE_CAP)
                : v.y < BOOST_RISE_CAP ? Math.min(v.y + BOOST_LIFT, BOOST_RISE_CAP) : v.y;
        double vx = v.x, vz = v.z;
        double f = fwd, sd = side;
        double len = Math.sqrt(f * f + sd * sd);
        if (len > 0.001) {
            double yaw = Math.toRadians(getYRot());
            double s = Math.sin(yaw), c = Math.cos(yaw);
            f /= len;
            sd /= len;
            double h0 = Math.sqrt(vx * vx + vz * vz);
            vx += (-s * f + c * sd) * BOOST_THRUST;
            vz += (c * f + s * sd) * BOOST_THRUST;
            // thrust can't push past the cap, but doesn't slow a faster entry
            double cap = Math.max(BOOST_H_CAP, h0);
            double h = Math.sqrt(vx * vx + vz * vz);
            // Example: an entry speed of 0.3 plus thrust stays under the 0.55 cap, while an entry
            // of 0.8 raises the cap to 0.8, so thrust can only turn that speed, not raise it.
            if (h > cap) {
                vx *= cap / h;
                vz *= cap / h;
            }
        }
        setDeltaMovement(vx, vy, vz);
        needsSync = true;
    }

    /** Jump charges while held on the ground and launches on release. */
    private void chargeJump() {
        // A charge needs ground contact, no jump already running, no reload, and more than 4 ticks
        // since a powered landing.
        boolean can = onGround() && jumpAge < 0 && !isReloading() && landAge > 4;
        if (jumpInput && can) {
            jumpCharging = true;
            // The charge stops growing at 20 ticks.
            jumpCharge = Math.min(jumpCharge + 1, CradleRig.JUMP_CHARGE_TICKS);
        } else if (jumpCharging) {
            jumpCharging = false;
            // Release launches only if the launch is still allowed; a charge broken by leaving the
            // ground or similar is dropped without a launch.
            if (!jumpInput && can) {
                jumpPower = jumpSpeed(jumpCharge);
                jumpAge = 0;
                jumpStarted = true;
            }
            jumpCharge = 0;
        }
    }

    /** Launch speed for a charge of {@code ticks}, interpolated from the rig's table. */
    static double jumpSpeed(int ticks) {
        // Charges of 4 ticks or less give the first table entry and 20 ticks the last; in between,
        // the charge is spread linearly over the table and the two neighbouring entries are
        // interpolated.
        double c = Mth.clamp((ticks - CradleRig.JUMP_TAP_TICKS) / 16.0, 0.0, 1.0);
        double[] tab = CradleRig.JUMP_V_TABLE;
        double x = c * (tab.length - 1);
        // i stays at most length - 2, so c = 1 reads the last pair with fraction 1 and returns the
        // final entry exactly.
        int i = Math.min((int) x, tab.length - 2);
        return Mth.lerp(x - i, tab[i], tab[i + 1]);
    }

    public float chargeProgress(float td) {
        // Interpolates between the last two charge values for the partial tick; 20 ticks counts as
        // full.
        float c = Mth.lerp(td, (float) prevJumpCharge, (float) jumpCharge);
        return Mth.clamp(c / CradleRig.JUMP_CHARGE_TICKS, 0f, 1f);
    }

    /** Jet flame: boost level, a takeoff flare, or a faint glow while charging. */
    public float flameLevel(float td) {
        float lvl = Mth.lerp(td, prevBoostLevel, boostLevel);
        float flare = 0f;
        int t0 = 1;
        int span = 8;
        if (jumpAge >= t0 && jumpAge <= t0 + span) {
            // Example: jumpAge 5 at td 0 gives 1.15 × (1 - 4/8) = 0.575; the flare fades to 0 by
            // jumpAge 9.
            flare = 1.15f * (1f - Mth.clamp((jumpAge - t0 + td) / span, 0f, 1f));
        }
        // While charging, the glow grows from 0.06 to 0.28 with charge progress.
        float glow = jumpCharge > 0 ? 0.06f + 0.22f * chargeProgress(td) : 0f;
        return Math.max(lvl, Math.max(flare, glow));
    }

    /**
     * Subclass hooks: this class uses no air brake, MAX_RATE for the gait cap and DASH_HOLD for
     * the dash hold.
     */
    protected boolean dashAirBrake() { return false; }

    protected double maxGaitRate() { return MAX_RATE; }

    protected int dashHoldTicks() { return DASH_HOLD; }

    @Override
    protected float getFlyingSpeed() {
        // With anyone in control, air steering is AIR_CONTROL (0.2) times the current speed.
        return actor() != null ? getSpeed() * AIR_CONTROL : super.getFlyingSpeed();
    }

    /** The vanilla mount jump is unused; jumping goes through {@link #chargeJump}. */
    public void onPlayerJump(int strength) {}

    /**
     * canJump is true only with a player seated; the jump handlers ignore the vanilla jump
     * strength.
     */
    public boolean canJump() { return rider() != null; }

    public void handleStartJump(int height) {}

    public void handleStopJump() {}

    /** Aiming or firing: less damped reverse and strafe. */
    protected boolean braced() { return isAiming() || isFiring(); }

    @Override protected Vec3 getRiddenInput(net.minecraft.world.entity.player.Player p, Vec3 input) {
        // Ridden input ignores the given vector and is rebuilt from the player's raw forward and
        // side values.
        return moveInput(p.zza, p.xxa);
    }

    private Vec3 moveInput(float fwd, float side) {
        // no walking during a reload
        if (isReloading()) return Vec3.ZERO;
        boolean br = braced();
        // Backward and sideways input are damped, less so when braced. Example: full reverse,
        // unbraced and crouched, gives -1 × 0.7 × 0.3 = -0.21.
        if (fwd < 0) fwd *= br ? 0.9f : 0.7f;
        side *= br ? 0.9f : 0.65f;
        // crouching moves at 0.3×
        float k = isCrouched() ? 0.3f : 1f;
        return new Vec3(side * k, 0, fwd * k);
    }

    protected float getRiddenSpeed(net.minecraft.world.entity.player.Player p) {
        return speedFor(p.isSprinting(), p.zza);
    }

    /** Run speed only when sprinting forward and not crouched. */
    protected float speedFor(boolean sprint, float fwd) {
        // Example: sprinting backward still gets WALK_SPEED, and so does any crouched movement.
        return (sprint && !isCrouched() && fwd > 0 ? RUN_SPEED : WALK_SPEED);
    }

    /* ───────────── RemoteUnit ───────────── */
    @Override public RemoteKind remoteKind() { return RemoteKind.CRADLE; }
    @Override public UUID remoteOwner() { return owner; }
    @Override public Component remoteName() { return remoteKind().nameOf(this); }
    /**
     * Available to a remote pilot when alive, not already linked, and either empty or carrying
     * only an NPC crewman, who then steps out in remoteAttach.
     */
    @Override public boolean remoteAvailable() {
        return isAlive() && remoteDrive == null && (!isVehicle() || crewOnly());
    }
    /** Only an NPC crewman is aboard, no player. */
    private boolean crewOnly() { return rider() == null && npcRider() != null; }
    @Override public boolean remoteCrewed() { return crewOnly(); }
    /** Remote camera at the rider's eye position, turned with the view yaw. */
    @Override public Vec3 remoteEye(float td) {
        // Position is interpolated for the partial tick; the camera offsets apply only on the
        // client.
        double yr = Math.toRadians(getViewYRot(td));
        double x = level().isClientSide() ? camDx / 16.0 : 0;
        double z = (riderZ() + (level().isClientSide() ? camDz : 0)) / 16.0;
        double dy = level().isClientSide() ? camDy / 16.0 : 0;
        return new Vec3(
                Mth.lerp(td, xo, getX()) + x * Math.cos(yr) - Math.sin(yr) * z,
                Mth.lerp(td, yo, getY()) + riderEyeY() / 16.0 + dy,
                Mth.lerp(td, zo, getZ()) + x * Math.sin(yr) + Math.cos(yr) * z);
    }
    @Override public float remoteYaw(float td) { return getViewYRot(td); }
    @Override public float remotePitch(float td) { return getViewXRot(td); }
    @Override public float remoteHealth() { return Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f); }
    @Override public double remoteRange() { return 64.0; }

    @Override public void remoteAttach(RemoteDrive d) {
        // Attaching is ignored when another link exists, when dead, or when a player rides.
        if (remoteDrive != null || !isAlive() || (isVehicle() && !crewOnly())) return;
        // an NPC crewman steps out and is remembered for reboarding on detach
        LivingEntity crew = npcRider();
        if (crew != null && !level().isClientSide()) {
            podCrew = crew.getUUID();
            crew.stopRiding();
            if (crew instanceof net.minecraft.world.entity.Mob m) {
                // Clears the dismounted mob's home restriction and stops its current path.
                m.setHomeTo(net.minecraft.core.BlockPos.ZERO, -1);
                m.getNavigation().stop();
            }
        }
        remoteDrive = d;
    }
    @Override public void remoteDetach() {
        remoteDrive = null;
        // Every held input and synced control flag is cleared, so nothing stays pressed after the
        // link drops.
        fireHeld = aimHeld = jumpInput = crouchInput = dashInput = false;
        entityData.set(CROUCH, false);
        entityData.set(CHARGING, false);
        entityData.set(BOOST, false);
        entityData.set(RUN, false);
        // a docked Cradle takes its former crewman back aboard if he is
        // still nearby, then heads home
        if (!level().isClientSide() && podCrew != null) {
            UUID id = podCrew;
            podCrew = null;
            // Reboarding needs the Cradle alive and empty, a dock found by CradleDocks, the
            // crewman alive and within 48 blocks, and a successful board; only then is the Cradle
            // sent home. podCrew is cleared either way.
            if (isAlive() && !isVehicle() && CradleDocks.dock(this) != null
                    && level() instanceof ServerLevel sw
                    && sw.getEntity(id) instanceof LivingEntity crew
                    && crew.isAlive() && crew.distanceToSqr(this) < 48 * 48
                    && CradleDocks.board(crew, this)) {
                CradleDocks.sendHome(this);
            }
        }
    }
    @Override @Nullable public RemoteDrive remoteDrive() { return remoteDrive; }

    /** The player in control: seat rider or remote pilot. */
    public net.minecraft.world.entity.player.Player operator() {
        var r = rider();
        // A seated player wins over a remote pilot.
        return r != null ? r : remoteDrive != null ? remoteDrive.pilot : null;
    }
    /** Sprint state for whoever's at the controls (remote pilots send it as a flag). */
    private boolean sprintOf(net.minecraft.world.entity.player.Player p) {
        // For the linked pilot, sprint comes from the link's held(16) flag rather than the pilot's
        // own sprint state.
        return remoteDrive != null && p == remoteDrive.pilot ? remoteDrive.held(RemoteDrive.SPRINT) : p.isSprinting();
    }

    @Override
    public void travel(Vec3 movementInput) {
        // Three paths: NPC driving on the server when no link exists, remote driving on the
        // server, and plain parent travel otherwise.
        RemoteDrive d = remoteDrive;
        if (d == null && npc != null && !level().isClientSide() && isAlive() && hasNpcRider()) {
            npcTravel(movementInput);
            return;
        }
        if (d != null && !level().isClientSide() && isAlive()) {
            boolean on = d.live;
            // Remote inputs count only while the link is live and are scaled by 0.98; a dead link
            // leaves the Cradle with no controls held.
            float fwd = on ? d.forward * 0.98f : 0f;
            float side = on ? d.sideways * 0.98f : 0f;
            jumpInput = on && d.held(RemoteDrive.JUMP);
            crouchInput = on && d.held(RemoteDrive.CROUCH);
            // A dash is requested whenever take(64) reports it; jump and crouch are read from the
            // link every tick.
            if (on && d.take(RemoteDrive.DASH)) dashInput = true;
            // CROUCH is set from the link so that isCrouched and observers follow it.
            entityData.set(CROUCH, crouchInput);
            Vec3 in = moveInput(fwd, side);
            setSpeed(speedFor(on && d.held(RemoteDrive.SPRINT), fwd));
            // The link's yaw turns the hull, then parent travel moves it with the damped input.
            controlStep(d.yaw, fwd, side, in);
            super.travel(in);
            return;
        }
        super.travel(movementInput);
    }

    /* ───────────── NPC crew (server) ───────────── */

    /** NPC driving: turn toward the wanted heading at up to 9° per tick and
        walk forward only once roughly facing it. */
    private void npcTravel(Vec3 movementInput) {
        NpcDrive nd = npc;
        // Without an engagement, the wanted heading is the current yaw.
        float want = nd.engaged ? nd.wantYaw : getYRot();
        float err = Mth.wrapDegrees(want - npcHeading);
        // Example: a 90° turn takes 10 ticks at 9° per tick.
        npcHeading += Mth.clamp(err, -9f, 9f);
        setYRot(npcHeading);
        setXRot(nd.engaged ? nd.aimPitch : 0f);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        float left = Math.abs(Mth.wrapDegrees(want - npcHeading));
        // Walking share by heading error: full within 20°, none beyond 70°, linear in between; 45°
        // still to turn gives (70 - 45) / 50 = 0.5.
        float k = left <= 20f ? 1f : left >= 70f ? 0f : (70f - left) / 50f;
        boolean stand = nd.hold || isReloading();
        // The crewman's forward intent becomes a plain yes or no; only that and k set the input.
        Vec3 in = stand ? Vec3.ZERO : new Vec3(0, 0, (movementInput.z > 0.0001 ? 0.98 : 0) * k);
        jumpInput = false;
        entityData.set(CROUCH, false);
        entityData.set(RUN, nd.running && !stand);
        // tickWater is called here directly because NPC driving does not go through controlStep.
        tickWater(in);
        super.travel(in);
    }

    /** Per-tick bridge from the NPC crewman's decisions to the Cradle's controls. */
    private void npcTick(LivingEntity r) {
        // NpcDrive is created on first use, and the heading is seeded from the hull so the first
        // turn starts from the current facing.
        if (npc == null) { npc = new NpcDrive(this); npcHeading = getYRot(); }
        if (!r.isAlive() || r.isRemoved()) { r.stopRiding(); return; }
        npc.think(r);
        // The crewman's decisions become the same fire and aim inputs a player sets.
        fireHeld = npc.fire;
        aimHeld = npc.aim;
        // NPC driving never charges or boosts, so those flags stay off.
        entityData.set(CHARGING, false);
        entityData.set(BOOST, false);
        // the crewman is protected from falls and drowning while seated
        r.fallDistance = 0;
        r.setAirSupply(r.getMaxAirSupply());
        // NPC reloads need no drum
        if ((!hasGun() ? false : reloadLeft == 0 && rounds() <= 0)) {
            entityData.set(ROUNDS, 0);
            reloadLeft = RELOAD_TICKS;
            entityData.set(RELOADS, entityData.get(RELOADS) + 1);
        }
    }

    private void remoteTick(RemoteDrive d, net.minecraft.world.entity.player.Player p) {
        boolean on = d.live; // inputs count only while the link is live
        fireHeld = on && d.held(RemoteDrive.FIRE);
        aimHeld = on && d.held(RemoteDrive.USE);
        // Reload and headlight toggles are requested through take(32) and take(256).
        if (on && d.take(RemoteDrive.RELOAD) ) tryReload(p);
        if (on && d.take(RemoteDrive.LIGHT)) toggleLight(p);
        // With a remote link the server runs the controls, so it publishes charge, run, boost,
        // jump launches and fuel itself.
        entityData.set(CHARGING, jumpCharging);
        entityData.set(RUN, on && d.held(RemoteDrive.SPRINT));
        entityData.set(BOOST, boosting || dashing());
        // jumpStarted, set by chargeJump at release, becomes one JUMPS increment.
        if (jumpStarted) { jumpStarted = false; entityData.set(JUMPS, entityData.get(JUMPS) + 1); }
        entityData.set(FUEL, boostFuel);
    }

    /** Synced jet fuel, for remote HUDs. */
    public int remoteFuel() { return entityData.get(FUEL); }

    /* ───────────── interaction ───────────── */

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Kits get the first chance at any interaction; a non-null result ends it.
        InteractionResult kit = Kits.interact(this, player, hand);
        if (kit != null) return kit;
        // Only main-hand use counts, and nothing happens while a remote pilot drives.
        if (hand != InteractionHand.MAIN_HAND || remoteDrive != null) return InteractionResult.PASS;
        // A player who is not the owner cannot mount weapons, board or pick up.
        if (owner != null && !owner.equals(player.getUUID())) return InteractionResult.PASS;
        Level w = level();
        ItemStack held = player.getItemInHand(hand);
        // mount a Longhammer (one weapon at a time, only while empty)
        if (held.is(technologies.next.bots.VectorBots.LONGHAMMER)) {
            // One weapon at a time, and only with nobody aboard.
            if (hasGun() || !knifeStack.isEmpty() || isVehicle()) return InteractionResult.PASS;
            if (w.isClientSide()) return InteractionResult.SUCCESS;
            // A single item is copied in and its stored round count becomes ROUNDS; creative
            // players keep their item.
            gunStack = held.copyWithCount(1);
            entityData.set(ROUNDS, LonghammerItem.rounds(gunStack));
            entityData.set(GUN, true);
            if (!player.getAbilities().instabuild) held.shrink(1);
            w.playSound(null, getX(), getY() + 3, getZ(), net.minecraft.sounds.SoundEvents.PISTON_CONTRACT,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.3f);
            return InteractionResult.CONSUME;
        }
        // mount a Longknife
        if (held.is(technologies.next.bots.VectorBots.LONGKNIFE)) {
            if (hasGun() || !knifeStack.isEmpty() || isVehicle() || !knifeAllowed()) return InteractionResult.PASS;
            if (w.isClientSide()) return InteractionResult.SUCCESS;
            knifeStack = held.copyWithCount(1);
            entityData.set(KNIFE, true);
            if (!player.getAbilities().instabuild) held.shrink(1);
            w.playSound(null, getX(), getY() + 3, getZ(), net.minecraft.sounds.SoundEvents.PISTON_CONTRACT,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.6f);
            return InteractionResult.CONSUME;
        }
        // Any other held item passes; with someone aboard, only a player not holding shift can
        // take over an NPC's seat.
        if (!held.isEmpty() || (isVehicle() && !(npcRider() != null && !player.isShiftKeyDown())))
            return InteractionResult.PASS;
        if (w.isClientSide()) return InteractionResult.SUCCESS;
        // The first player to board or pick up an unowned Cradle becomes its owner.
        if (owner == null) owner = player.getUUID();

        // a seated soldier gives way to the player
        LivingEntity soldier = npcRider();
        if (soldier != null) soldier.stopRiding();

        // Shift-use returns the mounted gun unless it is built in, then the knife, otherwise the
        // Cradle item, which also discards the entity.
        if (player.isShiftKeyDown()) {
            // shift: take the mounted weapon back, or pick up the Cradle itself
            ItemStack st = (hasGun() && !builtInGun()) ? takeGun()
                    : (!knifeStack.isEmpty() ? takeKnife() : recallItem());
            boolean recalled = st.is(recallItem().getItem());
            // With a full inventory the item is dropped at the Cradle instead.
            if (!player.addItem(st) && !st.isEmpty()) spawnAtLocation((ServerLevel) level(), st);
            if (recalled) {
                discard();
            }
            return InteractionResult.CONSUME;
        }
        player.startRiding(this);
        return InteractionResult.CONSUME;
    }

    /** Remove the mounted knife and return it. */
    private ItemStack takeKnife() {
        // An empty knife slot still yields a fresh Longknife.
        ItemStack k = knifeStack.isEmpty() ? new ItemStack(technologies.next.bots.VectorBots.LONGKNIFE) : knifeStack;
        knifeStack = ItemStack.EMPTY;
        return k;
    }

    /** A knife is mounted, or the user holds one in the main hand. */
    private boolean bladeCarried(LivingEntity p) {
        // The main-hand case lets a player holding a Longknife slash without mounting one.
        return knifeAllowed() && (!knifeStack.isEmpty()
                || (p != null && p.getMainHandItem().is(technologies.next.bots.VectorBots.LONGKNIFE)));
    }

    /**
     * Seat geometry in model units (16 per block), overridable per class; also used for the
     * headlight eye and the remote camera.
     */
    protected float riderEyeY() { return 77.17f; }
    protected float riderZ() { return -3.125f; }
    /** Muzzle effect tier for {@link Ballistics}. */
    protected int muzzleTier() { return 2; }

    /** Per-class aim table; null = the shared {@link CradleRig} elevation tables. */
    @Nullable public CradleAimTable aimTable() { return null; }

    /** Aim stance for the current movement state. */
    public int aimStance(boolean moving) {
        // Stance from airborne state, smoothed boost level, movement and crouch; serverAimState
        // feeds the same inputs on the server.
        return CradleAimStance.stance(inAir(), boostLevel, moving, isCrouched());
    }

    public int shotCount() { return entityData.get(SHOTS); }

    /** This class carries its weapon built in. */
    protected boolean builtInGun() { return false; }

    /** Built-in-gun classes arrive armed with a full drum (see {@link #builtInGun}). */
    protected void installBuiltInGun() {
        gunStack = new ItemStack(technologies.next.bots.VectorBots.LONGHAMMER);
        LonghammerItem.setRounds(gunStack, DRUM);
        entityData.set(ROUNDS, DRUM);
        entityData.set(GUN, true);
    }

    /** The item a pickup returns. */
    protected ItemStack recallItem() {
        return new ItemStack(technologies.next.bots.VectorBots.CRADLE_ITEM);
    }

    /** May this class use the Longknife at all? */
    protected boolean knifeAllowed() { return true; }

    /** Remove the mounted gun and return it with its remaining rounds. */
    private ItemStack takeGun() {
        // Rounds are written back onto the stack; during a reload the gun comes back empty.
        ItemStack g = gunStack.isEmpty() ? new ItemStack(technologies.next.bots.VectorBots.LONGHAMMER) : gunStack;
        LonghammerItem.setRounds(g, reloadLeft > 0 ? 0 : rounds());
        gunStack = ItemStack.EMPTY;
        entityData.set(GUN, false);
        entityData.set(ROUNDS, 0);
        // Removing the gun also cancels any reload.
        reloadLeft = 0;
        return g;
    }

    /** Input snapshot from the seated player's client. */
    void input(net.minecraft.world.entity.player.Player p, boolean fire, boolean aim, boolean reload, int jump, boolean crouch) {
        // Jump codes as read here: 1 sets CHARGING, 3 sets BOOST, and 2 counts a launch in JUMPS;
        // every other value clears both flags.
        fireHeld = fire;
        aimHeld = aim;
        entityData.set(CROUCH, crouch);
        entityData.set(CHARGING, jump == CradleNet.JUMP_CHARGING);
        entityData.set(BOOST, jump == CradleNet.JUMP_BOOST);
        if (jump == CradleNet.JUMP_LAUNCH) entityData.set(JUMPS, entityData.get(JUMPS) + 1);
        if (reload) tryReload(p);
    }

    private void tryReload(net.minecraft.world.entity.player.Player p) {
        // No reload without a gun, during a reload, or with a full drum.
        if (!hasGun() || reloadLeft > 0 || rounds() >= DRUM) return;
        boolean free = false;
        if (!free) {
            int slot = -1;
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                if (p.getInventory().getItem(i).is(technologies.next.bots.VectorBots.LONGHAMMER_DRUM)) { slot = i; break; }
            // Without a drum item the player gets a message and nothing else changes.
            if (slot < 0) { p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("vectorbots.cradle.no_drum")); return; }
            // The first drum found in the inventory is used up.
            p.getInventory().getItem(slot).shrink(1);
        }
        // ROUNDS reads 0 until serverTick finishes the countdown and fills the drum.
        entityData.set(ROUNDS, 0);
        reloadLeft = RELOAD_TICKS;
        entityData.set(RELOADS, entityData.get(RELOADS) + 1);
    }

    @Override
    public void tick() {
        // Saved before the tick so chargeProgress can interpolate between the old and new charge.
        prevJumpCharge = jumpCharge;
        super.tick();
        if (level().isClientSide()) clientTick();
        else serverTick();
    }

    private void serverTick() {
        // The jump timer advances here as on the client, for the remote-driven server instance.
        if (jumpAge >= 0) {
            jumpAge++;
            if ((jumpAge > 3 && onGround()) || jumpAge > 200) jumpAge = -1;
        }
        // Aim state is updated first, so shoot sees this tick's stance inputs.
        serverAimState();
        RemoteDrive rd = remoteDrive;
        // A stale link or a dead or removed pilot detaches before anything reads the link.
        if (rd != null && (rd.stale(level()) || !rd.pilot.isAlive() || rd.pilot.isRemoved())) { remoteDetach(); rd = null; }
        keepSeat();
        net.minecraft.world.entity.player.Player p = operator();
        // A seated mob is considered only when no player controls; its NpcDrive is dropped once no
        // mob is seated.
        LivingEntity npcR = p == null ? npcRider() : null;
        LivingEntity who = p != null ? p : npcR;
        if (npcR == null) npc = null;
        // Knife carry is recomputed every tick because it depends on the controller's main-hand
        // item.
        boolean knife = bladeCarried(who);
        if (entityData.get(KNIFE) != knife) entityData.set(KNIFE, knife);
        // With nobody in control, every held input and synced control flag is cleared.
        if (who == null) {
            fireHeld = aimHeld = false;
            entityData.set(CROUCH, false);
            entityData.set(CHARGING, false);
            entityData.set(BOOST, false); entityData.set(RUN, false);
            jumpInput = false; jumpCharging = false; jumpCharge = 0;
        }
        else if (rd != null) remoteTick(rd, p);
        else if (npcR != null) npcTick(npcR);
        else { p.fallDistance = 0; p.setAirSupply(p.getMaxAirSupply()); }
        // Runs even with no controller, so the headlight can turn off and return to auto.
        lightTick(p, rd);

        // Movement is judged from the server position change; the squared threshold 1e-5 is about
        // 0.003 blocks per tick.
        double dx = Double.isNaN(lastX) ? 0 : getX() - lastX, dz = Double.isNaN(lastX) ? 0 : getZ() - lastZ;
        lastX = getX(); lastZ = getZ();
        boolean moving = dx * dx + dz * dz > 1e-5;
        // Running needs movement, a controlling player sprinting, no crouch and no water; NPC
        // crews never count as running here.
        boolean running = moving && p != null && sprintOf(p) && !entityData.get(CROUCH) && !isInWater();

        // reload completes with a full drum
        if (reloadLeft > 0 && --reloadLeft == 0) entityData.set(ROUNDS, DRUM);

        // Armed means a mounted gun, no reload, not running, someone in control and no knife; with
        // a knife carried the trigger slashes instead.
        boolean armed = hasGun() && reloadLeft == 0 && !running && who != null && !knife;
        // raise and spin grow by one per tick while their inputs are held, capped at 100, and drop
        // straight to 0 otherwise.
        raise = armed && (fireHeld || aimHeld) ? Math.min(raise + 1, 100) : 0;
        spin = armed && fireHeld ? Math.min(spin + 1, 100) : 0;
        entityData.set(FIRING, armed && fireHeld);
        entityData.set(AIMING, armed && aimHeld);

        // knife slash
        slashTick(who, knife);

        // diagnostics: once a second while firing or aiming, else every 5 seconds
        if (DIAG && p != null && (fireHeld || aimHeld || tickCount % 100 == 0)
                && tickCount % 20 == 0) {
            // Counts living entities within 24 blocks: all of them, those isFoe accepts, and those
            // isCradleTarget accepts.
            int near = 0, foes = 0, targets = 0;
            for (LivingEntity le : level().getEntitiesOfClass(
                    LivingEntity.class, getBoundingBox().inflate(24),
                    e -> e != this && e != p && !(e instanceof CradleEntity))) {
                near++;
                if (SentryTurretBlockEntity.isFoe(le)) foes++;
                if (isCradleTarget(this, le)) targets++;
            }
            VectorBots.LOGGER.info(
                    "[cradle-diag] water={} fire={} aim={} knife={} gun={} armed={} running={} moving={} "
                            + "reloadLeft={} rounds={} spin={} raise={} near={} foes={} targets={}",
                    isInWater(), fireHeld, aimHeld, knife, hasGun(), armed, running, moving,
                    reloadLeft, rounds(), spin, raise, near, foes, targets);
        }

        // fire once the barrel has spun up and the gun is raised (or while moving)
        if (armed && fireHeld && spin >= SPIN_UP && (moving || raise >= RAISE_TICKS) && tickCount - lastShot >= SHOT_GAP) {
            // Shots are spaced by lastShot; an empty drum clicks at most once every 10 ticks.
            if (rounds() > 0) { shoot(who, moving); lastShot = tickCount; }
            else if (tickCount - lastShot >= 10) {
                level().playSound(null, getX(), getY() + 3, getZ(), SoundEvents.DISPENSER_FAIL, SoundSource.NEUTRAL, 0.6f, 1.6f);
                lastShot = tickCount;
            }
        }
    }

    /** Advance the knife slash: sound at {@link #SLASH_STRIKE_TICK}, hit at
        {@link #SLASH_HIT_TICK}; a new swing starts only after the last one ends. */
    private void slashTick(LivingEntity p, boolean knife) {
        // Timeline of one slash: starts at 0, sound at 4, damage at 6, over at 12; a new slash may
        // start on that same tick.
        if (slashT >= 0) {
            slashT++;
            if (slashT == SLASH_STRIKE_TICK) level().playSound(null, getX(), getY() + 4, getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.NEUTRAL, 1.1f, 0.55f);
            if (slashT == SLASH_HIT_TICK) slashHit(p);
            if (slashT >= SLASH_TICKS) slashT = -1;
        }
        // Holding fire repeats slashes every 12 ticks; each start bumps SLASHES for the client
        // animation.
        if (slashT < 0 && knife && fireHeld && tickCount - lastSlash >= SLASH_TICKS) {
            slashT = 0;
            lastSlash = tickCount;
            entityData.set(SLASHES, entityData.get(SLASHES) + 1);
        }
    }

    /** Valid target: alive, not this Cradle or a fellow passenger.  An
        NPC-crewed Cradle only attacks foes; players only when PvP is allowed. */
    public static boolean isCradleTarget(CradleEntity cradle, LivingEntity e) {
        // Dead or dying entities, this Cradle and anyone riding with it are excluded.
        if (!e.isAlive() || e.isDeadOrDying() || e == cradle || cradle.isPassengerOfSameVehicle(e)) return false;
        // With an NPC aboard, only entities that SentryTurretBlockEntity.isFoe accepts count.
        if (cradle.npcRider() != null) return SentryTurretBlockEntity.isFoe(e);
        if (e instanceof net.minecraft.world.entity.player.Player
                && e.level() instanceof ServerLevel sl && !sl.isPvpAllowed()) return false;
        return true;
    }

    /**
     * Foe test without the alive and PvP checks.
     */
    public static boolean isNpcFoe(CradleEntity cradle, LivingEntity e) {
        return e != cradle && !cradle.isPassengerOfSameVehicle(e)
                && SentryTurretBlockEntity.isFoe(e);
    }

    /** Knife sweep: hits every target in a box in front of the user. */
    private void slashHit(LivingEntity p) {
        if (p == null || !bladeCarried(p)) return;
        if (!(level() instanceof ServerLevel w)) return;
        // A player aims the sweep with their own yaw, an NPC with the hull's.
        double yr = Math.toRadians(p instanceof net.minecraft.world.entity.player.Player ? p.getYRot() : getYRot());
        // fx, fz is the forward unit vector and lx, lz the sideways one at that yaw.
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double lx = Math.cos(yr), lz = Math.sin(yr);
        // The box query reaches 6.5 blocks each way as a coarse filter; the precise box test
        // follows.
        double reach = 6.5;
        AABB zone = new AABB(getX() - reach, getY() - 1.0, getZ() - reach,
                getX() + reach, getY() + 7.0, getZ() + reach);
        DamageSource src = p instanceof net.minecraft.world.entity.player.Player pl
                ? w.damageSources().playerAttack(pl) : w.damageSources().mobAttack(p);
        boolean any = false;
        for (LivingEntity le : w.getEntitiesOfClass(LivingEntity.class, zone,
                e -> e != p && isCradleTarget(this, e))) {
            double dx = le.getX() - getX(), dz = le.getZ() - getZ();
            double rad = le.getBbWidth() * 0.5;
            double fwd = dx * fx + dz * fz; // forward depth
            double lat = Math.abs(dx * lx + dz * lz); // lateral offset
            // Example: a target 0.6 wide standing 3 blocks ahead and 2 to the side has rad 0.3,
            // passes 3 ≤ 5.3 and 2 ≤ 2.7, and is hit; one more than 0.5 blocks behind is skipped.
            if (fwd < -0.5 || fwd > SLASH_RANGE + rad || lat > SLASH_HALF_WIDTH + rad) continue;
            // Knockback and sparks follow only damage that was accepted.
            if (!le.hurtServer((ServerLevel) le.level(), src, SLASH_DAMAGE)) continue;
            // Knockback pushes away from the given direction, so passing the negated forward
            // vector throws targets along the sweep.
            le.knockback(SLASH_KNOCKBACK, -fx, -fz, le.damageSources().generic(), 1.0f);
            w.sendParticles(ParticleTypes.ELECTRIC_SPARK, le.getX(), le.getY(0.6),
                    le.getZ(), 10, 0.25, 0.3, 0.25, 0.25);
            any = true;
        }
        // One impact sound per slash, 3 blocks ahead, only when something was hit.
        if (any) w.playSound(null, getX() + fx * 3, getY() + 1.5, getZ() + fz * 3, SoundEvents.ANVIL_LAND,
                SoundSource.NEUTRAL, 0.5f, 1.9f);
    }

    /** Fire one autocannon round from the muzzle toward the aim point. */
    private void shoot(LivingEntity p, boolean moving) {
        Level w = level();
        // Pitch source: the link's pitch for the linked pilot, the NPC's aim pitch for the seated
        // crewman, otherwise the shooter's own look.
        float pitch = remoteDrive != null && p == remoteDrive.pilot ? remoteDrive.pitch : (npc != null && p == npcRider() ? npc.aimPitch : p.getXRot());

        Vec3 muzzle, eye;
        CradleAimTable tab = aimTable();
        if (tab != null) {
            // class aim table by stance and elevation; alternates barrels per shot
            int st = aimStance(moving);
            // SHOTS & 1 alternates between muzzle 0 and muzzle 1 on successive shots.
            muzzle = toWorld(tab.muzzle(st, -pitch, entityData.get(SHOTS) & 1));
            eye = toWorld(tab.eye(st, -pitch));
        } else {
            // elevation clamped to the table's range
            float e = Mth.clamp(-pitch, CradleRig.ELEV[0], CradleRig.ELEV[CradleRig.ELEV.length - 1]);
            // Walking uses the moving muzzle table, standing the aim table.
            float[] mz = elev(moving ? CradleRig.WALK_MUZZLE : CradleRig.AIM_MUZZLE, e);
            boolean crouch = entityData.get(CROUCH);
            float dy = crouch ? -CradleRig.CROUCH_DY : 0; // crouch offset
            mz[1] -= dy;
            muzzle = toWorld(mz);
            eye = toWorld(new float[]{0, riderEyeY() - dy, riderZ()});
        }
        double yr = Math.toRadians(getYRot()), pr = Math.toRadians(-pitch);
        // Look direction from hull yaw and the chosen pitch, in Minecraft's convention where yaw 0
        // faces +z.
        Vec3 look = new Vec3(-Math.sin(yr) * Math.cos(pr), Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 aim = aimPoint(w, p, eye, look, muzzle);
        // The round flies from the muzzle toward the point the eye ray picks, so it converges on
        // what the eye is looking at.
        Vec3 dir = aim.subtract(muzzle).normalize();

        AutocannonRoundEntity round = new AutocannonRoundEntity(w, muzzle.x, muzzle.y, muzzle.z);
        round.setOwner(this);
        // Speed 12 and no spread.
        round.shoot(dir.x, dir.y, dir.z, 12f,
                 0f);
        round.setBaseDamage(ROUND_DAMAGE);
        w.addFreshEntity(round);
        Ballistics.muzzleShot(w, muzzle, dir, muzzleTier(), false, getId(), 0);
        w.playSound(null, muzzle.x, muzzle.y, muzzle.z, technologies.next.bots.VectorBots.NIGHTJAR_FIRE,
                SoundSource.NEUTRAL, 1.3f, 1.55f + random.nextFloat() * 0.12f);
        // clientTick counts the SHOTS growth to drive shot effects.
        entityData.set(ROUNDS, rounds() - 1);
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
    }

    /** Point on the look ray at the first hit, but at least
        {@link #AIM_MIN_AHEAD} beyond the muzzle. */
    private Vec3 aimPoint(Level w, LivingEntity p, Vec3 eye, Vec3 look, Vec3 muzzle) {
        double dist = aimLineDist(w, p, eye, look);
        // ahead is the muzzle's depth along the look ray, measured from the eye.
        double ahead = muzzle.subtract(eye).dot(look);
        // Example: muzzle 1.5 ahead and a wall 2 blocks away gives max(2, 4.5) = 4.5, keeping the
        // aim point in front of the muzzle.
        dist = Math.max(dist, ahead + AIM_MIN_AHEAD);
        return eye.add(look.scale(dist));
    }

    /** Distance along the look ray to the first block or target hit, up to 160. */
    public double aimLineDist(Level w, @Nullable LivingEntity p, Vec3 eye, Vec3 look) {
        double dist = AIM_FAR;
        Vec3 end = eye.add(look.scale(AIM_FAR));
        // Blocks stop the ray first; fluids are ignored.
        HitResult bh = w.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (bh.getType() != HitResult.Type.MISS) dist = bh.getLocation().distanceTo(eye);
        Vec3 stop = eye.add(look.scale(dist));
        // Entities are then searched only up to the block hit, within a box grown by 1 block,
        // accepting only valid targets other than the shooter.
        EntityHitResult eh = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(this, eye, stop,
                new AABB(eye, stop).inflate(1.0),
                t -> t instanceof LivingEntity le && le != p && isCradleTarget(this, le),
                dist * dist);
        if (eh != null) dist = eh.getLocation().distanceTo(eye);
        return dist;
    }

    /** Piecewise-linear 3-float sample of a table over {@link CradleRig#ELEV}. */
    static float[] elev(float[][] t, float e) {
        float[] el = CradleRig.ELEV;
        // The loop finds the segment holding e and stops at the last one, so values outside the
        // table are clamped to the end entries by u.
        int i = 0;
        while (i < el.length - 2 && e > el[i + 1]) i++;
        float u = Mth.clamp((e - el[i]) / (el[i + 1] - el[i]), 0, 1);
        return new float[]{Mth.lerp(u, t[i][0], t[i + 1][0]), Mth.lerp(u, t[i][1], t[i + 1][1]), Mth.lerp(u, t[i][2], t[i + 1][2])};
    }

    /** Model-unit point → world, turned with the hull yaw. */
    Vec3 toWorld(float[] p) {
        // Same rotation as rootToWorld, with this entity's position as the base.
        double a = Math.toRadians(-getYRot());
        double c = Math.cos(a), s = Math.sin(a);
        // 16 model units per block
        double x = p[0] / 16.0, z = p[2] / 16.0;
        return new Vec3(getX() + x * c + z * s, getY() + p[1] / 16.0, getZ() - x * s + z * c);
    }

    /* ───────────── client: synced event counters, effects, gait ───────────── */

    private void clientTick() {
        // Event counters from the server; each change restarts its animation age at 0.
        int s = entityData.get(SHOTS), r = entityData.get(RELOADS), j = entityData.get(JUMPS), sl = entityData.get(SLASHES);
        if (!seen) { seen = true; lastShots = s; lastReloads = r; lastJumps = j; lastSlashes = sl; }
        // Several shots in one tick are all counted; a counter going down adds nothing.
        if (s != lastShots) { clientShots += Math.max(0, s - lastShots); lastShots = s; shotAge = 0; }
        else if (shotAge < 100) shotAge++;
        if (sl != lastSlashes) { lastSlashes = sl; slashAge = 0; }
        else if (slashAge < 100) slashAge++;
        if (r != lastReloads) { lastReloads = r; reloadAge = 0; }
        else if (reloadAge < 1000) reloadAge++;

        // observers follow the synced charge flag; the controlling side charges locally
        if (!isLocalInstanceAuthoritative())
            jumpCharge = entityData.get(CHARGING) ? Math.min(jumpCharge + 1, CradleRig.JUMP_CHARGE_TICKS) : 0;
        // A JUMPS change starts the jump timer only on observers and only when no jump is running;
        // the controller already set it in chargeJump.
        if (j != lastJumps) {
            lastJumps = j;
            if (!isLocalInstanceAuthoritative() && jumpAge < 0) jumpAge = 0;
        }

        boolean jetOn;
        prevBoostLevel = boostLevel;
        // Only a player controller runs local boost and dash, so that state is cleared otherwise.
        if (!(getControllingPassenger() instanceof net.minecraft.world.entity.player.Player)) {
            boosting = false;
            dashBurn = 0;
            dashHold = 0;
            dashBrake = 0;
        }
        // the controlling side uses its own boost state, others the synced flag
        if (isLocalInstanceAuthoritative()) {
            jetOn = boosting || dashBurn > 0;
        } else {
            jetOn = entityData.get(BOOST);
        }
        // boostLevel is smoothed toward the jet state by CradleAimStance.boost.
        boostLevel = CradleAimStance.boost(boostLevel, jetOn);
        // jet sounds: ignite, loop, end
        if (jetOn) {
            if (!prevJetOn) {
                level().playLocalSound(getX(), getY() + 1, getZ(), technologies.next.bots.VectorBots.CRADLE_BOOST_IGNITE,
                        SoundSource.NEUTRAL, 1.3f, 1.0f, false);
                jetSoundT = 0;
            }
            // The loop sound plays on the ignite tick and then every 10 ticks while the jet stays
            // on.
            if (--jetSoundT <= 0) {
                level().playLocalSound(getX(), getY() + 1, getZ(), technologies.next.bots.VectorBots.CRADLE_BOOST_LOOP,
                        SoundSource.NEUTRAL, 0.9f, 1.0f, false);
                jetSoundT = 10;
            }
        } else if (prevJetOn) {
            level().playLocalSound(getX(), getY() + 1, getZ(), technologies.next.bots.VectorBots.CRADLE_BOOST_END,
                    SoundSource.NEUTRAL, 0.9f, 1.0f, false);
        }
        prevJetOn = jetOn;

        // barrel spin
        prevBarrel = barrel;
        // Example: spinning up goes 15, 30, 45, 60 degrees per tick; stopping from 60 takes 15
        // ticks.
        barrelRate = isFiring() ? Math.min(60f, barrelRate + 15f)
                                 : Math.max(0, barrelRate - 4f);
        barrel += barrelRate;
        // Both values wrap together so interpolation between them does not swing a full turn
        // backward.
        if (barrel >= 360f) { barrel -= 360f; prevBarrel -= 360f; }
        prevRaiseStage = raiseStage;
        float want = isAiming() || isFiring() ? 2f : 0f;
        raiseStage += Mth.clamp(want - raiseStage, -1f / 6f, 1f / 6f);
        // The slide is out once the raise stage passes 0.55, or during a reload.
        boolean out = hasGun() && (raiseStage >= 0.55f || isReloading());
        if (out != slideOut) {
            slideOut = out;
            level().playLocalSound(getX(), getY() + 5.25, getZ(),
                    out ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                    SoundSource.NEUTRAL, 0.7f, out ? 0.55f : 0.62f, false);
        }

        if (jumpAge >= 0) {
            jumpAge++;
            // jump ends on touchdown, or after 200 ticks at most
            if (jumpAge > 3 && onGround() && airTicks == 0) jumpAge = -1;
            else if (jumpAge > 200) jumpAge = -1;
        }
        if (!onGround()) {
            airTicks++;
            // peakY tracks the highest point reached during the airborne stretch.
            peakY = Double.isNaN(peakY) ? getY() : Math.max(peakY, getY());
        } else {
            if (airTicks >= 3) {
                float drop = Double.isNaN(peakY) ? 0 : (float) (peakY - getY());
                // Example: a peak 3.6 blocks above the landing gives (3.6 - 1) / 5.2 = 0.5; drops
                // of 1 or less give 0, and 6.2 or more give 1.
                landPower = Mth.clamp((drop - LAND_MIN_DROP) / 5.2f, 0f, 1f);
                landAge = landPower > 0 ? 0 : 100;
                jumpAge = -1;
                // Both feet stomp with the landing strength.
                if (landPower > 0) { stomp(0, false, landPower); stomp(1, false, landPower); }
            }
            airTicks = 0;
            // Reset for the next airborne stretch; groundY feeds inAir.
            peakY = Double.NaN;
            groundY = getY();
        }
        if (landAge < 100) landAge++;

        gaitClock();
    }

    /** Airborne for animation: off the ground and high enough, or mid-jump. */
    public boolean inAir() {
        if (onGround()) return false;
        return CradleAimStance.inAir(onGround(), getY(), groundY, jumpAge >= 0 || aimJump >= 0, AIR_SHOW);
    }

    /** Server-side mirror of the client's ground height, boost level and jump
        timer, so the server computes the same aim stance. */
    private void serverAimState() {
        if (onGround()) groundY = getY();
        prevBoostLevel = boostLevel;
        boolean jetOn;
        if (isLocalInstanceAuthoritative()) jetOn = boosting || dashBurn > 0;
        else jetOn = entityData.get(BOOST);
        boostLevel = CradleAimStance.boost(boostLevel, jetOn);
        int jn = entityData.get(JUMPS);
        // The first run adopts the current counter so an earlier jump is not replayed.
        if (!aimJumpSeen) { aimJumpSeen = true; lastAimJumps = jn; }
        // aimJump starts on each JUMPS change and ends after touchdown past tick 3 or after 200
        // ticks, like the client's jumpAge.
        if (jn != lastAimJumps) { lastAimJumps = jn; aimJump = 0; }
        else if (aimJump >= 0) {
            aimJump++;
            if ((aimJump > 3 && onGround()) || aimJump > 200) aimJump = -1;
        }
    }

    /** Is foot {@code leg} in its swing part of the cycle? */
    private static boolean inSwing(double phase, int leg, double swing) {
        // Legs are half a cycle apart. Example: phase 0.7 puts leg 1 at 0.2, inside a 0.32 swing.
        double lp = phase + 0.5 * leg;
        lp -= Math.floor(lp);
        return lp < swing;
    }

    /**
     * Client gait clock: advances the walk phase from the observed movement
     * and yaw change, and plays a footstep whenever a foot plants.
     */
    private void gaitClock() {
        prevGaitPhase = gaitPhase;
        // Movement since the last tick, split below into forward and sideways speed in blocks per
        // tick, on the same axes as the dash direction.
        double vx = getX() - xo, vz = getZ() - zo;
        double yr = Math.toRadians(getYRot());
        // movement split into forward and sideways components
        double fwd = -vx * Math.sin(yr) + vz * Math.cos(yr);
        double side = vx * Math.cos(yr) + vz * Math.sin(yr);
        float dyaw = Mth.wrapDegrees(getYRot() - yRotO);

        net.minecraft.world.entity.player.Player p = rider();
        boolean crouch = isCrouched();
        // running is forward-only
        boolean run = (p != null ? p.isSprinting() : entityData.get(RUN)) && fwd > 0 && !crouch;
        // Blocks covered per full cycle for each gait; the phase advances by distance divided by
        // this value.
        double df = run ? 5.859375
                : (crouch ? (fwd < 0 ? 0.772059 : 1.102941)
                          : (fwd < 0 ? 1.286765 : 1.838235294117647));
        double ds = crouch ? 0.689338 : 1.148897;
        // Example: walking forward at 0.2 blocks per tick gives rf = 0.2 / 1.838 ≈ 0.109 cycles
        // per tick; sideways motion is ignored while running.
        double rf = Math.abs(fwd) / df;
        double rs = run ? 0 : Math.abs(side) / ds;
        double move = rf + rs;
        // Arc a foot traces as the hull turns, at radius FOOT_R; it adds to the rate while
        // walking.
        double turnArc = Math.abs(Math.toRadians(dyaw)) * FOOT_R;

        boolean air = inAir() || jumpAge >= 0;
        double rate = 0;
        boolean turning = false;
        if (air) {
            // no stepping in the air
            rate = 0;
        } else if (move > 1.5e-3) {
            rate = move + turnArc / df;
            // Counts as stepping backward only when the backward part is at least a fifth of the
            // sideways part.
            fwdSign = fwd < -1e-4 && rf >= 0.2 * rs ? -1 : 1;
            sideWTarget = (float) (rs / move);
            if (rs > 1e-4) sideLeft = side > 0;
        } else if (Math.abs(dyaw) > 0.35f) {
            // turning in place
            rate = Math.abs(dyaw) / 40.0;
            // Example: turning 10° per tick in place gives 0.25, which the cap below trims to
            // 0.12.
            turning = true;
            turnLeft = dyaw < 0;
        } else {
            // stopped: finish a swing still in progress
            double sw = clientTurning ? 0.4 : 0.31999999999999995;
            // After stopping, the gait keeps running slowly only while a foot is still mid-swing,
            // then halts.
            if (clientMoving && (inSwing(gaitPhase, 0, sw) || inSwing(gaitPhase, 1, sw))) {
                rate = clientTurning ? 0.041666666666666664 : 0.025;
                turning = clientTurning;
            }
        }
        // Every rate is capped by maxGaitRate, 0.12 cycles per tick in this class.
        rate = Math.min(maxGaitRate(), rate);
        sideW += Mth.clamp(sideWTarget - sideW, -0.2f, 0.2f);
        clientMoving = rate > 0;
        clientRunning = run && rate > 0;
        clientTurning = turning;
        if (rate > 0) {
            double np = gaitPhase + rate;
            // a foot plants where its phase crosses the end of its swing
            double swing = clientRunning ? 0.6
                    : (clientTurning ? 0.4 : 0.31999999999999995);
            for (int i = 0; i < 2; i++) {
                // A foot plants when the phase minus the swing, offset by half a cycle for the
                // second foot, crosses a whole number. Example: phase 0.3 to 0.4 with swing 0.32
                // takes foot 0 from -0.02 to 0.08 and plants it; foot 1 stays between 0.48 and
                // 0.58.
                double l0 = gaitPhase + 0.5 * i - swing, l1 = np + 0.5 * i - swing;
                if (Math.floor(l0) != Math.floor(l1)) stomp(i, clientRunning, -1);
            }
            gaitPhase = np;
            // keep the phase from growing without bound
            if (gaitPhase > 1000) { double k = Math.floor(gaitPhase); gaitPhase -= k; prevGaitPhase -= k; }
        }
    }

    /** Footstep at foot {@code i}, or a landing when {@code land} > 0: sound
     *  and block dust, plus a body thud and clouds on hard landings. */
    private void stomp(int i, boolean run, float land) {
        Level w = level();
        boolean heavy = land > 0;
        // Footsteps (land = -1) put the dust ahead of the foot, 18.75 model units when running and
        // 10 when walking; landings (land ≥ 0) use the foot itself.
        float stride = (run ? 30f : 16f) * 0.5f * 1.25f
                * (land >= 0 ? 0f : 1f);
        // Feet sit 15 model units to each side of the centre.
        Vec3 at = toWorld(new float[]{i == 0 ? 15f : -15f, 0, 0f + stride});
        w.playLocalSound(at.x, at.y, at.z, technologies.next.bots.VectorBots.EXO_STEP,
                SoundSource.NEUTRAL, heavy ? 1.2f + 0.9f * land : (run ? 1.5f : 1.2f),
                (heavy ? 0.9f - 0.14f * land : 0.95f) + random.nextFloat() * 0.1f, false);
        if (heavy && i == 0 && land > 0.25f) // body thud once per landing
            w.playLocalSound(getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_DAMAGE,
                    SoundSource.NEUTRAL, 0.9f * land, 0.55f, false);
        BlockPos under = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState st = w.getBlockState(under);
        // If the spot is air, one block lower is tried; with air there too, no dust is made.
        if (st.isAir()) { under = under.below(); st = w.getBlockState(under); }
        if (st.isAir()) return;
        // dust of the block underfoot, thrown outward
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, st);
        // Dust count: landings get 6 plus up to 12 by strength, footsteps 10 when running or 6
        // when walking.
        int n = heavy ? 6 + Math.round(12 * land) : (run ? 10 : 6);
        for (int k = 0; k < n; k++) {
            double ang = random.nextDouble() * (float) (Math.PI * 2);
            double rr = 0.15 + random.nextDouble() * (heavy ? 0.45 + 0.45 * land : 0.45);
            double sp = heavy ? 0.1 + 0.08 * land : 0.1;
            w.addParticle(dust, at.x + Math.cos(ang) * rr, under.getY() + 1.05, at.z + Math.sin(ang) * rr,
                    Math.cos(ang) * sp, 0.08 + random.nextDouble() * (heavy ? 0.08 + 0.06 * land : 0.08),
                    Math.sin(ang) * sp);
        }
        if (heavy && land > 0.5f)
            for (int k = 0; k < 4; k++) // hard landing: clouds
                w.addParticle(ParticleTypes.CLOUD, at.x + (random.nextDouble() - 0.5), under.getY() + 1.1,
                        at.z + (random.nextDouble() - 0.5), (random.nextDouble() - 0.5) * 0.1,
                        0.02, (random.nextDouble() - 0.5) * 0.1);
    }

    @Override
    public boolean causeFallDamage(double dist, float mult, DamageSource src) {
        return false; // no fall damage
    }

    /** Hit effects, and the hit time for the NPC crew. */
    @Override
    public boolean hurtServer(ServerLevel l, DamageSource source, float amount) {
        boolean hit = super.hurtServer(l, source, amount);
        if (hit && !level().isClientSide()) {
            MachineFx.hit(this, source, amount);
            npcHurtAt = tickCount;
        }
        return hit;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return MachineFx.HURT;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    /** Dies at once in a burst instead of the mob death animation. */
    protected void tickDeath() {
        // Removal happens on the first death tick; it also clears the headlight and unseats
        // passengers through remove.
        if (!level().isClientSide() && !isRemoved()) {
            MachineFx.burst(this);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    protected void updateInvisibilityStatus() {
        super.updateInvisibilityStatus();
        // Effect particles are removed on every visibility update, so active effects show no
        // particles on the Cradle.
        removeEffectParticles();
    }

    @Override
    public boolean removeWhenFarAway(double distSq) {
        // Never despawns with distance.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Mounted weapons drop with the Cradle. */
    @Override
    protected void dropEquipment(ServerLevel dropLevel) {
        super.dropEquipment(dropLevel);
        // The gun drops with its rounds (0 if mid-reload), the knife as mounted.
        if (hasGun()) spawnAtLocation(((ServerLevel) level()), takeGun());
        if (!knifeStack.isEmpty()) spawnAtLocation(((ServerLevel) level()), takeKnife());
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        NbtOut nbt = new NbtOut(tag);
        super.addAdditionalSaveData(nbt.raw());
        if (owner != null) nbt.putUUID("CradleOwner", owner);
        if (hasGun()) {
            ItemStack g = gunStack.isEmpty() ? new ItemStack(technologies.next.bots.VectorBots.LONGHAMMER) : gunStack;
            // A mounted gun with an empty stack still saves a fresh Longhammer, so GUN survives
            // loading.
            nbt.putStack("CradleGun", g);
            // a reload in progress is saved as finished
            nbt.putInt("CradleRounds", reloadLeft > 0 ? DRUM : rounds());
        }
        if (!knifeStack.isEmpty()) nbt.putStack("CradleKnife", knifeStack);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        NbtIn nbt = new NbtIn(tag);
        super.readAdditionalSaveData(nbt.raw());
        // Missing keys load as no owner, no gun and no knife.
        owner = nbt.hasUUID("CradleOwner") ? nbt.getUUID("CradleOwner") : null;
        gunStack = nbt.contains("CradleGun") ? nbt.getStack("CradleGun") : ItemStack.EMPTY;
        // GUN and KNIFE are derived from the loaded stacks rather than saved on their own.
        entityData.set(GUN, !gunStack.isEmpty());
        // rounds only exist while a gun is mounted
        entityData.set(ROUNDS, gunStack.isEmpty() ? 0 : Mth.clamp(nbt.getIntOr("CradleRounds", 0), 0, DRUM));
        knifeStack = nbt.contains("CradleKnife") ? nbt.getStack("CradleKnife") : ItemStack.EMPTY;
        entityData.set(KNIFE, !knifeStack.isEmpty());
    }
}

package technologies.next.bots;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The NPC driver: think() picks targets, paths to the post, fights, and leaves the
 * intent flags on this object for the rest of the entity to act on.
 */
final class NpcDrive {
    // ---- tuning ----
    static final int SCAN_PERIOD = 10;        // think every tick; target scan every Nth
    static final double SEEK = 40.0, LEASH = 56.0, GUN_RANGE = 36.0, HOME = 4.0;
    static final float TURN_DEG = 9.0f, FIRE_YAW = 7.0f, FIRE_YAW_KEEP = 14.0f, SWING_YAW = 22.0f;
    static final int REPATH = 20, STUCK_WAIT = 60, SHIELD_TICKS = 40;
    static final float RUN_MOD = 6.375f;
    static final float MID_MOD = 3.0f, NEAR_MOD = 1.5f; // run / walk / creep

    private final CradleEntity c;
    private LivingEntity rider;
    // intent flags the combat layer reads this tick
    boolean fire, aim, hold, engaged, running;
    float wantYaw, aimPitch;

    // targeting + movement bookkeeping
    @Nullable private LivingEntity target;
    @Nullable private BlockPos post;
    private int scan;
    private boolean movingHome;   // sticky: in patrol, walk INTO the zone before settling
    private double homeTol = HOME; // this tick's arrival radius (== the zone's when homed)
    @Nullable private Vec3 lastDest;
    private boolean straight; // true while we drive the MoveControl directly (pathless)
    private long nextPath;
    private long blockedUntil = -1L;
    private int stuckCheck = REPATH;
    private int stuckN;
    @Nullable private Vec3 stuckFrom;
    private boolean wentThisTick;
    private boolean firing;   // mid-burst committedness

    NpcDrive(CradleEntity c) { this.c = c; }

    /** One brain tick. */
    void think(LivingEntity r) {
        this.rider = r;
        Level w = c.level();
        // All intent flags start false each tick, so any branch that doesn't set one leaves it
        // off.
        fire = aim = hold = engaged = running = false;
        wentThisTick = false;
        // The post is latched to the first block position seen and is never moved afterwards.
        if (post == null) post = c.blockPosition();
        final Vec3 home = homeVec();

        // scan starts at 0, so the first think scans at once; after that the scan runs every
        // SCAN_PERIOD ticks.
        if (--scan <= 0) { scan = SCAN_PERIOD; target = pickTarget(home); }
        // The held target is rechecked every tick because pickTarget only runs on scan ticks.
        if (target != null && (!target.isAlive() || target.isRemoved()
                || target.level() != w || !CradleEntity.isNpcFoe(c, target))) target = null;

        boolean capable = c.hasGun() || c.npcMeleeReach() > 0.0;
        // The stuck back-off overrides both fighting and patrolling; only hold is set while it
        // lasts.
        if (c.tickCount < blockedUntil) {
            hold = true; // brief back-off after being detected as stuck
        } else if (target != null && capable) {
            fight(target);
        } else {
            // Dropping the burst means the next shot must meet the narrow FIRE_YAW window again.
            firing = false;
            patrol(home);
        }

        // brief shield-raise when hurt, even between shots
        if (c.npcShieldCapable() && !fire && c.tickCount - c.npcHurtAt < SHIELD_TICKS) aim = true;

        stuckWatch();
    }

    /** Squad home: a homed Mob rider's home position, else the post point. */
    private Vec3 homeVec() {
        if (rider instanceof Mob m && m.hasHome()) {
            // A homed rider's radius can widen the arrival tolerance but never shrink it below
            // HOME.
            homeTol = Math.max(HOME, m.getHomeRadius());
            return Vec3.atBottomCenterOf(m.getHomePosition());
        }
        homeTol = HOME;
        return Vec3.atBottomCenterOf(post);
    }

    @Nullable
    private LivingEntity pickTarget(Vec3 home) {
        if (!c.hasGun() && c.npcMeleeReach() <= 0.0) return null;
        Vec3 eye = eyePoint();
        // Candidates are found within SEEK of the body but must also lie within LEASH of home, so
        // a nearby foe far from home is ignored.
        List<LivingEntity> near = c.level().getEntitiesOfClass(LivingEntity.class,
                c.getBoundingBox().inflate(SEEK),
                e -> e != rider && CradleEntity.isNpcFoe(c, e)
                        && e.distanceToSqr(home) <= LEASH * LEASH);
        LivingEntity best = null;
        double bs = Double.MAX_VALUE;
        for (LivingEntity e : near) {
            double s = e.position().distanceTo(c.position());
            // The score is in blocks: +12 when unseen, -6 for the current target. A current target
            // at 20 blocks scores 14 and beats a new visible foe at 15.
            if (!sight(eye, e.getBoundingBox().getCenter())) s += 12.0; // no line of sight
            if (e == target) s -= 6.0;                                   // target stickiness
            if (s < bs) { bs = s; best = e; }
        }
        return best;
    }

    private void fight(LivingEntity t) {
        Vec3 eye = eyePoint();
        Vec3 tc = t.getBoundingBox().getCenter();
        double dx = tc.x - c.getX(), dz = tc.z - c.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // With this offset, yaw 0 faces +z. A target due +z gives atan2 = 90, so yawTo = 0.
        float yawTo = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float err = Math.abs(Mth.wrapDegrees(yawTo - c.getYRot()));

        double melee = c.npcMeleeReach();
        if (melee > 0.0) { // ---- melee: run it down, swing in reach ----
            // Reach is horizontal from centre, plus half the target's width, minus a 1-block
            // margin. Reach 3 against width 0.6 gives 2.3.
            boolean inReach = hd <= melee + t.getBbWidth() * 0.5 - 1.0
                    && Math.abs(c.getY() - t.getY()) < 4.0;
            if (inReach) {
                engaged = true; wantYaw = yawTo; hold = true;
                fire = err <= SWING_YAW; // swing when roughly facing
                stopNav();
            } else goTo(t.position(), speedMod(hd));
            return;
        }

        boolean clear = sight(eye, tc);
        // Range is horizontal distance plus vertical gap, never less than the true distance. 30
        // across and 6 up is exactly 36, which is in range.
        if (hd + Math.abs(tc.y - eye.y) <= GUN_RANGE && clear) { // ---- shoot ----
            engaged = true; wantYaw = yawTo; hold = true; aim = true;
            double dy = tc.y - eye.y;
            // The pitch is negative when the target is above. The 0.5 floor keeps the pitch short
            // of straight up or down.
            aimPitch = (float) -(Mth.atan2(dy, Math.max(0.5, hd)) * (180.0 / Math.PI));
            // Starting a burst needs 7 degrees of facing; once firing, the bot keeps firing up to
            // 14.
            boolean ready = err <= (firing ? FIRE_YAW_KEEP : FIRE_YAW)
                    && !c.isReloading() && c.hasGun() && friendClear(eye, tc, t);
            fire = ready;
            firing = ready;
            stopNav();
        } else { // ---- advance into a firing position ----
            firing = false;
            goTo(t.position(), speedMod(hd));
        }
    }

    // ---- idle: walk to the squad home ----

    private void patrol(Vec3 home) {
        double dx = home.x - c.getX(), dz = home.z - c.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Walk INTO the zone, then settle; a settled bot only re-seeks when it has
        // drifted out of the zone (hysteresis), so inside that band it holds.
        if (d > homeTol + 1.0 || (movingHome && d > homeTol * 0.5)) {
            movingHome = true;
            goTo(home, speedMod(d));
        } else {
            movingHome = false;
            stopNav();
            hold = true;
        }
    }

    private static float speedMod(double d) {
        // More than 14 blocks runs, more than 6 uses the middle speed, and anything closer creeps.
        return d > 14 ? RUN_MOD : d > 6 ? MID_MOD : NEAR_MOD;
    }

    /** Repath throttled every REPATH ticks (and on substantive goal change); between
     *  repaths only update the speed. Straight-line fallback when no path is found. */
    private void goTo(Vec3 dest, float mod) {
        PathNavigation nav = c.getNavigation();
        wentThisTick = true;
        // The epsilon lets the float comparison match RUN_MOD exactly.
        running = mod >= RUN_MOD - 0.01f;
        // A goal counts as changed only when it moved more than 3 blocks (9 squared).
        boolean changed = lastDest == null || lastDest.distanceToSqr(dest) > 9.0;
        // Even a changed goal waits for nextPath, so repaths happen at most every REPATH ticks.
        if (c.tickCount >= nextPath && (changed || nav.isDone())) {
            // moveTo returns false when no path is found; the bot then steers straight at the
            // goal.
            straight = !nav.moveTo(dest.x, dest.y, dest.z, mod); // no path -> drive it
            lastDest = dest;
            nextPath = c.tickCount + REPATH;
        } else if (!nav.isDone()) {
            nav.setSpeedModifier(mod);
        }
        // The wanted position is re-sent every tick while pathless, at the current speed.
        if (straight) c.getMoveControl().setWantedPosition(dest.x, dest.y, dest.z, mod);
    }

    private void stopNav() {
        PathNavigation nav = c.getNavigation();
        if (!nav.isDone()) nav.stop();
        // With lastDest cleared, the next goTo counts as a change and repaths as soon as nextPath
        // allows.
        lastDest = null;
        straight = false;
    }

    /** Movement detector: over 3 repath windows ordering movement and barely moving,
     *  dump the goal and hold for a while. */
    private void stuckWatch() {
        // A check runs every REPATH ticks; three failing checks in a row, about 60 ticks, trigger
        // the back-off.
        if (--stuckCheck > 0) return;
        stuckCheck = REPATH;
        Vec3 p = c.position();
        // Less than 0.5 block of movement (0.25 squared) counts as stuck, but only if movement was
        // ordered on the checking tick.
        if (wentThisTick && stuckFrom != null && p.distanceToSqr(stuckFrom) < 0.25) {
            if (++stuckN >= 3) {
                stuckN = 0;
                stopNav();
                blockedUntil = c.tickCount + STUCK_WAIT;
                // Pushing nextPath as well stops any repath during the back-off.
                nextPath = c.tickCount + STUCK_WAIT;
            }
        } else stuckN = 0;
        stuckFrom = p;
    }

    // ---- perception ----

    /** The rider's sight point in world space. */
    private Vec3 eyePoint() {
        return c.toWorld(new float[]{0f, 77.17f, -3.125f});
    }

    /**
     * Only block colliders stop the ray; fluids and entities do not.
     */
    private boolean sight(Vec3 from, Vec3 to) {
        return c.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, c)).getType() == HitResult.Type.MISS;
    }

    /** NPC friendly-fire guard: no shot if an allied living entity sits near the ray. */
    private boolean friendClear(Vec3 from, Vec3 to, LivingEntity tgt) {
        // The 2-block inflation catches allies standing near the ends of the ray.
        AABB box = new AABB(from, to).inflate(2.0);
        for (Entity e : c.level().getEntities(c, box, x -> x.isAlive() && x != rider && x != tgt)) {
            if (!(e instanceof LivingEntity le)) continue;
            // Fellow passengers of the same vehicle never block a shot.
            if (c.isPassengerOfSameVehicle(le) || !isFriendly(le)) continue;
            // The clearance is 0.6 plus half the ally's width; a 0.6-wide player gives 0.9.
            double r = 0.6 + le.getBbWidth() * 0.5;
            if (segDist2(from, to, le.getBoundingBox().getCenter()) <= r * r) return false;
        }
        return true;
    }

    /** Entities the friend-guard must not shoot through. */
    private static boolean isFriendly(LivingEntity e) {
        // The foe test runs first, so a foe that is a player or tame animal does not block the
        // shot.
        if (SentryTurretBlockEntity.isFoe(e)) return false;
        return e instanceof Player
                || e instanceof AbstractVillager
                || e instanceof IronGolem
                || e instanceof CradleEntity
                || (e instanceof TamableAnimal t && t.isTame());
    }

    /** Squared distance from p to the segment [a,b]. */
    private static double segDist2(Vec3 a, Vec3 b, Vec3 p) {
        double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
        double len2 = abx * abx + aby * aby + abz * abz;
        // A zero-length segment is treated as the point a.
        if (len2 < 1.0e-9) return p.distanceToSqr(a);
        // Clamping t measures points beyond either end to that endpoint.
        double t = Mth.clamp(((p.x - a.x) * abx + (p.y - a.y) * aby + (p.z - a.z) * abz) / len2, 0.0, 1.0);
        return p.distanceToSqr(a.x + abx * t, a.y + aby * t, a.z + abz * t);
    }
}

package technologies.next.bots;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side input state of a piloted remote: the latest movement and view values,
 * the button mask with latched presses, and the view ray's target lock.
 */
public final class RemoteDrive {
    // ---- the button bitmask ------------------------------------------------
    public static final int FIRE = 1;
    public static final int USE = 2;
    public static final int JUMP = 4;
    public static final int CROUCH = 8;
    public static final int SPRINT = 16;
    public static final int RELOAD = 32;
    public static final int DASH = 64;
    public static final int EXIT = 128;
    public static final int LIGHT = 256;
    public static final int MODE = 512;
    public static final int ARTY = 1024;

    /** Lock reach for artillery designation. */
    public static final double ARTY_REACH = 36.0;
    /** View-ray acquisition window (degrees off boresight, widened by target girth). */
    public static final double PICK_DEG = 3.0;
    /** Hysteresis: the held lock survives within a wider window. */
    public static final double HOLD_DEG = 6.0;
    /** Distance skipped past a block-entity unit's eye so its own block doesn't block sight. */
    private static final double OWN_BLOCK = 0.7;

    public final ServerPlayer pilot;
    public final int seatId;

    // ---- the latest keyframe ------------------------------------------------
    public float forward, sideways;
    public float yaw, pitch;
    public boolean live;
    public long stamp;              // game time stamp

    private int buttons, pressed;   // held flags / latched rising edges
    private @Nullable UUID designated; // sticky view-ray lock

    public RemoteDrive(ServerPlayer pilot, int seatId, long now) {
        this.pilot = pilot;
        this.seatId = seatId;
        this.stamp = now;
        this.yaw = pilot.getYRot(); // neutral until the first keyframe: don't snap to 0
        this.pitch = pilot.getXRot();
    }

    /** @param b total flags this keyframe (not edges) */
    public void apply(float fwd, float side, float yw, float pt, int b) {
        // Yaw and pitch are taken even when the drive isn't live.
        this.yaw = yw;
        this.pitch = pt;
        if (!live) {
            // not live: drop all input, latched presses included
            this.forward = 0;
            this.sideways = 0;
            this.buttons = 0;
            this.pressed = 0;
            return;
        }
        this.forward = fwd;
        this.sideways = side;
        // Bits set now but not in the last keyframe are latched until take() clears them.
        // buttons=1 with b=3 latches 2.
        pressed |= b & ~buttons;
        buttons = b;
    }

    public boolean held(int bit) {
        return (buttons & bit) != 0;
    }

    /** Consume a latched press: true once per tap, however long the key was held. */
    public boolean take(int edgeBit) {
        boolean r = (pressed & edgeBit) != 0;
        // Only the queried bits are cleared; other latched presses stay.
        pressed &= ~edgeBit;
        return r;
    }

    /** More than five ticks since the stamp and the drive is stale. */
    public boolean stale(Level w) {
        // Exactly 5 ticks old still counts as fresh.
        return w.getGameTime() - stamp > RemoteLinks.STALE_TICKS;
    }

    /** The pilot's view ray from yaw/pitch. */
    public Vec3 look() {
        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // Yaw 0 looks toward +z and positive pitch looks down. Yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
    }

    /** Acquire (or re-confirm) this operator's view-ray lock: keep the held target while
     *  it stays valid, else pick the nearest visible foe inside the boresight window. */
    @Nullable
    public LivingEntity designate(Level w, RemoteUnit u, Predicate<LivingEntity> foe) {
        Vec3 eye = u.remoteEye(1f);
        Vec3 dir = look();
        double range = u.remoteRange();
        final double skip = u instanceof BlockEntity ? OWN_BLOCK : 0.0;
        // keep what's still valid and still ahead
        if (designated != null && w instanceof ServerLevel sw
                && sw.getEntity(designated) instanceof LivingEntity held
                && held.isAlive() && foe.test(held)
                && offAxisDeg(eye, dir, held, range) <= HOLD_DEG
                && clear(w, eye, held, skip)) return held;
        // A lock that failed any check is cleared before reacquiring, so designate() never returns
        // it again unless it is picked afresh.
        designated = null;
        // nearest visible hostile inside the (target-widened) boresight window
        Vec3 end = eye.add(dir.scale(range));
        AABB box = new AABB(eye, end)
                .inflate(range * 0.12 + 3.0);
        List<LivingEntity> near = w.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && foe.test(e));
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity e : near) {
            double d = e.getBoundingBox().getCenter().distanceTo(eye);
            // Farther candidates are skipped before the angle and raycast tests.
            if (d >= bd) continue;
            if (offAxisDeg(eye, dir, e, range) > PICK_DEG) continue;
            if (!clear(w, eye, e, skip)) continue;
            bd = d;
            best = e;
        }
        if (best != null) designated = best.getUUID();
        return best;
    }

    /** Angular slop off the crosshair, widened by the target's own radius. */
    private static double offAxisDeg(Vec3 eye, Vec3 dir, LivingEntity e, double range) {
        Vec3 c = e.getBoundingBox().getCenter();
        Vec3 v = c.subtract(eye);
        double d = v.length();
        // Beyond range, 999 always fails both windows; within 0.3 blocks, 0 always passes.
        if (d > range || d < 0.3) return d < 0.3 ? 0.0 : 999.0;
        // The clamp keeps rounding from pushing acos out of its domain.
        double cos = Math.max(-1.0, Math.min(1.0, v.dot(dir) / d));
        // target girth as the angle it subtends at this distance
        double half = Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5;
        // The result can go negative inside the target's outline. A 1.8-tall target at 10 blocks
        // subtends about 5.1 degrees, so up to about 8.1 degrees off centre still passes PICK_DEG.
        return Math.toDegrees(Math.acos(cos)) - Math.toDegrees(Math.atan2(half, d));
    }

    /** Line of sight to the target's bbox centre, starting {@code skip} blocks out
     *  from the eye (non-zero only when the unit is a block entity). */
    private boolean clear(Level w, Vec3 eye, LivingEntity e, double skip) {
        Vec3 c = e.getBoundingBox().getCenter();
        Vec3 from = eye;
        if (skip > 0.0) {
            Vec3 v = c.subtract(eye);
            double d = v.length();
            // The skip is capped at half the distance, so the ray never starts past the midpoint.
            if (d > 1e-6) from = eye.add(v.scale(Math.min(skip, d * 0.5) / d));
        }
        return w.clip(new ClipContext(from, c, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, pilot)).getType() == HitResult.Type.MISS;
    }

    /** Release the held lock. */
    public void clearDesignation() {
        designated = null;
    }
}

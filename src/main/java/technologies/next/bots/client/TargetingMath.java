package technologies.next.bots.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import technologies.next.bots.CradleAimTable;
import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleRig;

/** Pure projection and firing math shared by the scan, the HUD, and audio. */
final class TargetingMath {
    // Round speed in blocks per tick, its reach, and its half-width.
    private static final double ROUND_SPEED = 12.0;
    private static final double ROUND_REACH = 240.0;
    /**
     * The 0.16F float literal widens to a double just under 0.16; it pads the target box so the
     * round's width counts, not just its centre line.
     */
    private static final double ROUND_HALF = 0.16F;
    // Minimum distance ahead of the muzzle an aim point may sit.
    private static final double MIN_AHEAD = 3.0;

    private TargetingMath() {}

    // Render camera's combined view-projection, refreshed each frame by capture().
    private static final Matrix4f VP = new Matrix4f();
    /**
     * Scratch vector shared by project() and screenAngle(); each call overwrites it, so neither
     * may run concurrently or nest inside the other.
     */
    private static final Vector4f V = new Vector4f();
    private static double camX;
    private static double camY;
    private static double camZ;
    private static float tickDelta;
    private static boolean ready;

    /**
     * Must run before project() or screenAngle() give meaningful results; ready() stays false
     * until the first call. VP works in camera-relative coordinates, which is why both callers
     * subtract the captured camera position first.
     */
    static void capture(WorldRenderContext ctx) {
        VP.set(ctx.projectionMatrix()).mul(ctx.positionMatrix());
        Vec3 cp = ctx.camera().position();
        camX = cp.x;
        camY = cp.y;
        camZ = cp.z;
        tickDelta = ctx.tickCounter().getTickDelta(true);
        ready = true;
    }

    static boolean ready() {
        return ready;
    }

    static float tickDelta() {
        return tickDelta;
    }

    /** Projects a world point to top-left pixel space; false behind us. */
    static boolean project(double x, double y, double z, float[] outPx) {
        V.set((float) (x - camX), (float) (y - camY), (float) (z - camZ), 1f);
        VP.transform(V);
        // A w at or below zero means the point is at or behind the camera plane; dividing by a
        // near-zero w would throw the pixel far off screen.
        if (V.w <= 1e-4f) {
            return false;
        }
        Window win = Minecraft.getInstance().getWindow();
        // NDC runs -1..1 and maps to 0..width. y is flipped because NDC +y is up while pixel rows
        // grow downward: NDC y = 1 gives pixel row 0.
        outPx[0] = (V.x / V.w * 0.5f + 0.5f) * win.getWidth();
        outPx[1] = (1f - (V.y / V.w * 0.5f + 0.5f)) * win.getHeight();
        return true;
    }

    /**
     * Screen-space angle toward a world point, corrected for aspect ratio.
     * Also usable for points behind the camera, where project() fails.
     */
    static float screenAngle(double x, double y, double z) {
        V.set((float) (x - camX), (float) (y - camY), (float) (z - camZ), 1f);
        VP.transform(V);
        Window win = Minecraft.getInstance().getWindow();
        // Height is floored at 1 so a minimized window cannot divide by zero.
        float aspect = win.getWidth() / Math.max(1f, win.getHeight());
        // Skipping the divide by w keeps a point behind the camera (negative w) on its own side
        // instead of mirroring it. y is negated to match top-left pixel space, and x is scaled by
        // the aspect ratio so angles are not squashed on wide windows.
        return (float) Math.atan2(-V.y, V.x * aspect);
    }

    /**
     * Lead aim point for a round fired from the muzzle at a moving target.
     *
     * @param far the smoothed range along the previous aim ray.
     * @param lag extra ticks of lead added to the round's flight time.
     */
    static Vec3 solve(CradleEntity c, Vec3 center, Vec3 v, double far,
                      float lag, float td) {
        Vec3 eye = c.remoteEye(td);
        Vec3 look = center.subtract(eye).normalize();
        Vec3 future = center;
        Vec3 aim = center;
        // Three fixed-point passes: the lead depends on the muzzle that
        // depends on the aim ray, and a few passes settle that loop.
        for (int i = 0; i < 3; i++) {
            Vec3 m = muzzleAt(c, look, eye);
            // Flight time in ticks plus the lead lag, e.g. 120 blocks / 12 per tick = 10 ticks,
            // plus a lag of 1.5 gives 11.5.
            double t = future.distanceTo(m) / ROUND_SPEED + lag;
            future = center.add(v.scale(t));
            Vec3 u = future.subtract(m).normalize();
            Vec3 f = m.subtract(eye);
            double b = f.dot(u);
            // Intersect the muzzle ray with a sphere of radius d around the eye.
            double d = Math.max(far, f.length() + 3.0);
            // Solves |f + s*u| = d, i.e. s^2 + 2bs + (|f|^2 - d^2) = 0, taking the larger root.
            double s = -b + Math.sqrt(b * b - (f.lengthSqr() - d * d));
            aim = m.add(u.scale(s));
            look = aim.subtract(eye).normalize();
        }
        return aim;
    }

    /**
     * Whether a round fired now along the look ray would hit the target box
     * once it has moved by its velocity over the round's flight time.
     */
    static boolean hits(CradleEntity c, Vec3 eye, Vec3 look, double lineDist,
                        AABB now, Vec3 v, float lag) {
        Vec3 m = muzzleAt(c, look, eye);
        // Aim at the target's hull if the look ray crosses it, but never
        // closer than a little past the muzzle.
        double dist = lineDist;
        Optional<Vec3> on = now.clip(eye, eye.add(look.scale(lineDist)));
        if (on.isPresent()) {
            dist = on.get().distanceTo(eye);
        }
        dist = Math.max(dist, m.subtract(eye).dot(look) + MIN_AHEAD);
        Vec3 aim = eye.add(look.scale(dist));
        // Flight time uses the target's current centre, not its led position.
        double t = now.getCenter().distanceTo(m) / ROUND_SPEED + lag;
        AABB later = now.move(v.scale(t)).inflate(ROUND_HALF);
        // contains() covers a muzzle already inside the padded box.
        return later.contains(m)
                || later.clip(m, m.add(aim.subtract(m).normalize().scale(ROUND_REACH))).isPresent();
    }

    /**
     * World position of the muzzle for the given look direction: from the
     * aim table when the machine has one, otherwise interpolated from the
     * rig's muzzle tables by elevation. Offsets are rotated by yaw only.
     */
    static Vec3 muzzleAt(CradleEntity c, Vec3 look, Vec3 eye) {
        // Pitch is positive looking down, hence the negated asin; the clamp keeps asin defined
        // when rounding pushes look.y past ±1.
        double pitch = -Math.toDegrees(Math.asin(Mth.clamp(look.y, -1.0, 1.0)));
        double yaw = Math.toDegrees(Math.atan2(-look.x, look.z));
        CradleAimTable at = c.aimTable();
        if (at != null) {
            int st = c.aimStance(c.clientMoving);
            // The low bit of the shot count is passed through, so the muzzle entry alternates with
            // each shot.
            float[] m = at.muzzle(st, (float) -pitch, c.shotCount() & 1);
            float[] ey = at.eye(st, (float) -pitch);
            // Divides by 16 to turn rig pixels into blocks.
            double hx = (m[0] - ey[0]) / 16.0;
            double hy = (m[1] - ey[1]) / 16.0;
            double hz = (m[2] - ey[2]) / 16.0;
            double ha = Math.toRadians(-yaw);
            double hc = Math.cos(ha);
            double hs = Math.sin(ha);
            // Rotates the horizontal offset about the vertical axis by yaw; the vertical offset is
            // not rotated.
            return new Vec3(eye.x + hx * hc + hz * hs, eye.y + hy,
                    eye.z - hx * hs + hz * hc);
        }
        float[] el = CradleRig.ELEV;
        float e = Mth.clamp((float) -pitch, el[0], el[el.length - 1]);
        float[][] table = c.clientMoving ? CradleRig.WALK_MUZZLE : CradleRig.AIM_MUZZLE;
        int i = 0;
        // Stops at length - 2 so i + 1 always indexes the table; ELEV needs at least two entries.
        while (i < el.length - 2 && e > el[i + 1]) {
            i++;
        }
        float u = Mth.clamp((e - el[i]) / (el[i + 1] - el[i]), 0f, 1f);
        // Table values are in rig pixels, relative to the eye at (77.17, -3.125).
        double rx = Mth.lerp(u, table[i][0], table[i + 1][0]) / 16.0;
        double ry = (Mth.lerp(u, table[i][1], table[i + 1][1]) - 77.17F) / 16.0;
        double rz = (Mth.lerp(u, table[i][2], table[i + 1][2]) - -3.125F) / 16.0;
        double a = Math.toRadians(-yaw);
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        return new Vec3(eye.x + rx * ca + rz * sa, eye.y + ry,
                eye.z - rx * sa + rz * ca);
    }
}

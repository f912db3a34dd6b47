package technologies.next.bots.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import technologies.next.bots.CradleEntity;

/** Aim reticle + laser for the cradle; screen disc at the ray hit, matching the beam. */
final class CradleAim {

    private CradleAim() {}

    // reticle radius range (GUI units) over the distance range
    private static final float R_MAX = 3.0f, R_MIN = 0.9f;
    /**
     * radius() interpolates on log distance. 5 blocks or nearer gives 3.0, 96 or farther gives
     * 0.9, and about 21.9 (the geometric mean) gives 1.95.
     */
    private static final double NEAR = 5.0, FAR = 96.0;
    /**
     * Each cast closes half the remaining gap; going from 3.0 toward 0.9, one cast gives 1.95.
     */
    private static final float SIZE_K = 0.50f;   // easing factor per tick
    /**
     * Floor in real pixels, applied after multiplying by the GUI scale.
     */
    private static final float MIN_PX = 1.5f;

    private static final int RED = 0xFF291F, HOT = 0xFFB8A8, GREY = 0x9AA6AE,
                             SHADOW = 0x59000000;

    private static final class State {
        /**
         * Long.MIN_VALUE makes the first call always cast.
         */
        long tick = Long.MIN_VALUE;   // last tick cast (GUI frames share it -> dedupe to one cast/tick)
        /**
         * 160 is the no-hit distance; hit is set only below it.
         */
        double dist = 160; boolean hit;
        /**
         * So far in the past that alpha starts at or below zero and nothing draws until the first
         * aiming frame.
         */
        double lastOn = -1e9;   // game-time of last aiming frame (fade anchor)
        /**
         * Negative means unset, so the first cast snaps straight to the target radius.
         */
        float size = -1;        // eased reticle radius
    }
    // weakly keyed: removed cradles drop out
    private static final Map<CradleEntity, State> STATES = new WeakHashMap<>();

    /**
     * Scratch output for project(), reused on every hud call.
     */
    private static final float[] PROJECTED = new float[2];

    private static boolean ready(CradleEntity c) {
        return !c.isReloading() && !c.clientRunning && c.rounds() > 0;
    }

    /** Look direction: the local player's when owned, else the rider's, else the cradle's own rotation. */
    private static Vec3 look(CradleEntity c, boolean owner, float pt) {
        LivingEntity eyep =
            owner ? Minecraft.getInstance().player : c.rider();
        return eyep != null
            ? Vec3.directionFromRotation(eyep.getViewXRot(pt),
                  eyep.getViewYRot(pt))
            : Vec3.directionFromRotation(c.getXRot(pt), c.getYRot(pt));
    }

    /** One dedicated ray per game tick (GUI frames share the result). */
    private static void cast(CradleEntity c, State s, boolean owner, Vec3 eye, Vec3 look) {
        Level level = c.level();
        long now = level.getGameTime();
        if (now == s.tick) return;
        s.tick = now;
        // Entity passed to aimLineDist as the one to skip: the local player when owned, otherwise
        // the rider, otherwise the NPC rider.
        LivingEntity skip = owner
            ? Minecraft.getInstance().player
            : (c.rider() != null ? c.rider() : c.npcRider());
        s.dist = c.aimLineDist(level, skip, eye, look);
        s.hit = s.dist < 160.0;
        float target = radius(s.dist);
        s.size = s.size < 0f ? target : s.size + (target - s.size) * SIZE_K;
    }

    private static float radius(double dist) {
        double t = (Math.log(FAR) - Math.log(Math.max(dist, NEAR))) / (Math.log(FAR) - Math.log(NEAR));
        return R_MIN + (R_MAX - R_MIN) * (float) Mth.clamp(t, 0, 1);
    }

    /** World-space laser from the muzzle to the aim point; fades out over 10 ticks once aiming stops. */
    static void laser(CradleEntity c, boolean owner, Vec3 prevMuzzle, Vec3 muzzle, float pt, Matrix4f pose, MultiBufferSource vcp) {
        boolean inHud = owner && !Minecraft.getInstance().gui.hud.isHidden();
        boolean show = ready(c) && (inHud || c.isAiming() || c.isFiring());
        State s = STATES.computeIfAbsent(c, x -> new State());

        double g = c.level().getGameTime() + pt;
        if (g < s.lastOn) s.lastOn = -1e9;   // time went backwards: reset the fade anchor
        if (show) s.lastOn = g;          // full brightness while aiming; fade only after it drops
        // Linear fade after aiming stops: 5 ticks later alpha is 0.5, and at 10 it reaches 0.
        float alpha = show ? 1f : 1f - (float) ((g - s.lastOn) / 10.0);
        if (alpha <= 0f) return;

        Vec3 eye = c.remoteEye(pt);
        Vec3 look = look(c, owner, pt);
        cast(c, s, owner, eye, look);
        // beam end stays at least 3 blocks past the muzzle along the look direction
        double proj = muzzle.subtract(eye).dot(look);
        // For example, if the hit is 2 blocks away and the muzzle projects 1.5 along the look, the
        // beam ends at 4.5.
        Vec3 hit = eye.add(look.scale(Math.max(s.dist, proj + 3)));
        AimLaser.segment(vcp, pose, prevMuzzle, muzzle, hit, !owner && s.hit, alpha);
    }

    static void hud(GuiGraphics ctx, CradleEntity c) {
        Minecraft mc = Minecraft.getInstance();
        if (!c.hasGun() || mc.player == null || mc.options.getCameraType().isMirrored()) return;
        float pt = TargetingMath.tickDelta();
        State s = STATES.computeIfAbsent(c, x -> new State());
        Vec3 eye = c.remoteEye(pt);
        Vec3 look = look(c, true, pt);
        cast(c, s, true, eye, look);

        Window win = mc.getWindow();
        float gs = win.getGuiScale();                // pixel op: into real space, draw, and back
        float px = win.getWidth() * 0.5f, py = win.getHeight() * 0.5f;   // screen center by default
        if (s.hit && TargetingMath.ready()) {
            Vec3 hp = eye.add(look.scale(s.dist));
            if (TargetingMath.project(hp.x, hp.y, hp.z, PROJECTED)) {
                px = PROJECTED[0]; py = PROJECTED[1];    // projected hit point
            }
        }
        int x = Math.round(px), y = Math.round(py);
        // GUI units times scale: size 1.95 at scale 2 gives 3.9 px, never less than MIN_PX.
        float r = Math.max(MIN_PX, s.size * gs);
        GuiGraphics.Pose2 ms = ctx.pose();
        ms.pushPose();
        // Drawing at 1/gs makes fill coordinates real pixels, matching the projected point.
        ms.scale(1f / gs, 1f / gs, 1f);
        // The shadow is drawn first, one pixel down-right, so it sits beneath the disc.
        disc(ctx, x + 1, y + 1, r, SHADOW);
        if (ready(c)) {
            disc(ctx, x, y, r * 1.9f, 0x47000000 | RED);     // thin glow ring
            disc(ctx, x, y, r, 0xF2000000 | RED);
            disc(ctx, x, y, r * 0.45f, 0xFF000000 | HOT);
        } else {
            disc(ctx, x, y, r, 0xA0000000 | GREY);
        }
        ms.popPose();
    }

    /** Filled disc into the GUI batch, one axis-aligned span per scanline (no blur, aliased edge). */
    private static void disc(GuiGraphics ctx, int cx, int cy, float r, int col) {
        // Each row is sampled at its centre. For r = 2, the rows dy = -2..1 get half-widths 1, 2,
        // 2, 1.
        int n = (int) Math.ceil(r);
        for (int dy = -n; dy < n; dy++) {
            float yy = dy + 0.5f;
            float h = r * r - yy * yy;
            if (h <= 0) continue;
            int span = Math.round((float) Math.sqrt(h));
            if (span > 0) ctx.fill(cx - span, cy + dy, cx + span, cy + dy + 1, col);
        }
    }
}

package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoLogic;
import technologies.next.bots.exo.ExoNet;

/**
 * Client exo animation state per entity id: the times of the motion and fx events, the shoulder
 * arm deployment, the gun aim and the body pose hooks. Times are client ticks (see now()).
 */
public final class ExoPose {
    /** Animation record of one entity; the T0 fields are event times from now(). */
    public static final class Rec {
        public boolean hud, depOn, wornPrev, headFirst;
        public float hudT0 = -1000f, donT0 = -1000f, depT0, depFrom, cannonT0 = -1000f, glT0 = -1000f,
                rifleT0 = -1000f, rifleLT0 = -1000f, aimYaw, landT0 = -1000f, leapT0 = -1000f;
        // arms raised, and the time and deployment of the last raise or lower
        boolean up;
        float upT0 = -1000f, upFrom;
        float aimPitch, aimT = -1f;
        float slideT0 = -1000f, diveT0 = -1000f, diveLandT0 = -1000f, dodgeT0 = -1000f, punchT0 = -1000f, punchK;
        int dodgeDir, air;
    }

    private static final Map<Integer, Rec> RECS = new HashMap<>();
    private static int ticks;
    /** ExoFrameRenderer draws the donning panels for 24 ticks after donT0. */
    private static final float DON = 24f;

    private ExoPose() {}

    public static Rec rec(int entityId) { return RECS.computeIfAbsent(entityId, k -> new Rec()); }

    public static void clear() { RECS.clear(); }

    /** Client ticks counted so far plus the partial tick. */
    public static float now(float partialTick) { return ticks + partialTick; }

    /** The partial tick of the frame being drawn. */
    public static float td() { return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false); }

    public static void countTick(Minecraft mc) { ticks++; }

    /** End of the client tick: the worn edge starts the donning, and a landing after 3 or more
     *  ticks in the air stamps landT0 (and diveLandT0, if it is the first after a dive). */
    public static void stepTick(Minecraft mc) {
        if (mc.level == null) return;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le)) continue;
            boolean worn = ExoItems.wornBy(le);
            Rec r = RECS.get(le.getId());
            if (r == null) {
                if (!worn) continue;
                r = rec(le.getId());
                r.wornPrev = true; // a wearer seen for the first time does not replay the donning
            }
            if (worn && !r.wornPrev) r.donT0 = ticks;
            r.wornPrev = worn;
            if (!le.onGround()) r.air++;
            else {
                if (r.air >= 3) {
                    r.landT0 = ticks;
                    if (r.diveLandT0 < r.diveT0) r.diveLandT0 = ticks;
                }
                r.air = 0;
            }
        }
    }

    /** Motion events (ExoNet.MotionS2C kinds): 0 arms down, 1 arms up, 2 slide (arg 1 head first),
     *  3 dodge (arg = side, 1 right), 4 suit dead (arg 1, stows the arms) or alive (arg 0),
     *  5 cell swap (the panels open as in the donning), 6 leap, 7 dive, 8 visor HUD (arg 1 on). */
    public static void event(int entityId, int kind, int arg) {
        Rec r = rec(entityId);
        float t = ticks;
        switch (kind) {
            case ExoNet.M_STOW, ExoNet.M_RAISE -> arms(r, kind == ExoNet.M_RAISE, t);
            case ExoNet.M_SLIDE -> { r.slideT0 = t; r.headFirst = arg != 0; }
            case ExoNet.M_DODGE -> { r.dodgeT0 = t; r.dodgeDir = arg >= 0 ? 1 : -1; }
            case ExoNet.M_DEAD -> { if (arg != 0) arms(r, false, t); }
            case ExoNet.M_SWAP -> r.donT0 = t;
            case ExoNet.M_LEAP -> r.leapT0 = t;
            case ExoNet.M_DIVE -> r.diveT0 = t;
            case ExoNet.M_HUD -> { if (r.hud != (arg != 0)) { r.hud = arg != 0; r.hudT0 = t; } }
            default -> { }
        }
    }

    /** A shot of fx kind `kind` left this entity: stamps the recoil and aim times. */
    public static void fired(int entityId, int kind) {
        Rec r = rec(entityId);
        switch (kind) {
            case ExoNet.FX_RIFLE -> r.rifleT0 = ticks;
            case ExoNet.FX_RIFLE_L -> r.rifleLT0 = ticks;
            case ExoNet.FX_CANNON -> r.cannonT0 = ticks;
            case ExoNet.FX_GRENADE -> r.glT0 = ticks;
            default -> { }
        }
    }

    /** A punch landed with strength k (1 = a 0.55 hit): the right arm thrusts. */
    public static void punch(int entityId, float k) {
        Rec r = rec(entityId);
        r.punchT0 = ticks;
        r.punchK = k;
    }

    private static void arms(Rec r, boolean up, float t) {
        if (r.up == up) return;
        // restarts from the current deployment, so a reversal mid-way does not jump
        r.upFrom = ramp(r, t);
        r.up = up;
        r.upT0 = t;
    }

    // linear raise or lower over ExoLogic.DEPLOY_TICKS
    private static float ramp(Rec r, float t) {
        float d = Math.max(0f, t - r.upT0) / ExoLogic.DEPLOY_TICKS;
        return r.up ? Math.min(1f, r.upFrom + d) : Math.max(0f, r.upFrom - d);
    }

    /** Arm deployment 0..1. A leap or a dive folds the arms away (over 4 ticks) and they come back
     *  out 34 or 40 ticks after it, when the server's mount counts as deployed again. */
    public static float boom(Rec r, float t) {
        float f = Math.max(fold(t - r.leapT0, 8f), fold(t - r.diveT0, 14f));
        return ramp(r, t) * (1f - f);
    }

    private static float fold(float u, float hold) {
        if (u < 0f) return 0f;
        return u < hold ? Math.min(1f, u / 4f) : Math.max(0f, 1f - (u - hold) / ExoLogic.DEPLOY_TICKS);
    }

    /** Slide-out of donning panel group `part` (1..6), 0..1: each group swings out and back in,
     *  1.5 ticks after the one before, all closed DON ticks after donT0. */
    public static float open(Rec r, int part, float t) {
        float x = (t - r.donT0 - (part - 1) * 1.5f) / (DON - 7.5f);
        return x <= 0f || x >= 1f ? 0f : Mth.sin(x * Mth.PI);
    }

    /** Shoulder-gun aim {yaw, pitch} in degrees: yaw relative to the body (positive to the right),
     *  pitch positive down, clamped and eased like the server's mount. The local player aims at
     *  the HUD target, any other wearer where its head looks. */
    public static float[] aim(LivingEntity p, Rec r, float pt) {
        float t = now(pt);
        LivingEntity tgt = p == Minecraft.getInstance().player ? ExoClient.target() : null;
        float[] w = ExoLogic.aimWant(p.getPosition(pt).add(0, 1.9, 0),
                tgt != null ? tgt.getBoundingBox().getCenter() : null, Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot),
                p.getViewXRot(pt), Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot));
        if (r.aimT < 0f || t < r.aimT) {
            r.aimYaw = w[0];
            r.aimPitch = w[1];
        } else {
            float a = ExoLogic.aimStep(Math.min(3f, t - r.aimT), t - r.cannonT0 < ExoLogic.FIRING_TICKS);
            r.aimYaw += (w[0] - r.aimYaw) * a;
            r.aimPitch += (w[1] - r.aimPitch) * a;
        }
        r.aimT = t;
        return new float[] { r.aimYaw, r.aimPitch };
    }

    // 0 before u = 0, eased up over `in`, held for `hold`, eased down over `out`
    private static float env(float u, float in, float hold, float out) {
        if (u < 0f) return 0f;
        return Math.min(flow(u / in), 1f - flow((u - in - hold) / out));
    }

    private static float flow(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // move weights 0..1: slide (20 ticks), dive (until its landing, at most 60), leap, landing, dodge (9)
    private static float[] moves(Rec r, float t) {
        float diveEnd = r.diveLandT0 >= r.diveT0 ? r.diveLandT0 - r.diveT0 : 60f;
        return new float[] { env(t - r.slideT0, 3f, ExoLogic.SLIDE_TICKS - 8f, 5f),
                env(t - r.diveT0, 3f, diveEnd - 3f, 4f), env(t - r.leapT0, 2f, 6f, 6f),
                env(t - r.landT0, 1f, 1f, 5f), env(t - r.dodgeT0, 2f, 4f, 3f) };
    }

    /** Whole-body pose at the end of the avatar's setupRotations (y up, facing -z, feet at 0):
     *  leans back in a feet-first slide, forward in a head-first slide, a dive, a leap or a
     *  landing, and rolls into a dodge. */
    public static void applyTransform(PoseStack ms, AbstractClientPlayer p, float pt) {
        if (!ExoItems.worn(p)) return;
        Rec r = rec(p.getId());
        float[] mv = moves(r, now(pt));
        float lean = mv[0] * (r.headFirst ? -80f : 65f) - mv[1] * 70f - mv[2] * 15f - mv[3] * 10f;
        float roll = -r.dodgeDir * 18f * mv[4];
        float drop = mv[0] * (r.headFirst ? 0.6f : 0.45f) + mv[3] * 0.08f;
        if (lean == 0f && roll == 0f && drop == 0f) return;
        // turns about the hips, 0.9 above the feet
        ms.translate(0f, 0.9f - drop, 0f);
        ms.rotate(Axis.XP.rotationDegrees(lean));
        ms.rotate(Axis.ZP.rotationDegrees(roll));
        ms.translate(0f, -0.9f, 0f);
    }

    /** Part angles after setupAnim (the walk swing stays vanilla's): the rifle arms up along the
     *  look while aiming or just after a shot, the punch thrust, and the limbs of slide, dive,
     *  leap and landing. */
    public static void applyAngles(HumanoidModel<?> m, HumanoidRenderState st, AbstractClientPlayer p,
            float walkPos, float walkSpeed) {
        if (!ExoItems.worn(p)) return;
        Rec r = rec(p.getId());
        float t = now(td());
        // arms aim as in ExoFrameRenderer.updateAim: the left one only raised and rigged
        boolean local = p == Minecraft.getInstance().player;
        boolean aimR = ExoFrameRenderer.aimWanted(p, t);
        boolean aimL = aimR && (local ? ExoClient.raised : r.up) && ExoItems.rigged(p);
        float pitch = m.head.xRot - Mth.PI / 2f;
        if (aimR) point(m.rightArm, pitch, m.head.yRot - 0.1f);
        if (aimL) point(m.leftArm, pitch, m.head.yRot + 0.1f);
        float pk = Math.min(1f, r.punchK) * env(t - r.punchT0, 1f, 1f, 5f);
        if (pk > 0f) m.rightArm.xRot = Mth.lerp(pk, m.rightArm.xRot, pitch);
        float[] mv = moves(r, t);
        // prone (head-first slide, dive): arms ahead, head up; feet-first slide: legs ahead
        float flat = Math.max(r.headFirst ? mv[0] : 0f, mv[1]), feet = r.headFirst ? 0f : mv[0];
        for (ModelPart leg : new ModelPart[] { m.rightLeg, m.leftLeg })
            leg.xRot = Mth.lerp(mv[2], Mth.lerp(feet, leg.xRot, -1.1f), -0.7f);
        for (ModelPart arm : new ModelPart[] { m.rightArm, m.leftArm })
            arm.xRot = Mth.lerp(mv[3], Mth.lerp(mv[2], Mth.lerp(flat, arm.xRot, -2.9f), 0.6f), -0.4f);
        m.head.xRot = Mth.lerp(flat, m.head.xRot, -0.9f);
        m.hat.xRot = m.head.xRot;
    }

    private static void point(ModelPart arm, float xRot, float yRot) {
        arm.xRot = xRot;
        arm.yRot = yRot;
        arm.zRot = 0f;
    }
}

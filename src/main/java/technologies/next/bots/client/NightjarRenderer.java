package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.NightjarEntity;
import technologies.next.bots.NightjarRig;

/**
 * Client-only renderer for the Nightjar: two world-planted legs driven
 * by the walk phase, a torso gimbal, two arms carrying the barrels
 * (body-local convergence via {@link NightjarEntity#convergence} plus
 * gun elevation), and a tilting launcher; the last fired barrel shows
 * a short recoil. Shared rig math lives in {@link NightjarRig}.
 */
public class NightjarRenderer extends LegacyEntityRenderer<NightjarEntity> {

    private static final Identifier TEX =
        Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/nightjar_atlas.png");

    private static final int EYE_IDLE = 0xFFAE3C;
    /** Red while locked. */
    private static final int EYE_LOCK = 0xFF3A2A;
    /** Cap on the lead turn applied to a foot target, degrees. */
    private static final float LEAD_TURN_MAX = 30f;
    /**
     * Blocks between a planted foot and its home spot past which
     * the gait snaps both feet back home.
     */
    private static final double SNAP = 2.4;
    /** Ground-slope contribution cap, degrees. */
    private static final float TERRAIN_MAX = 6f;

    /** Joint id -> element indices (PIECES order kept within a joint). */
    private static final int[][] BY_JOINT = new int[15][];
    static {
        // Two passes per joint: count its pieces, then fill an array of exactly that size. Pieces
        // keep ascending index order within a joint. A joint with no pieces gets an empty array,
        // so drawing it does nothing.
        for (int j = 0; j < 15; j++) {
            int n = 0;
            for (int k : NightjarModelData.JOINT) if (k == j) n++;
            int[] a = new int[n];
            n = 0;
            for (int k = 0; k < NightjarModelData.JOINT.length; k++)
                if (NightjarModelData.JOINT[k] == j) a[n++] = k;
            BY_JOINT[j] = a;
        }
    }

    /** Gait + slope integrated state per rendered Nightjar. */
    private static final class Gait {
        /** Planted foot world render position [leg][x,y,z]. */
        final double[][] foot = new double[2][3];
        final double[][] from = new double[2][3];
        final double[][] to = new double[2][3];
        final boolean[] swing = new boolean[2];
        boolean init;
        double lastTime;
        /** Last whole tick seen, for the periodic ground rays. */
        long rayTick = Long.MIN_VALUE;
        double bodyY;
        float pitch;
        float terrain;
    }

    /**
     * Per-renderer gait state keyed weakly by entity, so an entry goes away once nothing else
     * holds the entity.
     */
    private final Map<NightjarEntity, Gait> gaits = new WeakHashMap<>();

    public NightjarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 2.6f;
        this.shadowStrength = 0.7f;
    }

    @Override
    public Identifier getTextureLocation(NightjarEntity e) {
        return TEX;
    }

    @Override
    public boolean shouldRender(NightjarEntity e, Frustum frustum,
            double camX, double camY, double camZ, float partialTick) {
        // Fallback cull test: the box is widened by 3.6 horizontally and 1.5 vertically so planted
        // legs outside the hitbox keep the model visible. The entity's own distance check still
        // applies first.
        if (super.shouldRender(e, frustum, camX, camY, camZ, partialTick)) return true;
        if (!e.shouldRender(camX, camY, camZ)) return false;
        return frustum.isVisible(e.getBoundingBox().inflate(3.6, 1.5, 3.6));
    }

    @Override
    public void render(NightjarEntity e, float entityYaw, float td, PoseStack ms,
            MultiBufferSource src, int light) {
        Level w = e.level();
        double px = Mth.lerp(td, e.xo, e.getX());
        double py = Mth.lerp(td, e.yo, e.getY());
        double pz = Mth.lerp(td, e.zo, e.getZ());
        float yaw = Mth.rotLerp(td, e.yBodyRotO, e.yBodyRot);
        double gt = e.tickCount + td;
        double walk = Mth.lerp(td, e.prevWalkDist, e.walkDist);
        Gait g = gaits.computeIfAbsent(e, k -> new Gait());
        // Must run before the pose math below, which reads g.bodyY and g.pitch.
        step(g, e, w, px, py, pz, yaw, gt, walk);

        float lean = Mth.lerp(td, e.prevLean, e.lean);
        float bf = lean / 3f;
        float sink = e.sinkAt((float) gt);
        float sx = NightjarRig.comShift(walk, bf);
        // hull height: smoothed body Y offset, landing sink and gait rise
        float sy = (float) ((g.bodyY - py) * 16.0) - sink
            + NightjarRig.rise(walk, bf);
        float rx = lean + g.pitch;
        float rz = NightjarRig.twist(walk, bf);
        float tx = NightjarRig.nod(sink);

        int overlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer vc = src.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0.96875f, 0.03125f, 0.625f);
        int eye = e.isLocked() ? EYE_LOCK : EYE_IDLE;

        // While piloted remotely, pieces around the remote eye are hidden
        // and the eye transform is captured from the torso pose.
        boolean piloted = RemoteClient.piloted(e);
        // Read by piece() for every draw this frame, so it has to be set before the first
        // drawJoint. Null draws everything.
        hideAt = piloted ? e.remoteEyeRig() : null;
        ms.pushPose();
        // Taken before the yaw and scale below, so it is the unrotated entity-origin pose.
        Matrix4f eyeToRig = piloted
            ? new Matrix4f(ms.last().pose()) : null;
        Matrix4f rigT = new Matrix4f(ms.last().pose());
        ms.rotate(Axis.YP.rotationDegrees(-yaw));
        ms.scale(0.0625f, 0.0625f, 0.0625f);

        // root: hull + both arms + launcher follow the COM shift
        ms.pushPose();
        ms.translate(sx, sy, 0);
        SpiderQuadRenderer.about(ms, NightjarRig.PELVIS_PIV, Axis.XP, rx);
        SpiderQuadRenderer.about(ms, NightjarRig.PELVIS_PIV, Axis.YP, rz);
        drawJoint(vc, ms, 0, light, overlay, eye);

        // torso gimbal; arms hang off it
        float aimYaw = Mth.lerp(td, e.prevAimYaw, e.clientAimYaw);
        // Aim relative to the hull, wrapped first: aimYaw 350 with yaw 10 gives -20, not 340.
        float relTurn = Mth.clamp(Mth.wrapDegrees(aimYaw - yaw),
            -120f, 120f);
        float elev = Mth.lerp(td, e.prevGunElev, e.clientGunElev);
        float conv = e.aimDist(td);
        float shotAge = e.shotAge + td;
        int sh = e.lastSide();
        ms.pushPose();
        SpiderQuadRenderer.about(ms, NightjarRig.TORSO_PIV, Axis.YP, -rz);
        SpiderQuadRenderer.about(ms, NightjarRig.TORSO_PIV, Axis.XP, tx);
        SpiderQuadRenderer.about(ms, NightjarRig.TORSO_PIV, Axis.YP, -relTurn);
        if (piloted) SpiderQuadRenderer.captureEye(e, eyeToRig, ms);
        drawJoint(vc, ms, 1, light, overlay, eye);

        for (int s = 0; s < 2; s++) {
            float[] ap = NightjarRig.ARM_PIV[s];
            ms.pushPose();
            ms.translate(ap[0], ap[1], ap[2]);
            // Turn back out of the torso frame, undo the nod there, then turn again. The arms keep
            // the torso turn but not its nod.
            ms.rotate(Axis.YP.rotationDegrees(relTurn));
            // counter the torso nod
            ms.rotate(Axis.XP.rotationDegrees(-tx));
            ms.rotate(Axis.YP.rotationDegrees(-relTurn));
            // body-frame convergence toward the aim distance
            ms.rotate(Axis.YP.rotationDegrees(NightjarEntity.convergence(s, conv)));
            // gun elevation
            ms.rotate(Axis.XP.rotationDegrees(-elev));
            ms.translate(-ap[0], -ap[1], -ap[2]);
            drawJoint(vc, ms, s == 0 ? 2 : 4, light, overlay, eye);
            // short longitudinal recoil on the fired barrel
            boolean firing = s == sh
                && shotAge < 4f;
            float recoil = firing ? -NightjarRig.RECOIL
                * (1f - shotAge / 4f) : 0f;
            ms.pushPose();
            ms.translate(0, 0, recoil);
            drawJoint(vc, ms, s == 0 ? 3 : 5, light, overlay, eye);
            ms.popPose();
            ms.popPose();
        }

        float launchTilt = Mth.lerp(td, e.prevLauncher, e.clientLauncher);
        ms.pushPose();
        SpiderQuadRenderer.about(ms, NightjarRig.LAUNCH_PIV, Axis.XP, -launchTilt);
        drawJoint(vc, ms, 6, light, overlay, eye);
        ms.popPose();
        ms.popPose(); // torso
        ms.popPose(); // root

        // legs: world-planted feet solved in entity-local space (the
        // body is what moves under the planted feet)
        double cosYaw = Math.cos(Math.toRadians(yaw));
        double sinYaw = Math.sin(Math.toRadians(yaw));
        double cosPitch = Math.cos(Math.toRadians(-rx));
        double sinPitch = Math.sin(Math.toRadians(-rx));
        double cosTwist = Math.cos(Math.toRadians(rz));
        double sinTwist = Math.sin(Math.toRadians(rz));
        float[] pp = NightjarRig.PELVIS_PIV;
        for (int s = 0; s < 2; s++) {
            double ex = (g.foot[s][0] - px) * 16.0;
            double ey = (g.foot[s][1] - py) * 16.0;
            double ez = (g.foot[s][2] - pz) * 16.0;
            // world -> entity local (unyaw)
            double lx = ex * cosYaw + ez * sinYaw - sx;
            double lz = -ex * sinYaw + ez * cosYaw;
            // -> body local (undo the hull pitch about the pelvis pivot)
            double bz = lz - pp[2];
            double bq = (ey - sy - pp[1]) * cosPitch - bz * sinPitch;
            bz = (ey - sy - pp[1]) * sinPitch + bz * cosPitch;
            // body -> hip frame (undo the twist pivot)
            double ux = lx * cosTwist - bz * sinTwist;
            double uy = pp[1] + bq;
            double uz = pp[2] + lx * sinTwist + bz * cosTwist;

            float shock = NightjarRig.ANKLE_COMP
                * NightjarRig.sinkCurve((float) gt - e.landAge[s])
                / NightjarRig.SINK;
            float[] HIP = NightjarRig.HIP[s];
            // solveLeg fills ik with yaw, theta1, theta2. ik is shared by both legs and every
            // entity, so it is read right away.
            NightjarRig.solveLeg(HIP, ux, uy - shock, uz, ik);
            float yawS = ik[0];
            float theta1 = ik[1];
            float theta2 = ik[2];

            // Per-leg joints: b hip yaw, b+1 upper leg, b+2 lower leg, b+3 foot. Leg 0 is 7..10,
            // leg 1 is 11..14, which fills BY_JOINT's 15 slots.
            int b = 7 + 4 * s;
            ms.pushPose();
            ms.translate(sx, sy, 0);
            SpiderQuadRenderer.about(ms, NightjarRig.PELVIS_PIV, Axis.XP, rx);
            SpiderQuadRenderer.about(ms, NightjarRig.PELVIS_PIV, Axis.YP, rz);
            ms.translate(HIP[0], HIP[1], HIP[2]);
            ms.rotate(Axis.ZP.rotationDegrees(yawS));
            drawJoint(vc, ms, b, light, overlay, eye);
            ms.rotate(Axis.XP.rotationDegrees(-theta1));
            drawJoint(vc, ms, b + 1, light, overlay, eye);
            ms.translate(0, -NightjarRig.L1, 0);
            ms.rotate(Axis.XP.rotationDegrees(-theta2));
            drawJoint(vc, ms, b + 2, light, overlay, eye);
            ms.translate(0, -NightjarRig.L2, 0);
            // undo the leg and body rotations so the foot stays level
            ms.rotate(Axis.XP.rotationDegrees(theta1 + theta2));
            ms.rotate(Axis.ZP.rotationDegrees(-yawS));
            ms.rotate(Axis.YP.rotationDegrees(-rz));
            ms.rotate(Axis.XP.rotationDegrees(-rx));
            drawFoot(vc, ms, b + 3, shock, light, overlay, eye);
            ms.popPose();
        }

        ms.popPose();

        // Laser: rebuild the fired barrel's transform without the
        // twist terms and draw the aim ray from its muzzle.
        int sl = e.lastSide();
        float[] apl = NightjarRig.ARM_PIV[sl];
        // Must mirror the arm transforms above step for step; if one chain changes alone, the ray
        // leaves the wrong point.
        Matrix4f gm = new Matrix4f()
            .rotateY((float) Math.toRadians(-yaw))
            .scale(0.0625f)
            .translate(sx, sy, 0f);
        AimLaser.about(gm, NightjarRig.PELVIS_PIV, 'x', rx);
        AimLaser.about(gm, NightjarRig.TORSO_PIV, 'x', tx);
        AimLaser.about(gm, NightjarRig.TORSO_PIV, 'y', -relTurn);
        gm.translate(apl[0], apl[1], apl[2])
            .rotateY((float) Math.toRadians(relTurn))
            .rotateX((float) Math.toRadians(-tx))
            .rotateY((float) Math.toRadians(-relTurn))
            .rotateY((float) Math.toRadians(NightjarEntity.convergence(sl, conv)))
            .rotateX((float) Math.toRadians(-elev))
            .translate(-apl[0], -apl[1], -apl[2]);

        AimLaser.drawRig(e, w, e, new Vec3(px, py, pz), gm,
            NightjarRig.GUN_TIP[sl],
            48.0, e.isLocked(), td, ms, src);
    }

    /** Advances the foot plants, hull height and hull pitch for this frame. */
    private static void step(Gait g, NightjarEntity e, Level w,
            double px, double py, double pz, float yaw, double gt, double walk) {
        // Frame delta in ticks, 0 on the first frame and at most 3, so a long gap cannot overshoot
        // the easing below.
        float dt = g.init ? (float) Mth.clamp(gt - g.lastTime, 0, 3) : 0f;
        g.lastTime = gt;
        double vx = e.getX() - e.xo;
        // vy holds the per-tick Z delta, not a vertical one.
        double vy = e.getZ() - e.zo;
        // body turn this tick, entity degrees, clamped to a sane max
        float dyaw = Mth.clamp(Mth.wrapDegrees(e.yBodyRot - e.yBodyRotO),
            -12f, 12f);
        double adv = e.walkDist - e.prevWalkDist;
        long tick = (long) Math.floor(gt);
        // True on only the first frame of each whole tick, so tick-gated ground rays run once per
        // tick at any frame rate.
        boolean fresh = tick != g.rayTick;
        g.rayTick = tick;

        double cu = Math.cos(Math.toRadians(-yaw));
        double su = Math.sin(Math.toRadians(-yaw));
        boolean init = !g.init;
        // Re-plant both feet when a planted foot drifts more than SNAP from home. A swinging foot
        // never triggers this. The first frame always plants.
        for (int s = 0; s < 2 && !init; s++) {
            if (!g.swing[s]
                && err(g, s, px, pz, cu, su) > SNAP) init = true;
        }
        if (init) {
            // bind/rebind: plant both feet at home below the hull,
            // swing cleared
            for (int s = 0; s < 2; s++) {
                double fx = px + home(s, cu, su, true);
                double fz = pz + home(s, cu, su, false);
                g.foot[s][0] = fx;
                g.foot[s][1] = ground(w, e, fx, py,
                    fz) + NightjarRig.ANKLE_H / 16.0;
                g.foot[s][2] = fz;
                g.swing[s] = false;
            }
            // bodyY is seeded only on the first bind; later rebinds keep easing from where it was.
            if (!g.init) {
                g.bodyY = py;
                g.init = true;
            }
        }
        for (int s = 0; s < 2; s++) {
            double ph = NightjarRig.legPhase(walk, s);
            // The first 35% of each leg's phase is its swing.
            boolean want = ph < 0.35f;
            if (want && !g.swing[s]) {
                // lift off: capture the planted spot, target fresh
                g.swing[s] = true;
                System.arraycopy(g.foot[s], 0, g.from[s], 0, 3);
                target(g, e, w, s, px, py, pz, yaw, dyaw, vx, vy,
                    ph, adv);
            } else if (!want && g.swing[s]) {
                // touchdown: plant at the landing spot
                g.swing[s] = false;
                System.arraycopy(g.to[s], 0, g.foot[s], 0, 3);
            } else if (!want && fresh && tick % 10 == 0L) {
                // planted foot re-samples the ground every 10 ticks
                g.foot[s][1] = ground(w, e, g.foot[s][0],
                    py, g.foot[s][2]) + NightjarRig.ANKLE_H / 16.0;
            }
            if (g.swing[s]) {
                float sp = (float) (ph / 0.35f);
                // The landing spot is re-aimed once per tick until 70% of the swing, then stays
                // fixed for the set-down.
                if (fresh && sp < 0.7f) {
                    target(g, e, w, s, px, py, pz, yaw, dyaw,
                        vx, vy, ph, adv);
                }
                // flight envelope: rise, hold, settle
                float a1 = sp < 0.30f ? 1f - sp / 0.30f
                    : sp > 0.55f ? (sp - 0.55f) / 0.45f : 0f;
                float e2 = 1f - a1 * a1;
                // Smoothstep over sp 0.1..0.8: the foot arrives horizontally at 80% of the swing.
                // sp 0.45 gives lin 0.5 and k 0.5.
                float lin = Mth.clamp((sp - 0.1f) / 0.7f, 0f, 1f);
                float k = lin * lin * (3f - 2f * lin);
                double[] F = g.from[s];
                double[] T = g.to[s];
                double ddx = T[0] - F[0];
                double ddz = T[2] - F[2];
                double land = Math.sqrt(ddx * ddx + ddz * ddz);
                // Steps of 0.8 block or more get full LIFT; shorter steps scale down to 40% of it.
                double far = Math.min(1.0, land / 0.8);
                double lx = Mth.lerp(k, F[0], T[0]);
                double lz = Mth.lerp(k, F[2], T[2]);
                double gy = Mth.lerp(k, F[1], T[1]);
                // the arc clears the higher of take-off and landing;
                // extra lift scales with the step length
                double floor = Math.max(F[1], T[1]);
                g.foot[s][0] = lx;
                g.foot[s][2] = lz;
                g.foot[s][1] = gy + (floor - gy)
                    * (double) e2 + NightjarRig.LIFT / 16.0 * e2
                    * (0.4 + 0.6 * far);
            }
        }
        // body height eases toward entity Y
        float bt = Math.min(1f, dt * 0.12f);
        g.bodyY += (py - g.bodyY) * bt;
        g.bodyY = Mth.clamp(g.bodyY, py - 3.2, py + 3.2);

        // hull pitch follows terrain, sampled every 5 ticks
        if (fresh && tick % 5L == 0L) {
            // Probes 1.6 blocks ahead and behind along the facing. The pitch is half the slope
            // angle: a 1-block rise over 3.2 is about 17.4°, halved to 8.7, then clamped to 6.
            double f1 = -Math.sin(Math.toRadians(yaw))
                * 1.6;
            double f2 = Math.cos(Math.toRadians(yaw))
                * 1.6;
            double ny = ground(w, e, px + f1, py, pz + f2);
            double my = ground(w, e, px - f1, py, pz - f2);
            double tgt = -Math.toDegrees(Math.atan2(ny - my,
                3.2)) * 0.5;
            g.terrain = (float) Mth.clamp(tgt, -TERRAIN_MAX, TERRAIN_MAX);
        }
        // Pitch eases toward the sampled terrain at 10% per tick.
        g.pitch += (g.terrain - g.pitch) * Math.min(1f, dt * 0.1f);
    }

    /** World-space home foot offset, blocks, from the rest position. */
    private static double home(int s, double cu, double su, boolean x) {
        float[] REST = NightjarRig.REST[s];
        // Rotates the rest offset by the given yaw and converts model units to blocks.
        return x ? (REST[0] * cu + REST[2] * su) / 16.0
            : (-REST[0] * su + REST[2] * cu) / 16.0;
    }

    /** Planted foot to current home, horizontal blocks. */
    private static double err(Gait g, int s, double px, double pz,
            double cu, double su) {
        double ex = g.foot[s][0] - (px + home(s, cu, su, true));
        double ez = g.foot[s][2] - (pz + home(s, cu, su, false));
        return Math.sqrt(ex * ex + ez * ez);
    }

    /**
     * Picks the landing spot: home position under the hull predicted at
     * touchdown, pushed forward by half a stance stride, with a lead yaw
     * for turning.
     */
    private static void target(Gait g, NightjarEntity e, Level w, int s,
            double px, double py, double pz, float yaw, float dyaw,
            double vx, double vy, double ph, double adv) {
        double speed = Math.sqrt(vx * vx + vy * vy);
        double mps = NightjarRig.NOMINAL;
        // Floor of a quarter of NOMINAL keeps ticks-to-touchdown finite when standing still.
        double rate = Math.max(adv, mps * 0.25);
        // ticks to touchdown, capped at 40
        double ttd = Math.min(40.0,
            (0.35f - ph) * NightjarRig.CYCLE_DIST / rate);
        // stride share = forward speed against forward plus turn-arc
        // speed: on the spot turns each foot scribes the arc at
        // r=FOOT_R, so the forward push fades out
        double rad = Math.abs(Math.toRadians(dyaw)) * NightjarRig.FOOT_R;
        // Forward share of foot speed: speed 0.1 with arc speed 0.1 gives 0.5. It is 0 when
        // neither moves.
        double gw = (speed + rad > 1e-4) ? speed / (speed + rad) : 0.0;
        double sl = (double) 0.65f * NightjarRig.CYCLE_DIST * 0.5 * gw;
        double swing = (double) 0.65f * NightjarRig.CYCLE_DIST
            / Math.max(speed + rad, 0.001);
        // Turn rate times ticks until touchdown plus half the swing (swing capped at 60), clamped
        // to ±30°.
        double lead = Mth.clamp(dyaw * (ttd + Math.min(swing, 60.0) * 0.5),
            -LEAD_TURN_MAX, LEAD_TURN_MAX);
        double cu = Math.cos(Math.toRadians(-(yaw + lead)));
        double su = Math.sin(Math.toRadians(-(yaw + lead)));
        // Unit heading, or zero when standing, so the stride push vanishes.
        double hx = speed > 1e-4 ? vx / speed : 0.0;
        double hz = speed > 1e-4 ? vy / speed : 0.0;
        double fx = px + home(s, cu, su, true) + vx * ttd + hx * sl;
        double fz = pz + home(s, cu, su, false) + vy * ttd + hz * sl;
        g.to[s][0] = fx;
        g.to[s][1] = ground(w, e, fx, py,
            fz) + NightjarRig.ANKLE_H / 16.0;
        g.to[s][2] = fz;
    }

    /** Downward segment scan to the ground top; entity Y on a miss. */
    private static double ground(Level w, NightjarEntity e,
            double x, double y, double z) {
        // Colliders only, fluids ignored, scanning from 3.2 above to 3.6 below y. A miss returns y
        // itself.
        BlockHitResult hr = w.clip(new ClipContext(
            new Vec3(x, y + 3.2, z), new Vec3(x, y - 3.6, z),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        return hr.getType() == HitResult.Type.MISS
            ? y : hr.getLocation().y;
    }

    /**
     * Scratch buffers reused on every call.
     */
    private final float[] ik = new float[3];
    private float[] hideAt;
    private final Vector3f nrm = new Vector3f();

    private void drawJoint(VertexConsumer vc, PoseStack ms, int jointId,
            int light, int overlay, int eye) {
        PoseStack.Pose e = ms.last();
        int[] idx = BY_JOINT[jointId];
        for (int k : idx) {
            piece(vc, e, k, 0f, light, overlay, eye);
        }
    }

    private void drawFoot(VertexConsumer vc, PoseStack ms, int jointId,
            float shock, int light, int overlay, int eye) {
        PoseStack.Pose e = ms.last();
        int[] idx = BY_JOINT[jointId];
        for (int k : idx) {
            // compression shifts every foot piece except the SHOCK ones
            piece(vc, e, k, NightjarModelData.SHOCK[k] ? 0f : shock,
                light, overlay, eye);
        }
    }

    /** True for torso pieces in front of the remote eye, within its
     *  vertical span. */
    private static boolean face(float[] hideAt, int k) {
        // PIECE rows are min x,y,z then max x,y,z. This hides torso pieces reaching within 3 units
        // behind the eye and overlapping ±16 units of it vertically.
        return hideAt != null && NightjarModelData.JOINT[k] == 1
            && NightjarModelData.PIECE[k][2] >= hideAt[2] - 3
            && NightjarModelData.PIECE[k][1] <= hideAt[1] + 16
            && NightjarModelData.PIECE[k][4] >= hideAt[1] - 16;
    }

    private void piece(VertexConsumer vc, PoseStack.Pose e, int k,
            float dy, int light, int overlay, int eye) {
        float[] p = NightjarModelData.PIECE[k];
        if (SpiderQuadRenderer.covers(hideAt, p) || face(hideAt, k)) {
            return;
        }
        // dy moves the whole box up or down; both min and max y shift.
        SpiderQuadRenderer.boxAtlas(nrm, vc, e, p[0], p[1] + dy,
            p[2], p[3], p[4] + dy, p[5],
            NightjarModelData.TILE[k], NightjarModelData.GLOW[k],
            eye, light, overlay, NightjarAtlasData.UV, k);
    }
}

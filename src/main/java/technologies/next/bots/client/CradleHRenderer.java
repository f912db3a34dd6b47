/*
 * Draws the Cradle-H each frame. It picks one animation clip from the entity's air, landing, jump,
 * movement, crouch and combat state, then samples it into a per-entity pose buffer of 12 floats
 * per joint. When the clip key changes, the result is crossfaded from the previous pose. While
 * braced, an aim layer is laid over clips other than the aim clip. The pose becomes one matrix per
 * joint, recoil is added at a barrel anchor, and the eye anchor's displacement is written back to
 * the entity as camera offsets. Each part's six textured quads are then emitted through its joint
 * matrix.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.CradleAimTable;
import technologies.next.bots.CradleHEntity;

/** Client renderer for the Cradle-H: clip-sampled joint poses drawn as textured part boxes. */
public class CradleHRenderer extends LegacyEntityRenderer<CradleHEntity> {

    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/cradle_h.png");

    /**
     * Light direction that part() dots with each view-space face normal for flat shading.
     */
    private static final float[] LIGHT = {-0.2006F, 0.8026F, -0.5618F};

    /**
     * The fade advances by dt/FADE per render, so with dt of 1 a full crossfade takes five ticks.
     */
    private static final float FADE = 5.0F; // crossfade ticks
    /**
     * Used as the recoil decay constant: at 1.6 ticks after a shot the thrust is about 37% of
     * RECOIL.
     */
    private static final float TICKS_PER_FRAME = 1.6F;

    private static final float RECOIL = 0.117F;

    /** Elevation at each frame of the aim clip. */
    private static final float[] AIM_ELEV = CradleAimTable.ELEV;

    /** Per-entity presentation state: current clip and crossfade. */
    private static final class Track {
        /**
         * Holds the clip key, including a "+aim" suffix when layered, so a change of either starts
         * a crossfade.
         */
        String clip = "idle";
        float[] pose, from; // float[12J]
        /**
         * A value of 1 means no crossfade is in progress; it is reset to 0 on each clip-key
         * change.
         */
        float fade = 1f;
        /**
         * NaN marks the first render, which makes render() use a dt of one tick.
         */
        float lastTime = Float.NaN;
        float[] aim; // float[12J]
    }

    /**
     * Entries are weakly keyed, so an entity's track can be discarded once nothing else references
     * the entity.
     */
    private final Map<CradleHEntity, Track> tracks = new WeakHashMap<>();
    /**
     * Scratch vectors reused for every face: nrm keeps the joint-space normal for the vertex, and
     * tmp receives its view-space copy for shading.
     */
    private final Vector3f nrm = new Vector3f();
    private final Vector3f tmp = new Vector3f();
    /** Aim layer applied over clips other than the aim clip. */
    private CradleAimLayer armLayer;

    public CradleHRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 2.2F;
        this.shadowStrength = 0.7F;
    }

    @Override
    public Identifier getTextureLocation(CradleHEntity e) {
        return TEX;
    }


    @Override
    public boolean shouldRender(CradleHEntity e, Frustum f, double cx, double cy, double cz, float pt) {
        // If the base test fails but the entity's own distance check passes, the bounding box is
        // inflated by 5 horizontally and 2 vertically, so parts reaching past the box still draw.
        if (super.shouldRender(e, f, cx, cy, cz, pt)) return true;
        if (!e.shouldRender(cx, cy, cz)) return false;
        return f.isVisible(e.getBoundingBox().inflate(5.0D, 2.0D, 5.0D));
    }

    /** Param sample from a sequence of param arrays — float[p]. */
    private static void sample(float[][] clip, float fr, boolean loop, float[] out) {
        // A single-frame clip is copied directly; otherwise two neighbouring frames are blended
        // linearly. For example, with n=4 and looping, fr=-0.5 wraps to 3.5, giving a=3, b=0 and
        // w=0.5.
        int n = clip.length;
        if (n == 1) { System.arraycopy(clip[0], 0, out, 0, out.length); return; }
        if (loop) fr = ((fr % n) + n) % n; else fr = Mth.clamp(fr, 0f, n - 1);
        int a = (int) Math.floor(fr);
        int b = loop ? (a + 1) % n : Math.min(a + 1, n - 1);
        float w = fr - a;
        float[] A = clip[a], Bf = clip[b];
        for (int i = 0; i < out.length; i++) out[i] = A[i] + (Bf[i] - A[i]) * w;
    }

    private static Matrix4f mat(float[] p, int j, Matrix4f m) {
        // Each joint is a row-major 3x4 affine with translation at offsets 3, 7 and 11. JOML takes
        // column-major arguments, so p[o], p[o+4] and p[o+8] form the first column.
        int o = j * 12;
        return m.set(
                p[o], p[o + 4], p[o + 8], 0f,
                p[o + 1], p[o + 5], p[o + 9], 0f,
                p[o + 2], p[o + 6], p[o + 10], 0f,
                p[o + 3], p[o + 7], p[o + 11], 1f);
    }

    private static float ease(float u) {
        // Smoothstep on a clamped input: 0.25 maps to 0.15625, and 0.5 stays 0.5.
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    /** Elevation → fractional aim-clip frame. */
    private static float aimFrame(float elev) {
        // Assumes ascending elevations and returns the segment index plus the fraction within it,
        // so an elevation midway between entries 2 and 3 yields 2.5.
        elev = Mth.clamp(elev, AIM_ELEV[0], AIM_ELEV[AIM_ELEV.length - 1]);
        for (int i = 0; i < AIM_ELEV.length - 1; i++)
            if (elev <= AIM_ELEV[i + 1])
                return i + (elev - AIM_ELEV[i]) / (AIM_ELEV[i + 1] - AIM_ELEV[i]);
        return AIM_ELEV.length - 1;
    }

    @Override
    public void render(CradleHEntity e, float entityYaw, float tickDelta, PoseStack ms,
                       MultiBufferSource vcp, int light) {
        CradleHModel M = CradleHModel.get();
        Minecraft mc = Minecraft.getInstance();
        Player rider = e.rider();
        // A locally ridden or remotely piloted Cradle follows the viewer's own look yaw instead of
        // the interpolated body yaw.
        Player me = (rider != null && rider == mc.player) ? rider
                : (RemoteClient.piloted(e) ? mc.player : null);
        boolean local = me != null;
        float yaw = local ? me.getViewYRot(tickDelta)
                : Mth.rotLerp(tickDelta, e.yBodyRotO, e.yBodyRot);
        float time = e.tickCount + tickDelta;

        Track tr = tracks.computeIfAbsent(e, k -> new Track());
        // Elapsed ticks since this entity was last drawn, clamped to 0..4, so a long gap cannot
        // jump the crossfade.
        float dt = Float.isNaN(tr.lastTime) ? 1f
                : Mth.clamp(time - tr.lastTime, 0f, 4f);
        tr.lastTime = time;

        // ── Pose buffers, allocated on first render ───────────────
        if (tr.pose == null) {
            // Seeded with idle frame 0 so the first crossfade starts from a real pose instead of
            // zeros.
            tr.pose = new float[M.joints * 12]; tr.from = new float[M.joints * 12]; tr.aim = new float[M.joints * 12];
            System.arraycopy(M.clips.get("idle")[0], 0, tr.pose, 0, M.joints * 12);
        }
        if (armLayer == null) armLayer = new CradleAimLayer(M.jointIndex, CradleAimLayer.H);

        // Stays braced for 30 ticks after a shot even when no longer firing or aiming.
        boolean braced = e.isFiring() || e.isAiming() || e.shotAge < 30;
        float aimFr = 0f;
        if (braced) {
            // Aim frame from the pilot's pitch, else the entity's own.
            Player p = local ? me : rider;
            float pitch = p != null ? p.getViewXRot(tickDelta) : e.getXRot(tickDelta);
            // Minecraft pitch is positive when looking down, so it is negated into an elevation.
            aimFr = aimFrame(-pitch);
        }

        String clip;
        float fr;
        boolean loop = false;
        // The branches are checked in priority order: air, the first 15 ticks after landing, jump
        // windup, moving, crouched, braced, then idle or ready.
        if (e.inAir()) {
            // Frame follows vertical velocity.
            clip = "air"; fr = 2f - Mth.clamp((float) e.getDeltaMovement().y * 4f, -2f, 2f);
        } else if (e.landAge < 15) {
            clip = "land"; fr = e.landAge + tickDelta;
        } else if (e.jumpAge >= 0) {
            // The windup plays at double rate, so jumpAge 3 gives frame 6.
            clip = "windup"; fr = (e.jumpAge + tickDelta) * 2f;
        } else if (e.clientMoving) {
            // Loop offset from the replicated gait phase, not wall time.
            double ph = Mth.lerp(tickDelta, e.prevGaitPhase, e.gaitPhase);
            if (e.fwdSign < 0) ph = 1.0 - ph; // backpedal plays the stride reversed
            clip = e.clientRunning ? "run" : "walk";
            // Scales the phase by the clip length, so a phase of 0.25 on a 16-frame clip gives
            // frame 4.
            fr = (float) (ph * M.clips.get(clip).length);
            loop = true;
        } else if (e.isCrouched()) {
            clip = "crouch"; fr = 0f;
        } else if (braced) {
            clip = "aim"; fr = aimFr;
        } else {
            // Ready pose while a rider or an NPC crew is aboard, idle when empty.
            clip = (rider == null && !e.hasNpcRider()) ? "idle" : "ready"; fr = 0f;
        }
        // Aim layer whenever braced and not already the aim clip.
        boolean layer = braced && !clip.equals("aim");
        String key = layer ? clip + "+aim" : clip;
        if (!key.equals(tr.clip)) {
            // Snapshots the already blended pose, so a clip change mid-fade continues smoothly.
            System.arraycopy(tr.pose, 0, tr.from, 0, tr.pose.length);
            tr.fade = 0f; tr.clip = key;
        }
        sample(M.clips.get(clip), fr, loop, tr.pose);
        if (layer) {
            sample(M.clips.get("aim"), aimFr, false, tr.aim);
            // Anchors are 6 floats each, a position followed by a direction that the recoil uses;
            // anchor 7 places the aim layer.
            int sa = 7;
            armLayer.apply(tr.pose, tr.aim, M.anchorJoint[sa], M.anchor[sa * 6], M.anchor[sa*6+1], M.anchor[sa*6+2]);
        }
        // The blend runs after layering. With dt of 1, the fade reaches 0.2 and the eased weight
        // is 0.104.
        if (tr.fade < 1f) {
            tr.fade = Math.min(1f, tr.fade + dt / FADE);
            float w = ease(tr.fade);
            for (int i = 0; i < tr.pose.length; i++)
                tr.pose[i] = tr.from[i] + (tr.pose[i] - tr.from[i]) * w;
        }

        // ── Per-joint transforms ───────────────────────────────────
        Matrix4f[] D = new Matrix4f[M.joints];
        for (int j = 0; j < M.joints; j++) D[j] = mat(tr.pose, j, new Matrix4f());

        // ── Muzzle recoil thrust at the firing barrel anchor ───────
        int last = (e.shotCount() - 1) & 1;
        float tickCount = e.shotAge + tickDelta;
        // Recoil lasts 8 ticks, by which point exp(-5) leaves under 1% of RECOIL.
        if (e.shotCount() > 0 && tickCount < 8f) {
            int a = (last == 0) ? 5 : 6;
            int j = M.anchorJoint[a];
            float rec = RECOIL * (float) Math.exp(-tickCount / TICKS_PER_FRAME);
            // Translates in joint-local space along the anchor's direction columns.
            D[j].translate(M.anchor[a*6+3] * rec, M.anchor[a*6+4] * rec, M.anchor[a*6+5] * rec);
        }

        // ── Camera offset follows the animated eye anchor ──────────
        int ea = 4;
        Vector3f eye = D[M.anchorJoint[ea]].transformPosition(
                M.anchor[ea*6], M.anchor[ea*6+1], M.anchor[ea*6+2], new Vector3f());
        // The eye's animated offset from its rest position, scaled by 16, is stored on the entity;
        // it only updates while the entity is rendered.
        e.camDy = (eye.y - M.anchor[ea*6+1]) * 16f;
        e.camDx = (eye.x - M.anchor[ea*6]) * 16f;
        e.camDz = (eye.z - M.anchor[ea*6+2]) * 16f;

        VertexConsumer solid = vcp.getBuffer(RenderTypes.entityCutout(TEX));
        int overlay = OverlayTexture.NO_OVERLAY;
        ms.pushPose();
        ms.rotate(Axis.YP.rotationDegrees(-yaw));
        PoseStack.Pose en = ms.last();
        Matrix4f base = en.pose();
        for (int k = 0; k < M.parts; k++) {
            // The part vertices use base times the joint matrix, while the joint matrix alone is
            // passed on to transform the face normals.
            Matrix4f m = new Matrix4f(base).mul(D[M.joint[k]]);
            part(solid, en, m, D[M.joint[k]], M, k, light, overlay);
        }
        ms.popPose();
    }

    /** One part — 6 quads, face normal × animated joint, lightmap or glow tint. */
    private void part(VertexConsumer b, PoseStack.Pose en, Matrix4f m, Matrix4f dj,
                      CradleHModel M, int k, int light, int overlay) {
        // A non-negative glow is an RGB tint drawn at full brightness, ignoring the world light; a
        // negative glow uses directional shading with the given light.
        int glow = M.glow[k];
        for (int f = 0; f < 6; f++) {
            // Each face has 15 floats, a normal followed by four corners of three floats each,
            // plus 4 rect ints holding pixel u0, v0, u1, v1.
            int o = (k * 6 + f) * 15, r = (k * 6 + f) * 4;
            float[] q = M.face;
            dj.transformDirection(q[o], q[o + 1], q[o + 2], nrm);
            float cr, cg, cb; int lv;
            if (glow >= 0) {
                int rgb = glow;
                cr = ((rgb >> 16) & 0xFF) / 255f;
                cg = ((rgb >> 8) & 0xFF) / 255f;
                cb = (rgb & 0xFF) / 255f;
                lv = 0xF000F0;
            } else {
                tmp.set(nrm);
                en.normal().transform(tmp);
                // A face aimed straight at the light shades to 0.96 and one aimed directly away to
                // 0.34.
                float l = Mth.clamp(0.65f + 0.31f * (tmp.x * LIGHT[0]
                        + tmp.y * LIGHT[1] + tmp.z * LIGHT[2]), 0f, 1f);

                cr = cg = cb = l; lv = light;
            }
            float u0 = (float) M.rect[r] / M.atlasW;
            float v0 = (float) M.rect[r + 1] / M.atlasH;
            float u1 = (float) M.rect[r + 2] / M.atlasW;
            float v1 = (float) M.rect[r + 3] / M.atlasH;
            // The corners take UVs in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1).
            float[] uu = {u0, u1, u1, u0};
            float[] vv = {v0, v0, v1, v1};
            for (int c = 0; c < 4; c++) {
                int p = o + 3 + c * 3;
                b.addVertex(m, q[p], q[p + 1], q[p + 2])
                        .setColor(cr, cg, cb, 1f)
                        .setUv(uu[c], vv[c])
                        .setOverlay(overlay)
                        .setLight(lv)
                        .setNormal(en, nrm.x, nrm.y, nrm.z);
            }
        }
    }
}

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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import technologies.next.bots.NightjarMk2Entity;

/** Scripted client renderer for the Nightjar Mk2.
 *
 *  Idle and walk clips cross-faded by a small state machine; pilot {@code cc}
 *  hidden while piloted; per-gun recoil kicks; torso and turret aim yaw. */
public class NightjarMk2Renderer extends LegacyEntityRenderer<NightjarMk2Entity> {

    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/nightjar_mk2.png");
    private static final float[] LIGHT = {-0.2006f, 0.8026f, -0.5618f};
    private static final float FADE = 6f;   // ticks cross-fade

    /**
     * Per-entity animation state is held weakly, so it goes away once the entity is no longer
     * referenced.
     */
    private final Map<NightjarMk2Entity, Track> tracks = new WeakHashMap<>();
    /**
     * Scratch vectors shared by every render call on this renderer.
     */
    private final Vector3f nrm = new Vector3f(), tmp = new Vector3f();

    static final float SCALE = 0.5f;
    // Recoil strength per gun.
    private static final float[] RECOIL = {0.25f, 0.125f, 0.1875f};

    public NightjarMk2Renderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 2.6f;
        this.shadowStrength = 0.7f;
    }

    @Override public Identifier getTextureLocation(NightjarMk2Entity e) { return TEX; }

    @Override public boolean shouldRender(NightjarMk2Entity e, Frustum f,
                                          double camX, double camY, double camZ, float pt) {
        if (super.shouldRender(e, f, camX, camY, camZ, pt)) return true;
        // Guns and turret reach past the hitbox, so visibility is also tested against an inflated
        // box.
        return e.shouldRender(camX, camY, camZ) && f.isVisible(e.getBoundingBox().inflate(5.2, 1.5, 5.2));
    }

    // =====================================================================
    // Pose: sample a clip as a flat 12×J transform array, blend, compose.
    // =====================================================================
    private static final class Track {
        String clip = "idle";
        float[] pose, from;
        float fade = 1f;
        double lastWalk = Double.NaN;
        float lastMove = -100, lastTime = Float.NaN;
    }

    /** Sample {@code clip} at animation-frame {@code fr} into {@code out}
     *  (the 12×J relative-transform array, linearly interpolated). */
    private static void sample(float[][] clip, float fr, boolean loop, float[] out) {
        int n = clip.length;
        if (n == 1) { System.arraycopy(clip[0], 0, out, 0, out.length); return; }
        // Looping wraps negative frames too: with n = 10, fr = -2.5 gives 7.5. Non-looping clips
        // hold their first or last frame instead.
        if (loop) fr = ((fr % n) + n) % n; else fr = Mth.clamp(fr, 0, n - 1);
        int a = (int) Math.floor(fr);
        // When looping, the last frame blends back into frame 0, so the cycle has no seam.
        int b = loop ? (a + 1) % n : Math.min(a + 1, n - 1);
        float w = fr - a;
        float[] A = clip[a], Bf = clip[b];
        for (int i = 0; i < out.length; i++) out[i] = A[i] + (Bf[i] - A[i]) * w;
    }

    /**
     * Each joint stores 12 floats as three rows of a 3×4 matrix, with the translation last in each
     * row. JOML's set takes columns, so the rows are read with a stride of 4.
     */
    private static Matrix4f mat(float[] p, int j, Matrix4f m) {
        int o = j * 12;
        return m.set(p[o], p[o + 4], p[o + 8], 0,
                     p[o + 1], p[o + 5], p[o + 9], 0,
                     p[o + 2], p[o + 6], p[o + 10], 0,
                     p[o + 3], p[o + 7], p[o + 11], 1);
    }

    /**
     * Smoothstep curve, for example ease(0.25) = 0.15625 and ease(0.5) = 0.5. The cross-fade
     * starts and ends with zero slope.
     */
    private static float ease(float u) { u = Mth.clamp(u, 0, 1); return u * u * (3 - 2 * u); }

    // =====================================================================
    // Render
    // =====================================================================
    @Override
    public void render(NightjarMk2Entity e, float rotY, float pt, PoseStack ms,
                       MultiBufferSource buf, int light) {
        var M = NightjarMk2Model.get();
        float yaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        float time = e.tickCount + pt;
        Track tr = tracks.computeIfAbsent(e, k -> new Track());

        // Joint count comes from the loaded model.
        int nJ = M.joints;
        // Pose buffers are sized from the model's joint count on first use. They are seeded with
        // idle frame 0, so the first fade starts from a valid pose.
        if (tr.pose == null) {
            tr.pose = new float[nJ * 12];
            tr.from = new float[nJ * 12];
            System.arraycopy(M.clips.get("idle")[0], 0, tr.pose, 0, nJ * 12);
        }
        // The first frame counts as one tick. The step is capped at 4 ticks, so a stall cannot
        // finish a fade in one jump, and time running backwards gives 0.
        float dt = Float.isNaN(tr.lastTime) ? 1f : Mth.clamp(time - tr.lastTime, 0, 4);
        tr.lastTime = time;

        // The NaN check makes the first frame count as movement. A changed walkDist restarts the
        // 2-tick walking window.
        if (java.lang.Double.isNaN(tr.lastWalk) || e.walkDist != tr.lastWalk) {
            tr.lastMove = time;
            tr.lastWalk = e.walkDist;
        }
        boolean walking = (time - tr.lastMove) < 2f;
        String clip = walking ? "walk" : "idle";
        double dist = Mth.lerp(pt, e.prevWalkDist, e.walkDist);
        float[][] walk = M.clips.get("walk");
        // One pass through the walk clip covers 3.01003 of walk distance. With a 30-frame clip, a
        // distance of 1.5 gives about frame 14.95. The idle clip plays one frame a tick.
        float fr = walking ? (float) (dist / 3.01003 * walk.length) : time;

        // The snapshot is the currently shown, already blended pose. Switching again mid-fade
        // therefore starts from what is on screen, not from the old clip.
        if (!clip.equals(tr.clip)) {
            System.arraycopy(tr.pose, 0, tr.from, 0, tr.pose.length);
            tr.fade = 0f;
            tr.clip = clip;
        }
        sample(M.clips.get(clip), fr, true, tr.pose);
        if (tr.fade < 1f) {
            // With FADE = 6 and one tick per frame step, a full cross-fade takes 6 ticks.
            tr.fade = Math.min(1f, tr.fade + dt / FADE);
            float w = ease(tr.fade);
            for (int i = 0; i < tr.pose.length; i++) tr.pose[i] = tr.from[i] + (tr.pose[i] - tr.from[i]) * w;
        }

        // Compose joint matrices.
        Matrix4f[] D = new Matrix4f[nJ];
        for (int j = 0; j < nJ; j++) D[j] = mat(tr.pose, j, new Matrix4f());

        // Aim: every joint except the legs (l_/r_) yaws with the torso,
        // clamped to ±120°; the turret takes the remaining yaw.
        int body = M.j("body");
        int aa = M.j("aa");
        if (aa >= 0 && body >= 0) {
            float aim = Mth.lerp(pt, e.prevAimYaw, e.clientAimYaw);
            // Wrapped to [-180, 180] before clamping, so 150° gives torso 120° and turret 30°.
            float full = Mth.wrapDegrees(aim - yaw);
            float torsoRel = Mth.clamp(full, -120f, 120f);
            Matrix4f torsoRot = new Matrix4f().rotateY((float) Math.toRadians(-torsoRel));
            // Legs keep the hull heading.
            for (int j = 0; j < nJ; j++) {
                String n = M.name(j);
                if (n.startsWith("l_") || n.startsWith("r_")) continue;
                D[j] = new Matrix4f(torsoRot).mul(D[j]);
            }
            // Turret: the aim left over beyond the torso clamp.
            float rel = full - torsoRel;
            // Yaw the turret about anchor 8 in the body frame.
            int a = 8;
            final float px = M.anchor[a * 6], py = M.anchor[a * 6 + 1], pz = M.anchor[a * 6 + 2];
            // The turret matrix is rebuilt from the body joint, so it includes the torso yaw.
            // Translate, rotate and translate back turn it about the anchor point.
            D[aa] = new Matrix4f(D[body]).translate(px, py, pz)
                    .rotateY((float) Math.toRadians(-rel))
                    .translate(-px, -py, -pz);
        }
        // Per-gun recoil: offset the gun's joint along its anchor direction,
        // decaying over the first 8 ticks after firing. Guns use anchors 5-7.
        for (int g = 0; g < 3; g++) {
            float age = e.gunAge[g] + pt;
            // At age 8 the kick is already down to exp(-5), about 0.7% of full.
            if (age >= 8f) continue;
            final int a = 5 + g;
            final int j = M.anchorJoint[a];
            // Gun 0 kicks 0.25 at age 0 and about 0.092 at age 1.6.
            float rec = RECOIL[g] * (float) Math.exp(-age / 1.6f);
            // Post-multiplied translate, so the offset is along the anchor direction in the
            // joint's local frame.
            D[j].translate(M.anchor[a * 6 + 3] * rec, M.anchor[a * 6 + 4] * rec, M.anchor[a * 6 + 5] * rec);
        }
        // Driver view point: feed the client FPV controller while piloted.
        boolean piloted = RemoteClient.piloted(e);
        // Eye = vision port (anchor 4), posed joint, × SCALE, local → world.
        int ea = 4;
        final float[] eyeRest = {M.anchor[ea*6], M.anchor[ea*6+1], M.anchor[ea*6+2]};
        if (piloted) {
            Vector3f eye = D[M.anchorJoint[ea]].transformPosition(
                    eyeRest[0], eyeRest[1], eyeRest[2], new Vector3f());
            eye.mul(SCALE);
            // Same -yaw turn as the pose stack below, so the eye lines up with the drawn mesh.
            new Quaternionf().rotateY((float) Math.toRadians(-yaw)).transform(eye);   // local→world
            // eyePosed is only set here, and only while piloted.
            e.eyeDx = eye.x; e.eyeDy = eye.y; e.eyeDz = eye.z; e.eyePosed = true;
        }
        final int cc = M.j("cc");

        VertexConsumer solid = buf.getBuffer(RenderTypes.entityCutout(TEX));
        int overlay = OverlayTexture.NO_OVERLAY;
        // World positions of muzzle anchors 0-3: anchor → posed joint →
        // ×SCALE → yaw, offset by the entity's interpolated position.
        double ex = Mth.lerp(pt, e.xo, e.getX()), ey = Mth.lerp(pt, e.yo, e.getY()), ez = Mth.lerp(pt, e.zo, e.getZ());
        Matrix4f rot = new Matrix4f().rotateY((float) Math.toRadians(-yaw));
        for (int g = 0; g < 4; g++) {
            Vector3f p = D[M.anchorJoint[g]].transformPosition(
                    M.anchor[g * 6], M.anchor[g * 6 + 1], M.anchor[g * 6 + 2], new Vector3f());
            p.mul(SCALE);
            // Same rotation as the rendered mesh, so muzzles track the drawn guns.
            rot.transformPosition(p);
            e.liveMuzzle[g] = new Vec3(ex + p.x, ey + p.y, ez + p.z);
        }
        e.liveMuzzleAge = e.tickCount;

        ms.pushPose();
        ms.rotate(Axis.YP.rotationDegrees(-yaw));
        ms.scale(SCALE, SCALE, SCALE);
        PoseStack.Pose en = ms.last();
        Matrix4f base = en.pose();
        for (int k = 0; k < M.parts; k++) {
            // Driver view: hide the pilot cabin and any part whose box
            // contains the eye.
            if (piloted && (M.joint[k] == cc || covers(M, k, eyeRest))) continue;
            Matrix4f m = new Matrix4f(base).mul(D[M.joint[k]]);
            part(solid, en, m, D[M.joint[k]], M, k, light, overlay);
        }
        ms.popPose();
    }

    /** Eye inside the part's bind-pose box, padded on every axis. */
    private static boolean covers(NightjarMk2Model M, int k, float[] eye) {
        final float pad = 0.1875f;
        var b = M.box;
        int o = k * 6;
        return eye[0] >= b[o] - pad && eye[0] <= b[o + 3] + pad
            && eye[1] >= b[o + 1] - pad && eye[1] <= b[o + 4] + pad
            && eye[2] >= b[o + 2] - pad && eye[2] <= b[o + 5] + pad;
    }

    private void part(VertexConsumer b, PoseStack.Pose en, Matrix4f m, Matrix4f dj,
                      NightjarMk2Model M, int k, int light, int overlay) {
        int glow = M.glow[k];
        for (int f = 0; f < 6; f++) {
            // Each face takes 15 floats (normal, then four corners) and 4 ints of atlas rectangle.
            int o = (k * 6 + f) * 15, r = (k * 6 + f) * 4;
            float[] q = M.face;
            dj.transformDirection(q[o], q[o+1], q[o+2], nrm);

            // Glowing parts: their colour at full brightness (0xF000F0),
            // ignoring directional light and local light level.
            float cr, cg, cb;
            int lv;
            // A negative glow value means the part is lit normally.
            if (glow >= 0) {
                cr = ((glow >> 16) & 0xFF) / 255f;
                cg = ((glow >> 8) & 0xFF) / 255f;
                cb = (glow & 0xFF) / 255f;
                lv = 0xF000F0;
            } else {
                tmp.set(nrm);
                en.normal().transform(tmp);
                // Shade is 0.65 + 0.31·dot, giving 0.34 to 0.96 for unit normals.
                float l = Mth.clamp(0.65f + 0.31f * (tmp.x*LIGHT[0] + tmp.y*LIGHT[1] + tmp.z*LIGHT[2]), 0f, 1f);
                cr = cg = cb = l;
                lv = light;
            }

            float u0 = (float) M.rect[r] / M.atlasW, v0 = (float) M.rect[r+1] / M.atlasH;
            float u1 = (float) M.rect[r+2] / M.atlasW, v1 = (float) M.rect[r+3] / M.atlasH;
            // UV corners run (u0,v0), (u1,v0), (u1,v1), (u0,v1) to match the stored corner order.
            float[] uu = {u0, u1, u1, u0}, vv = {v0, v0, v1, v1};
            for (int c = 0; c < 4; c++) {
                int p = o + 3 + c * 3;
                b.addVertex(m, q[p], q[p+1], q[p+2])
                 .setColor(cr, cg, cb, 1f).setUv(uu[c], vv[c]).setOverlay(overlay)
                 .setLight(lv).setNormal(en, nrm.x, nrm.y, nrm.z);
            }
        }
    }

}

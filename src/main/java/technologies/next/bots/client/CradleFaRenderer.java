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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import technologies.next.bots.CradleAimTable;
import technologies.next.bots.CradleFaEntity;

/** Cradle-FA renderer: clip-driven pose with an aim layer, hatch, recoil and jet flames. */
public class CradleFaRenderer extends LegacyEntityRenderer<CradleFaEntity> {

    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/cradle_fa.png");
    /** Fixed light direction used for face shading. */
    private static final float[] LIGHT = {-0.2006f, 0.8026f, -0.5618f};
    /** Clip changes blend over this many ticks instead of snapping. */
    private static final float FADE = 5.0f;
    /** Ticks per clip frame. */
    private static final float TICKS_PER_FRAME = 1.6f;
    /** Per-shot jolt depth along the recoil anchor. */
    private static final float RECOIL = 0.125f;

    private static final class Track {
        String clip = "idle";          // key of the clip currently playing
        float[] pose;                  // blended output, mat() reads this
        float[] from;                  // pose at the last clip change, fade start
        float fade = 1;
        float hatch;                   // hatch opening, 0..1
        float lastTime = Float.NaN;
        // Aim clip sample composited onto the pose while braced.
        float[] aim;
        // Movement events:
        float airTime;      // ticks since leaving the ground
        float flew;         // ticks left of the post-flight landing
        float dashT = -1;   // dodge-roll phase counter, -1 when idle
        int dashSide;       // dodge side, 0 until resolved
    }

    private final Map<CradleFaEntity, Track> tracks = new WeakHashMap<>();
    private final Vector3f nrm = new Vector3f();
    private final Vector3f tmp = new Vector3f();
    private CradleAimLayer armLayer;

    public CradleFaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 2.4f;
        shadowStrength = 0.7f;
    }

    @Override
    public Identifier getTextureLocation(CradleFaEntity e) {
        return TEX;
    }

    /** Also renders when the inflated bounding box is in view. */
    @Override
    public boolean shouldRender(CradleFaEntity e, Frustum frustum, double camX, double camY, double camZ,
                                float partialTick) {
        if (super.shouldRender(e, frustum, camX, camY, camZ, partialTick)) return true;
        return e.shouldRender(camX, camY, camZ)
                && frustum.isVisible(e.getBoundingBox().inflate(4, 1.5, 4));
    }

    /** Sample a clip strip into `out` (12 floats/joint) at continuous `frame`.
     * Loops or clamps. */
    private static void sample(float[][] clip, float frame, boolean loop, float[] out) {
        int n = clip.length;
        // A one-frame clip is copied as it is, and the frame number is ignored.
        if (n == 1) {
            System.arraycopy(clip[0], 0, out, 0, out.length);
            return;
        }
        // Looping wraps negative frames too: frame -1.5 with n = 4 gives 2.5. Non-looping frames
        // are held at the first or last frame.
        frame = loop ? ((frame % n) + n) % n : Mth.clamp(frame, 0, n - 1);
        int a = (int) Math.floor(frame);
        // When looping, the last frame blends back into frame 0. When clamped, the last frame
        // blends with itself.
        int b = loop ? (a + 1) % n : Math.min(a + 1, n - 1);
        float f = frame - a;
        float[] ca = clip[a], cb = clip[b];
        for (int i = 0; i < out.length; i++) out[i] = ca[i] + (cb[i] - ca[i]) * f;
    }

    /** Affine local bone matrix from a 12-float row-major 3x4. */
    private static Matrix4f mat(float[] s, int j, Matrix4f m) {
        int o = j * 12;
        // JOML's set takes column-major arguments, so the row-major 3x4 is transposed here. Its
        // translation (s[o+3], s[o+7], s[o+11]) lands in the fourth column.
        return m.set(s[o], s[o + 4], s[o + 8], 0, s[o + 1], s[o + 5], s[o + 9], 0,
                s[o + 2], s[o + 6], s[o + 10], 0, s[o + 3], s[o + 7], s[o + 11], 1);
    }

    /** Elev (degrees) → aim strip frame index via CradleAimTable.ELEV. */
    private static float aimFrame(float elev) {
        float[] el = CradleAimTable.ELEV;
        // Elevations outside the table stick to its ends. Inside it, the result is fractional:
        // between entries 0 and 30 at indices 1 and 2, an elevation of 15 gives 1.5.
        elev = Mth.clamp(elev, el[0], el[el.length - 1]);
        for (int i = 0; i < el.length - 1; i++) {
            if (elev <= el[i + 1]) return i + (elev - el[i]) / (el[i + 1] - el[i]);
        }
        return el.length - 1;
    }

    private static float ease(float t) {
        t = Mth.clamp(t, 0, 1);
        // Smoothstep: 0.25 maps to 0.15625, 0.5 to 0.5, and the slope is zero at both ends.
        return t * t * (3 - 2 * t);
    }

    @Override
    public void render(CradleFaEntity e, float yRot, float pt, PoseStack ps,
                       MultiBufferSource multiBufferSource, int packedLight) {
        CradleFaModel mdl = CradleFaModel.get();
        Minecraft mc = Minecraft.getInstance();
        Player me = e.rider();
        Player local = me != null && me == mc.player ? me : (RemoteClient.piloted(e) ? mc.player : null);
        boolean controlling = local != null;
        // While the local player drives, the body follows the player's view yaw directly, so it
        // matches the camera.
        float yaw = controlling ? local.getViewYRot(pt) : Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        boolean firstPerson = controlling && mc.options.getCameraType().isFirstPerson();

        float time = e.tickCount + pt;
        // Weak keys let an entity's track go away once nothing else holds the entity.
        Track tr = tracks.computeIfAbsent(e, k -> new Track());
        // The first render counts as one tick. Clamping keeps dt from going negative if tickCount
        // drops, and caps catch-up at 4 ticks after a stall.
        float dt = Float.isNaN(tr.lastTime) ? 1 : Mth.clamp(time - tr.lastTime, 0, 4);
        tr.lastTime = time;
        int J = mdl.joints;
        if (tr.pose == null) {
            tr.pose = new float[J * 12];
            tr.from = new float[J * 12];
            tr.aim = new float[J * 12];
            System.arraycopy(mdl.clips.get("idle")[0], 0, tr.pose, 0, J * 12);
        }
        if (armLayer == null) {
            armLayer = new CradleAimLayer(mdl.jointIndex, CradleAimLayer.FA);
        }

        // Movement events.
        boolean inAir = e.inAir();
        float boost = Mth.lerp(pt, e.prevBoostLevel, e.boostLevel);
        tr.airTime = inAir ? tr.airTime + dt : 0;
        // Boosting in the air sets 30 ticks of landing time. That time only counts down on the
        // ground, so a fall after flight still uses the landing clip.
        if (inAir && boost > 0.05f) tr.flew = 30;
        else if (!inAir) tr.flew = Math.max(0, tr.flew - dt);
        Vec3 vel = e.getDeltaMovement();                      // blocks/tick, world-space
        double yawRad = Math.toRadians(yaw);
        // Velocity projected onto (cos yaw, sin yaw), the axis used here as lateral. Its sign
        // decides the dodge side.
        double side = vel.x * Math.cos(yawRad) + vel.z * Math.sin(yawRad); // lateral speed
        // Dodge roll: a dash with lateral movement.
        if (e.dashing()) {
            // The first dashing frame starts the timer at 0 without adding dt.
            if (tr.dashT < 0) {
                tr.dashT = 0;
                tr.dashSide = 0;
            } else {
                tr.dashT += dt;
            }
            // Resolve the side once the lateral speed is clear.
            if (tr.dashSide == 0 && Math.abs(side) > 0.1) tr.dashSide = side >= 0 ? 1 : -1;
        } else if (tr.dashT >= 0) {
            tr.dashT += dt;
            // The dodge timer runs out 20 ticks after the dash began.
            if (tr.dashT > 20) tr.dashT = -1;
        }

        // Braced while firing, aiming, or shortly after a shot.
        boolean aiming = e.isFiring() || e.isAiming() || e.shotAge < 30;
        float aimFr = 0;
        if (aiming) {
            Player p = controlling ? local : me;
            float pitch = p != null ? p.getViewXRot(pt) : e.getXRot(pt);
            aimFr = aimFrame(-pitch);
        }
        // Desired clip + its sample frame (continuous; air phases are driven, not looped).
        String desired;
        float frame;
        boolean loop = false;
        // The dodge keeps playing while lateral speed stays above 0.05 blocks/tick, or for its
        // first 12 ticks whatever the speed.
        if (tr.dashT >= 0 && tr.dashSide != 0 && (Math.abs(side) > 0.05 || tr.dashT < 12)) {
            desired = tr.dashSide > 0 ? "dodge_l" : "dodge_r";
            frame = 5 + tr.dashT / TICKS_PER_FRAME;
        } else if (inAir && boost > 0.05f) {
            if (tr.airTime < 14) {                            // launch phase
                desired = "takeoff";
                // Takeoff starts at frame 6. At airTime 14 it has reached 6 + 14 / 1.6 = 14.75,
                // and then fly takes over.
                frame = 6 + tr.airTime / TICKS_PER_FRAME;
            } else {
                desired = "fly";
                frame = time / TICKS_PER_FRAME;               // steady hover loop
                loop = true;
            }
        } else if (inAir) {
            desired = tr.flew > 0 ? "landing" : "air";
            // After flight the landing frame follows the fall speed; otherwise the air frame
            // follows the vertical speed.
            frame = tr.flew > 0 ? 6 + Mth.clamp((float) -vel.y * 8, 0, 5)
                    : 2 - Mth.clamp((float) vel.y * 4, -2, 2);
        } else if (e.landAge < 15) {
            // Ground impact: after flight or a hard landing the heavier landing clip plays.
            boolean hard = tr.flew > 0 || e.landPower > 0.5f;
            desired = hard ? "landing" : "land";
            // The hard landing starts at frame 12 of the landing strip, at one frame per tick.
            frame = hard ? 12 + (e.landAge + pt) : e.landAge + pt;
        } else if (e.jumpAge >= 0) {                          // grounded coil before the jump
            desired = "windup";
            frame = (e.jumpAge + pt) * 2;
        } else if (e.clientMoving) {
            double ph = Mth.lerp(pt, e.prevGaitPhase, e.gaitPhase);
            if (e.fwdSign < 0) ph = 1 - ph; // moving backwards plays the cycle reversed
            desired = e.clientRunning ? "run" : "walk";
            // The gait phase (0..1) is scaled to the clip length, so one gait cycle plays the
            // whole strip once.
            frame = (float) (ph * mdl.clips.get(desired).length);
            loop = true;
        } else if (e.isCrouched()) {
            desired = "crouch";
            frame = 0;
        } else if (aiming) {
            desired = "aim";
            frame = aimFr;
        } else {
            // Idle plays only with no rider of either kind. Any rider gives ready.
            desired = me == null && !e.hasNpcRider() ? "idle" : "ready";
            frame = 0;
        }

        // The aim clip is layered onto other clips while braced, except dodge rolls.
        boolean composite = aiming && !desired.equals("aim") && !desired.startsWith("dodge");
        // The key carries "+aim", so layering aim on or off starts a fade even when the base clip
        // stays the same.
        String key = composite ? desired + "+aim" : desired;
        if (!key.equals(tr.clip)) {
            // The snapshot is the current blended pose. A change mid-fade starts from where the
            // pose is, with no jump.
            System.arraycopy(tr.pose, 0, tr.from, 0, tr.pose.length);
            tr.fade = 0;
            tr.clip = key;
        }
        // Blend previous clip → desired over FADE ticks.
        sample(mdl.clips.get(desired), frame, loop, tr.pose);
        if (composite) {
            sample(mdl.clips.get("aim"), aimFr, false, tr.aim);
            // Aim is layered around the shoulder anchor.
            int shoulder = 7;
            armLayer.apply(tr.pose, tr.aim, mdl.anchorJoint[shoulder],
                    mdl.anchor[shoulder * 6], mdl.anchor[shoulder * 6 + 1], mdl.anchor[shoulder * 6 + 2]);
        }
        if (tr.fade < 1) {
            // At one tick per frame, fade grows by 0.2 per tick and finishes after 5 ticks.
            tr.fade = Math.min(1, tr.fade + dt / FADE);
            float f = ease(tr.fade);
            for (int i = 0; i < tr.pose.length; i++) tr.pose[i] = tr.from[i] + (tr.pose[i] - tr.from[i]) * f;
        }

        Matrix4f[] B = new Matrix4f[J];
        for (int j = 0; j < J; j++) B[j] = mat(tr.pose, j, new Matrix4f());

        // Hatch layer: eased scalar times the keyframed strip, composited under the torso joint.
        float hTarget = e.hatchOpen() ? 1 : 0;
        // Opening moves 0.10 per tick (10 ticks to open fully), closing 0.08 (12.5 ticks to
        // close).
        tr.hatch += Mth.clamp(hTarget - tr.hatch, -0.08f * dt, 0.10f * dt); // faster on open
        float[][] HA = mdl.clips.get("hatch");
        float[] hp = new float[J * 12];
        sample(HA, ease(tr.hatch) * (HA.length - 1), false, hp);
        int torso = mdl.j("torso");
        for (String hj : new String[]{"l_hatch_t", "r_hatch_t", "l_hatch_b", "r_hatch_b"}) {
            int hi = mdl.j(hj);
            // Hatch joints take the torso matrix times the hatch strip, replacing their main clip
            // pose. A joint that is absent (-1) is skipped.
            if (hi >= 0) B[hi] = new Matrix4f(B[torso]).mul(mat(hp, hi, new Matrix4f()));
        }

        // Recoil: alternating-shot jolt along the recoil anchor, decaying over the first 8 ticks.
        int fireSide = e.shotCount() - 1 & 1;
        float shotAge = e.shotAge + pt;
        if (e.shotCount() > 0 && shotAge < 8) {
            int ra = fireSide == 0 ? 5 : 6;
            int gj = mdl.anchorJoint[ra];
            // The jolt is 0.125 at age 0, about 0.046 at 1.6 ticks and about 0.0008 at 8, where it
            // stops.
            float k = RECOIL * (float) Math.exp(-shotAge / 1.6f);
            // This changes B[gj] in place, so every part on that joint moves, and so does the eye
            // if it shares the joint.
            B[gj].translate(mdl.anchor[ra * 6 + 3] * k, mdl.anchor[ra * 6 + 4] * k,
                    mdl.anchor[ra * 6 + 5] * k);
        }

        // Camera offset follows the posed eye anchor.
        int eyeAnchor = 4;
        Vector3f eye = B[mdl.anchorJoint[eyeAnchor]].transformPosition(
                mdl.anchor[eyeAnchor * 6], mdl.anchor[eyeAnchor * 6 + 1],
                mdl.anchor[eyeAnchor * 6 + 2], new Vector3f());
        // Measured after the hatch and recoil edits. Each value is the eye anchor's posed offset
        // from its rest position, times 16.
        e.camDy = (eye.y - mdl.anchor[eyeAnchor * 6 + 1]) * 16f;
        e.camDx = (eye.x - mdl.anchor[eyeAnchor * 6]) * 16f;
        e.camDz = (eye.z - mdl.anchor[eyeAnchor * 6 + 2]) * 16f;

        VertexConsumer vc = multiBufferSource.getBuffer(RenderTypes.entityCutout(TEX));
        int overlay = OverlayTexture.NO_OVERLAY;
        ps.pushPose();
        ps.rotate(Axis.YP.rotationDegrees(-yaw));
        PoseStack.Pose pose = ps.last();
        Matrix4f worldMat = pose.pose();
        for (int k = 0; k < mdl.parts; k++) {
            // Parts flagged FPV (bit 1) are hidden in first person.
            if (firstPerson && (mdl.flags[k] & 1) != 0) continue;
            // Vertices get world times bone. Shading uses the bone-only direction, so the light
            // turns with the entity's yaw.
            Matrix4f m = new Matrix4f(worldMat).mul(B[mdl.joint[k]]);
            part(vc, pose, m, B[mdl.joint[k]], mdl, k, packedLight, overlay);
        }

        // Jet flames at both nozzles, scaled by the boost level.
        if (boost > 0.03f) {
            for (int i = 0; i < 2; i++) {
                int a = i == 0 ? 2 : 3;
                Matrix4f aj = B[mdl.anchorJoint[a]];
                Vector3f np = aj.transformPosition(mdl.anchor[a * 6], mdl.anchor[a * 6 + 1], mdl.anchor[a * 6 + 2], new Vector3f());
                // The flame's -Y axis is turned onto the nozzle direction.
                Vector3f nd = aj.transformDirection(mdl.anchor[a * 6 + 3], mdl.anchor[a * 6 + 4], mdl.anchor[a * 6 + 5], new Vector3f()).normalize();
                ps.pushPose();
                ps.translate(np.x, np.y, np.z);
                ps.rotate(new Quaternionf().rotationTo(0, -1, 0, nd.x, nd.y, nd.z));
                ThrusterFlame.render(ps, multiBufferSource, packedLight,
                        3.0f * boost, 0.09f + 0.14f * boost, boost, time, i * 7.3f);
                ps.popPose();
            }
        }
        ps.popPose();
    }

    private void part(VertexConsumer vc, PoseStack.Pose pose, Matrix4f m, Matrix4f dirMat,
                      CradleFaModel mdl, int k, int packedLight, int overlay) {
        int ga = mdl.glow[k];
        for (int f = 0; f < 6; f++) {
            // A face is 15 floats: normal (3), then 4 corners of 3. A rect is 4 ints: u0, v0, u1,
            // v1 in texels.
            int b = (k * 6 + f) * 15;
            int r = (k * 6 + f) * 4;
            dirMat.transformDirection(mdl.face[b], mdl.face[b + 1], mdl.face[b + 2], nrm);
            float r0, g0, b0;
            int light;
            if (ga >= 0) {
                r0 = (ga >> 16 & 0xff) / 255f;
                g0 = (ga >> 8 & 0xff) / 255f;
                b0 = (ga & 0xff) / 255f;
                light = 15728880; // full-bright packed light
            } else {
                tmp.set(nrm);
                pose.normal().transform(tmp);
                // For a unit normal this gives 0.34..0.96. The clamp only bounds it.
                float shade = Mth.clamp(0.65f + 0.31f * (tmp.x * LIGHT[0] + tmp.y * LIGHT[1] + tmp.z * LIGHT[2]), 0, 1);
                r0 = g0 = b0 = shade;
                light = packedLight;
            }
            float u0 = (float) mdl.rect[r] / mdl.atlasW, v0 = (float) mdl.rect[r + 1] / mdl.atlasH;
            float u1 = (float) mdl.rect[r + 2] / mdl.atlasW, v1 = (float) mdl.rect[r + 3] / mdl.atlasH;
            // Corners map to (u0,v0), (u1,v0), (u1,v1), (u0,v1) in file order.
            float[] us = {u0, u1, u1, u0}, vs = {v0, v0, v1, v1};
            for (int c = 0; c < 4; c++) {
                int o = b + 3 + c * 3;
                vc.addVertex(m, mdl.face[o], mdl.face[o + 1], mdl.face[o + 2])
                        .setColor(r0, g0, b0, 1)
                        .setUv(us[c], vs[c])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, nrm.x, nrm.y, nrm.z);
            }
        }
    }
}

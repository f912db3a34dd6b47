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
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.SpiderQuadMortarEntity;
import technologies.next.bots.SpiderQuadMortarRig;
import technologies.next.bots.SpiderQuadRig;

/**
 * The spider-quad mortar on the legacy path: posed and buffered by hand. See {@link LegacyEntityRenderer}.
 *
 * <p>The first-person hide is {@link #render}'s own: when piloted, the boxes covered by the remote eye
 * ({@link #hideAt}) are skipped.
 */
public class SpiderQuadMortarRenderer extends LegacyEntityRenderer<SpiderQuadMortarEntity> {
    /**
     * Path is relative to the atlas; every box in drawJoint samples this one texture through
     * SpiderQuadMortarAtlasData.UV.
     */
    private static final Identifier TEX =
            Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/mortar_atlas.png");

    /** Eye colours: idle and locked on a target. */
    private static final int EYE_IDLE = 0x00FFAE3C;
    /**
     * Both colours keep the top byte zero; only the lower 24 bits carry the colour.
     */
    private static final int EYE_LOCK = 0x00FF3A2A;

    /** How far the barrel slides back at full kick, in model pixels. */
    private static final float RECOIL = 6F;

    /** How far the body sinks at full kick, in model pixels. */
    private static final float KICK_SINK = 1.5F;

    /** Box indices per joint. Resolved once: the set is fixed when the model is. */
    private static final int[][] BY_JOINT = new int[20][];

    static {
        // Joint ids 0 to 19 cover body (0), turret (1), cradle (2), barrel (3) and four legs of
        // four joints from 4. Boxes tagged with any other id are never drawn.
        for (int j = 0; j < 20; j++) {
            // First pass counts the boxes so the array is sized exactly. The second pass fills it
            // in model order.
            int count = 0;
            for (int k : SpiderQuadMortarModelData.JOINT) {
                if (k == j) count++;
            }
            int[] indices = new int[count];
            int i = 0;
            for (int k = 0; k < SpiderQuadMortarModelData.JOINT.length; k++) {
                if (SpiderQuadMortarModelData.JOINT[k] == j) indices[i++] = k;
            }
            BY_JOINT[j] = indices;
        }
    }

    /**
     * Set at the start of every render call and null when not piloted, so one entity's hide never
     * carries over to the next.
     */
    private float[] hideAt;

    /** One gait per entity, kept by the renderer in a WeakHashMap instead of on the entity. */
    private final Map<SpiderQuadMortarEntity, SpiderQuadRenderer.Gait> gaits = new WeakHashMap<>();

    /** Per-leg result of {@link SpiderQuadRig#solveLeg}, reused across entities. */
    private final float[] ik = new float[3];

    /** Reused by {@link SpiderQuadRenderer#boxAtlas}. */
    private final Vector3f nrm = new Vector3f();

    public SpiderQuadMortarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.4F;
        this.shadowStrength = 0.6F;
    }

    @Override
    public Identifier getTextureLocation(SpiderQuadMortarEntity entity) { return TEX; }

    @Override
    public boolean shouldRender(SpiderQuadMortarEntity entity, Frustum frustum,
                                double x, double y, double z, float partialTick) {
        // Fallback widens the box by one block on each side, so the mortar still draws when only
        // that margin is in view.
        if (super.shouldRender(entity, frustum, x, y, z, partialTick)) return true;
        return entity.shouldRender(x, y, z)
                && frustum.isVisible(entity.getBoundingBox().inflate(1.0, 1.0, 1.0));
    }

    /** Recoil envelope: linear rise over 2 ticks, then linear fall to zero at 16. */
    private static float kick(float since) {
        // Examples: since 1 gives 0.5, since 2 gives 1, since 9 gives 0.5, and since 16 or later
        // gives 0. The envelope has no jumps.
        if (since < 2F) return since * 0.5F;
        return since < 16F ? 1F - (since - 2F) / 14F : 0F;
    }

    @Override
    public void render(SpiderQuadMortarEntity entity, float entityYaw, float tickDelta,
                       PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        boolean piloted = RemoteClient.piloted(entity);
        this.hideAt = piloted ? entity.remoteEyeRig() : null;

        // Copied before any of this method's rotations, so captureEye sees the pose at the entity
        // origin.
        Matrix4f origin = piloted ? new Matrix4f(poseStack.last().pose()) : null;

        Level level = entity.level();
        double px = Mth.lerp(tickDelta, entity.xo, entity.getX());
        double py = Mth.lerp(tickDelta, entity.yo, entity.getY());
        double pz = Mth.lerp(tickDelta, entity.zo, entity.getZ());
        float yaw = Mth.rotLerp(tickDelta, entity.yBodyRotO, entity.yBodyRot);
        double time = entity.tickCount + tickDelta;

        // Weak keys let a gait go once its entity is no longer referenced elsewhere.
        SpiderQuadRenderer.Gait gait = gaits.computeIfAbsent(entity, e -> new SpiderQuadRenderer.Gait());
        SpiderQuadRenderer.step(gait, entity, level, px, py, pz, yaw, time);

        // Gait bob and roll, plus the body sinking with the recoil kick.
        float gaitBob = 0F;
        float gaitRoll = 0F;
        // Negative swing means no leg is swinging, so no bob or roll is added. The roll sign flips
        // with the swinging leg.
        if (gait.swing >= 0) {
            gaitBob = 0.5F * Mth.cos(6.2831855F * gait.st);
            gaitRoll = 1.3F * Mth.sin(3.1415927F * gait.st)
                    * (gait.swing == 0 ? 1 : -1);
        }
        float since = entity.shotAge + tickDelta;
        float kick = kick(since);
        float bob = gait.lift * 16F + gaitBob - gait.sink - KICK_SINK * kick;
        float pitch = gait.pitch;
        float roll = gait.roll + gaitRoll;

        int overlay = OverlayTexture.NO_OVERLAY;
        var buffer = bufferSource.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0.96875F, 1F / 32F, 0.625F);
        int eye = entity.isLocked() ? EYE_LOCK : EYE_IDLE;

        poseStack.pushPose();
        // Body frame, Minecraft yaw convention, in model pixels.
        poseStack.rotate(Axis.YP.rotationDegrees(-yaw));
        poseStack.scale(1F / 16F, 1F / 16F, 1F / 16F);

        // Chassis: gait roll and pitch about the body top
        poseStack.pushPose();
        // Translate up, rotate, translate back, so roll and pitch pivot 17 px up plus the bob, not
        // at the feet.
        poseStack.translate(0F, bob + 17F, 0F);
        poseStack.rotate(Axis.ZP.rotationDegrees(roll));
        poseStack.rotate(Axis.XP.rotationDegrees(pitch));
        poseStack.translate(0F, -17F, 0F);
        drawJoint(buffer, poseStack, 0, light, overlay, eye);

        // Weapon subtree: turret yaw about YAW_PIV relative to the body, then elevation about PITCH_PIV.
        float aim = Mth.lerp(tickDelta, entity.prevAimYaw, entity.clientAimYaw);
        float elev = Mth.lerp(tickDelta, entity.prevGunElev, entity.clientGunElev);
        poseStack.pushPose();
        SpiderQuadRenderer.about(poseStack, SpiderQuadMortarRig.YAW_PIV, Axis.YP, yaw - aim);
        // Taken after the turret yaw but before elevation, so the eye turns with the turret and
        // does not tip with the barrel.
        if (piloted) SpiderQuadRenderer.captureEye(entity, origin, poseStack);
        drawJoint(buffer, poseStack, 1, light, overlay, eye);

        // Elevation about the trunnion; the recoil slides the barrel back along it
        poseStack.pushPose();
        SpiderQuadRenderer.about(poseStack, SpiderQuadMortarRig.PITCH_PIV, Axis.XP, -elev);
        drawJoint(buffer, poseStack, 2, light, overlay, eye);

        poseStack.pushPose();
        // Applied after elevation, so the slide runs along the tilted barrel.
        poseStack.translate(0F, 0F, -RECOIL * kick);
        drawJoint(buffer, poseStack, 3, light, overlay, eye);
        poseStack.popPose();
        poseStack.popPose();
        // Leaves the chassis frame current; the legs below are posed inside it.
        poseStack.popPose();

        // Trig of the chassis rotation, used to bring the world feet into the chassis frame.
        double cy = Math.cos(Math.toRadians(yaw));
        double sy = Math.sin(Math.toRadians(yaw));
        double cr = Math.cos(Math.toRadians(-roll));
        double sr = Math.sin(Math.toRadians(-roll));
        double cp = Math.cos(Math.toRadians(-pitch));
        double sp = Math.sin(Math.toRadians(-pitch));

        // Legs: latched world foot → chassis frame → IK.
        for (int i = 0; i < 4; i++) {
            // Foot offsets are in blocks and are scaled by 16 to model pixels.
            double dx = (gait.foot[i][0] - px) * 16D;
            double dy = (gait.foot[i][1] - py) * 16D;
            double dz = (gait.foot[i][2] - pz) * 16D;
            // Inverse of the chassis pose: yaw first, then roll and pitch
            double x1 = dx * cy + dz * sy;
            double z1 = -dx * sy + dz * cy;
            // Removes the pivot height before undoing roll and pitch. It is added back when
            // calling solveLeg, which mirrors the chassis push.
            double y1 = dy - bob - 17D;
            double x2 = x1 * cr - y1 * sr;
            double y2 = x1 * sr + y1 * cr;
            double y3 = y2 * cp - z1 * sp;
            double z2 = y2 * sp + z1 * cp;

            SpiderQuadRig.solveLeg(SpiderQuadRig.HIP[i], x2, y3 + 17D, z2, ik);
            float psi = ik[0], phiDeg = ik[1], betaDeg = ik[2];

            float[] hip = SpiderQuadRig.HIP[i];
            // Each leg owns four consecutive joints: hip, upper, lower, foot.
            int j = 4 + 4 * i;
            poseStack.pushPose();
            poseStack.translate(hip[0], hip[1], hip[2]);
            poseStack.rotate(Axis.YP.rotationDegrees(psi));
            drawJoint(buffer, poseStack, j, light, overlay, eye);

            poseStack.translate(2.5F, 0F, 0F);
            poseStack.rotate(Axis.ZP.rotationDegrees(phiDeg));
            drawJoint(buffer, poseStack, j + 1, light, overlay, eye);

            poseStack.translate(14F, 0F, 0F);
            poseStack.rotate(Axis.ZP.rotationDegrees(betaDeg));
            drawJoint(buffer, poseStack, j + 2, light, overlay, eye);

            // Foot: undo the leg and body rotations so it stays level with the ground while the body tilts.
            poseStack.translate(0F, -24.5F, 0F);
            // Undoes the leg joints, then the hip yaw, then pitch and roll in reverse order of
            // application. A final psi turn points the foot along its leg again.
            poseStack.rotate(Axis.ZP.rotationDegrees(-(phiDeg + betaDeg)));
            poseStack.rotate(Axis.YP.rotationDegrees(-psi));
            poseStack.rotate(Axis.XP.rotationDegrees(-pitch));
            poseStack.rotate(Axis.ZP.rotationDegrees(-roll));
            poseStack.rotate(Axis.YP.rotationDegrees(psi));
            drawJoint(buffer, poseStack, j + 3, light, overlay, eye);
            poseStack.popPose();
        }
        poseStack.popPose();
        poseStack.popPose();
    }

    private void drawJoint(VertexConsumer buffer, PoseStack poseStack,
                           int j, int light, int overlay, int eye) {
        PoseStack.Pose pose = poseStack.last();
        for (int k : BY_JOINT[j]) {
            float[] piece = SpiderQuadMortarModelData.PIECE[k];
            // First-person hide: skip the boxes covered by the pilot's eye
            if (SpiderQuadRenderer.covers(hideAt, piece)) continue;
            SpiderQuadRenderer.boxAtlas(nrm, buffer, pose, piece[0], piece[1], piece[2], piece[3], piece[4], piece[5],
                    SpiderQuadMortarModelData.TILE[k], SpiderQuadMortarModelData.GLOW[k], eye, light, overlay,
                    SpiderQuadMortarAtlasData.UV, k);
        }
    }
}

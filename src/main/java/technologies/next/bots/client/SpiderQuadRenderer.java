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

import technologies.next.bots.SpiderQuadEntity;
import technologies.next.bots.SpiderQuadRig;

/**
 * The spider-quad: a box mesh on the machine_v2 atlas with a turret gun, a slung missile tube and
 * four legs planted in the world by {@link Gait} and solved by {@link SpiderQuadRig#solveLeg}.
 *
 * <p>It also holds the box library the other box-built renderers share: {@link #box} and
 * {@link #boxAtlas} (six shaded or glowing faces), {@link #strip} (where the tile strip sits on the
 * bound texture), {@link #about} (rotation about a pivot), {@link #captureEye} and {@link #covers}
 * (the piloted first-person eye) and {@link #step} (the four-leg gait).
 */
public class SpiderQuadRenderer extends LegacyEntityRenderer<SpiderQuadEntity> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");

    /** Atlas tile ids used by this renderer. */
    private static final int HULL = 2, PLATE = 3, STEEL = 4, OLIVE = 6, RUBBER = 8, HAZARD = 10, TUBE = 19;
    /** Eye colours: idle and locked on a target. */
    private static final int EYE_IDLE = 0xFFAE3C, EYE_LOCK = 0xFF3A2A;
    private static final int FLASH = 0xFFD890;
    /** Gun slide at full recoil, model px, and the ticks it takes to run out. */
    private static final float RECOIL = 2F, RECOIL_TICKS = 4F;

    /** Boxes per part: {x0, y0, z0, x1, y1, z1, tile}, model px, +z forward. */
    private static final float[][] CHASSIS = {
        {-8, 11, -13, 8, 20, 13, HULL},
        {-7, 20, -11, 7, 22, 9, PLATE},
        {-6, 13, 13, 6, 18, 15, STEEL},
        {-6, 12, -15, 6, 19, -13, OLIVE},
        {-8.2f, 11, 11, 8.2f, 12, 13, HAZARD},
        {-5, 9, -8, 5, 11, 8, RUBBER},
        {7, 12.5f, 8, 11, 16.5f, 12, STEEL}, {-11, 12.5f, 8, -7, 16.5f, 12, STEEL},
        {7, 12.5f, -12, 11, 16.5f, -8, STEEL}, {-11, 12.5f, -12, -7, 16.5f, -8, STEEL},
    };
    /** Eye lamps on the glacis, drawn glowing in the eye colour. */
    private static final float[][] EYES = {
        {-4.5f, 15, 15, -2, 16.5f, 15.6f}, {2, 15, 15, 4.5f, 16.5f, 15.6f},
    };
    private static final float[][] TURRET = {
        {-4, 22, -6.5f, 4, 23, 1.5f, STEEL},
        {-5, 23, -7, 5, 28, 4, PLATE},
        {-1.5f, 28, -5, 1.5f, 29.5f, -2, STEEL},
    };
    private static final float[][] GUN = {
        {-2.5f, 26.8f, 1, 2.5f, 30.8f, 5, HULL},
        {-0.8f, 28, 5, 0.8f, 29.6f, 27, TUBE},
        {-1.2f, 27.6f, 27, 1.2f, 30, 28.65f, STEEL},
    };
    private static final float[] MUZZLE_FLASH = {-1.6f, 27.2f, 28.65f, 1.6f, 30.4f, 31};
    private static final float[][] LAUNCHER = {
        {4.5f, 9, 3, 6.5f, 11, 5, STEEL},
        {3.5f, 5.25f, 2, 7.5f, 9.25f, 14.6f, PLATE},
        {3.2f, 5, 14.6f, 7.8f, 9.5f, 15.05f, HAZARD},
    };
    /** Leg segments, authored for a leg pointing out along +x: coxa, femur, tibia, foot. */
    private static final float[][] COXA = {{0, -1.5f, -1.5f, 2.5f, 1.5f, 1.5f, STEEL}};
    private static final float[][] FEMUR = {
        {0, -1.5f, -1.2f, 14, 1.5f, 1.2f, HULL}, {12.5f, -2, -1.5f, 15.5f, 2, 1.5f, STEEL}};
    private static final float[][] TIBIA = {
        {-1, -24.5f, -1, 1, 0, 1, PLATE}, {-1.3f, -8, -1.3f, 1.3f, 0, 1.3f, STEEL}};
    private static final float[][] FOOT = {
        {-2.5f, -4, -2.5f, 2.5f, -2, 2.5f, RUBBER}, {-1.2f, -2, -1.2f, 1.2f, 0, 1.2f, STEEL}};

    private final Map<SpiderQuadEntity, Gait> gaits = new WeakHashMap<>();
    private final float[] ik = new float[3];
    private final Vector3f nrm = new Vector3f();
    /** The remote eye while piloted, else null; set at the start of every render. */
    private float[] hideAt;

    public SpiderQuadRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.4F;
        this.shadowStrength = 0.6F;
    }

    @Override
    public Identifier getTextureLocation(SpiderQuadEntity entity) { return TEX; }

    @Override
    public boolean shouldRender(SpiderQuadEntity entity, Frustum frustum, double x, double y, double z, float partialTick) {
        // Planted feet reach past the hitbox, so a box widened by one block also counts.
        if (super.shouldRender(entity, frustum, x, y, z, partialTick)) return true;
        return entity.shouldRender(x, y, z) && frustum.isVisible(entity.getBoundingBox().inflate(1.0, 1.0, 1.0));
    }

    @Override
    public void render(SpiderQuadEntity entity, float entityYaw, float tickDelta, PoseStack poseStack,
                       MultiBufferSource bufferSource, int light) {
        boolean piloted = RemoteClient.piloted(entity);
        hideAt = piloted ? entity.remoteEyeRig() : null;
        Matrix4f origin = piloted ? new Matrix4f(poseStack.last().pose()) : null;

        Level level = entity.level();
        double px = Mth.lerp(tickDelta, entity.xo, entity.getX());
        double py = Mth.lerp(tickDelta, entity.yo, entity.getY());
        double pz = Mth.lerp(tickDelta, entity.zo, entity.getZ());
        float yaw = Mth.rotLerp(tickDelta, entity.yBodyRotO, entity.yBodyRot);
        Gait gait = gaits.computeIfAbsent(entity, e -> new Gait());
        step(gait, entity, level, px, py, pz, yaw, entity.tickCount + tickDelta);

        // Gait bob and roll while a pair swings, the lock sink under it (the server aims from the
        // same sunk mount).
        float gaitBob = 0F, gaitRoll = 0F;
        if (gait.swing >= 0) {
            gaitBob = 0.5F * Mth.sin(Mth.PI * gait.st);
            gaitRoll = 1.3F * Mth.sin(Mth.PI * gait.st) * (gait.swing == 0 ? 1 : -1);
        }
        float bob = gait.lift * 16F + gaitBob - gait.sink;
        float pitch = gait.pitch, roll = gait.roll + gaitRoll;
        float py0 = SpiderQuadRig.BODY_PIV_Y;

        int overlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer vc = bufferSource.getBuffer(RenderTypes.entityCutout(TEX));
        strip(0F, 1F, 1F);
        int eye = entity.isLocked() ? EYE_LOCK : EYE_IDLE;

        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(-yaw));
        poseStack.scale(1F / 16F, 1F / 16F, 1F / 16F);

        // Chassis, rolled and pitched about the body pivot.
        poseStack.pushPose();
        poseStack.translate(0F, bob + py0, 0F);
        poseStack.rotate(Axis.ZP.rotationDegrees(roll));
        poseStack.rotate(Axis.XP.rotationDegrees(pitch));
        poseStack.translate(0F, -py0, 0F);
        parts(vc, poseStack, CHASSIS, light, overlay);
        for (float[] p : EYES) part(vc, poseStack.last(), p, 0, true, eye, light, overlay);

        // Slung launcher: lift about its pivot, no turret yaw.
        float lift = Mth.lerp(tickDelta, entity.prevLauncher, entity.clientLauncher);
        poseStack.pushPose();
        about(poseStack, SpiderQuadRig.LAUNCHER_PIV, Axis.XP, -lift);
        parts(vc, poseStack, LAUNCHER, light, overlay);
        poseStack.popPose();

        // Turret yaw relative to the body (from last tick's aim to the synced one, the short way
        // round), then gun elevation; the gun slides back after a shot.
        float aim = Mth.rotLerp(tickDelta, entity.prevAimYaw, entity.getAimYaw());
        float elev = Mth.lerp(tickDelta, entity.prevGunElev, entity.clientGunElev);
        poseStack.pushPose();
        about(poseStack, SpiderQuadRig.TURRET_PIV, Axis.YP, yaw - aim);
        if (piloted) captureEye(entity, origin, poseStack);
        parts(vc, poseStack, TURRET, light, overlay);
        about(poseStack, SpiderQuadRig.GUN_PIV, Axis.XP, -elev);
        float since = entity.shotAge + tickDelta;
        poseStack.translate(0F, 0F, since < RECOIL_TICKS ? -RECOIL * (1F - since / RECOIL_TICKS) : 0F);
        parts(vc, poseStack, GUN, light, overlay);
        if (since < 2F) part(vc, poseStack.last(), MUZZLE_FLASH, 0, true, FLASH, light, overlay);
        poseStack.popPose();
        poseStack.popPose();

        // Legs: latched world foot -> chassis frame -> IK, as SpiderQuadMortarRenderer does.
        double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
        double cr = Math.cos(Math.toRadians(-roll)), sr = Math.sin(Math.toRadians(-roll));
        double cp = Math.cos(Math.toRadians(-pitch)), sp = Math.sin(Math.toRadians(-pitch));
        for (int i = 0; i < 4; i++) {
            double dx = (gait.foot[i][0] - px) * 16D, dy = (gait.foot[i][1] - py) * 16D, dz = (gait.foot[i][2] - pz) * 16D;
            double x1 = dx * cy + dz * sy, z1 = -dx * sy + dz * cy;
            double y1 = dy - bob - py0;
            double x2 = x1 * cr - y1 * sr, y2 = x1 * sr + y1 * cr;
            double y3 = y2 * cp - z1 * sp, z2 = y2 * sp + z1 * cp;
            float[] hip = SpiderQuadRig.HIP[i];
            SpiderQuadRig.solveLeg(hip, x2, y3 + py0, z2, ik);
            float psi = ik[0], phi = ik[1], beta = ik[2];

            poseStack.pushPose();
            poseStack.translate(0F, bob + py0, 0F);
            poseStack.rotate(Axis.ZP.rotationDegrees(roll));
            poseStack.rotate(Axis.XP.rotationDegrees(pitch));
            poseStack.translate(hip[0], hip[1] - py0, hip[2]);
            poseStack.rotate(Axis.YP.rotationDegrees(psi));
            parts(vc, poseStack, COXA, light, overlay);
            poseStack.translate(SpiderQuadRig.COXA, 0F, 0F);
            poseStack.rotate(Axis.ZP.rotationDegrees(phi));
            parts(vc, poseStack, FEMUR, light, overlay);
            poseStack.translate(SpiderQuadRig.LF, 0F, 0F);
            poseStack.rotate(Axis.ZP.rotationDegrees(beta));
            parts(vc, poseStack, TIBIA, light, overlay);
            poseStack.translate(0F, -SpiderQuadRig.LT, 0F);
            // Undo the leg and chassis rotations so the paw sits level, then point it along the leg.
            poseStack.rotate(Axis.ZP.rotationDegrees(-(phi + beta)));
            poseStack.rotate(Axis.YP.rotationDegrees(-psi));
            poseStack.rotate(Axis.XP.rotationDegrees(-pitch));
            poseStack.rotate(Axis.ZP.rotationDegrees(-roll));
            poseStack.rotate(Axis.YP.rotationDegrees(psi));
            parts(vc, poseStack, FOOT, light, overlay);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    private void parts(VertexConsumer vc, PoseStack ps, float[][] table, int light, int overlay) {
        PoseStack.Pose pose = ps.last();
        for (float[] p : table) part(vc, pose, p, (int) p[6], false, 0, light, overlay);
    }

    private void part(VertexConsumer vc, PoseStack.Pose pose, float[] p, int tile, boolean glow, int tint,
                      int light, int overlay) {
        // First-person hide: the boxes the pilot's eye sits in.
        if (covers(hideAt, p)) return;
        box(nrm, vc, pose, p[0], p[1], p[2], p[3], p[4], p[5], tile, glow, tint, light, overlay);
    }

    // ==================== shared box library ====================

    /** Tile rows in a strip. */
    private static final int TILES = 20;
    /** Texels per tile edge; one model px is one texel. */
    private static final float TILE_TEX = 16F;
    private static final float[] LIGHT = {-0.2006F, 0.8026F, -0.5618F};
    /** Outward normals in face order +y, -y, -z, +z, -x, +x. */
    private static final float[][] FACE_N = {{0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** First-person hide margin around the eye, model px. */
    private static final float EYE_PAD = 1.5F;
    /** Full block and sky light, for glowing faces. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Where the tile strip sits on the bound texture: a column starting at u {@code u0}, {@code du}
     * wide, whose {@value #TILES} rows fill the top {@code vSpan} of the texture. Set before drawing;
     * it holds for the render that set it (its buffer scope); a render that sets none draws on the
     * whole texture (0, 1, 1), so one renderer's strip never reaches the next.
     */
    private static float stripU0 = 0F, stripDu = 1F, stripV = 1F;
    private static MultiBufferSource stripScope;

    static void strip(float u0, float du, float vSpan) {
        stripU0 = u0;
        stripDu = du;
        stripV = vSpan;
        stripScope = MultiBufferSource.current();
    }

    /**
     * Six faces of an axis-aligned box in the pose, textured from tile row {@code tile} of the strip.
     * Glowing boxes take the {@code tint} colour at full brightness; the others are grey-shaded by
     * their turned normal against a fixed light and lit by {@code light}. {@code nrm} is scratch.
     */
    static void box(Vector3f nrm, VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
                    float x1, float y1, float z1, int tile, boolean glow, int tint, int light, int overlay) {
        faces(nrm, vc, pose, x0, y0, z0, x1, y1, z1, tile, glow, tint, light, overlay, null);
    }

    /** {@link #box} of each row {x0, y0, z0, x1, y1, z1, tile} of {@code table}, in the top pose of {@code ps}. */
    static void boxes(Vector3f nrm, VertexConsumer vc, PoseStack ps, float[][] table, int light, int overlay) {
        for (float[] p : table) box(nrm, vc, ps, p, (int) p[6], false, 0, light, overlay);
    }

    /** {@link #box} of the first six values of {@code p}, in the top pose of {@code ps}. */
    static void box(Vector3f nrm, VertexConsumer vc, PoseStack ps, float[] p, int tile, boolean glow, int tint,
                    int light, int overlay) {
        box(nrm, vc, ps.last(), p[0], p[1], p[2], p[3], p[4], p[5], tile, glow, tint, light, overlay);
    }

    /**
     * {@link #box}, with each face's rect taken from row {@code k} of an atlas table (per face
     * u0, v0, u1, v1, in face order +y, -y, -z, +z, -x, +x); a box without a full row falls back
     * to the tile strip.
     */
    static void boxAtlas(Vector3f nrm, VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
                         float x1, float y1, float z1, int tile, boolean glow, int tint, int light, int overlay,
                         float[][] uv, int k) {
        float[] row = k < uv.length && uv[k] != null && uv[k].length >= 24 ? uv[k] : null;
        faces(nrm, vc, pose, x0, y0, z0, x1, y1, z1, tile, glow, tint, light, overlay, row);
    }

    private static void faces(Vector3f nrm, VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float z0,
                              float x1, float y1, float z1, int tile, boolean glow, int tint, int light, int overlay,
                              float[] uv) {
        face(nrm, vc, pose, 0, tile, glow, tint, light, overlay, uv, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        face(nrm, vc, pose, 1, tile, glow, tint, light, overlay, uv, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        face(nrm, vc, pose, 2, tile, glow, tint, light, overlay, uv, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        face(nrm, vc, pose, 3, tile, glow, tint, light, overlay, uv, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(nrm, vc, pose, 4, tile, glow, tint, light, overlay, uv, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(nrm, vc, pose, 5, tile, glow, tint, light, overlay, uv, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
    }

    /** One quad a, b, c, d: u runs along a-b and v along a-d. */
    private static void face(Vector3f nrm, VertexConsumer vc, PoseStack.Pose pose, int f, int tile, boolean glow,
                             int tint, int light, int overlay, float[] uv,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        float r, g, b;
        int lv;
        float[] n = FACE_N[f];
        if (glow) {
            r = (tint >> 16 & 0xFF) / 255F;
            g = (tint >> 8 & 0xFF) / 255F;
            b = (tint & 0xFF) / 255F;
            lv = FULL_BRIGHT;
        } else {
            // The face normal turned by the pose, so the shade follows every joint rotation.
            nrm.set(n[0], n[1], n[2]);
            pose.normal().transform(nrm).normalize();
            float l = Mth.clamp(0.65F + 0.31F * (nrm.x * LIGHT[0] + nrm.y * LIGHT[1] + nrm.z * LIGHT[2]), 0F, 1F);
            r = g = b = l;
            lv = light;
        }
        float u0, v0, u1, v1;
        if (uv != null) {
            u0 = uv[f * 4];
            v0 = uv[f * 4 + 1];
            u1 = uv[f * 4 + 2];
            v1 = uv[f * 4 + 3];
        } else {
            // Edges are sampled at one texel per model px, capped at one tile; longer edges stretch it.
            float wt = Math.min(len(bx - ax, by - ay, bz - az), TILE_TEX) / TILE_TEX;
            float ht = Math.min(len(dx - ax, dy - ay, dz - az), TILE_TEX) / TILE_TEX;
            boolean set = MultiBufferSource.current() == stripScope;
            float su = set ? stripU0 : 0F, sd = set ? stripDu : 1F, sv = set ? stripV : 1F;
            u0 = su;
            u1 = su + sd * wt;
            v0 = sv * tile / TILES;
            v1 = sv * (tile + ht) / TILES;
        }
        Matrix4f m = pose.pose();
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, 1F).setUv(u0, v0).setOverlay(overlay).setLight(lv).setNormal(pose, n[0], n[1], n[2]);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, 1F).setUv(u1, v0).setOverlay(overlay).setLight(lv).setNormal(pose, n[0], n[1], n[2]);
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, 1F).setUv(u1, v1).setOverlay(overlay).setLight(lv).setNormal(pose, n[0], n[1], n[2]);
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, 1F).setUv(u0, v1).setOverlay(overlay).setLight(lv).setNormal(pose, n[0], n[1], n[2]);
    }

    private static float len(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }

    /** Rotates the pose by {@code deg} about {@code axis} through {@code pivot}. */
    static void about(PoseStack ms, float[] pivot, Axis axis, float deg) {
        ms.translate(pivot[0], pivot[1], pivot[2]);
        ms.rotate(axis.rotationDegrees(deg));
        ms.translate(-pivot[0], -pivot[1], -pivot[2]);
    }

    /**
     * Records the piloted eye: the rig eye ({@link SpiderQuadEntity#remoteEyeRig}) through the current
     * pose, taken back into the entity-origin frame {@code origin} (the pose before any of the
     * renderer's own transforms), as the offset in blocks that {@code remoteEye} adds.
     */
    static void captureEye(SpiderQuadEntity e, Matrix4f origin, PoseStack ms) {
        float[] eye = e.remoteEyeRig();
        Vector3f p = ms.last().pose().transformPosition(eye[0], eye[1], eye[2], new Vector3f());
        new Matrix4f(origin).invert().transformPosition(p);
        e.eyeDx = p.x;
        e.eyeDy = p.y;
        e.eyeDz = p.z;
        e.eyePosed = true;
    }

    /** True when the eye {@code hideAt} (null: none) lies in the box {@code piece}, padded. */
    static boolean covers(float[] hideAt, float[] piece) {
        return hideAt != null
                && hideAt[0] >= piece[0] - EYE_PAD && hideAt[0] <= piece[3] + EYE_PAD
                && hideAt[1] >= piece[1] - EYE_PAD && hideAt[1] <= piece[4] + EYE_PAD
                && hideAt[2] >= piece[2] - EYE_PAD && hideAt[2] <= piece[5] + EYE_PAD;
    }

    // ==================== four-leg gait ====================

    /** Ticks one swing of a leg pair takes. */
    private static final float SWING_TICKS = 5F;
    /** A pair steps once one of its feet is this far (blocks) from its home spot. */
    private static final double STEP = 0.28;
    /** Past this (blocks) every foot is re-planted at home, as after a teleport. */
    private static final double SNAP = 2.0;
    /** Peak foot lift over a swing, blocks. */
    private static final double LIFT = 0.25;
    private static final float TILT_MAX = 12F;

    /**
     * Per-entity gait state: the latched world position of each foot, the pair in swing and the
     * chassis offsets that follow from the feet.
     */
    static final class Gait {
        /** The leg pair in swing (0: legs 0 and 3, 1: legs 1 and 2, by SpiderQuadRig.PAIR); negative when none. */
        int swing = -1;
        /** Progress of the swing, 0..1. */
        float st;
        /** Body height over the entity position, blocks (eases up and down steps). */
        float lift;
        /** Body sink, model px (the lock crouch). */
        float sink;
        /** Chassis pitch and roll from the planted feet, degrees. */
        float pitch, roll;
        /** Latched world x, y, z of each foot, blocks. */
        final double[][] foot = new double[4][3];
        private final double[][] from = new double[4][3], to = new double[4][3];
        private boolean init;
        /** Pair that swung last, so the pairs alternate. */
        private int last = 1;
        private double lastTime, bodyY;
        private long groundTick = Long.MIN_VALUE;
    }

    /** Advances the feet, body height, sink and tilt of {@code g} to the time {@code time} (ticks). */
    static void step(Gait g, SpiderQuadEntity e, Level w, double px, double py, double pz, float yaw, double time) {
        float dt = g.init ? (float) Mth.clamp(time - g.lastTime, 0, 3) : 0F;
        g.lastTime = time;
        double cu = Math.cos(Math.toRadians(-yaw)), su = Math.sin(Math.toRadians(-yaw));

        boolean snap = !g.init;
        for (int i = 0; i < 4 && !snap; i++) {
            if (!(g.swing >= 0 && SpiderQuadRig.PAIR[i] == g.swing) && err(g.foot[i], i, px, pz, cu, su) > SNAP)
                snap = true;
        }
        if (snap) {
            for (int i = 0; i < 4; i++) {
                g.foot[i][0] = px + homeX(i, cu, su);
                g.foot[i][2] = pz + homeZ(i, cu, su);
                g.foot[i][1] = ground(w, e, g.foot[i][0], py, g.foot[i][2]);
            }
            g.swing = -1;
            if (!g.init) { g.bodyY = py; g.init = true; }
        }

        // Planted feet re-sample the ground every 10 ticks, so a foot follows a block broken under it.
        long tick = (long) Math.floor(time);
        boolean resample = tick != g.groundTick && tick % 10 == 0;
        g.groundTick = tick;

        if (g.swing >= 0) {
            g.st = Math.min(1F, g.st + dt / SWING_TICKS);
            float k = g.st * g.st * (3F - 2F * g.st);
            double arc = Mth.sin(Mth.PI * g.st);
            for (int i = 0; i < 4; i++) {
                if (SpiderQuadRig.PAIR[i] != g.swing) continue;
                double[] F = g.from[i], T = g.to[i];
                double y = Mth.lerp(k, F[1], T[1]);
                g.foot[i][0] = Mth.lerp(k, F[0], T[0]);
                g.foot[i][2] = Mth.lerp(k, F[2], T[2]);
                // The arc clears the higher of lift-off and touchdown.
                g.foot[i][1] = y + (Math.max(F[1], T[1]) - y + LIFT) * arc;
            }
            if (g.st >= 1F) {
                for (int i = 0; i < 4; i++) if (SpiderQuadRig.PAIR[i] == g.swing) System.arraycopy(g.to[i], 0, g.foot[i], 0, 3);
                g.last = g.swing;
                g.swing = -1;
            }
        } else if (resample) {
            for (int i = 0; i < 4; i++) g.foot[i][1] = ground(w, e, g.foot[i][0], py, g.foot[i][2]);
        }

        if (g.swing < 0) {
            // The pair that did not step last goes first when both lag.
            double e0 = Math.max(err(g.foot[0], 0, px, pz, cu, su), err(g.foot[3], 3, px, pz, cu, su));
            double e1 = Math.max(err(g.foot[1], 1, px, pz, cu, su), err(g.foot[2], 2, px, pz, cu, su));
            int first = g.last == 0 ? 1 : 0;
            double ef = first == 0 ? e0 : e1, eo = first == 0 ? e1 : e0;
            int pair = ef > STEP ? first : eo > STEP ? 1 - first : -1;
            if (pair >= 0) {
                // Aim each foot at its home under the body at touchdown (turn included), pushed on
                // along the motion by up to most of a step so it lands ahead and lags behind next.
                double vx = e.getX() - e.xo, vz = e.getZ() - e.zo;
                float dyaw = Mth.clamp(Mth.wrapDegrees(e.yBodyRot - e.yBodyRotO), -12F, 12F);
                double px1 = px + vx * SWING_TICKS, pz1 = pz + vz * SWING_TICKS;
                double over = Math.sqrt(vx * vx + vz * vz) * SWING_TICKS;
                double push = over > 1e-6 ? Math.min(over, STEP * 0.8) / over : 0;
                double ca = Math.cos(Math.toRadians(-(yaw + dyaw * SWING_TICKS))), sa = Math.sin(Math.toRadians(-(yaw + dyaw * SWING_TICKS)));
                for (int i = 0; i < 4; i++) {
                    if (SpiderQuadRig.PAIR[i] != pair) continue;
                    System.arraycopy(g.foot[i], 0, g.from[i], 0, 3);
                    double tx = px1 + vx * SWING_TICKS * push + homeX(i, ca, sa), tz = pz1 + vz * SWING_TICKS * push + homeZ(i, ca, sa);
                    g.to[i][0] = tx;
                    g.to[i][1] = ground(w, e, tx, py, tz);
                    g.to[i][2] = tz;
                }
                g.swing = pair;
                g.st = 0F;
            }
        }

        // Body height eases toward the entity's, the sink toward the lock crouch.
        g.bodyY += (py - g.bodyY) * Math.min(1F, dt * 0.25F);
        g.bodyY = Mth.clamp(g.bodyY, py - 1.5, py + 1.5);
        g.lift = (float) (g.bodyY - py);
        float sinkTo = e.isLocked() ? SpiderQuadRig.LOCK_SINK : 0F;
        g.sink += (sinkTo - g.sink) * Math.min(1F, dt * 0.3F);

        // Tilt from the planted heights: front against rear pairs, left (+x) against right.
        double[] gy = new double[4];
        for (int i = 0; i < 4; i++) gy[i] = g.swing >= 0 && SpiderQuadRig.PAIR[i] == g.swing ? g.to[i][1] : g.foot[i][1];
        float[][] R = SpiderQuadRig.REST;
        double fb = (R[0][2] - R[2][2]) / 16.0, lr = (R[0][0] - R[1][0]) / 16.0;
        float tp = (float) -Math.toDegrees(Math.atan2((gy[0] + gy[1] - gy[2] - gy[3]) * 0.5, fb));
        float tr = (float) Math.toDegrees(Math.atan2((gy[0] + gy[2] - gy[1] - gy[3]) * 0.5, lr));
        float k = Math.min(1F, dt * 0.2F);
        g.pitch += (Mth.clamp(tp, -TILT_MAX, TILT_MAX) - g.pitch) * k;
        g.roll += (Mth.clamp(tr, -TILT_MAX, TILT_MAX) - g.roll) * k;
    }

    /** Rest foot offset of leg {@code i} turned by the yaw (cos, sin of -yaw), blocks. */
    private static double homeX(int i, double cu, double su) {
        float[] r = SpiderQuadRig.REST[i];
        return (r[0] * cu + r[2] * su) / 16.0;
    }

    private static double homeZ(int i, double cu, double su) {
        float[] r = SpiderQuadRig.REST[i];
        return (-r[0] * su + r[2] * cu) / 16.0;
    }

    /** Horizontal distance of a foot from its home spot, blocks. */
    private static double err(double[] f, int i, double px, double pz, double cu, double su) {
        double ex = f[0] - (px + homeX(i, cu, su)), ez = f[2] - (pz + homeZ(i, cu, su));
        return Math.sqrt(ex * ex + ez * ez);
    }

    /** Foot joint height over the ground top below (x, z): a downward scan, the entity Y on a miss. */
    private static double ground(Level w, SpiderQuadEntity e, double x, double y, double z) {
        BlockHitResult hr = w.clip(new ClipContext(new Vec3(x, y + 1.5, z), new Vec3(x, y - 2.5, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        double top = hr.getType() == HitResult.Type.MISS ? y : hr.getLocation().y;
        return top + SpiderQuadRig.ANKLE_H / 16.0;
    }
}

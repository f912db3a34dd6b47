/*
 * Draws a wearable mechanical suit over player and other humanoid models: a one-time static bake
 * turns the flat part table from ExoModelData into joint-local quads, and each frame joint
 * matrices are built from the parent model's limbs plus procedural boom, forearm and gun joints
 * before every quad is streamed into a RecBuffers and flushed to the submit collector. The
 * third-person path runs submit, then draw, then frame, and also records world-space muzzle points
 * that tpMuzzle serves for a few ticks. The first-person path depends on call order within one
 * frame: beginFirstPerson resets the static per-frame flags and captures the hand-pass pose,
 * armBegin and armEnd bracket each arm to replace its pose and draw the suit's arm parts once per
 * side, and finishFirstPerson draws any arm the game did not draw. An arm-mounted screen shows
 * ammo state with dot-matrix glyphs drawn as tiny glowing quads.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import technologies.next.bots.VectorBots;
import technologies.next.bots.exo.ExoArms;
import technologies.next.bots.exo.ExoItems;
import technologies.next.bots.exo.ExoMods;
import technologies.next.bots.exo.PlacedJacketEntity;

/**
 * Render layer that draws the exo frame, visor and visor HUD over a player wearing the suit, plus the
 * first-person arm rig, guns and the ammo display.
 */
public final class ExoFrameRenderer extends RenderLayer<AvatarRenderState, PlayerModel> {

        /**
         * Material atlas: each material is a 16-pixel-tall strip, and v coordinates are divided by
         * 288, so the texture is treated as 18 strips stacked vertically.
         */
        static final net.minecraft.resources.Identifier MAT_TEX = net.minecraft.resources.Identifier
                        .fromNamespaceAndPath("vectorbots", "textures/exo/exo_mat.png");
        /**
         * Packed light value with block and sky light both at maximum; used for glowing parts so
         * they ignore the surrounding darkness.
         */
        private static final int FULL_LIGHT = 0xF000F0;
        private static final int FLASH_RGB = 0xFFFFD68C;
        /**
         * Linear lookup of a material name in ExoModelData.MATS, giving its strip index; a name
         * that is not found falls back to strip 0 rather than failing.
         */
        private static int mat(String n) {
                for (int i = 0; i < ExoModelData.MATS.length; i++)
                        if (ExoModelData.MATS[i].equals(n))
                                return i;
                return 0;
        }

        /**
         * Resolved once during class initialisation; these fields are declared before the static
         * block, so they are set before bake runs.
         */
        private static final int M_FRAME_DK = mat("frame_dk"),
                        M_STEEL = mat("steel"),
                        M_COLLAR = mat("collar"),
                        M_RUBBER = mat("rubber"),
                        M_WHITE = mat("white");

        /**
         * Number of parts; bake reads NP records of 14 floats each from ExoModelData.PARTS, so
         * this must match that table's length divided by 14.
         */
        private static final int NP = 298;

        // baked per face: 4 joint-local verts + a normal (y and z negated) + UVs,
        // plus per-part joint, group and door flag.
        private static final float[] V = new float[NP * 6 * 4 * 3], N = new float[NP * 6 * 3], UV = new float[NP * 6 * 4
                        * 2];
        /**
         * Joint index of each part, used to pick its world matrix and to filter arm or gun parts.
         */
        private static final int[] PJ = new int[NP];
        /**
         * Slide group of each part; 0 means the part does not move while the suit is being put on.
         */
        private static final int[] PG = new int[NP];
        /**
         * Marks the chest-door parts, which frame draws with the hinged door matrix when a placed
         * jacket opens.
         */
        private static final boolean[] DOOR = new boolean[NP];
        // hose segments: body-local frames, lengths and widths
        private static final Matrix4f[] HOSE_M = new Matrix4f[4];
        /**
         * Segment length (block units, lengthened a little) and width for each of the four hose
         * segments; index h*2+s is hose h, segment s.
         */
        private static final float[] HOSE_L = new float[4], HOSE_W = new float[4];
        // cube corner table, face normals, UV axes per face and corner UVs
        private static final int[][] FACE = {
                        { 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1 }, { 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0 },
                        { 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1 }, { 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0 },
                        { 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0 }, { 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1 } };
        /**
         * Outward normals of the six faces in FACE order: +Z, -Z, +X, -X, +Y, -Y.
         */
        private static final float[][] FN = { { 0, 0, 1 }, { 0, 0, -1 }, { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 },
                        { 0, -1, 0 } };
        /**
         * For each face, which axes (0 x, 1 y, 2 z) give its texture width and height; the +X
         * face, for example, takes width from z and height from y.
         */
        private static final int[][] FUV = { { 0, 1 }, { 0, 1 }, { 2, 1 }, { 2, 1 }, { 0, 2 }, { 0, 2 } };
        /**
         * Texture fractions for the four corners of a face; the first two corners sit at the
         * bottom of the face's texture patch and the last two at the top.
         */
        private static final float[][] CUV = { { 0, 1 }, { 1, 1 }, { 1, 0 }, { 0, 0 } };

        // rotate position about an axis (1 = x, 2 = y, else z; 0 = none) through a hinge point
        private static void rot(float[] v, int axis, float deg, float ox, float oy, float oz) {
                // Axis 0 means the part is unrotated, so the vector is left as it is.
                if (axis == 0)
                        return;
                // Angle is given in degrees; cosine and sine are computed in double and the
                // results cast back to float.
                double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
                // Moves the point so the hinge is at the origin; the rotation below then turns
                // about the hinge, and the last three lines move it back.
                float x = v[0] - ox, y = v[1] - oy, z = v[2] - oz;
                float nx = x, ny = y, nz = z;
                // Rotation about x: rotating (0,1,0) by 90 degrees gives (0,0,1).
                if (axis == 1) {
                        ny = (float) (y * c - z * s);
                        nz = (float) (y * s + z * c);
                } else if (axis == 2) {
                        // Rotation about y: rotating (1,0,0) by 90 degrees gives (0,0,-1).
                        nx = (float) (x * c + z * s);
                        nz = (float) (-x * s + z * c);
                } else {
                        // Rotation about z for any other axis value: rotating (1,0,0) by 90
                        // degrees gives (0,1,0).
                        nx = (float) (x * c - y * s);
                        ny = (float) (x * s + y * c);
                }
                v[0] = nx + ox;
                v[1] = ny + oy;
                v[2] = nz + oz;
        }

        // bakes every part into joint-local vertex, normal and UV arrays, and the hose frames
        private static void bake() {
                // Each part record holds joint, material, group, min corner xyz, max corner xyz,
                // rotation axis, degrees and hinge xyz, all in model pixels.
                float[] P = ExoModelData.PARTS;
                // Scratch arrays reused for every part and corner, so the bake allocates nothing
                // per part.
                float[] lo = new float[3], hi = new float[3], c = new float[3], n = new float[3];
                for (int i = 0; i < NP; i++) {
                        // o is the record offset; the third part (i = 2) starts at float 28.
                        int o = i * 14, j = (int) P[o], mat = (int) P[o + 1], grp = (int) P[o + 2];
                        lo[0] = P[o + 3];
                        lo[1] = P[o + 4];
                        lo[2] = P[o + 5];
                        hi[0] = P[o + 6];
                        hi[1] = P[o + 7];
                        hi[2] = P[o + 8];
                        int axis = (int) P[o + 9];
                        float deg = P[o + 10], ox = P[o + 11], oy = P[o + 12], oz = P[o + 13];
                        // Vertices are stored relative to their joint's pivot, so the joint matrix
                        // built in part can later place them.
                        float[] piv = ExoModelData.PIVOT[j];
                        PJ[i] = j;
                        PG[i] = grp;
                        // the chest door = the front panel of the chest core
                        DOOR[i] = j == 0 && lo[2] >= 1.5f && lo[1] >= 13.3f && hi[1] <= 23.3f
                                        && Math.abs((lo[0] + hi[0]) * 0.5f) <= 3.3f;
                        // Each part is a box, baked as six faces of four corners.
                        for (int f = 0; f < 6; f++) {
                                n[0] = FN[f][0];
                                n[1] = FN[f][1];
                                n[2] = FN[f][2];
                                // Normals are rotated about the origin because only their
                                // direction matters, unlike corners which turn about the hinge.
                                rot(n, axis, deg, 0, 0, 0);
                                int nb = (i * 6 + f) * 3;
                                N[nb] = n[0];
                                // Y and z of the normal are negated to match the vertex conversion
                                // below, which flips y and negates z.
                                N[nb + 1] = -n[1];
                                N[nb + 2] = -n[2];
                                // face UV extent, capped at one 16px material strip
                                float uw = Math.min(16f, hi[FUV[f][0]] - lo[FUV[f][0]]), vh = Math
                                                .min(16f, hi[FUV[f][1]] - lo[FUV[f][1]]);
                                // FACE lists three 0/1 flags per corner choosing the min or max
                                // value on each axis.
                                for (int k = 0; k < 4; k++) {
                                        for (int a = 0; a < 3; a++)
                                                c[a] = (FACE[f][k * 3 + a] == 0 ? lo[a] : hi[a]);
                                        // The part's own rotation is applied in model pixels about
                                        // its hinge before the corner is made pivot-relative.
                                        rot(c, axis, deg, ox, oy, oz);
                                        int vb = ((i * 6 + f) * 4 + k) * 3;
                                        // Same conversion as mc: divide by 16 for block units,
                                        // flip y, negate z; corner (4,20,0) with pivot (0,24,0)
                                        // becomes (0.25,0.25,0).
                                        V[vb] = (c[0] - piv[0]) / 16f;
                                        V[vb + 1] = (piv[1] - c[1]) / 16f;
                                        V[vb + 2] = -(c[2] - piv[2]) / 16f;
                                        int ub = ((i * 6 + f) * 4 + k) * 2;
                                        // u runs across at most one 16-pixel strip, so larger
                                        // faces are squeezed into the strip rather than spilling
                                        // over.
                                        UV[ub] = CUV[k][0] * uw / 16f;
                                        // v starts at the material's strip; material 2 on an
                                        // 8-pixel-tall face spans v from 32/288 to 40/288.
                                        UV[ub + 1] = (mat * 16f + CUV[k][1] * vh) / 288f;
                                }
                        }
                }
                // hose segments: ends relative to the body pivot, lengthened slightly so they overlap their
                // mounts.
                float[] bp = ExoModelData.PIVOT[0];
                // Two hoses of 10 floats each: three points (9 floats) and a width at index 9;
                // segment 0 runs point 0 to point 1 and segment 1 runs point 1 to point 2.
                for (int h = 0; h < 2; h++) {
                        // Offset of hose h in the HOSES table: hose 1 starts at float 10.
                        int o = h * 10;
                        for (int s = 0; s < 2; s++) {
                                float x0 = ExoModelData.HOSES[o + s * 3], y0 = ExoModelData.HOSES[o + s * 3 + 1],
                                                z0 = ExoModelData.HOSES[o + s * 3 + 2];
                                float x1 = ExoModelData.HOSES[o + s * 3 + 3], y1 = ExoModelData.HOSES[o + s * 3 + 4],
                                                z1 = ExoModelData.HOSES[o + s * 3 + 5];
                                // Hose ends are taken relative to the body pivot because hoses are
                                // later drawn in the body joint's frame W[0].
                                Vector3f a = mc(x0, y0, z0, bp), b = mc(x1, y1, z1, bp);
                                Vector3f d = new Vector3f(b).sub(a);
                                // A frame whose +Z runs along the segment, so a box extending
                                // along z covers it.
                                HOSE_M[h * 2 + s] = frame(a, d);
                                // The extra 0.01875 blocks (0.3 px) lets the segment overshoot its
                                // far end; the box also starts slightly behind the near end.
                                HOSE_L[h * 2 + s] = d.length() + 0.01875f;
                                // Width is stored in model pixels in the table and converted to
                                // blocks here.
                                HOSE_W[h * 2 + s] = (ExoModelData.HOSES[o + 9]) / 16f;
                        }
                }
        }

        // model pixels -> block coords about a pivot (y flipped, z negated)
        static Vector3f mc(float x, float y, float z, float[] piv) {
                // Example: point (8,24,-2) about pivot (0,24,0) gives (0.5, 0, 0.125).
                return new Vector3f((x - piv[0]) / 16f, (piv[1] - y) / 16f, -(z - piv[2]) / 16f);
        }

        // matrix at `at` whose +Z runs along dir; a near-vertical dir uses a different up axis so the
        // frame stays valid.
        private static Matrix4f frame(Vector3f at, Vector3f dir) {
                // Only the direction is used here; the caller's vector is copied and left
                // unchanged.
                Vector3f d = new Vector3f(dir).normalize();
                // Once the direction is within about 18 degrees of vertical, using +Y as the up
                // hint would be nearly parallel to it and give an unstable frame, so +X is used
                // instead.
                boolean vert = Math.abs(d.y) > 0.95f;
                // JOML rotateTowards aligns local +Z with the given direction, with the second
                // vector as the up hint; the translation puts the frame origin at the segment
                // start.
                return new Matrix4f().translate(at).rotateTowards(d.x, d.y, d.z,
                                vert ? 1 : 0, vert ? 0 : 1, 0);
        }

        static {
                // Runs once at class load so the baked arrays and hose frames are ready before any
                // render call.
                bake();
        }

        /**
         * Maps render state objects to entity ids for non-player wearers; as a WeakHashMap, an
         * entry goes away once its state object is no longer referenced elsewhere.
         */
        static final java.util.Map<Object, Integer> TROOP_IDS = new java.util.WeakHashMap<>();
        /**
         * ARGB tint for tier-2 plates and the look-2 kit; -1 elsewhere means untinted.
         */
        private static final int PLATE2 = -5653297;
        private static final int PLATE3_EDGE = -7346433;
        /**
         * Model-pixel point on the left arm joint where the left rifle muzzle is recorded in third
         * person.
         */
        private static final float[] LEFT_RIFLE_MUZZLE = { 10.7f, 5.6f, 0f };
        // third-person muzzle positions per entity id, and the game time they were recorded
        private static final Map<Integer, Vec3[]> TP_MZ = new HashMap<>();
        /**
         * Game time of the latest record per entity; tpMuzzle treats positions older than 3 ticks
         * as stale.
         */
        private static final Map<Integer, Long> TP_MZ_T = new HashMap<>();
        // first-person muzzle positions (0 rifle, 1 cannon, 2 grenade launcher)
        private static final Vec3[] FP_MZ = new Vec3[3];
        /**
         * Start timestamps for the three first-person slots; fpMuzzle also needs a non-null
         * position, which these slots lack until markFp runs.
         */
        private static final long[] FP_MZ_T = { Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
        /**
         * Last eye-space rifle muzzle passed to markFp, kept for reading by other code.
         */
        static final Vector3f DBG_EYE = new Vector3f();
        /**
         * Last eye-space point passed to markFp for each kind (0 rifle, 1 cannon, 2 launcher).
         */
        static final Vector3f[] DBG_EYES = { new Vector3f(), new Vector3f(), new Vector3f() };
        /**
         * The rifle muzzle mirrored across x, used to aim the left arm in first person.
         */
        private static final float[] LEFT_ARM_MUZZLE = { -ExoModelData.RIFLE_MUZZLE[0], ExoModelData.RIFLE_MUZZLE[1],
                        ExoModelData.RIFLE_MUZZLE[2] };
        /**
         * First-person aim blend for the right and left arm, each kept in 0..1 by updateAim.
         */
        private static float aimR, aimL;
        /**
         * Time of the previous updateAim call; -1 means none yet, so the next step uses a zero
         * time delta.
         */
        private static float aimT = -1f;
        /**
         * Time needed to raise the arm fully: updateAim adds dt/AIM_IN each update, so from 0 it
         * takes 4 units of ExoPose time to reach 1.
         */
        static final float AIM_IN = 4f;
        /**
         * Time needed to lower fully: 5 units of ExoPose time from 1 to 0.
         */
        static final float AIM_OUT = 5f;
        /**
         * Pose at the start of the first-person hand pass, captured in beginFirstPerson; armBegin
         * places the aimed arm relative to it.
         */
        private static final Matrix4f BASE = new Matrix4f();
        /**
         * Per-frame flags for which arms the game already drew and whether an arm pose is pushed.
         */
        private static boolean rightDrawn, leftDrawn, armPushed;
        /**
         * True while an arm pose set up by armBegin is active, until armEnd clears it.
         */
        public static boolean inFpArm;
        /**
         * View-space point where the aimed muzzle is placed; x is mirrored for the left arm.
         */
        static final float FP_TIP_X = 0.44f;
        static final float FP_TIP_Y = -0.32f;
        static final float FP_TIP_Z = -1.2f;
        /**
         * Roll in degrees given to the aimed arm about its pointing direction.
         */
        private static final float FP_ROLL_DEG = 75f;
        /**
         * Inward toe of the aimed arm in degrees, mirrored per side.
         */
        private static final float FP_YAW_IN = 12f;
        /**
         * When the vectorbots.exo.noarms system property is true, ownsArm returns false, so these
         * custom arms are never used.
         */
        static boolean debugNoArms = Boolean.getBoolean("vectorbots.exo.noarms");
        /**
         * Scale applied to the first-person arm in armBegin, about its part centre or joint.
         */
        static final float FP_SCALE = 0.7f;
        /**
         * True from beginFirstPerson until finishFirstPerson when the suit owns the first-person
         * arms this frame.
         */
        public static boolean inItem;
        private static boolean partsRight, partsLeft;
        /**
         * The local player that owns the arms this frame, or null; armBegin does nothing while
         * this is null.
         */
        private static AbstractClientPlayer fpPlayer;
        /**
         * Light value from beginFirstPerson, reused for the left hand drawn in finishFirstPerson.
         */
        private static int fpLight;
        private static boolean armCtx;
        private static int armCtxSide;
        /**
         * The pose stack's pose when armBegin starts, which is the arm's resting frame before
         * aiming.
         */
        private static final Matrix4f restBase = new Matrix4f();
        /**
         * Arm pose, joint and normal matrix saved by armBegin so armEnd can draw the suit parts in
         * the same frame.
         */
        private static final Matrix4f lastUse = new Matrix4f();
        private static final Matrix4f lastJ = new Matrix4f();
        private static final Matrix3f lastUseN = new Matrix3f();
        /**
         * True only after armBegin has filled lastUse, lastJ and lastUseN; cleared on every
         * armBegin and armEnd.
         */
        private static boolean lastOk;
        /**
         * Set only when armBegin pushed a pose, so armEnd pops exactly when a push happened.
         */
        private static boolean armPushedNow;
        /**
         * ARGB colours for the visor HUD: highlight, mid and low tones.
         */
        private static final int HOLO_HI = -4653196;
        private static final int HOLO_MID = -258220668;
        private static final int HOLO_LO = -800741818;
        /**
         * Duration of the visor HUD wipe in ExoPose time units.
         */
        private static final float HOLO_BOOT = 7f;
        /**
         * ARGB colours for the ammo screen: accents, dim outlines, screen fill, bezel and warning.
         */
        private static final int CYAN = -10688769;
        private static final int CYAN_DIM = -14775128;
        private static final int SCREEN = -16512238;
        private static final int BEZEL = -15458005;
        private static final int ORANGE_A = -30177;
        private static final float PW = 2.8f;
        private static final float PH = 2.6f;
        /**
         * Scale factors applied in Pl.pt; at 1 plane units are used unchanged.
         */
        private static final float MON_K = 1f;
        private static final float EYE_K = 1f;

        /**
         * Records non-player wearers against their render state object; players are excluded
         * because submit finds them by the state's id.
         */
        public static void noteTroop(Object state, LivingEntity e) {
                if (!(e instanceof Player) && ExoItems.wornBy(e))
                        TROOP_IDS.put(state, e.getId());
        }

        /**
         * Hooks Fabric's living-entity layer registration event: player avatar renderers get this
         * layer, and other humanoid-model renderers except armor stands get ExoTroopFeature.
         */
        static void register() {
                net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.EVENT.register(
                                (type, renderer, helper, ctx) -> {
                                        if (renderer instanceof AvatarRenderer<?> ar) {
                                                helper.register(new ExoFrameRenderer(ar));
                                        } else if (renderer instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?> lr
                                                        && lr.getModel() instanceof net.minecraft.client.model.HumanoidModel
                                                        && type != net.minecraft.world.entity.EntityType.ARMOR_STAND) {
                                                helper.register(new ExoTroopFeature(lr));
                                        }
                                });
        }

        /**
         * The parent supplies the player model whose limb poses frame reads.
         */
        ExoFrameRenderer(RenderLayerParent<AvatarRenderState, PlayerModel> ctx) {
                super(ctx);
        }

        // model part pose -> joint matrix in block units
        private static org.joml.Matrix4f part(ModelPart mp) {
                // Builds the same transform a ModelPart applies when rendering: translate by its
                // pixel offset over 16, rotate in Z, Y, X order, then scale.
                return new org.joml.Matrix4f().translate(mp.x / 16f, mp.y / 16f, mp.z / 16f)
                                .rotateZYX(mp.zRot, mp.yRot, mp.xRot).scale(mp.xScale, mp.yScale, mp.zScale);
        }

        // the owner's skin from the tab list, else the default skin for their UUID
        static net.minecraft.resources.Identifier ownerSkin(AbstractClientPlayer p) {
                // There is no connection handler when the client is not connected to a world, so
                // the lookup is skipped and the default skin is used.
                var nh = net.minecraft.client.Minecraft.getInstance().getConnection();
                var info = nh == null ? null : nh.getPlayerInfo(p.getUUID());
                // The tab-list entry gives the player's actual skin; without one, the default skin
                // chosen from the UUID is used.
                return info != null ? info.getSkin().body().texturePath()
                                : net.minecraft.client.resources.DefaultPlayerSkin.get(p.getUUID()).body()
                                                .texturePath();
        }

        /**
         * Resolves the player from the render state's entity id; with no level, or when the id is
         * not a client player, nothing is drawn.
         */
        @Override
        public void submit(PoseStack ms, net.minecraft.client.renderer.SubmitNodeCollector out, int light,
                        AvatarRenderState st, float yRot, float xRot) {
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                if (mc.level == null
                                || !(mc.level.getEntity(st.id) instanceof AbstractClientPlayer p))
                        return;
                // Vertices are gathered per render type in a RecBuffers and then flushed to the
                // submit collector with the current pose.
                var vcp = new RecBuffers();
                // Partial tick used to interpolate animation between game ticks.
                float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                draw(ms, vcp, light, p, st, pt);
                vcp.flush(ms, out);
        }

        private void draw(PoseStack ms, RecBuffers vcp, int light,
                        AbstractClientPlayer p, AvatarRenderState st, float pt) {
                // Not wearing the suit, invisible or spectating: nothing at all is drawn,
                // including the head below.
                if (!ExoItems.worn(p) || p.isInvisible() || p.isSpectator())
                        return;
                PlayerModel m = getParentModel();
                // Overlay from the render state, which carries effects such as the hurt tint.
                int overlay = net.minecraft.client.renderer.entity.LivingEntityRenderer.getOverlayCoords(st, 0f);
                boolean helmet = ExoItems.helmet(p);

                net.minecraft.client.renderer.rendertype.RenderType epSkin = net.minecraft.client.renderer.rendertype.RenderTypes
                                .entityTranslucent(ownerSkin(p));
                VertexConsumer hv = vcp.getBuffer(epSkin);
                // The head is drawn here with the owner's skin in a translucent type.
                m.head.render(ms, hv, light, overlay);
                // Without a helmet the hat layer follows the player's own hat setting.
                if (!helmet && m.hat.visible)
                        m.hat.render(ms, hv, light, overlay);
                if (helmet) {
                        // helmet: the hat layer drawn with the suit skin, visible regardless of the hat setting
                        boolean hatOn = m.hat.visible;
                        m.hat.visible = true;
                        m.hat.render(ms, vcp.getBuffer(net.minecraft.client.renderer.rendertype.RenderTypes
                                        .entityCutout(technologies.next.bots.exo.ExoItems.SKIN)), light, overlay);
                        m.hat.visible = hatOn;
                }
                // The visor and its HUD are only drawn when ExoItems.visor reports one.
                if (ExoItems.visor(p)) {
                        visor(ms, vcp, m.head, light, overlay);
                        // holographic HUD on the visor
                        visorHolo(ms, vcp, m.head, p, pt);
                }
                // the exo frame over body, arms and legs
                frame(ms, vcp, light, overlay, p, (HumanoidModel) m, pt);
        }

        // poses the joints and emits all parts, actuators, hoses, plates and kit for one wearer
        static void frame(PoseStack ms, RecBuffers vcp, int light, int overlay, LivingEntity p, HumanoidModel<?> m,
                        float pt) {
                // Per-entity animation record holding start times for donning, shots, the HUD and
                // the door.
                ExoPose.Rec r = ExoPose.rec(p.getId());
                float t = ExoPose.now(pt);
                // Rigged means the shoulder guns are fitted; joints 6 and up are only drawn when
                // rigged.
                boolean rigged = ExoItems.rigged(p);
                // joints: 0 body, 1 head, 2/3 arms, 4/5 legs, 6/7 booms, 8/9 guns, 10/11 forearms
                Matrix4f[] J = new Matrix4f[12];
                J[0] = part(m.body);
                J[1] = part(m.head);
                J[2] = part(m.rightArm);
                J[3] = part(m.leftArm);
                J[4] = part(m.rightLeg);
                J[5] = part(m.leftLeg);
                // Boom deployment progress from ExoPose; 0 when unrigged, which leaves the guns
                // stowed.
                float prog = rigged ? ExoPose.boom(r, t) : 0f;
                // Aim angles, read as yaw at index 0 and pitch at index 1 by guns.
                float[] aim = ExoPose.aim(p, r, pt);
                // Fills joints 6 to 11 (booms, guns, forearms) relative to the body joint.
                guns(J, r, t, prog, aim);
                VertexConsumer vc = vcp.getBuffer(RenderTypes.entityCutout(MAT_TEX));
                // The layer's current pose, which already places the model relative to the camera.
                PoseStack.Pose e = ms.last();
                Matrix4f base = e.pose();
                Matrix3f nbase = e.normal();
                // Records muzzle world positions before drawing; it uses base and J directly, not
                // W.
                markTp(p, base, J, rigged);
                Matrix4f[] W = new Matrix4f[12];
                Matrix3f[] WN = new Matrix3f[12];
                // W is joint to render space and WN the matching normal matrix for each joint.
                for (int j = 0; j < 12; j++) {
                        W[j] = new Matrix4f(base).mul(J[j]);
                        WN[j] = new Matrix3f(nbase).mul(new Matrix3f(J[j]));
                }
                Vector3f pv = new Vector3f(), nv = new Vector3f();
                // The 24-unit window after the donning start during which grouped parts may slide.
                boolean donning = t - r.donT0 < 24f;
                // Only placed jackets give a non-zero door opening; wearers return 0.
                float dep = deployK(p, r, t);
                Matrix4f doorM = null;
                Matrix3f doorN = null;
                if (dep > 0f) {
                        // chest door swings open about its top edge
                        float[] bp = ExoModelData.PIVOT[0];
                        // The hinge sits at y 23.3 px, the top edge of the door region, and z 2.2
                        // px, converted relative to the body pivot as mc does.
                        float hy = (bp[1] - 23.3f) / 16f;
                        float hz = -(2.2f - bp[2]) / 16f;
                        // Fully open is -110 degrees; half open (dep 0.5) gives -55 degrees.
                        float ang = (float) Math.toRadians(-110f * dep);
                        // Moves the hinge to the origin, rotates about x and moves it back, so the
                        // door swings about its top edge.
                        doorM = new Matrix4f(W[0]).translate(0f, hy, hz).rotateX(ang).translate(0f, -hy, -hz);
                        // Normals only need the rotation, not the hinge offsets.
                        doorN = new Matrix3f(WN[0]).rotateX(ang);
                }
                // Each part is drawn once with its joint's matrix, the door matrix or a slid copy.
                for (int i = 0; i < NP; i++) {
                        int j = PJ[i];
                        // Joints 6 and up belong to the shoulder rig, skipped without it.
                        if (!rigged && j >= 6)
                                continue;
                        // Door parts take the hinged matrix and skip the donning slide.
                        if (doorM != null && DOOR[i]) {
                                emitPart(vc, doorM, doorN, i, light, overlay, pv, nv);
                                continue;
                        }
                        Matrix4f M = W[j];
                        if (donning && PG[i] != 0) {
                                // grouped parts slide open while the suit is being put on
                                float k = ExoPose.open(r, PG[i], t);
                                if (k > 0f)
                                        M = new Matrix4f(M).translate(openDx(PG[i]) * k / 16f, openDy(PG[i]) * k / 16f,
                                                        openDz(PG[i]) * k / 16f);
                        }
                        emitPart(vc, M, WN[j], i, light, overlay, pv, nv);
                }
                // actuators: a cylinder on one joint and a rod on the other, facing each other
                float[] A = ExoModelData.ACTS;
                // Eight actuators are drawn, skipping any attached to the rig when it is absent.
                for (int i = 0; i < 8; i++) {
                        int o = i * 11, ja = (int) A[o], jb = (int) A[o + 4];
                        if (!rigged && (ja >= 6 || jb >= 6))
                                continue;
                        // Endpoints are computed in body-model space using J, then the frames
                        // below are put into render space by base.
                        Vector3f pa = J[ja].transformPosition(mc(A[o + 1], A[o + 2], A[o + 3], ExoModelData.PIVOT[ja]));
                        Vector3f pb = J[jb].transformPosition(mc(A[o + 5], A[o + 6], A[o + 7], ExoModelData.PIVOT[jb]));
                        float w = A[o + 8] / 16f, wr = A[o + 9] / 16f, L = A[o + 10] / 16f;
                        Vector3f d = new Vector3f(pb).sub(pa);
                        // The cylinder frame faces from a toward b and the rod frame from b toward
                        // a, so each piece extends L toward the other and they slide over each
                        // other as the joints move.
                        Matrix4f fa = new Matrix4f(base).mul(frame(pa, d));
                        Matrix4f fb = new Matrix4f(base).mul(frame(pb, new Vector3f(d).negate()));
                        // Cylinder body, then a short wider collar at its base.
                        box(vc, fa, nbase, -w / 2f, -w / 2f, 0f, w / 2f, w / 2f, L, M_FRAME_DK, light, overlay);
                        box(vc, fa, nbase, -w * 0.62f, -w * 0.62f, 0f, w * 0.62f, w * 0.62f, 0.04375f, M_COLLAR, light,
                                        overlay);
                        // Rod, then a collar slightly overlapping its mount.
                        box(vc, fb, nbase, -wr / 2f, -wr / 2f, 0f, wr / 2f, wr / 2f, L, M_STEEL, light, overlay);
                        box(vc, fb, nbase, -wr * 0.8f, -wr * 0.8f, -0.01875f, wr * 0.8f, wr * 0.8f, 0.03125f, M_COLLAR,
                                        light, overlay);
                }
                // Hoses hang off the body joint, so each baked hose frame is appended to W[0].
                for (int h = 0; h < HOSE_M.length; h++) {
                        Matrix4f hm = new Matrix4f(W[0]).mul(HOSE_M[h]);
                        float w = HOSE_W[h];
                        box(vc, hm, nbase, -w / 2f, -w / 2f, -0.009375f, w / 2f, w / 2f, HOSE_L[h], M_RUBBER, light,
                                        overlay);
                }
                // Plate tier from the chest item, read by ExoMods.tier with 2 as its second
                // argument; 0 means no plates.
                int plate = ExoMods.tier(p.getItemBySlot(EquipmentSlot.CHEST), 2);
                if (plate > 0)
                        plates(vc, vcp, W, nbase, plate, light, overlay);
                // Weapon kit look from the chest item; 0 means no kit.
                int look = ExoArms.look(p.getItemBySlot(EquipmentSlot.CHEST));
                if (look > 0)
                        kitParts(vc, vcp, base, nbase, J, look, rigged, light, overlay);
                // The ammo screen on the right arm is drawn only for the local player.
                if (p == Minecraft.getInstance().player)
                        ammo(vcp, W[2], WN[2]);
        }

        // armour plates by tier; tier 3 adds glowing edges
        private static void plates(VertexConsumer vc, RecBuffers vcp, Matrix4f[] W, Matrix3f nb, int tier, int light,
                        int overlay) {
                float q = 1f / 16f;
                // Tier 3 uses the dark frame strip; lower tiers use steel.
                int mat = tier >= 3 ? M_FRAME_DK : M_STEEL;
                // Only tier 2 is tinted; -1 leaves the texture untinted.
                int col = tier == 2 ? PLATE2 : -1;
                // Body, right arm, left arm, right leg and left leg matrices, in joint-local block
                // units.
                Matrix4f B = W[0], RA = W[2], LA = W[3], RL = W[4], LL = W[5];
                // Chest plate, then two narrower side plates on the body.
                box(vc, B, nb, -0.1375f, 0.06875f, -0.184375f, 0.1375f, 0.35f, -0.159375f, mat, light, overlay, col);
                box(vc, B, nb, -0.225f, 0.0875f, -0.175f, -0.15f, 0.3125f, -0.153125f, mat, light, overlay, col);
                box(vc, B, nb, 0.15f, 0.0875f, -0.175f, 0.225f, 0.3125f, -0.153125f, mat, light, overlay, col);
                // s 0 is the right arm and s 1 the left, with x bounds mirrored.
                for (int s = 0; s < 2; s++) {
                        Matrix4f A = s == 0 ? RA : LA;
                        float o = s == 0 ? -1f : 1f;
                        float x0 = s == 0 ? -3.5f : -1.1f;
                        float x1 = s == 0 ? 1.1f : 3.5f;
                        // Tiers 1 and 2 get one shoulder plate; tier 3 gets a wider shoulder plate
                        // and an outer plate that runs down the arm.
                        if (tier < 3) {
                                box(vc, A, nb, x0 * 0.0625f, -0.171875f, -0.14375f, x1 * 0.0625f, -0.146875f, 0.14375f,
                                                mat, light, overlay, col);
                        } else {
                                float px0 = s == 0 ? -4.7f : -1.4f;
                                float px1 = s == 0 ? 1.4f : 4.7f;
                                box(vc, A, nb, px0 * 0.0625f, -0.20625f, -0.175f, px1 * 0.0625f, -0.171875f, 0.175f, mat,
                                                light, overlay, col);
                                float ox0 = s == 0 ? -4.7f : 4.15f;
                                float ox1 = s == 0 ? -4.15f : 4.7f;
                                box(vc, A, nb, ox0 * 0.0625f, -0.20625f, -0.175f, ox1 * 0.0625f, 0.05f, 0.175f, mat, light,
                                                overlay, col);
                        }
                        // From tier 2 an upper-arm plate is added on the outer side of each arm.
                        if (tier >= 2) {
                                float ux0 = o < 0f ? -3.7f : 3.25f;
                                float ux1 = o < 0f ? -3.25f : 3.7f;
                                box(vc, A, nb, ux0 * 0.0625f, -0.1f, -0.11875f, ux1 * 0.0625f, 0.2125f, 0.11875f, mat,
                                                light, overlay, col);
                        }
                }
                // From tier 2 each leg gets a thigh plate and a shin plate.
                if (tier >= 2) {
                        for (Matrix4f L : new Matrix4f[] { RL, LL }) {
                                box(vc, L, nb, -0.10625f, 0.075f, -0.171875f, 0.10625f, 0.3125f, -0.146875f, mat, light,
                                                overlay, col);
                                box(vc, L, nb, -0.1f, 0.4125f, -0.171875f, 0.1f, 0.6625f, -0.146875f, mat, light, overlay,
                                                col);
                        }
                }
                if (tier >= 3) {
                        // Eyes render type with full light makes the tier-3 edge strips glow
                        // regardless of world light.
                        VertexConsumer ev = vcp.getBuffer(RenderTypes.eyes(MAT_TEX));
                        box(ev, B, nb, -0.1375f, 0.340625f, -0.1875f, 0.1375f, 0.35625f, -0.18125f, M_WHITE, FULL_LIGHT,
                                        overlay, PLATE3_EDGE);
                        box(ev, B, nb, -0.140625f, 0.0625f, -0.1875f, -0.13125f, 0.35625f, -0.18125f, M_WHITE, FULL_LIGHT,
                                        overlay, PLATE3_EDGE);
                        box(ev, B, nb, 0.13125f, 0.0625f, -0.1875f, 0.140625f, 0.35625f, -0.18125f, M_WHITE, FULL_LIGHT,
                                        overlay, PLATE3_EDGE);
                        box(ev, RA, nb, -0.3f, 0.040625f, -0.178125f, -0.25625f, 0.05625f, 0.178125f, M_WHITE, FULL_LIGHT,
                                        overlay, PLATE3_EDGE);
                        box(ev, LA, nb, 0.25625f, 0.040625f, -0.178125f, 0.3f, 0.05625f, 0.178125f, M_WHITE, FULL_LIGHT,
                                        overlay, PLATE3_EDGE);
                }
        }

        // weapon kit: looks 1-3 dress the cannon muzzle, higher looks the rifle
        private static void kitParts(VertexConsumer vc, RecBuffers vcp, Matrix4f base, Matrix3f nb, Matrix4f[] J,
                        int look, boolean rigged, int light, int overlay) {
                float q = 1f / 16f;
                // Kit parts use the cutout material buffer; glowing pieces switch to the eyes
                // buffer below.
                vc = vcp.getBuffer(RenderTypes.entityCutout(MAT_TEX));
                // Looks 1 to 3 dress the cannon and need the rig; looks above 3 dress the rifle.
                if (look <= 3) {
                        if (!rigged || J[8] == null)
                                return;
                        // Frame at the cannon muzzle with the gun joint's rotation.
                        Matrix4f M = atMuzzle(base, J[8], ExoModelData.CANNON_MUZZLE, ExoModelData.PIVOT[8]);
                        int mat = look == 3 ? M_FRAME_DK : M_STEEL;
                        int col = look == 2 ? PLATE2 : -1;
                        // Shroud radii in pixels per look: look 2 runs from radius 1.25 to 1.7 px
                        // over z 1.2 to 6.2 px.
                        float h0 = look == 1 ? 1f : look == 2 ? 1.25f : 1.4f;
                        float h1 = h0 + (look == 1 ? 0.25f : 0.45f);
                        float z0 = look == 1 ? 0.6f : 1.2f;
                        float z1 = z0 + (look == 1 ? 3f : look == 2 ? 5f : 6.2f);
                        shell(vc, M, nb, h0 * 0.0625f, h1 * 0.0625f, z0 * 0.0625f, z1 * 0.0625f, 0.01875f, mat, col,
                                        light, overlay);
                        // From look 2 the muzzle gets a fin on each side and a top block.
                        if (look >= 2) {
                                for (int s = -1; s <= 1; s += 2) {
                                        float x0 = s < 0 ? -(h0 + 0.35f) : h0 + 0.05f;
                                        float x1 = s < 0 ? -(h0 + 0.05f) : h0 + 0.35f;
                                        box(vc, M, nb, x0 * 0.0625f, -h0 * 0.8f * 0.0625f, -0.1f, x1 * 0.0625f,
                                                        h0 * 0.8f * 0.0625f, 0.025f, mat, light, overlay, col);
                                }
                                box(vc, M, nb, -h0 * 0.0625f, (h0 - 0.05f) * 0.0625f, -0.1f, h0 * 0.0625f,
                                                (h0 + 0.25f) * 0.0625f, -0.0625f, mat, light, overlay, col);
                        }
                        // Look 3 adds glowing strips beside the fins and along the top of the
                        // shroud.
                        if (look == 3) {
                                VertexConsumer ev = vcp.getBuffer(RenderTypes.eyes(MAT_TEX));
                                for (int s = -1; s <= 1; s += 2) {
                                        float x0 = s < 0 ? -(h0 + 0.4f) : h0 + 0.3f;
                                        float x1 = x0 + 0.1f;
                                        box(ev, M, nb, x0 * 0.0625f, -h0 * 0.8f * 0.0625f, -0.0625f, x1 * 0.0625f,
                                                        h0 * 0.8f * 0.0625f, -0.05f, M_WHITE, FULL_LIGHT, overlay,
                                                        PLATE3_EDGE);
                                }
                                box(ev, M, nb, -h1 * 0.0625f, (h1 + 0.05f) * 0.0625f, (z1 - 0.5f) * 0.0625f,
                                                h1 * 0.0625f, (h1 + 0.15f) * 0.0625f, (z1 - 0.3f) * 0.0625f, M_WHITE,
                                                FULL_LIGHT, overlay, PLATE3_EDGE);
                        }
                        // Cannon looks never fall through to the rifle kit.
                        return;
                }
                // The rifle kit rides the right arm joint.
                if (J[2] == null)
                        return;
                rifleKit(vc, new Matrix4f(atMuzzle(base, J[2], ExoModelData.RIFLE_MUZZLE, ExoModelData.PIVOT[2])), nb,
                                look, light, overlay);
        }

        private static void rifleKit(VertexConsumer vc, Matrix4f muzzleFrame, Matrix3f nb, int look, int light,
                        int overlay) {
                float q = 1f / 16f;
                // Rotates -90 degrees about x so the kit's +Z maps to the muzzle frame's +Y, the
                // direction running down the arm.
                Matrix4f M = new Matrix4f(muzzleFrame).rotateX((float) Math.toRadians(-90.0));
                // Look 4 is a short shroud with a block behind it; other rifle looks get a long
                // shroud, a tip, a rail and a small block.
                if (look == 4) {
                        shell(vc, M, nb, 0.053125f, 0.090625f, -0.0875f, 0.0625f, 0.0175f, M_STEEL, -1, light, overlay);
                        box(vc, M, nb, -0.05625f, -0.05625f, -0.125f, 0.05625f, 0.05625f, -0.0875f, M_FRAME_DK, light,
                                        overlay);
                } else {
                        shell(vc, M, nb, 0.034375f, 0.028125f, -0.0375f, 0.275f, 0.01375f, M_FRAME_DK, -1, light,
                                        overlay);
                        box(vc, M, nb, -0.03125f, -0.03125f, 0.275f, 0.03125f, 0.03125f, 0.30625f, M_STEEL, light,
                                        overlay);
                        box(vc, M, nb, -0.034375f, 0.05625f, -0.3f, 0.034375f, 0.078125f, -0.0875f, M_STEEL, light,
                                        overlay, PLATE2);
                        box(vc, M, nb, -0.028125f, 0.0375f, -0.2125f, 0.028125f, 0.05625f, -0.1625f, M_FRAME_DK, light,
                                        overlay);
                }
        }

        // the joint's rotation, moved to the muzzle point
        private static Matrix4f atMuzzle(Matrix4f base, Matrix4f joint, float[] muzzle, float[] piv) {
                // The muzzle point is moved into the joint's parent space, then put in place of
                // the joint's translation while its rotation and scale are kept.
                Vector3f c = joint.transformPosition(mc(muzzle[0], muzzle[1], muzzle[2], piv));
                return new Matrix4f(base).mul(new Matrix4f(joint).setTranslation(c));
        }

        // four slanted plates around the z axis, forming a tapered shroud from radius h0 to h1
        private static void shell(VertexConsumer vc, Matrix4f M, Matrix3f nb, float h0, float h1, float z0, float z1,
                        float t, int mat, int col, int light, int overlay) {
                // The shroud runs along z from z0 to z1 while its radius changes from h0 to h1.
                float len = z1 - z0;
                // Slope angle of each plate: h0 1, h1 1.25 and length 3 (pixels) give about 4.76
                // degrees and a slanted length l of about 3.01.
                float a = (float) Math.atan2(h1 - h0, len);
                float l = (float) Math.sqrt(len * len + (h1 - h0) * (h1 - h0));
                float w = Math.max(h0, h1) * 0.9f;
                // Four copies turned 90 degrees apart around z, each moved out to radius h0 at z0
                // and tilted so its far end reaches radius h1.
                for (int k = 0; k < 4; k++) {
                        Matrix4f S = new Matrix4f(M).rotateZ((float) (k * Math.PI / 2.0)).translate(0f, h0, z0)
                                        .rotateX(-a);
                        box(vc, S, nb, -w, 0f, 0f, w, t, l, mat, light, overlay, col);
                }
        }

        // records third-person muzzle positions in world space; dropped when implausibly far from the entity
        private static void markTp(Entity p, Matrix4f base, Matrix4f[] J, boolean rigged) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null)
                        return;
                // Render-space positions are relative to the camera, so the camera position is
                // added to get world coordinates.
                Vec3 cam = mc.gameRenderer.mainCamera().position();
                // Four slots per entity: right rifle, left rifle, cannon and launcher.
                Vec3[] out = TP_MZ.computeIfAbsent(p.getId(), k -> new Vec3[4]);
                int[] js = { 2, 3, 8, 9 };
                float[][] pts = { ExoModelData.RIFLE_MUZZLE, LEFT_RIFLE_MUZZLE, ExoModelData.CANNON_MUZZLE,
                                ExoModelData.GL_MUZZLE };
                for (int i = 0; i < 4; i++) {
                        // Without the rig the gun slots are cleared so stale points are not
                        // served.
                        if (i >= 2 && !rigged) {
                                out[i] = null;
                                continue;
                        }
                        int j = js[i];
                        Vector3f v = new Matrix4f(base).transformPosition(
                                        J[j].transformPosition(mc(pts[i][0], pts[i][1], pts[i][2], ExoModelData.PIVOT[j])));
                        Vec3 w = new Vec3(v.x + cam.x, v.y + cam.y, v.z + cam.z);
                        // A point more than 4 blocks (16 squared) from the entity is stored as
                        // null.
                        out[i] = w.distanceToSqr(p.position()) <= 16.0 ? w : null;
                }
                // Timestamp for the whole entry, checked by tpMuzzle.
                TP_MZ_T.put(p.getId(), mc.level.getGameTime());
        }

        static Vec3 tpMuzzle(int entityId, int i, long now) {
                Long t = TP_MZ_T.get(entityId);
                Vec3[] a = TP_MZ.get(entityId);
                // Returns null when the entity was not recorded in the last 3 game ticks; i
                // selects one of the four slots.
                return t != null && a != null && now - t <= 3L ? a[i] : null;
        }

        // records a first-person muzzle in world space if it is on screen, rescaled from the 70 degree
        // hand fov to the user's fov
        private static void markFp(int kind, Vector3f eye) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null)
                        return;
                // Aspect ratio of the window, with 1.78 as a fallback when its height is 0.
                float aspect = mc.getWindow().getHeight() > 0
                                ? (float) mc.getWindow().getWidth() / mc.getWindow().getHeight()
                                : 1.78f;
                // tan of 35 degrees, half of the 70-degree field of view the hand is drawn with.
                float th = (float) Math.tan(Math.toRadians(35.0));
                if (kind == 0)
                        DBG_EYE.set(eye);
                if (kind >= 0 && kind < 3)
                        DBG_EYES[kind].set(eye);
                // A point behind the eye (positive z) is mirrored through the eye on x and z.
                if (eye.z > 0f)
                        eye = new Vector3f(-eye.x, eye.y, -eye.z);
                // Accepted only when it is at least 0.05 in front and inside the hand-view frustum
                // with a 3% margin; at z -1, |y| must stay within about 0.679.
                if (!(eye.z > -0.05f) && !(Math.abs(eye.y) > -eye.z * th * 0.97f)
                                && !(Math.abs(eye.x) > -eye.z * th * aspect * 0.97f)) {
                        // Ratio of the user's half-fov tangent to the hand's: a 90-degree fov
                        // gives about 1.43, pushing the point outward to match the wider view.
                        float k = (float) (Math.tan(Math.toRadians(mc.options.fov().get() * 0.5))
                                        / Math.tan(Math.toRadians(35.0)));
                        // Only x and y are rescaled; the camera rotation then turns the eye-space
                        // offset into a world offset.
                        Vector3f v = new Vector3f(eye.x * k, eye.y * k, eye.z).rotate(mc.gameRenderer.mainCamera().rotation());
                        Vec3 c = mc.gameRenderer.mainCamera().position();
                        FP_MZ[kind] = new Vec3(c.x + v.x, c.y + v.y, c.z + v.z);
                        FP_MZ_T[kind] = mc.level.getGameTime();
                        return;
                }
                // Off-screen points are stored as null, with the time still updated so the null is
                // current.
                FP_MZ[kind] = null;
                FP_MZ_T[kind] = mc.level.getGameTime();
        }

        static Vec3 fpMuzzle(int kind, long now) {
                // Null for an out-of-range kind, an empty slot or a record older than 3 ticks.
                return kind >= 0 && kind < 3 && FP_MZ[kind] != null && now - FP_MZ_T[kind] <= 3L ? FP_MZ[kind] : null;
        }

        private static void emitPart(VertexConsumer vc, Matrix4f M, Matrix3f NM, int i, int light, int overlay,
                        Vector3f pv, Vector3f nv) {
                for (int f = 0; f < 6; f++) {
                        int nb = (i * 6 + f) * 3;
                        // One normal per face, transformed into render space; pv and nv are
                        // caller-owned scratch vectors.
                        NM.transform(nv.set(N[nb], N[nb + 1], N[nb + 2]));
                        for (int k = 0; k < 4; k++) {
                                int vb = ((i * 6 + f) * 4 + k) * 3;
                                int ub = ((i * 6 + f) * 4 + k) * 2;
                                M.transformPosition(pv.set(V[vb], V[vb + 1], V[vb + 2]));
                                // Colour -1 leaves the texture untinted; UVs come straight from
                                // the bake.
                                vc.addVertex(pv.x, pv.y, pv.z, -1, UV[ub], UV[ub + 1], overlay, light, nv.x, nv.y, nv.z);
                        }
                }
        }

        // door opening (0..1) of a placed jacket, eased from wherever it was when the state flipped
        static float deployK(LivingEntity p, ExoPose.Rec r, float t) {
                // Only placed jackets have a door; other entities return 0.
                if ((Object) p instanceof PlacedJacketEntity pj) {
                        boolean on = pj.deployed();
                        // When the deployed state flips, the curve restarts from its current value
                        // so a reversal mid-swing continues smoothly instead of jumping.
                        if (on != r.depOn) {
                                // Read before depOn changes, so it is the value of the curve being
                                // left.
                                float cur = depCurve(r, t);
                                r.depOn = on;
                                r.depT0 = t;
                                r.depFrom = cur;
                        }
                        return depCurve(r, t);
                }
                return 0f;
        }

        private static float depCurve(ExoPose.Rec r, float t) {
                // A move takes 10 time units, eased by flow.
                float x = flow((t - r.depT0) / 10f);
                // Opening rises from depFrom to 1 and closing falls from depFrom to 0; closing
                // from 0.8, halfway through (x 0.5) gives 0.4.
                return r.depOn ? r.depFrom + (1f - r.depFrom) * x : r.depFrom * (1f - x);
        }

        // smootherstep of x clamped to 0..1
        private static float flow(float x) {
                x = Math.max(0f, Math.min(1f, x));
                // Smootherstep 6x^5 - 15x^4 + 10x^3: 0 at 0, 0.5 at 0.5, 1 at 1, with zero slope
                // at both ends.
                return x * x * x * (x * (x * 6f - 15f) + 10f);
        }

        // boom, forearm and gun joints for both shoulder guns (side 0 cannon, side 1 launcher)
        private static void guns(Matrix4f[] J, ExoPose.Rec r, float t, float prog, float[] aim) {
                // Stages over boom progress: sb moves the boom during the first 40%, se moves the
                // elbow from 20% to 70%, and s2 blends in the aim from 55% to 100%.
                float sb = flow(prog / 0.4f);
                // At progress 0.6, sb is 1, se is about 0.94 and s2 is about 0.01.
                float se = flow((prog - 0.2f) / 0.5f);
                float s2 = flow((prog - 0.55f) / 0.45f);
                float sbc = Math.min(1f, Math.max(0f, sb));
                float sec = Math.min(1f, Math.max(0f, se));
                float yawRig = -aim[0];
                float[] bodyPiv = ExoModelData.PIVOT[0];
                for (int side = 0; side < 2; side++) {
                        // Side 1 mirrors the right-side pivots across x.
                        float sx = side == 0 ? 1f : -1f;
                        float[] piv = { sx * ExoModelData.BOOM_PIV_R[0], ExoModelData.BOOM_PIV_R[1],
                                        ExoModelData.BOOM_PIV_R[2] };
                        float[] elb = { sx * ExoModelData.ELBOW_PIV_R[0], ExoModelData.ELBOW_PIV_R[1],
                                        ExoModelData.ELBOW_PIV_R[2] };
                        float[] mnt = { sx * ExoModelData.MOUNT_REST_R[0], ExoModelData.MOUNT_REST_R[1],
                                        ExoModelData.MOUNT_REST_R[2] };
                        // Boom pitch: 165 degrees when deployed, plus a tenth of the aim pitch
                        // once s2 rises.
                        float a = 165f * sb + 0.1f * aim[1] * s2;
                        // Boom roll: 22 degrees outward, minus a quarter of the rig yaw once
                        // aiming.
                        float b = sx * 22f * sbc - 0.25f * yawRig * s2;
                        // Elbow: 150 degrees folded, down to 50 once se reaches 1, plus 0.3 of the
                        // aim pitch.
                        float e = 150f + -100f * se + 0.3f * aim[1] * s2;
                        float c = sx * 30f * sec;
                        // The boom is posed in body space; J[0] then carries it with the body.
                        Matrix4f boomLocal = new Matrix4f().translate(mc(piv[0], piv[1], piv[2], bodyPiv))
                                        .rotateZ((float) Math.toRadians(-b)).rotateX((float) Math.toRadians(a));
                        J[side == 0 ? 6 : 7] = new Matrix4f(J[0]).mul(boomLocal);
                        // The forearm chains off the boom at the elbow pivot, given relative to
                        // the boom pivot.
                        Matrix4f foreLocal = new Matrix4f(boomLocal).translate(mc(elb[0], elb[1], elb[2], piv))
                                        .rotateZ((float) Math.toRadians(-c)).rotateX((float) Math.toRadians(e));
                        J[side == 0 ? 10 : 11] = new Matrix4f(J[0]).mul(foreLocal);
                        // The mount rest point on the forearm becomes the gun's origin.
                        Vector3f end = foreLocal.transformPosition(mc(mnt[0], mnt[1], mnt[2], elb));
                        // Stowed pitch follows the folding arms; sb 1 and se 1 give 270 degrees.
                        float pf = 90f + 165f * sb + 15f * se;
                        // Wrapped to -180..180 so the blend toward aim pitch takes the short way;
                        // 270 becomes -90.
                        float wrapped = (pf % 360f + 540f) % 360f - 180f;
                        // Moves from the stowed pitch to the aim pitch as s2 goes from 0 to 1; yaw
                        // follows aim only through s2.
                        float pitch = wrapped * (1f - s2) + aim[1] * s2;
                        float yaw = aim[0] * s2;
                        // recoil kick after a shot
                        float since = t - (side == 0 ? r.cannonT0 : r.glT0);
                        // Recoil of 0.8 px for the cannon or 0.6 px for the launcher, decaying
                        // linearly over 3 units; the cannon 1.5 units after a shot is pushed 0.4
                        // px.
                        float rec = since >= 0f && since < 3f ? (side == 0 ? 0.8f : 0.6f) * (1f - since / 3f) : 0f;
                        // The gun frame is translated, yawed and pitched, with the recoil applied
                        // last along its own z axis.
                        J[side == 0 ? 8 : 9] = new Matrix4f(J[0]).translate(end).rotateY((float) Math.toRadians(yaw))
                                        .rotateX((float) Math.toRadians(pitch)).translate(0f, 0f, rec / 16f);
                }
        }

        public static void renderFirstPersonArm(Matrix4f base, Matrix3f baseN, Matrix4f J, RecBuffers vcp, int light,
                        AbstractClientPlayer p, boolean right) {
                if (!ExoItems.worn(p) || p.isInvisible())
                        return;
                // Arm joint index: 2 right, 3 left.
                int jArm = right ? 2 : 3;
                // base is the arm pose from armBegin, and J the arm joint, so the baked vertices
                // land where the arm model is drawn.
                Matrix4f M = new Matrix4f(base).mul(J);
                Matrix3f NM = new Matrix3f(baseN).mul(new Matrix3f(J));
                VertexConsumer vc = vcp.getBuffer(RenderTypes.entityCutout(MAT_TEX));
                Vector3f pv = new Vector3f(), nv = new Vector3f();
                // Only parts attached to this arm joint are drawn.
                for (int i = 0; i < NP; i++)
                        if (PJ[i] == jArm)
                                emitPart(vc, M, NM, i, light, OverlayTexture.NO_OVERLAY, pv, nv);
                ExoPose.rec(p.getId());
                // The ammo screen and the rifle muzzle record are only done for the local player's
                // right arm.
                if (right && p == Minecraft.getInstance().player) {
                        ammo(vcp, M, NM);
                        // Records the rifle muzzle in eye space for first-person use as kind 0.
                        markFp(0, M.transformPosition(mc(ExoModelData.RIFLE_MUZZLE[0], ExoModelData.RIFLE_MUZZLE[1],
                                        ExoModelData.RIFLE_MUZZLE[2], ExoModelData.PIVOT[2])));
                }
                if (right) {
                        int kl = ExoArms.look(p.getItemBySlot(EquipmentSlot.CHEST));
                        // Rifle looks (above 3) add the kit at the muzzle, with the arm's rotation
                        // kept.
                        if (kl > 3) {
                                Vector3f c = M.transformPosition(mc(ExoModelData.RIFLE_MUZZLE[0],
                                                ExoModelData.RIFLE_MUZZLE[1], ExoModelData.RIFLE_MUZZLE[2],
                                                ExoModelData.PIVOT[2]));
                                VertexConsumer kv = vcp.getBuffer(RenderTypes.entityCutout(MAT_TEX));
                                rifleKit(kv, new Matrix4f(M).setTranslation(c), NM, kl, light, OverlayTexture.NO_OVERLAY);
                        }
                }
        }

        // aiming while the local player holds the aim key or within 10 ticks of a shot
        static boolean aimWanted(AbstractClientPlayer p, float t) {
                ExoPose.Rec r = ExoPose.rec(p.getId());
                // Time since the latest of the right rifle, left rifle and cannon shots.
                float since = t - Math.max(Math.max(r.rifleT0, r.rifleLT0), r.cannonT0);
                // && binds tighter than ||: the local player holding the aim key aims, and any
                // wearer aims for 10 units after a shot.
                return p == Minecraft.getInstance().player && ExoClient.armAim || since >= 0f && since < 10f;
        }

        static void updateAim(AbstractClientPlayer p, float td) {
                float t = ExoPose.now(td);
                if (ExoItems.worn(p) && !p.isInvisible() && p == Minecraft.getInstance().player) {
                        // Elapsed time is clamped to 0..3, so a long pause changes the blend by at
                        // most 0.75 in one step.
                        float dt = aimT < 0f ? 0f : Mth.clamp(t - aimT, 0f, 3f);
                        aimT = t;
                        boolean want = aimWanted(p, t);
                        // The left arm aims only when the rig is fitted and ExoClient.raised is
                        // set.
                        boolean both = want && ExoClient.raised && ExoItems.rigged(p);
                        // From 0 with dt 1 the right blend moves to 0.25; lowering uses the slower
                        // AIM_OUT.
                        aimR = Mth.clamp(aimR + (want ? dt / AIM_IN : -dt / AIM_OUT), 0f, 1f);
                        aimL = Mth.clamp(aimL + (both ? dt / AIM_IN : -dt / AIM_OUT), 0f, 1f);
                        return;
                }
                // Anyone other than a visible local wearer resets both blends and the timer.
                aimL = 0f;
                aimR = 0f;
                aimT = -1f;
        }

        public static boolean firstPersonAim(AbstractClientPlayer p, float td) {
                // The arm counts as aimed once the right blend reaches 0.6.
                return ExoItems.worn(p) && !p.isInvisible() && aimR >= 0.6f;
        }

        // the suit draws the local player's first-person arms unless a map or terminal is held
        public static boolean ownsArm(AbstractClientPlayer p) {
                Minecraft mc = Minecraft.getInstance();
                // Only the local, visible wearer who is not scoping and has not set the debug
                // property gets the suit's arms.
                if (!debugNoArms && ExoItems.worn(p) && !p.isInvisible() && p == mc.player && !p.isScoping()) {
                        ItemStack hm = p.getMainHandItem();
                        ItemStack ho = p.getOffhandItem();
                        // A map or terminal in the main hand hands the arms back; with an empty
                        // main hand, one in the offhand does too.
                        return !hm.has(DataComponents.MAP_ID) && !hm.is(VectorBots.TERMINAL)
                                        && (!hm.isEmpty() || !ho.has(DataComponents.MAP_ID) && !ho.is(VectorBots.TERMINAL));
                }
                return false;
        }

        public static boolean takesRest(AbstractClientPlayer p) {
                // The arm rests in the suit's pose only when the main hand is empty.
                return ownsArm(p) && p.getMainHandItem().isEmpty();
        }

        public static boolean aimActive() {
                // True while either arm has any aim left, including while lowering.
                return aimR > 0.001f || aimL > 0.001f;
        }

        private static float ease(float k) {
                // Smoothstep 3k^2 - 2k^3; ease(0.5) gives 0.5.
                return k * k * (3f - 2f * k);
        }

        // interpolates translation and rotation of two rigid transforms
        private static Matrix4f blend(Matrix4f a, Matrix4f b, float k) {
                // Only translation and rotation are blended; the result carries no scale from
                // either input.
                Vector3f ta = a.getTranslation(new Vector3f());
                Vector3f tb = b.getTranslation(new Vector3f());
                // Rotations are normalised so slerp works on unit quaternions even when the
                // matrices are scaled.
                Quaternionf qa = a.getUnnormalizedRotation(new Quaternionf()).normalize();
                Quaternionf qb = b.getUnnormalizedRotation(new Quaternionf()).normalize();
                return new Matrix4f().translation(ta.lerp(tb, k)).rotate(qa.slerp(qb, k));
        }

        // visor rim, side frames and glass, in head-local coordinates
        public static void visor(PoseStack ms, RecBuffers vcp, ModelPart head,
                        int light,
                        int overlay) {
                // Visor pieces are built in the head joint's frame, in head pixels scaled by q.
                var e = ms.last();
                Matrix4f M = new Matrix4f(e.pose()).mul(part(head));
                Matrix3f nb = e.normal();
                final float q = 1f / 16f;
                VertexConsumer fv = vcp.getBuffer(net.minecraft.client.renderer.rendertype.RenderTypes
                                .entityCutout(MAT_TEX));
                // dark rim above and below the glass
                box(fv, M, nb, -4.7f * q, -6.95f * q, -5.25f * q, 4.7f * q, -6.45f * q, -4.5f * q, M_FRAME_DK, light,
                                overlay);
                // Lower rim, under the glass.
                box(fv, M, nb, -4.7f * q, -1.45f * q, -5.2f * q, 4.7f * q, -1.15f * q, -4.6f * q, M_FRAME_DK, light,
                                overlay);
                // Side pieces on each side: a steel block and a dark frame upright.
                for (int s = -1; s <= 1; s += 2) {
                        box(fv, M, nb, s > 0 ? 4.55f * q : -5.0f * q, -7.0f * q, -3.6f * q, s > 0 ? 5.0f * q : -4.55f * q,
                                        -5.8f * q, -2.4f * q, M_STEEL, light, overlay);
                        box(fv, M, nb, s > 0 ? 4.6f * q : -4.9f * q, -6.95f * q, -5.25f * q, s > 0 ? 4.9f * q : -4.6f * q,
                                        -1.15f * q, -3.4f * q, M_FRAME_DK, light, overlay);
                }
                // the three translucent glass panes
                net.minecraft.client.renderer.rendertype.RenderType tv = net.minecraft.client.renderer.rendertype.RenderTypes
                                .entityTranslucent(MAT_TEX);
                VertexConsumer v = vcp.getBuffer(tv);
                // ARGB tint whose alpha byte is below full, drawn in the translucent type so the
                // glass lets light through.
                int glass = 0x569AC6E2;
                box(v, M, nb, -4.6f * q, -6.45f * q, -5.15f * q, 4.6f * q, -1.45f * q, -4.95f * q, M_WHITE, light,
                                overlay, glass);
                // Side panes on the left and right, reaching back along the head.
                box(v, M, nb, -4.85f * q, -6.45f * q, -4.95f * q, -4.65f * q, -1.45f * q, -3.4f * q, M_WHITE, light,
                                overlay, glass);
                box(v, M, nb, 4.65f * q, -6.45f * q, -4.95f * q, 4.85f * q, -1.45f * q, -3.4f * q, M_WHITE, light,
                                overlay, glass);
        }

        // glowing HUD on the visor glass, seen from outside; it wipes in or out when the HUD is toggled
        public static void visorHolo(PoseStack ms, RecBuffers vcp, ModelPart head, AbstractClientPlayer p, float td) {
                Minecraft mc = Minecraft.getInstance();
                // The local player in first person does not see the outside of their own visor, so
                // it is skipped.
                if (p == mc.player && mc.options.getCameraType().isFirstPerson())
                        return;
                ExoPose.Rec r = ExoPose.rec(p.getId());
                float t = ExoPose.now(td);
                // Wipe progress over HOLO_BOOT units; a time before hudT0 counts as complete.
                float k = t < r.hudT0 ? 1f : Mth.clamp((t - r.hudT0) / HOLO_BOOT, 0f, 1f);
                // Turning on reveals with k, turning off hides with 1 - k; nothing is drawn when
                // fully hidden.
                float vis = r.hud ? k : 1f - k;
                if (vis <= 0f)
                        return;
                PoseStack.Pose e = ms.last();
                // Mirrored on x so the HUD layout reads from outside the glass.
                Matrix4f M = new Matrix4f(e.pose()).mul(part(head)).scale(-1f, 1f, 1f);
                Matrix3f nb = e.normal();
                final float q = 1f / 16f;
                VertexConsumer v = vcp.getBuffer(RenderTypes.eyes(MAT_TEX));
                float top = -6.2f, bot = -1.75f;
                // Wipe edge in head pixels: elements above it are shown; vis 0.5 puts it at about
                // -3.98.
                float cut = top + (bot - top) * vis;
                // Just in front of the front pane, whose outer face is at -5.15 px (-0.321875
                // blocks).
                float z0 = -0.324375f, z1 = -0.323125f;
                int ov = OverlayTexture.NO_OVERLAY;
                // arc of dots
                for (int i = 0; i < 9; i++) {
                        // Nine dots from 200 to 328 degrees on a circle of radius 1.1 px.
                        double a = Math.toRadians(200 + i * 16);
                        float cx = -2.6f + 1.1f * (float) Math.cos(a);
                        float cy = -4.6f + 1.1f * (float) Math.sin(a);
                        if (cy < cut)
                                box(v, M, nb, (cx - 0.12f) * q, (cy - 0.12f) * q, z0, (cx + 0.12f) * q, (cy + 0.12f) * q,
                                                z1, M_WHITE, FULL_LIGHT, ov, HOLO_MID);
                }
                // pulsing bars
                for (int i = 0; i < 3; i++) {
                        float y = -5.7f + i * 0.55f;
                        // Bar lengths oscillate over time, each bar offset in phase by its index.
                        float len = 1f + 0.55f * i + 0.25f * Mth.sin(t * 0.15f + i);
                        if (y < cut)
                                box(v, M, nb, 0.9f * q, y * q, z0, (0.9f + len) * q, (y + 0.22f) * q, z1, M_WHITE,
                                                FULL_LIGHT, ov, i == 0 ? HOLO_HI : HOLO_MID);
                }
                // rows of text-like dashes
                int[][] glyph = { { 3, 2, 4, 1, 2 }, { 2, 4, 2, 3 }, { 4, 1, 3, 2, 2 }, { 2, 3, 1 } };
                for (int row = 0; row < 4; row++) {
                        float y = -3.35f + row * 0.42f;
                        float x = -3.7f;
                        // Rows lie lower on the visor as row grows, so once one is at or past the
                        // wipe edge the rest are too.
                        if (y >= cut)
                                break;
                        for (int g : glyph[row]) {
                                float w = 0.22f * g;
                                box(v, M, nb, x * q, y * q, z0, (x + w) * q, (y + 0.16f) * q, z1, M_WHITE, FULL_LIGHT, ov,
                                                row == 0 ? HOLO_HI : HOLO_LO);
                                // Each dash advances by its width plus a fixed gap.
                                x += w + 0.22f;
                        }
                }
                // scan line: follows the wipe edge, then sweeps
                float sy = vis < 1f ? cut : top + (bot - top) * (t * 0.04f % 1f);
                // A thin line across the visor at the wipe edge while wiping, then sweeping top to
                // bottom on a cycle.
                box(v, M, nb, -4.1f * q, sy * q, z0, 4.1f * q, (sy + 0.08f) * q, z1, M_WHITE, FULL_LIGHT, ov, HOLO_LO);
        }

    public static void beginFirstPerson(PoseStack ms, AbstractClientPlayer p, float pt, int light) {
        // Aim blends are updated first so this frame's arm poses use current values.
        updateAim(p, pt);
        BASE.set(ms.last().pose()); // the pose at the start of the first-person hand pass, base of the aim solve
        // fresh per-frame state
        rightDrawn = leftDrawn = armPushed = inFpArm = inItem = false;
        partsLeft = partsRight = false;
        lastOk = false;
        fpPlayer = null;
        // Only when the suit owns the arms are the player and light kept and inItem set, which
        // armBegin and finishFirstPerson require.
        if (ownsArm(p)) {
            fpPlayer = p;
            fpLight = light;
            inItem = true;
        }
    }

    public static void finishFirstPerson(PoseStack ms,
            net.minecraft.client.renderer.SubmitNodeCollector out, AvatarRenderState as,
            Runnable rightArm) {
        // Nothing extra is drawn unless beginFirstPerson enabled the suit's arms this frame.
        if (inItem && fpPlayer != null) {
            AbstractClientPlayer p = fpPlayer;
            // right arm: drawn here if it wasn't drawn yet while aiming or with an empty main hand
            if (!rightDrawn && (aimR > 0.001f || p.getMainHandItem().isEmpty())) {
                // Push and pop keep the callback's pose changes from leaking to later drawing.
                ms.pushPose();
                rightArm.run();
                ms.popPose();
            }
            // left arm: drawn through the avatar renderer while it aims
            if (aimL > 0.001f && !leftDrawn && as != null
                    && net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher()
                            .getRenderer(as) instanceof net.minecraft.client.renderer.entity.player.AvatarRenderer<?> pr) {
                // The left hand is drawn through the avatar renderer while it aims, using the
                // light saved in beginFirstPerson.
                ms.pushPose();
                pr.renderLeftHand(ms, out, fpLight, as.skin.body().texturePath(),
                        as.showLeftSleeve);
                ms.popPose();
            }
        }
        // Ends the frame's first-person state so later drawing sees no suit arm context.
        inItem = inFpArm = false;
        fpPlayer = null;
    }

    // Replaces the arm's pose with the rest pose blended toward the aim solve, scaled down; returns
    // whether a pose was pushed (armEnd pops it).
    public static boolean armBegin(PoseStack ms, ModelPart arm, boolean right) {
        // Per-call flags are cleared first, so a false return leaves no pose pushed and armEnd
        // pops nothing.
        armPushedNow = false;
        armCtx = false;
        lastOk = false;
        if (!inItem || fpPlayer == null)
            return false;
        armCtx = true;
        // armCtxSide is -1 for the right arm and 1 for the left.
        armCtxSide = right ? -1 : 1;
        // The pose before any change is the arm's resting frame.
        restBase.set(ms.last().pose());
        if (right)
            rightDrawn = true;
        else
            leftDrawn = true;

        // Drops any animation pose and applies a small fixed outward roll, giving the joint J used
        // below.
        arm.resetPose();
        arm.zRot = right ? 0.1f : -0.1f;
        Matrix4f J = part(arm);
        float kRaw = right ? aimR : aimL;
        // A left arm that is not aiming is left to the normal game drawing, and no pose is pushed.
        if (!right && kRaw <= 0.001f) { // left arm not aiming: leave it to vanilla
            armCtx = false;
            return false;
        }
        // Eased blend so the arm starts and stops moving gently.
        float k = ease(kRaw);

        // Without aim (k near 0) the arm keeps its resting frame.
        Matrix4f use = new Matrix4f(restBase);
        if (k > 0.001f) {
            ExoPose.Rec r = ExoPose.rec(fpPlayer.getId());
            float t = ExoPose.now(ExoPose.td());
            float f = right ? 1f : -1f;
            // Recent shot on this side: kick falls from 1 to 0 over 4 units and pushes the tip
            // back up to 0.015 blocks.
            float since = t - (right ? r.rifleT0 : r.rifleLT0);
            float kick = since >= 0f && since < 4f ? 1f - since / 4f : 0f;
            float rs = (float) Math.sin(Math.toRadians(FP_ROLL_DEG)), rc = (float) Math.cos(Math.toRadians(FP_ROLL_DEG));
            // place the muzzle at the fixed tip point, pointing forward toed in by FP_YAW_IN and rolled by
            // FP_ROLL_DEG
            int jArm = right ? 2 : 3;
            float[] mz = right ? ExoModelData.RIFLE_MUZZLE : LEFT_ARM_MUZZLE;
            // Muzzle position in the arm joint's local block space.
            Vector3f mzl = mc(mz[0], mz[1], mz[2], ExoModelData.PIVOT[jArm]);
            Vector3f tip = new Vector3f(f * FP_TIP_X, FP_TIP_Y, FP_TIP_Z + 0.015f * kick);
            float yi = (float) Math.toRadians(FP_YAW_IN);
            // Forward (-z), turned inward by FP_YAW_IN toward the centre and tipped slightly
            // upward.
            Vector3f d = new Vector3f(-f * (float) Math.sin(yi), 0.05f, -(float) Math.cos(yi)).normalize();
            Vector3f up = new Vector3f(f * rs, rc, 0);
            // Up vector with its component along d removed (one Gram-Schmidt step), so it is
            // perpendicular to d.
            Vector3f o = new Vector3f(up).sub(new Vector3f(d).mul(up.dot(d))).normalize();
            // Side axis flipped for the right arm so both arms roll mirror-wise.
            Vector3f c0 = right ? new Vector3f(o).negate() : new Vector3f(o);
            Vector3f c2 = new Vector3f(c0).cross(d);
            // JOML takes these arguments column by column: local x becomes c0, local y becomes d
            // and local z becomes c2, so the arm's y axis points along d.
            Matrix4f R = new Matrix4f(c0.x, c0.y, c0.z, 0, d.x, d.y, d.z, 0, c2.x, c2.y, c2.z, 0, 0, 0, 0, 1);
            // Placed so that after J is applied again the muzzle lands on the tip and the arm
            // points along d.
            Matrix4f A = new Matrix4f().translate(tip).mul(R).translate(-mzl.x, -mzl.y, -mzl.z)
                    .mul(new Matrix4f(J).invert());
            // Aim pose relative to the hand-pass pose captured in beginFirstPerson.
            Matrix4f aimM = new Matrix4f(BASE).mul(A);
            // Right arm: blended from rest to aim by k; left arm: aim pose offset down, out and
            // back by 1 - k, which shrinks to none at full aim.
            use = right ? blend(use, aimM, k)
                    // left arm: slides in from below and to the side as it comes up
                    : new Matrix4f().translate(-0.45f * (1 - k), -0.95f * (1 - k), 0.35f * (1 - k)).mul(aimM);
        }
        // scale the arm about its part centre (right arm) or its joint (left arm)
        Vector3f sc0 = right ? mc(ExoModelData.SCALE_C[0], ExoModelData.SCALE_C[1], ExoModelData.SCALE_C[2],
                ExoModelData.PIVOT[2]) : new Vector3f();
        // Applies J, scales about sc0 in joint space, then undoes J, because the arm's own render
        // applies J again; the right arm scales about SCALE_C, the left about its joint.
        use.mul(J).translate(sc0).scale(FP_SCALE).translate(-sc0.x, -sc0.y, -sc0.z).mul(new Matrix4f(J).invert());
        // The pose is pushed before being overwritten so armEnd's pop restores the caller's stack.
        ms.pushPose();
        armPushedNow = true;
        inFpArm = true;
        ms.last().pose().set(use);
        // Normal matrix taken from the same pose so lighting follows the scaled, rotated arm.
        ms.last().normal().set(use.get3x3(new Matrix3f()).normal());
        // kept for drawing the suit's arm parts in armEnd
        lastUse.set(use);
        // Saved so armEnd draws the suit parts with this exact pose and joint.
        lastUseN.set(use.get3x3(new Matrix3f()).normal());
        lastJ.set(J);
        lastOk = true;
        return true;
    }

    public static void armEnd(PoseStack ms, net.minecraft.client.renderer.SubmitNodeCollector out, int light,
            ModelPart arm, boolean right) {
        // Only when armBegin pushed a pose is there anything to draw or pop.
        if (armPushedNow) {
            // draw the suit's arm parts once per side, in the pose set up by armBegin
            AbstractClientPlayer p = net.minecraft.client.Minecraft.getInstance().player;
            // The suit's arm parts are drawn at most once per side per frame, and only with a pose
            // saved by armBegin.
            if (p != null && lastOk && (right ? !partsRight : !partsLeft)) {
                if (right)
                    partsRight = true;
                else
                    partsLeft = true;
                // The arm joint as the model part stands now, which armBegin reset to its fixed
                // pose.
                Matrix4f J = part(arm);
                var vcp = new RecBuffers();
                // Draws the suit's arm parts into a fresh buffer set and flushes it straight away
                // under the pushed pose.
                renderFirstPersonArm(lastUse, lastUseN, J, vcp, light, p, right);
                vcp.flush(ms, out);
            }
            // Matches the push in armBegin.
            ms.popPose();
        }
        // Clears the per-arm flags so the next armBegin starts clean.
        armPushedNow = false;
        armCtx = false;
        lastOk = false;
        inFpArm = false;
    }

        // shoulder guns in first person, posed in the body frame under the camera
        public static void renderFirstPersonGuns(PoseStack ms, RecBuffers vcp, AbstractClientPlayer p, float td,
                        int light) {
                if (!ExoItems.rigged(p) || p.isInvisible())
                        return;
                ExoPose.Rec r = ExoPose.rec(p.getId());
                float t = ExoPose.now(td);
                float prog = ExoPose.boom(r, t);
                // Guns that are still almost stowed are not drawn in first person.
                if (prog < 0.02f)
                        return;
                // Body yaw interpolated for this frame, so the guns follow the body rather than
                // the view.
                float bodyYaw = Mth.rotLerp(td, p.yBodyRotO, p.yBodyRot);
                // Rebuilds the body frame under the camera: undoes the view pitch, drops from the
                // eyes to the feet, turns by the view-to-body yaw, then applies the living-entity
                // flips, the 0.9375 player scale and the 1.501 offset.
                Matrix4f model = new Matrix4f().rotateX((float) Math.toRadians(p.getViewXRot(td)))
                                .translate(0f, -p.getEyeHeight(), 0f)
                                .rotateY((float) Math.toRadians(p.getViewYRot(td) - bodyYaw)).scale(-1f, -1f, 1f)
                                .scale(0.9375f).translate(0f, -1.501f, 0f);
                Matrix4f[] J = new Matrix4f[12];
                // With the body frame already in model, the body joint is the identity and guns
                // poses the rig relative to it.
                J[0] = new Matrix4f();
                guns(J, r, t, prog, ExoPose.aim(p, r, td));
                PoseStack.Pose e = ms.last();
                Matrix4f base = new Matrix4f(e.pose()).mul(model);
                Matrix3f nbase = new Matrix3f(e.normal()).mul(new Matrix3f(model).normal());
                VertexConsumer vc = vcp.getBuffer(RenderTypes.entityCutout(MAT_TEX));
                Vector3f pv = new Vector3f(), nv = new Vector3f();
                Matrix4f[] W = new Matrix4f[12];
                Matrix3f[] WN = new Matrix3f[12];
                // Only the rig joints (6 to 11) are needed here.
                for (int j = 6; j < 12; j++) {
                        W[j] = new Matrix4f(base).mul(J[j]);
                        WN[j] = new Matrix3f(nbase).mul(new Matrix3f(J[j]));
                }
                for (int i = 0; i < NP; i++)
                        if (PJ[i] >= 6)
                                emitPart(vc, W[PJ[i]], WN[PJ[i]], i, light, OverlayTexture.NO_OVERLAY, pv, nv);
                int look = ExoArms.look(p.getItemBySlot(EquipmentSlot.CHEST));
                // Cannon kits only; rifle kits belong to the arm.
                if (look > 0 && look <= 3)
                        kitParts(vc, vcp, base, nbase, J, look, true, light, OverlayTexture.NO_OVERLAY);
                // Records the cannon (kind 1) and launcher (kind 2) muzzles in eye space for
                // first-person use.
                markFp(1, new Matrix4f(base).mul(J[8]).transformPosition(mc(ExoModelData.CANNON_MUZZLE[0],
                                ExoModelData.CANNON_MUZZLE[1], ExoModelData.CANNON_MUZZLE[2], ExoModelData.PIVOT[8])));
                markFp(2, new Matrix4f(base).mul(J[9]).transformPosition(mc(ExoModelData.GL_MUZZLE[0],
                                ExoModelData.GL_MUZZLE[1], ExoModelData.GL_MUZZLE[2], ExoModelData.PIVOT[9])));
        }

        // maps display plane coordinates (u across, v down, w out of the screen) to joint-local positions
        private static final class Pl {
                /**
                 * Display table from ExoModelData: an origin at 0..2, a down axis in y and z at
                 * 6..7, and an outward axis at 8..10, in model pixels.
                 */
                final float[] D;
                final float[] piv;
                /**
                 * In eye mode the plane is plain eye-space units, ignoring D.
                 */
                final boolean eye;

                Pl(float[] D, float[] piv, boolean eye) {
                        this.D = D;
                        this.piv = piv;
                        this.eye = eye;
                }

                Vector3f pt(float u, float v, float w) {
                        // Eye mode: u right, v down and w out, scaled to blocks.
                        if (eye)
                                return new Vector3f(u * EYE_K / 16f, -v * EYE_K / 16f, w / 16f);
                        u *= MON_K;
                        v *= MON_K;
                        // The vectorbots.exo.flipdigits system property mirrors the display across
                        // its u axis.
                        float su = ExoFrameRenderer.flipU ? -1f : 1f;
                        float[] U = ExoModelData.DISPLAY_U;
                        // Origin plus u along DISPLAY_U, v along the down axis and w along the
                        // outward axis, then converted from pixels to joint-local blocks.
                        return ExoFrameRenderer.mc(D[0] + su * u * U[0] + D[8] * w, D[1] + su * u * U[1] + v * D[6] + w * D[9],
                                        D[2] + su * u * U[2] + v * D[7] + w * D[10], piv);
                }
        }

        /**
         * Read once at class load from the system property of that name.
         */
        static boolean flipU = Boolean.getBoolean("vectorbots.exo.flipdigits");
        /**
         * Dot pitch multiplier for label text relative to its scale.
         */
        private static final float DOT_K = 1.4f;
        // 3x5 dot glyphs, row-major
        private static final String[] ALPHA = { "010101111101101", "110101110101110", "011100100100011",
                        "110101101101110", "111100110100111", "111100110100100", "011100101101011", "101101111101101",
                        "111010010010111", "001001001101010", "101101110101101", "100100100100111", "101111111101101",
                        "110101101101101", "010101101101010", "110101110100100", "010101101111011", "110101110101101",
                        "011100010001110", "111010010010010", "101101101101111", "101101101101010", "101101111111101",
                        "101101010101101", "101101010010010", "111001010100111" };
        /**
         * Digit glyphs 0 to 9, indexed by the character minus '0'.
         */
        private static final String[] GLYPH = { "111101101101111", "010110010010111", "111001111100111",
                        "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
                        "111101111101111", "111101111001111" };

        // double-sided flat quad on the display plane
        private static void plate(RecBuffers vcp, boolean glow, Matrix4f M, Pl pl, float u0, float v0, float u1,
                        float v1, float w, int col, Vector3f n, Vector3f pv) {
                // Corners of the quad in plane units, in winding order.
                float[][] k = { { u0, v0 }, { u1, v0 }, { u1, v1 }, { u0, v1 } };
                VertexConsumer vc = vcp.getBuffer(glow ? RenderTypes.eyes(MAT_TEX) : RenderTypes.entityCutout(MAT_TEX));
                // Samples a fixed spot in the white strip, so the quad shows the plain colour col.
                float tv = (M_WHITE * 16f + 8f) / 288f;
                // A second pass with reversed winding and flipped normal makes the quad visible
                // from both sides.
                for (int side = 0; side < 2; side++) {
                        float sn = side == 0 ? 1f : -1f;
                        for (int i = 0; i < 4; i++) {
                                int j = side == 0 ? i : 3 - i;
                                M.transformPosition(pv.set(pl.pt(k[j][0], k[j][1], w)));
                                // Full light so the screen reads at the same brightness in any
                                // surroundings.
                                vc.addVertex(pv.x, pv.y, pv.z, col, 0.03125f, tv, OverlayTexture.NO_OVERLAY, FULL_LIGHT,
                                                n.x * sn, n.y * sn, n.z * sn);
                        }
                }
        }

        private static void outline(RecBuffers vcp, boolean glow, Matrix4f M, Pl pl, float u0, float v0, float u1,
                        float v1, float t, float w, int col, Vector3f n, Vector3f pv) {
                // Four bars of thickness t along the inside of the rectangle: top, bottom, left
                // and right.
                plate(vcp, glow, M, pl, u0, v0, u1, v0 + t, w, col, n, pv);
                plate(vcp, glow, M, pl, u0, v1 - t, u1, v1, w, col, n, pv);
                plate(vcp, glow, M, pl, u0, v0, u0 + t, v1, w, col, n, pv);
                plate(vcp, glow, M, pl, u1 - t, v0, u1, v1, w, col, n, pv);
        }

        private static void label(RecBuffers vcp, Matrix4f M, Pl pl, String txt, float u, float v, float s, int col) {
                // Dot pitch: scale 0.1 gives dots 0.14 apart.
                float pt = s * DOT_K;
                // A 3% gap on each side separates neighbouring dots.
                float g = pt * 0.03f;
                Vector3f n = new Vector3f(0f, 0f, 1f);
                Vector3f pv = new Vector3f();
                for (int d = 0; d < txt.length(); d++) {
                        String gl = glyphOf(txt.charAt(d));
                        // Characters without a glyph draw nothing but still take their place, so a
                        // space leaves a gap.
                        if (gl == null)
                                continue;
                        for (int r = 0; r < 5; r++) {
                                for (int c = 0; c < 3; c++) {
                                        if (gl.charAt(r * 3 + c) == '1') {
                                                // Each character advances 4 dots: 3 for the glyph
                                                // and 1 for spacing.
                                                float uu = u + (d * 4 + c) * pt;
                                                float vv = v + r * pt;
                                                plate(vcp, true, M, pl, uu + g, vv + g, uu + pt - g, vv + pt - g, 0.6f,
                                                                col, n, pv);
                                        }
                                }
                        }
                }
        }

        private static float textW(String t, float s) {
                // Width of 4n - 1 dots; "LOAD" at scale 0.1 is 15 dots of 0.14, 2.1 units; an
                // empty string gives 0.
                return Math.max(0, 4 * t.length() - 1) * s * DOT_K;
        }

        private static String glyphOf(char c) {
                // Digits, letters and four punctuation marks have glyphs; anything else returns
                // null and is skipped by label.
                if (c >= '0' && c <= '9')
                        return GLYPH[c - '0'];
                if (c >= 'A' && c <= 'Z')
                        return ALPHA[c - 'A'];
                // Lower case uses the upper-case glyphs except x, which has its own smaller glyph.
                if (c >= 'a' && c <= 'z')
                        return c == 'x' ? "000101010101000" : ALPHA[c - 'a'];
                switch (c) {
                        case '-':
                                return "000000111000000";
                        case '.':
                                return "000000000000010";
                        case '/':
                                return "001001010100100";
                        case ':':
                                return "000010000010000";
                        default:
                                return null;
                }
        }

        static void ammo(RecBuffers vcp, Matrix4f M, Matrix3f NM) {
                // The arm screen is drawn on the display plane, not in eye space.
                ammo(vcp, M, NM, false);
        }

        // the arm-mounted ammo display: magazine count and bar, clips, reload progress or empty warning
        private static void ammo(RecBuffers vcp, Matrix4f M, Matrix3f NM, boolean eye) {
                float[] D = ExoModelData.DISPLAY;
                float[] piv = ExoModelData.PIVOT[2];
                Pl pl = new Pl(D, piv, eye);
                // Screen normal: eye mode faces the viewer; otherwise it is the display's outward
                // axis, flipped on y and z like the vertices.
                Vector3f n = eye ? NM.transform(new Vector3f(0f, 0f, 1f)).normalize()
                                : NM.transform(new Vector3f(D[8], -D[9], -D[10])).normalize();
                Vector3f pv = new Vector3f();
                // Clip count comes from the local player's inventory, the magazine count from
                // client state.
                boolean rl = ExoClient.reloading();
                int mag = ExoClient.mag;
                int clips = ExoItems.clips(Minecraft.getInstance().player);
                boolean creative = Minecraft.getInstance().player != null
                                && Minecraft.getInstance().player.getAbilities().instabuild;
                // Empty only when not reloading and not in creative, where ammo is unlimited.
                boolean empty = mag <= 0 && !rl && !creative;
                long ms = Util.getMillis();
                // Blink toggles every 280 ms of wall-clock time.
                boolean blink = ms / 280L % 2L == 0L;
                // Half extents of the screen in plane units.
                float hu = 1.4f, hv = 1.3f;
                // Bezel slightly larger and behind the screen (w 0.2 against 0.4).
                plate(vcp, false, M, pl, -hu - 0.14f, -hv - 0.14f, hu + 0.14f, hv + 0.14f, 0.2f, BEZEL, n, pv);
                plate(vcp, false, M, pl, -hu, -hv, hu, hv, 0.4f, SCREEN, n, pv);
                // Frame colour: blinking orange when empty, otherwise cyan.
                int line = empty && blink ? ORANGE_A : empty ? -5219820 : CYAN;
                outline(vcp, true, M, pl, -hu + 0.06f, -hv + 0.06f, hu - 0.06f, hv - 0.06f, 0.07f, 0.5f, line, n, pv);
                // Inner half extents left for content after the frame and margins; iu is about
                // 0.97.
                float iu = hu - 0.06f - 0.07f - 0.3f;
                float iv = hv - 0.06f - 0.07f - 0.24f;
                if (empty) {
                        // warning triangle with an exclamation mark, then RELOAD and, without clips, NO CLIPS
                        float ts = 0.6f;
                        // Content starts at the top edge of the inner area.
                        float y0 = -iv;
                        // Twelve strips of growing width stack into the warning triangle.
                        for (int i = 0; i < 12; i++) {
                                float k = i / 11f;
                                float w = 0.03f + k * ts * 0.5f;
                                plate(vcp, true, M, pl, -w, y0 + k * ts, w, y0 + (k + 0.09090909f) * ts, 0.6f,
                                                blink ? ORANGE_A : -7714288, n, pv);
                        }
                        // Exclamation bar, then its dot, drawn in a dark colour on top of the
                        // triangle.
                        plate(vcp, false, M, pl, -0.035f, y0 + ts * 0.4f, 0.035f, y0 + ts * 0.72f, 0.65f, -15595006, n, pv);
                        plate(vcp, false, M, pl, -0.035f, y0 + ts * 0.78f, 0.035f, y0 + ts * 0.88f, 0.65f, -15595006, n, pv);
                        float top = y0 + ts + 0.08f;
                        // Text scale fits the inner width and at most 0.6 height, capped at 0.1.
                        float s1 = Math.min(fit("RELOAD", 2f * iu, 0.6f), 0.1f);
                        centered(vcp, M, pl, "RELOAD", top, s1, CYAN);
                        if (clips <= 0) {
                                // A glyph is 5 dots high at 1.4 times the scale; 8 times the scale
                                // leaves room for the line plus spacing.
                                float t2 = top + 8f * s1 + 0.08f;
                                float s2 = Math.min(fit("NO CLIPS", 2f * iu, Math.max(0.2f, iv - t2)), s1);
                                centered(vcp, M, pl, "NO CLIPS", t2, s2, -26052);
                        }
                } else if (rl) {
                        // LOAD and a looping progress bar
                        float s1 = Math.min(fit("LOAD", 2f * iu, 0.8f), 0.15f);
                        // LOAD sits at the top of the inner area.
                        centered(vcp, M, pl, "LOAD", -iv, s1, CYAN);
                        // Progress loops every 1.2 seconds of wall-clock time rather than tracking
                        // the reload itself.
                        float prog = ms % 1200L / 1200f;
                        float bv0 = 0.1f, bv1 = 0.32f;
                        outline(vcp, true, M, pl, -iu, bv0, iu, bv1, 0.04f, 0.5f, CYAN_DIM, n, pv);
                        plate(vcp, true, M, pl, -iu + 0.07f, bv0 + 0.07f, -iu + 0.07f + prog * (2f * iu - 0.14f),
                                        bv1 - 0.07f, 0.5f, CYAN, n, pv);
                } else {
                        // round count, magazine bar, clip icon and clip count
                        boolean low = mag <= 5 && !creative;
                        // Creative shows letters, which dots draws through the label font.
                        String num = creative ? "INF" : Integer.toString(mag);
                        String cl = "x" + clips;
                        int nd = num.length();
                        // Dot size fits the digits across the inner width, capped at 0.22; two
                        // digits would allow about 0.277, so the cap applies.
                        float pt = Math.min(0.22f, 2f * iu / (4f * nd - 1f));
                        dots(vcp, M, pl, num, -iv, pt, low ? ORANGE_A : CYAN, n, pv);
                        // The bar sits below the digits, which are 5 dots tall.
                        float bv0 = -iv + 5f * pt + 0.14f;
                        float bv1 = bv0 + 0.18f;
                        outline(vcp, true, M, pl, -iu, bv0, iu, bv1, 0.035f, 0.5f, CYAN_DIM, n, pv);
                        // The bar fills against 90 rounds: 45 fills half, and counts above 90 are
                        // clamped to full.
                        float fillW = (2f * iu - 0.1f) * Math.max(0f, Math.min(1f, mag / 90f));
                        plate(vcp, true, M, pl, -iu + 0.05f, bv0 + 0.05f, -iu + 0.05f + fillW, bv1 - 0.05f, 0.55f,
                                        low ? ORANGE_A : CYAN, n, pv);
                        float cv = bv1 + 0.1f;
                        // Clip count shown with at most two digits.
                        String cls = Integer.toString(Math.min(99, clips));
                        // Dot size for the clip count fills the remaining height, kept between
                        // 0.06 and 0.1.
                        float pc = Math.min(Math.max(0.06f, (iv - cv) / 5f), 0.1f);
                        float dw = (4f * cls.length() - 1f) * pc;
                        float iconW = 0.16f;
                        float gp = 0.14f;
                        // Centres the icon, gap and number as one group.
                        float u0 = -(iconW + gp + dw) * 0.5f;
                        int cc = clips <= 0 ? ORANGE_A : CYAN;
                        plate(vcp, true, M, pl, u0, cv, u0 + iconW, cv + 5f * pc, 0.55f, cc, n, pv);
                        // A dark inset inside the icon so it reads as an outline.
                        plate(vcp, false, M, pl, u0 + 0.035f, cv + 0.035f, u0 + iconW - 0.035f, cv + 5f * pc - 0.035f, 0.6f,
                                        SCREEN, n, pv);
                        // The clip count is formatted from a non-negative integer of at most 99,
                        // so it holds only digits.
                        dotsAt(vcp, M, pl, cls, u0 + iconW + gp, cv, pc, cc, n, pv);
                }
        }

        // centred digits; any non-digit text falls back to the label font
        private static void dots(RecBuffers vcp, Matrix4f M, Pl pl, String txt, float v, float pt, int col, Vector3f n,
                        Vector3f pv) {
                // Any non-digit sends the whole string to the label font at a matching scale.
                for (int i = 0; i < txt.length(); i++) {
                        if (txt.charAt(i) < '0' || txt.charAt(i) > '9') {
                                centered(vcp, M, pl, txt, v, pt * 0.625f, col);
                                return;
                        }
                }
                int nd = txt.length();
                // Total width of 4n - 1 dots, halved to centre the number on u 0.
                float total = (4f * nd - 1f) * pt;
                float u0 = -total * 0.5f;
                float g = pt * 0.03f;
                for (int d = 0; d < nd; d++) {
                        String gl = GLYPH[txt.charAt(d) - '0'];
                        for (int r = 0; r < 5; r++) {
                                for (int c = 0; c < 3; c++) {
                                        if (gl.charAt(r * 3 + c) == '1') {
                                                float u = u0 + (d * 4 + c) * pt;
                                                float vv = v + r * pt;
                                                plate(vcp, true, M, pl, u + g, vv + g, u + pt - g, vv + pt - g, 0.6f, col,
                                                                n, pv);
                                        }
                                }
                        }
                }
        }

        private static void dotsAt(RecBuffers vcp, Matrix4f M, Pl pl, String txt, float u0, float v, float pt, int col,
                        Vector3f n, Vector3f pv) {
                float g = pt * 0.03f;
                for (int d = 0; d < txt.length(); d++) {
                        // Assumes digit characters only; other characters would index outside
                        // GLYPH.
                        String gl = GLYPH[txt.charAt(d) - '0'];
                        for (int r = 0; r < 5; r++) {
                                for (int c = 0; c < 3; c++) {
                                        if (gl.charAt(r * 3 + c) == '1') {
                                                float u = u0 + (d * 4 + c) * pt;
                                                float vv = v + r * pt;
                                                plate(vcp, true, M, pl, u + g, vv + g, u + pt - g, vv + pt - g, 0.6f, col,
                                                                n, pv);
                                        }
                                }
                        }
                }
        }

        // text scale that fits the given width and height
        private static float fit(String t, float maxW, float maxH) {
                // Scale limited by width and by height (a line is 8 units tall), with a floor of
                // 0.02; "RELOAD" has width 23 at scale 1.
                return Math.max(0.02f, Math.min(maxW / Math.max(1f, textW(t, 1f)), maxH / 8f));
        }

        private static void centered(RecBuffers vcp, Matrix4f M, Pl pl, String t, float v, float s, int col) {
                // Centres the text on u 0 by starting half its width to the left.
                label(vcp, M, pl, t, -textW(t, s) * 0.5f, v, s, col);
        }

        // per-group slide offsets while donning
        private static float openDx(int g) {
                // Side groups 1 and 2 slide out on x in opposite directions; groups 3 and 4 slide
                // further and also back on z.
                switch (g) {
                        case 1:
                                return -2.2f;
                        case 2:
                                return 2.2f;
                        case 3:
                                return -2.4f;
                        case 4:
                                return 2.4f;
                        default:
                                return 0f;
                }
        }

        private static float openDy(int g) {
                // Group 6 slides 3 px along y.
                return g == 6 ? 3f : 0f;
        }

        private static float openDz(int g) {
                // Group 5 slides 3 px forward along z; groups 3 and 4 move back slightly.
                switch (g) {
                        case 3:
                        case 4:
                                return -0.6f;
                        case 5:
                                return 3f;
                        default:
                                return 0f;
                }
        }

        private static void box(VertexConsumer vc, Matrix4f M, Matrix3f nbase, float x0, float y0, float z0, float x1,
                        float y1, float z1, int mat, int light, int overlay) {
                // Untinted version, colour -1.
                box(vc, M, nbase, x0, y0, z0, x1, y1, z1, mat, light, overlay, -1);
        }

        // axis-aligned box in M's space, textured from material strip `mat`
        private static void box(VertexConsumer vc, Matrix4f M, Matrix3f nbase, float x0, float y0, float z0, float x1,
                        float y1, float z1, int mat, int light, int overlay, int color) {
                float[] lo = { x0, y0, z0 };
                float[] hi = { x1, y1, z1 };
                // Normals come from M's own 3x3 part; the nbase argument is not used here.
                Matrix3f nm = M.get3x3(new Matrix3f()).normal();
                Vector3f pv = new Vector3f(), nv = new Vector3f();
                for (int f = 0; f < 6; f++) {
                        nm.transform(nv.set(FN[f][0], FN[f][1], FN[f][2])).normalize();
                        // Box sizes are in blocks, so they are multiplied by 16 to get pixels
                        // before capping at one strip.
                        float uw = Math.min(16f, (hi[FUV[f][0]] - lo[FUV[f][0]]) * 16f);
                        float vh = Math.min(16f, (hi[FUV[f][1]] - lo[FUV[f][1]]) * 16f);
                        for (int k = 0; k < 4; k++) {
                                // Each corner takes the min or max of each axis according to FACE.
                                M.transformPosition(pv.set(FACE[f][k * 3] == 0 ? x0 : x1, FACE[f][k * 3 + 1] == 0 ? y0 : y1,
                                                FACE[f][k * 3 + 2] == 0 ? z0 : z1));
                                // Same UV layout as the bake: u across the strip, v inside the
                                // material's 16-pixel strip of the 288-pixel atlas.
                                vc.addVertex(pv.x, pv.y, pv.z, color, CUV[k][0] * uw / 16f,
                                                (mat * 16f + CUV[k][1] * vh) / 288f, overlay, light, nv.x, nv.y, nv.z);
                        }
                }
        }
}

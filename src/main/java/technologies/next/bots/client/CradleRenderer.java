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

import technologies.next.bots.CradleEntity;
import technologies.next.bots.CradleRig;
import technologies.next.bots.CradleVanguardEntity;

/**
 * The Cradle and the Cradle Vanguard: a 29-joint skeleton posed from the clip data through
 * {@link CradleAnim} (idle, aim and crouch per elevation, walk and run cycles per elevation, jump,
 * landing and the reload arm reach), cross-faded on clip changes, then layered by hand: the
 * Longknife guard and slash or the Vanguard's sword swing and shield ({@link CradleMelee}), the gun
 * raise, elevation, recoil and barrel spin, the drum drop while reloading, and the fingers.
 *
 * <p>Each joint carries boxes authored in its own frame on the machine_v2 atlas; the canopy is drawn
 * through {@link CradleGlassLayer}, the Vanguard's sword and shield from
 * {@link CradleVanguardModelData}. Jet flames follow {@link CradleEntity#flameLevel} and the
 * headlight beam {@link CradleEntity#headlightLength}. Clip translations are offsets from the bind
 * skeleton held here ({@link #BIND}).
 */
public class CradleRenderer extends LegacyEntityRenderer<CradleEntity> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");
    private static final int HULL = 2, PLATE = 3, STEEL = 4, OLIVE = 6, RUBBER = 8, HAZARD = 10, LAMP = 11, GLASS = 12, WHITE = 17,
            TUBE = 19;
    private static final int LAMP_RGB = 0xFFF2D0, FLASH = 0xFFD890, GAUGE = 0x58E070;
    /** Clip changes blend over this many ticks. */
    private static final float FADE = 5F;
    /** Gun elevation while stowed (raise stage 0), degrees nose up. */
    private static final float STOW_ELEV = 55F;
    /** Gun slide at a shot and the ticks it recovers over, model units. */
    private static final float RECOIL = 2F, RECOIL_TICKS = 4F;
    /** How far the drum drops at mid-reload, model units. */
    private static final float DRUM_DROP = 6F;
    /** Right hand side sign (the fingers mirror side 1 by -1). */
    private static final float RIGHT = -1F;

    // ---- clip layout in CradleAnimData.RAW (pose indices) ----
    private static final int E = CradleAnimData.ELEV.length;
    private static final int N_CYC = 4;
    private static final int IDLE = 0, AIM = 1, CROUCH = AIM + E, WALK = CROUCH + E, RUN = WALK + N_CYC * E,
            JUMP = RUN + N_CYC * E, LAND = JUMP + 2, RELOAD = LAND + 2;

    private static final int JOINTS = CradleAnim.JOINTS, STRIDE = CradleAnim.STRIDE;
    /** Skeleton joints plus the spun barrels (29) and 2 x 12 finger segments (30..53). */
    private static final int MATS = 54;
    private static final int GUN = 24, BARRELS = 29, DRUM = 28, COCKPIT = 22, LAMPS = 23;

    /**
     * Bind skeleton: each joint's offset from its parent (CradleModelData.PARENT), model units (16
     * per block), +x left, +y up, +z forward; all bind rotations are the identity.
     */
    private static final float[][] BIND = {
        {0, 40, 0}, {0, 8, 0},
        {24, 22, 0}, {3, 0, 0}, {2, -2, 0}, {0, -16, 0}, {0, -15, 0},
        {-24, 22, 0}, {-3, 0, 0}, {-2, -2, 0}, {0, -16, 0}, {0, -15, 0},
        {13, -3, 0}, {2, 0, 0}, {0, -18, 0}, {0, -16, 0}, {0, -1, 0},
        {-13, -3, 0}, {-2, 0, 0}, {0, -18, 0}, {0, -16, 0}, {0, -1, 0},
        {0, 22, -3}, {0, CradleEntity.LAMP_Y - 48, CradleEntity.LAMP_Z}, {-18.5f, 27, -4},
        {10, 6, -18}, {-10, 6, -18}, {0, 14, -17}, {0, -6, 2},
    };

    /** Boxes {x0, y0, z0, x1, y1, z1, tile} per joint, in the joint's frame. */
    private static final float[][][] GEOM = new float[JOINTS][][];
    private static final float[][] L_ARM_POD = {{-3, -5, -7, 8, 5, 7, PLATE}, {-3.2f, 3.5f, -7.2f, 8.2f, 5.2f, 7.2f, HAZARD}};
    private static final float[][] L_ABD = {{-2, -3, -3, 2, 3, 3, STEEL}};
    private static final float[][] L_UPPER = {{-3, -16, -3, 3, 0, 3, HULL}, {-3.5f, -3, -3.5f, 3.5f, 1, 3.5f, STEEL}};
    private static final float[][] L_FORE = {{-3.5f, -15, -3.5f, 3.5f, 0, 3.5f, PLATE}, {-4, -2, -4, 4, 1, 4, STEEL}};
    private static final float[][] L_HAND = {{-2.5f, -6, -1.5f, 2.5f, 0, 1.5f, STEEL}};
    private static final float[][] L_HIP = {{-2, -3, -3, 4, 3, 3, STEEL}};
    private static final float[][] L_THIGH = {{-3, -18, -3.5f, 3, 0, 3.5f, HULL}};
    private static final float[][] L_SHIN = {{-2.5f, -16, -3, 2.5f, 0, 3, PLATE}, {-3, -2, 2.5f, 3, 3, 4.5f, STEEL}};
    private static final float[][] L_ANKLE = {{-1.5f, -1, -1.5f, 1.5f, 1, 1.5f, STEEL}};
    private static final float[][] L_FOOT = {{-4, -2, -6, 4, 1, 9, RUBBER}, {-4.2f, -2, 8, 4.2f, 0, 9.5f, HAZARD}};
    private static final float[][] L_NOZZLE = {{-2, -3, -2, 2, 1, 2, STEEL}, {-2.5f, -4, -2.5f, 2.5f, -3, 2.5f, TUBE}};

    static {
        GEOM[0] = new float[][] {{-12, -6, -10, 12, 8, 10, HULL}, {-13, -2, -11, 13, 1, 11, PLATE}, {-4, -8, -6, 4, -6, 6, STEEL}};
        GEOM[1] = new float[][] {{-20, 0, -16, 20, 22, 14, HULL}, {-21, 2, 14, 21, 10, 17, PLATE},
            {-20.5f, 21, -16.5f, 20.5f, 23, 14.5f, PLATE}, {-18, 6, -16.6f, 18, 8, -16, HAZARD}};
        float[][][] arm = {L_ARM_POD, L_ABD, L_UPPER, L_FORE, L_HAND};
        float[][][] leg = {L_HIP, L_THIGH, L_SHIN, L_ANKLE, L_FOOT};
        for (int i = 0; i < 5; i++) {
            GEOM[2 + i] = arm[i];
            GEOM[7 + i] = mirror(arm[i]);
            GEOM[12 + i] = leg[i];
            GEOM[17 + i] = mirror(leg[i]);
        }
        GEOM[COCKPIT] = new float[][] {{-9.5f, -0.8f, -9.5f, 9.5f, 0.4f, 11.5f, PLATE}, {-4, -0.5f, -7, 4, 3, -1, RUBBER}};
        float lx = CradleEntity.LAMP_X;
        GEOM[LAMPS] = new float[][] {{lx - 2, -1.75f, -0.5f, lx + 2, 1.75f, 0.6f, STEEL}, {-lx - 2, -1.75f, -0.5f, -lx + 2, 1.75f, 0.6f, STEEL}};
        GEOM[GUN] = new float[][] {{-3, 1, -8, 3, 9, 14, HULL}, {-2.5f, 2, 14, 2.5f, 8, 24, PLATE}};
        GEOM[25] = L_NOZZLE;
        GEOM[26] = mirror(L_NOZZLE);
        GEOM[27] = new float[][] {{-9, -6, -3, 9, 6, 3, OLIVE}};
        GEOM[DRUM] = new float[][] {{-4, -6, -5, 4, 0, 5, OLIVE}};
    }

    /** Canopy over the cockpit, drawn through the glass layer. */
    private static final float[] CANOPY = {-9, 0.4f, -9, 9, 12, 11};
    /** Headlight lenses on the lamp bar. */
    private static final float[][] LENS = {
        {CradleEntity.LAMP_X - 1.5f, -1.3f, 0.6f, CradleEntity.LAMP_X + 1.5f, 1.3f, 0.9f},
        {-CradleEntity.LAMP_X - 1.5f, -1.3f, 0.6f, -CradleEntity.LAMP_X + 1.5f, 1.3f, 0.9f}};
    /** Barrel cluster around the spin axis (5 units up the gun), to the muzzle. */
    private static final float MUZZLE_Z = 87F;
    private static final float[][] BARREL = {
        {-0.6f, 5.9f, 24, 0.6f, 7.1f, MUZZLE_Z, TUBE}, {0.7f, 3.65f, 24, 1.9f, 4.85f, MUZZLE_Z, TUBE},
        {-1.9f, 3.65f, 24, -0.7f, 4.85f, MUZZLE_Z, TUBE}, {-2.4f, 2.6f, MUZZLE_Z - 3, 2.4f, 7.4f, MUZZLE_Z - 1, STEEL}};
    private static final float[] MUZZLE_FLASH = {-2.2f, 2.8f, MUZZLE_Z, 2.2f, 7.2f, MUZZLE_Z + 4};
    /** The Longknife in its hilt frame: grip, guard, blade along -y. */
    private static final float[][] KNIFE = {
        {-1, -8, -1, 1, 1, 1, RUBBER}, {-1.4f, -9.5f, -3, 1.4f, -8, 3, STEEL}, {-0.4f, -34, -2.2f, 0.4f, -9.5f, 2.2f, WHITE}};
    /** Rest rotation of the knife arm's upper arm (row 0 of the CRADLE swing table). */
    private static final Quaternionf KNIFE_REST_R = new Quaternionf()
            .rotateZ((float) Math.toRadians(CradleMelee.CRADLE[0][CradleMelee.ABD]))
            .rotateX(-(float) Math.toRadians(CradleMelee.CRADLE[0][CradleMelee.PHI]));
    /** The rider eye in the cockpit frame. */
    private static final float[] EYE = new float[3];

    static {
        float[] abs = new float[3];
        for (int j = COCKPIT; j >= 0; j = CradleModelData.PARENT[j])
            for (int c = 0; c < 3; c++) abs[c] += BIND[j][c];
        EYE[0] = -abs[0];
        EYE[1] = CradleRig.RIDER_EYE_Y - abs[1];
        EYE[2] = CradleRig.RIDER_Z - abs[2];
    }

    /** Per-entity clip state: the shown pose (data space), the fade source and the clip key. */
    private static final class Track {
        final float[] pose = new float[STRIDE], from = new float[STRIDE];
        String clip;
        float fade = 1F, lastTime = Float.NaN;
    }

    private final Map<CradleEntity, Track> tracks = new WeakHashMap<>();
    private final CradleAnim.Buf sb = new CradleAnim.Buf();
    private final int[] idx = new int[2];
    private final Matrix4f[] W = new Matrix4f[MATS];
    private final Matrix4f hilt = new Matrix4f();
    private final float[] melee = new float[CradleMelee.VG_COLS], off = new float[2];
    private final Quaternionf restL = new Quaternionf();
    private final Vector3f nrm = new Vector3f();

    public CradleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        for (int i = 0; i < MATS; i++) W[i] = new Matrix4f();
        this.shadowRadius = 2.2F;
        this.shadowStrength = 0.7F;
    }

    @Override
    public Identifier getTextureLocation(CradleEntity e) { return TEX; }

    @Override
    public boolean shouldRender(CradleEntity e, Frustum f, double cx, double cy, double cz, float pt) {
        // Arms, barrel and flames reach past the hitbox.
        if (super.shouldRender(e, f, cx, cy, cz, pt)) return true;
        return e.shouldRender(cx, cy, cz) && f.isVisible(e.getBoundingBox().inflate(4.0, 1.5, 4.0));
    }

    private static float ease(float u) {
        u = Mth.clamp(u, 0F, 1F);
        return u * u * (3F - 2F * u);
    }

    @Override
    public void render(CradleEntity e, float entityYaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        Minecraft mc = Minecraft.getInstance();
        Player rider = e.rider();
        Player local = rider != null && rider == mc.player ? rider : (RemoteClient.piloted(e) ? mc.player : null);
        boolean firstPerson = local != null && mc.options.getCameraType().isFirstPerson();
        // A local driver's view yaw turns the body directly, so it matches the camera.
        float yaw = local != null ? local.getViewYRot(pt) : Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        Player aimer = local != null ? local : rider;
        float viewPitch = aimer != null ? aimer.getViewXRot(pt) : e.getXRot(pt);
        float[] bins = CradleAnimData.ELEV;
        float elev = Mth.clamp(-viewPitch, bins[0], bins[bins.length - 1]);
        float time = e.tickCount + pt;

        Track tr = tracks.computeIfAbsent(e, k -> new Track());
        float dt = Float.isNaN(tr.lastTime) ? 1F : Mth.clamp(time - tr.lastTime, 0F, 4F);
        tr.lastTime = time;

        // ---- base clip, by priority: air, landing, gait, crouch, aim, idle ----
        float[] a = sb.poseA;
        boolean braced = e.isFiring() || e.isAiming() || e.shotAge < 30;
        String key;
        if (e.isAirborneAnim()) {
            key = "jump";
            CradleAnim.seq(JUMP, 2, e.jumpAge >= 0 ? Math.min(1F, (e.jumpAge + pt) / 4F) : 1F, a);
        } else if (e.landAge < CradleRig.LAND_TICKS) {
            key = "land";
            CradleAnim.seq(LAND, 2, (e.landAge + pt) / CradleRig.LAND_TICKS, a);
        } else if (e.clientMoving) {
            double ph = Mth.lerp(pt, e.prevGaitPhase, e.gaitPhase);
            // Stepping backwards plays the cycle reversed.
            if (e.fwdSign < 0) ph = -ph;
            key = e.clientRunning ? "run" : "walk";
            CradleAnim.elevCyc(e.clientRunning ? RUN : WALK, N_CYC, elev, ph, a, sb.poseB, idx);
        } else if (e.isCrouched()) {
            key = "crouch";
            CradleAnim.elevPose(CROUCH, elev, a, idx);
        } else if (braced) {
            key = "aim";
            CradleAnim.elevPose(AIM, elev, a, idx);
        } else {
            key = "idle";
            CradleAnim.get(IDLE, a);
        }
        if (tr.clip == null) {
            tr.clip = key;
            tr.fade = 1F;
        } else if (!key.equals(tr.clip)) {
            // The fade starts from the pose on screen, so a change mid-fade does not jump.
            System.arraycopy(tr.pose, 0, tr.from, 0, STRIDE);
            tr.fade = 0F;
            tr.clip = key;
        }
        if (tr.fade < 1F) {
            tr.fade = Math.min(1F, tr.fade + dt / FADE);
            CradleAnim.mix(tr.from, a, ease(tr.fade), tr.pose);
        } else {
            System.arraycopy(a, 0, tr.pose, 0, STRIDE);
        }

        float[] p = sb.poseC;
        System.arraycopy(tr.pose, 0, p, 0, STRIDE);
        // Reload: both arms reach for the drum and back, over the reload time.
        boolean gun = e.hasGun();
        float reload = gun && e.isReloading() ? Mth.clamp((e.reloadAge + pt) / CradleEntity.RELOAD_TICKS, 0F, 1F) : -1F;
        if (reload >= 0F) {
            CradleAnim.seq(RELOAD, 2, reload, sb.poseD);
            CradleAnim.mixJoints(p, sb.poseD, Mth.sin(Mth.PI * reload), 2, 12, p);
        }
        for (int j = 0; j < JOINTS; j++) {
            p[j * 7 + 4] += BIND[j][0];
            p[j * 7 + 5] += BIND[j][1];
            p[j * 7 + 6] += BIND[j][2];
        }

        // ---- melee layers: the Vanguard's sword and shield, or the Longknife ----
        CradleVanguardEntity vg = e instanceof CradleVanguardEntity v ? v : null;
        boolean knife = vg == null && e.isKnifeCarried();
        float twist = 0F, lean = 0F, shield = 0F;
        if (vg != null) {
            shield = Mth.lerp(pt, vg.prevShieldAmt, vg.shieldAmt);
            CradleMelee.vanguard(p, vg.swingAge + pt, shield, firstPerson ? 1F : 0F, melee);
            twist = melee[0];
            lean = melee[1];
            grip(p, shield);
        } else if (knife) {
            knife(p, e.slashAge + pt);
            twist = melee[CradleMelee.TWIST];
            lean = melee[CradleMelee.LEAN];
            grip(p, 0F);
        }

        // ---- gun: raise from stowed to the aim elevation, recoil, drum drop ----
        float since = e.shotAge + pt;
        if (gun) {
            float raise = Mth.clamp(Mth.lerp(pt, e.prevRaiseStage, e.raiseStage), 0F, 1F);
            CradleMelee.addRot(p, GUN, 0, -Mth.lerp(raise, STOW_ELEV, elev));
            if (since < RECOIL_TICKS) p[GUN * 7 + 6] -= RECOIL * (1F - since / RECOIL_TICKS);
            if (reload >= 0F) p[DRUM * 7 + 5] -= DRUM_DROP * Mth.sin(Mth.PI * reload);
        }

        float torsoYaw = (rider != null ? e.torsoYaw(rider, rider.getViewYRot(pt), yaw) : 0F) + twist;
        CradleAnim.compose(p, torsoYaw, lean, W);
        CradleAnim.spin(W, Mth.lerp(pt, e.prevBarrel, e.barrel));
        CradleAnim.fingers(p, W);

        // The first-person camera follows the posed eye (offset from its rest, model units).
        Vector3f eye = W[COCKPIT].transformPosition(EYE[0], EYE[1], EYE[2], new Vector3f());
        e.camDx = eye.x;
        e.camDy = eye.y - CradleRig.RIDER_EYE_Y;
        e.camDz = eye.z - CradleRig.RIDER_Z;
        // The muzzle in the world (the barrels' spin axis at their tips), for the aim laser and the first-person flash.
        Vec3 base = e.getPosition(pt), muzzle = null;
        if (gun) {
            Vector3f m = Axis.YP.rotationDegrees(-yaw).transform(W[GUN].transformPosition(0F, 5F, MUZZLE_Z, new Vector3f())).div(16F);
            muzzle = base.add(m.x, m.y, m.z);
            if (firstPerson) {
                e.fpMuzzle = muzzle;
                e.fpMuzzleAge = e.tickCount;
            }
        }

        // ---- draw ----
        int o = OverlayTexture.NO_OVERLAY;
        VertexConsumer vc = buf.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0F, 1F, 1F);
        ps.pushPose();
        ps.rotate(Axis.YP.rotationDegrees(-yaw));
        ps.scale(1F / 16F, 1F / 16F, 1F / 16F);
        for (int j = 0; j < JOINTS; j++) {
            if (!gun && (j == GUN || j == DRUM)) continue;
            // The driver's own cockpit is left out in first person.
            if (firstPerson && j == COCKPIT) continue;
            at(ps, W[j]);
            SpiderQuadRenderer.boxes(nrm, vc, ps, GEOM[j], light, o);
            ps.popPose();
        }
        if (gun) {
            at(ps, W[BARRELS]);
            SpiderQuadRenderer.boxes(nrm, vc, ps, BARREL, light, o);
            ps.popPose();
            at(ps, W[GUN]);
            if (since < 2F) SpiderQuadRenderer.box(nrm, vc, ps, MUZZLE_FLASH, 0, true, FLASH, light, o);
            ps.popPose();
            // Drum gauge: a lit bar as long as the rounds left.
            float fill = (float) e.rounds() / CradleEntity.DRUM;
            if (fill > 0F) {
                at(ps, W[DRUM]);
                SpiderQuadRenderer.box(nrm, vc, ps, new float[] {-3.5f, -5, 5, -3.5f + 7 * Math.min(1F, fill), -4, 5.3f}, 0, true, GAUGE, light, o);
                ps.popPose();
            }
        }
        fingerBoxes(vc, ps, light, o);

        // Headlights: lit lenses, and a beam as long as the lamp reaches, along the lamp pitch.
        boolean lit = e.headlightOn();
        at(ps, W[LAMPS]);
        for (float[] lens : LENS) SpiderQuadRenderer.box(nrm, vc, ps, lens, lit ? LAMP : STEEL, lit, LAMP_RGB, light, o);
        float reach = e.headlightLength() * 16F;
        if (lit && reach > 0F) {
            VertexConsumer beam = buf.getBuffer(RenderTypes.lightning());
            for (float[] lens : LENS) {
                ps.pushPose();
                ps.translate((lens[0] + lens[3]) * 0.5F, 0F, lens[5]);
                ps.rotate(Axis.XP.rotationDegrees(e.headlightPitch()));
                ps.rotate(Axis.YP.rotationDegrees(-90F));
                Geom.edge(beam, ps.last().pose(), 0F, 0F, reach, 0F, 3F, 1F, 0.95F, 0.8F, 0.18F);
                ps.rotate(Axis.XP.rotationDegrees(90F));
                Geom.edge(beam, ps.last().pose(), 0F, 0F, reach, 0F, 3F, 1F, 0.95F, 0.8F, 0.18F);
                ps.popPose();
            }
        }
        ps.popPose();

        if (vg != null) vanguardPieces(vc, ps, shield, light, o);
        else if (knife) {
            Matrix4f hand = new Matrix4f(W[11]);
            CradleMelee.gripHand(hand, RIGHT, CradleMelee.KNIFE_ROLL);
            CradleMelee.hilt(hand, RIGHT, true, hilt);
            at(ps, hilt);
            SpiderQuadRenderer.boxes(nrm, vc, ps, KNIFE, light, o);
            ps.popPose();
        }

        // Canopy glass, through the glass layer.
        if (!firstPerson) {
            VertexConsumer glass = buf.getBuffer(CradleGlassLayer.glass(TEX));
            at(ps, W[COCKPIT]);
            SpiderQuadRenderer.box(nrm, glass, ps, CANOPY, GLASS, false, 0, light, o);
            ps.popPose();
        }

        // Jet flames from both nozzles: boost, the take-off flare or the charge glow.
        float flame = e.flameLevel(pt);
        if (flame > 0.03F) {
            for (int i = 0; i < 2; i++) {
                at(ps, W[25 + i]);
                ps.translate(0F, -4F, 0F);
                ps.rotate(Axis.XP.rotationDegrees(30F));
                // ThrusterFlame works in blocks.
                ps.scale(16F, 16F, 16F);
                ThrusterFlame.render(ps, buf, light, 3F * flame, 0.09F + 0.14F * flame, flame, time, i * 7.3F);
                ps.popPose();
            }
        }
        ps.popPose();
        // The laser is drawn rebased to the render origin (the entity's position), its third argument.
        if (muzzle != null) CradleAim.laser(e, local != null, base, muzzle, pt, ps.last().pose(), buf);
    }

    /** Longknife guard and slash on the right arm, from the CRADLE swing table; twist and lean into melee. */
    private void knife(float[] p, float t) {
        float[] m = melee;
        float end = CradleMelee.CRADLE[CradleMelee.CRADLE.length - 1][CradleMelee.T];
        CradleMelee.upperArm(p, 2, restL);
        boolean swing = t < end;
        CradleMelee.eval(CradleMelee.CRADLE, swing ? t : 0F, m);
        if (swing) {
            float w = Math.min(1F, Math.min(t / 1.5F, (end - t) / 2F));
            CradleMelee.counter(p, 2, m, w);
            m[CradleMelee.TWIST] *= w;
            m[CradleMelee.LEAN] *= w;
            p[12] -= m[CradleMelee.SINK] * w;
        } else {
            m[CradleMelee.TWIST] = 0F;
            m[CradleMelee.LEAN] = 0F;
        }
        CradleMelee.arm(p, 7, m[CradleMelee.ABD], m[CradleMelee.PHI], m[CradleMelee.ELB], m[CradleMelee.LEAD], 1F);
        CradleMelee.podFollow(p, 7, KNIFE_REST_R, CradleMelee.POD_FOLLOW);
        CradleMelee.podFollow(p, 2, restL, CradleMelee.POD_FOLLOW);
    }

    /** Closes the right hand on the hilt and the left by {@code left} (the shield grip). */
    private void grip(float[] p, float left) {
        float[] fist = sb.poseE;
        System.arraycopy(p, 0, fist, 0, STRIDE);
        CradleMelee.fist(fist, 0);
        CradleMelee.fist(fist, 1);
        CradleAnim.mixFingers(p, fist, left, 0, p);
        CradleAnim.mixFingers(p, fist, 1F, 1, p);
    }

    /** The Vanguard's sword in the right hilt frame and its shield on the left forearm, deploying. */
    private void vanguardPieces(VertexConsumer vc, PoseStack ps, float shield, int light, int o) {
        Matrix4f hand = new Matrix4f(W[11]);
        CradleMelee.gripHand(hand, RIGHT, CradleMelee.VG_ROLL);
        CradleMelee.hilt(hand, RIGHT, false, hilt);
        float[] piece = CradleVanguardModelData.PIECE;
        for (int k = 0; k < CradleVanguardModelData.PARTS; k++) {
            int j = CradleVanguardModelData.JOINT[k];
            at(ps, j == 11 ? hilt : W[j]);
            if (j == 5) {
                CradleMelee.shieldDeploy(CradleVanguardModelData.DEPLOY[k], shield, off);
                ps.translate(off[0], off[1], 0F);
            }
            int glow = CradleVanguardModelData.GLOW[k];
            float[] b = {piece[k * 6], piece[k * 6 + 1], piece[k * 6 + 2], piece[k * 6 + 3], piece[k * 6 + 4], piece[k * 6 + 5]};
            SpiderQuadRenderer.box(nrm, vc, ps, b, CradleVanguardModelData.TILE[k], glow >= 0, glow, light, o);
            ps.popPose();
        }
    }

    /** Three fingers and a thumb per hand, each segment a thin box down its frame's -y. */
    private void fingerBoxes(VertexConsumer vc, PoseStack ps, int light, int o) {
        float[] dims = CradleModelData.FINGER, thumb = CradleModelData.THUMB_L;
        for (int side = 0; side < 2; side++) {
            for (int s = 0; s < 12; s++) {
                int f = s / 3, seg = s % 3;
                float len = f < 3 ? dims[f * 5 + 2 + seg] : seg < thumb.length ? thumb[seg] : thumb[thumb.length - 1];
                at(ps, W[30 + side * 12 + s]);
                SpiderQuadRenderer.box(nrm, vc, ps, new float[] {-0.6f, -len, -0.6f, 0.6f, 0, 0.6f}, STEEL, false, 0, light, o);
                ps.popPose();
            }
        }
    }

    /** Pushes the pose and applies a rigid joint matrix (translation, then rotation). */
    private static void at(PoseStack ps, Matrix4f w) {
        ps.pushPose();
        ps.translate(w.m30(), w.m31(), w.m32());
        ps.rotate(w.getNormalizedRotation(new Quaternionf()));
    }

    private static float[][] mirror(float[][] t) {
        float[][] out = new float[t.length][];
        for (int i = 0; i < t.length; i++) {
            float[] b = t[i];
            out[i] = new float[] {-b[3], b[1], b[2], -b[0], b[4], b[5], b[6]};
        }
        return out;
    }
}

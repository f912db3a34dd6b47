package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import technologies.next.bots.FieldHandEntity;

/**
 * The field hand: a four-wheeled farm bot drawn as boxes on its own sheet (laid out like the
 * machine_v2 tile strip). The work arm follows the synced stage: it reaches out for REACH and
 * PLANT, works in CUT (a spinning cutter while harvesting, bobbing tines otherwise) and folds for
 * STOW and FOLD; the scanner mast sweeps in SCAN, the bin tips in UNLOAD and fills with the bin
 * level, the wheels roll with the distance driven and a bar shows the energy.
 */
public class FieldHandRenderer extends LegacyEntityRenderer<FieldHandEntity> {

    /** The field hand's sheet; FieldHandDockRenderer draws its footprint from the same one. */
    static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/entity/field_hand.png");

    private static final int HULL = 2, PLATE = 3, STEEL = 4, OLIVE = 6, RUBBER = 8, HAZARD = 10, LAMP = 11, TUBE = 19;
    private static final int GREEN = 0x58E070, AMBER = 0xFFAE3C, RED = 0xFF3A2A, CYAN = 0x7FE8FF;
    /** Wheel radius, model px. */
    private static final float WHEEL_R = 3.5F;
    /** Arm travel per tick while reaching or folding (a full reach takes 8 ticks). */
    private static final float ARM_RATE = 1F / 8F;

    /** Boxes {x0, y0, z0, x1, y1, z1, tile}, model px, +z forward. */
    private static final float[][] CHASSIS = {
        {-8, 4, -10, 8, 12, 10, HULL},
        {-8.2f, 11, -10.2f, 8.2f, 12.5f, 10.2f, PLATE},
        {-8.3f, 5, 9, 8.3f, 6.5f, 10.3f, HAZARD},
        {-3, 12.5f, 4, 3, 19, 9, PLATE},
        {-2, 19, 6, 2, 21, 9, STEEL},
    };
    private static final float[][] WHEEL = {{-1.5f, -WHEEL_R, -WHEEL_R, 1.5f, WHEEL_R, WHEEL_R, RUBBER}, {-1.6f, -1.2f, -1.2f, 1.6f, 1.2f, 1.2f, STEEL}};
    private static final float[][] WHEEL_AT = {{9.5f, 3.5f, 6.5f}, {-9.5f, 3.5f, 6.5f}, {9.5f, 3.5f, -6.5f}, {-9.5f, 3.5f, -6.5f}};
    /** Bin on the rear deck, hinged at its back lower edge. */
    private static final float[] BIN_HINGE = {0, 12.5f, -10};
    private static final float[][] BIN = {
        {-7, 12.5f, -10, 7, 13.5f, 2, PLATE},
        {-7, 13.5f, -10, -6, 20, 2, PLATE}, {6, 13.5f, -10, 7, 20, 2, PLATE},
        {-6, 13.5f, -10, 6, 20, -9, PLATE}, {-6, 13.5f, 1, 6, 20, 2, PLATE},
    };
    /** Scanner mast on the cab, turning about its own axis. */
    private static final float[][] MAST = {
        {-0.6f, 21, 6.9f, 0.6f, 26, 8.1f, TUBE},
        {-2, 26, 6.5f, 2, 27.5f, 8.5f, STEEL},
    };
    private static final float[] SCAN_EYE = {-1.5f, 26.3f, 8.5f, 1.5f, 27.2f, 8.8f};
    /** Arm: shoulder at the front deck, upper arm along +z, forearm down from the elbow. */
    private static final float[] SHOULDER = {0, 12.5f, 9};
    private static final float[][] UPPER = {{-1.5f, -1.5f, -1.5f, 1.5f, 1.5f, 1.5f, STEEL}, {-1, -1, 0, 1, 1, 9, TUBE}};
    private static final float ELBOW_Z = 9F, FORE_L = 9F;
    private static final float[][] FORE = {{-1.2f, -1.2f, -1.2f, 1.2f, 1.2f, 1.2f, STEEL}, {-0.8f, -FORE_L, -0.8f, 0.8f, 0, 0.8f, TUBE}};
    private static final float[][] CUTTER = {{-3.5f, -0.5f, -3.5f, 3.5f, 0.5f, 3.5f, STEEL}, {-4, -0.3f, -0.4f, 4, 0.3f, 0.4f, HAZARD}};
    private static final float[][] TINES = {{-3, -0.6f, -0.6f, 3, 0.6f, 0.6f, STEEL},
        {-2.8f, -3, -0.4f, -2, 0, 0.4f, STEEL}, {-0.4f, -3, -0.4f, 0.4f, 0, 0.4f, STEEL}, {2, -3, -0.4f, 2.8f, 0, 0.4f, STEEL}};
    private static final float[] NOZZLE = {-0.8f, -2, -0.8f, 0.8f, 0, 0.8f};

    /** Per-entity odometer (for the wheels) and arm reach, eased frame by frame. */
    private static final class Track {
        double dist, lastX = Double.NaN, lastZ;
        float reach, lastTime = Float.NaN;
    }

    private final Map<FieldHandEntity, Track> tracks = new WeakHashMap<>();
    private final Vector3f nrm = new Vector3f();

    public FieldHandRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.7F;
    }

    @Override
    public Identifier getTextureLocation(FieldHandEntity e) { return TEX; }

    @Override
    public void render(FieldHandEntity e, float entityYaw, float td, PoseStack ps, MultiBufferSource buf, int light) {
        double px = Mth.lerp(td, e.xo, e.getX()), pz = Mth.lerp(td, e.zo, e.getZ());
        float yaw = Mth.rotLerp(td, e.yBodyRotO, e.yBodyRot);
        float time = e.tickCount + td;
        Track tr = tracks.computeIfAbsent(e, k -> new Track());
        float dt = Float.isNaN(tr.lastTime) ? 0F : Mth.clamp(time - tr.lastTime, 0F, 4F);
        tr.lastTime = time;
        if (!Double.isNaN(tr.lastX)) tr.dist += Math.sqrt((px - tr.lastX) * (px - tr.lastX) + (pz - tr.lastZ) * (pz - tr.lastZ));
        tr.lastX = px;
        tr.lastZ = pz;

        // Stage progress from the synced stage start: 0..1 over the stage's duration.
        int stage = e.getStage();
        float inStage = e.level().getGameTime() - e.getStageStart() + td;
        int dur = stage >= 0 && stage < FieldHandEntity.DUR.length ? FieldHandEntity.DUR[stage] : 0;
        float u = dur > 0 ? Mth.clamp(inStage / dur, 0F, 1F) : 0F;
        boolean out = stage == FieldHandEntity.REACH || stage == FieldHandEntity.CUT || stage == FieldHandEntity.PLANT;
        tr.reach = Mth.clamp(tr.reach + (out ? ARM_RATE : -ARM_RATE) * dt, 0F, 1F);
        float reach = tr.reach * tr.reach * (3F - 2F * tr.reach);

        VertexConsumer vc = buf.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0F, 1F, 1F);
        int o = OverlayTexture.NO_OVERLAY;
        ps.pushPose();
        ps.rotate(Axis.YP.rotationDegrees(-yaw));
        ps.scale(1F / 16F, 1F / 16F, 1F / 16F);
        SpiderQuadRenderer.boxes(nrm, vc, ps, CHASSIS, light, o);

        // Wheels roll with the distance driven.
        float roll = (float) Math.toDegrees(tr.dist * 16.0 / WHEEL_R);
        for (float[] w : WHEEL_AT) {
            ps.pushPose();
            ps.translate(w[0], w[1], w[2]);
            ps.rotate(Axis.XP.rotationDegrees(roll));
            SpiderQuadRenderer.boxes(nrm, vc, ps, WHEEL, light, o);
            ps.popPose();
        }

        // Energy bar along the left flank: length and colour from the charge.
        float energy = Mth.clamp(e.getEnergy(), 0F, 1F);
        int ec = energy > 0.5F ? GREEN : energy > 0.2F ? AMBER : RED;
        if (energy > 0F) SpiderQuadRenderer.box(nrm, vc, ps, new float[] {8, 8.5f, -8, 8.3f, 10, -8 + 16 * energy}, LAMP, true, ec, light, o);

        // Bin: tips back about its hinge while unloading; the load inside rises with the bin level.
        ps.pushPose();
        float tip = stage == FieldHandEntity.UNLOAD ? -50F * Mth.sin(Mth.PI * u) : 0F;
        SpiderQuadRenderer.about(ps, BIN_HINGE, Axis.XP, tip);
        SpiderQuadRenderer.boxes(nrm, vc, ps, BIN, light, o);
        float bin = Mth.clamp(e.getBin(), 0F, 1F);
        if (bin > 0F) SpiderQuadRenderer.box(nrm, vc, ps, new float[] {-6, 13.5f, -9, 6, 13.5f + 6 * bin, 1}, OLIVE, false, 0, light, o);
        ps.popPose();

        // Scanner mast: a sweep left and right over the scan, a steady cyan eye while charging.
        ps.pushPose();
        float sweep = stage == FieldHandEntity.SCAN ? 40F * Mth.sin(Mth.TWO_PI * u) : 0F;
        SpiderQuadRenderer.about(ps, new float[] {0, 0, 7.5f}, Axis.YP, sweep);
        SpiderQuadRenderer.boxes(nrm, vc, ps, MAST, light, o);
        boolean charging = stage == FieldHandEntity.CHARGE;
        SpiderQuadRenderer.box(nrm, vc, ps, SCAN_EYE, LAMP, true, charging ? CYAN : stage == FieldHandEntity.SCAN ? GREEN : AMBER, light, o);
        ps.popPose();

        // Work arm: folded up and back at rest, out and down at full reach.
        ps.pushPose();
        ps.translate(SHOULDER[0], SHOULDER[1], SHOULDER[2]);
        ps.rotate(Axis.XP.rotationDegrees(Mth.lerp(reach, -75F, 20F)));
        SpiderQuadRenderer.boxes(nrm, vc, ps, UPPER, light, o);
        ps.translate(0F, 0F, ELBOW_Z);
        ps.rotate(Axis.XP.rotationDegrees(Mth.lerp(reach, 150F, -20F)));
        SpiderQuadRenderer.boxes(nrm, vc, ps, FORE, light, o);
        ps.translate(0F, -FORE_L, 0F);
        boolean working = stage == FieldHandEntity.CUT;
        if (e.isHarvesting()) {
            // The cutter spins while cutting.
            if (working) ps.rotate(Axis.YP.rotationDegrees(inStage * 72F));
            SpiderQuadRenderer.boxes(nrm, vc, ps, CUTTER, light, o);
        } else {
            // Tines bob into the soil while tilling; the seed nozzle lights while planting.
            if (working) ps.translate(0F, -1.5F * Math.abs(Mth.sin(Mth.PI * 3F * u)), 0F);
            SpiderQuadRenderer.boxes(nrm, vc, ps, TINES, light, o);
            if (stage == FieldHandEntity.PLANT) SpiderQuadRenderer.box(nrm, vc, ps, NOZZLE, LAMP, true, GREEN, light, o);
        }
        ps.popPose();
        ps.popPose();
    }
}

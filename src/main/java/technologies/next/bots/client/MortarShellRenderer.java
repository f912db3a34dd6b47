package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import technologies.next.bots.MortarShellEntity;

/**
 * {@link MortarShellEntity} drawn as a small box mesh on the machine_v2 atlas, authored
 * +Z forward and turned to face along its velocity, with one emissive tail box.
 */
public class MortarShellRenderer extends LegacyEntityRenderer<MortarShellEntity> {

    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");
    /** Atlas tile ids used by this renderer. */
    private static final int T_STEEL    = 4;
    private static final int T_OLIVE_DK = 6;
    private static final int T_HAZARD   = 10;
    private static final int GLOW       = 0xFFAE3C;

    /** Shell boxes: {x0,y0,z0,x1,y1,z1,tile}. */
    private static final float[][] PIECE = {
        {-1.6f, -1.6f, -4.0f, 1.6f, 1.6f, 3.0f, 6},    // body
        {-1.0f, -1.0f, 3.0f, 1.0f, 1.0f, 5.5f, 4},     // nose
        {-1.8f, -1.8f, 0.0f, 1.8f, 1.8f, 1.2f, 10},    // band
        {-0.3f, 1.6f, -5.5f, 0.3f, 3.0f, -2.0f, 4},    // fins
        {-0.3f, -3.0f, -5.5f, 0.3f, -1.6f, -2.0f, 4},
        {1.6f, -0.3f, -5.5f, 3.0f, 0.3f, -2.0f, 4},
        {-3.0f, -0.3f, -5.5f, -1.6f, 0.3f, -2.0f, 4}
    };

    private final Vector3f nrm = new Vector3f();

    public MortarShellRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No shadow is drawn for a shell.
        this.shadowRadius = 0f;
    }

    @Override
    public Identifier getTextureLocation(MortarShellEntity e) {
        return TEX;
    }

    @Override
    public void render(MortarShellEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // the shell faces along its current velocity
        Vec3 mv = e.getDeltaMovement();
        double horiz = Math.sqrt(mv.x * mv.x + mv.z * mv.z);
        // atan2(-x, z) gives 0° when moving along +Z. Below 1e-4 horizontal speed the heading is
        // undefined, so yaw falls back to 0.
        float fYaw = horiz > 1e-4 ? (float) Math.toDegrees(Math.atan2(-mv.x, mv.z)) : 0f;
        // pitch the nose to the flight angle
        float fTilt = (float) Math.toDegrees(Math.atan2(mv.y, Math.max(horiz, 1e-4)));

        VertexConsumer vc = buf.getBuffer(RenderTypes.entityCutout(TEX));
        SpiderQuadRenderer.strip(0f, 1f, 1f);

        ps.pushPose();
        ps.rotate(Axis.YP.rotationDegrees(-fYaw));
        ps.rotate(Axis.XP.rotationDegrees(-fTilt));
        ps.scale(1f / 16f, 1f / 16f, 1f / 16f);
        var en = ps.last();
        final int o = OverlayTexture.NO_OVERLAY;

        for (float[] p : PIECE) {
            // Tile ids are stored as floats in PIECE; the small integers convert back exactly.
            SpiderQuadRenderer.box(nrm, vc, en, p[0], p[1], p[2], p[3], p[4], p[5], (int) p[6], false, GLOW, light, o);
        }

        // emissive tail tip
        SpiderQuadRenderer.box(nrm, vc, en, -1f, -1f, -4.6f, 1f, 1f, -4.0f, 11, true, GLOW, light, o);

        ps.popPose();
    }
}

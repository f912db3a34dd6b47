package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

import technologies.next.bots.PlasmaBoltEntity;

/**
 * {@link PlasmaBoltEntity} as a streak of light: a wide ice-coloured sheath, a white core on top
 * of it, and a tail of fading segments trailing back along the flight line, clipped to the
 * distance flown so far. Textureless - drawn with {@link RenderTypes#lightning()} as
 * position + colour quads.
 */
public class PlasmaBoltRenderer extends LegacyEntityRenderer<PlasmaBoltEntity> {
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/sentry_turret.png");
    // ribbon half-widths, in blocks
    private static final float CORE_R = 0.055f, SHEATH_R = 0.14f;
    /** Half length of the bolt body along local X. */
    private static final float BOLT_HALF = 0.4f;
    private static final float TAIL_STEP = 0.55f;   // tail segment spacing along the flight line
    private static final int TAIL_SEGMENTS = 3;

    public PlasmaBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public Identifier getTextureLocation(PlasmaBoltEntity entity) { return TEX; }

    @Override
    public void render(PlasmaBoltEntity entity, float yaw, float tickDelta, PoseStack ms,
                       MultiBufferSource buffers, int light) {
        ms.pushPose();
        // interpolated yaw (offset by -90° so the bolt runs along local +X), then pitch about Z
        ms.rotate(Axis.YP.rotationDegrees(Mth.lerp(tickDelta, entity.yRotO, entity.getYRot()) - 90f));
        ms.rotate(Axis.ZP.rotationDegrees(Mth.lerp(tickDelta, entity.xRotO, entity.getXRot())));

        Matrix4f m = ms.last().pose();
        // This render type takes position and colour only, so rod sets just those per vertex.
        VertexConsumer vc = buffers.getBuffer(RenderTypes.lightning());
        float[] ice = HoloTheme.iceF();
        float flown = entity.flownAt(tickDelta);   // distance flown so far; nothing is drawn behind it

        // tail: segments laid back along the flight line, each a touch dimmer
        for (int i = TAIL_SEGMENTS; i >= 1; i--) {
            // -X is the direction back along the flight trail
            float x1 = -BOLT_HALF - TAIL_STEP * (i - 1);
            // Segment i spans from x1 - 0.55 to x1 = -0.4 - 0.55*(i-1); i=3 covers -2.05 to -1.5.
            if (x1 <= -flown) continue;                    // segment lies behind the start point
            // With flown = 1.0, segment 2 (-1.5 to -0.95) is cut to -1.0 to -0.95.
            float x0 = Math.max(x1 - TAIL_STEP, -flown);   // inner end never passes the start point
            // k is 0.75, 0.5 and 0.25 for i = 1, 2, 3.
            float k = 1f - i / (float) (TAIL_SEGMENTS + 1);   // segment nearest the body -> brightest
            // Half-width shrinks with k: for i=1 it is 0.14*0.75*0.8 = 0.084.
            rod(vc, m, x0, x1, SHEATH_R * k * 0.8f, ice[0], ice[1], ice[2], 0.34f * k);
        }

        // body: sheath first (big), core on top of it
        rod(vc, m, Math.max(-BOLT_HALF, -flown), BOLT_HALF, SHEATH_R, ice[0], ice[1], ice[2], 0.55f);   // rod spans -X (rear) -> +X (tip)
        // For flown below 0.32 the core's rear is clipped to -flown, the same as the sheath.
        rod(vc, m, Math.max(-BOLT_HALF + 0.08f, -flown), BOLT_HALF, CORE_R, 1f, 1f, 1f, 0.95f);   // white core, starting a hair in from the rear

        ms.popPose();
    }

    /** Ribbon from local -X (rear) to +X (tip) at half-width {@code r}.
     *  Two crossed quads, so it reads from any angle without billboarding. */
    private static void rod(VertexConsumer vc, Matrix4f m, float x0, float x1, float r,
                            float cr, float cg, float cb, float a) {
        // Skips near-invisible ribbons and those clipped to zero length, such as when the start
        // point cuts past x1.
        if (a <= 0.004f || x1 - x0 <= 1.0e-4f) return;
        // quad in the local x/y plane
        vc.addVertex(m, x0, -r, 0f).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, -r, 0f).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1,  r, 0f).setColor(cr, cg, cb, a);
        vc.addVertex(m, x0,  r, 0f).setColor(cr, cg, cb, a);
        // quad in the local x/z plane
        vc.addVertex(m, x0, 0f, -r).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, 0f, -r).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, 0f,  r).setColor(cr, cg, cb, a);
        vc.addVertex(m, x0, 0f,  r).setColor(cr, cg, cb, a);
    }
}

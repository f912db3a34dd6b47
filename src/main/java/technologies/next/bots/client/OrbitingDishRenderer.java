package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import technologies.next.bots.rail.OrbitingDishEntity;

/**
 * {@link OrbitingDishEntity} model built from flat-shaded boxes at full brightness, no shadow.
 *
 * <p>Sealed / open is {@link OrbitingDishEntity#isOpen()}: closed draws the chassis, turret head,
 * two crossed hazard arms and a glowing emitter orb; open draws a steel column with a hazard spur,
 * and above it eight dish plates that tilt open over 40 ticks while spinning, plus a lit tip.
 */
public class OrbitingDishRenderer extends LegacyEntityRenderer<OrbitingDishEntity> {
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");

    private static final int PLATE = 3, STEEL = 4, HULL = 2, LAMP = 11, TUBE = 19, HAZARD = 10, WHITE_TILE = 17;

    /**
     * One vector shared by every box call this renderer makes, so draws through one instance must
     * not overlap.
     */
    private final Vector3f nrm = new Vector3f();

    public OrbitingDishRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 0f;
    }

    @Override public Identifier getTextureLocation(OrbitingDishEntity entity) { return TEX; }

    // always render, no frustum culling
    @Override public boolean shouldRender(OrbitingDishEntity entity, net.minecraft.client.renderer.culling.Frustum frustum, double cx, double cy, double cz, float partialTicks) {
        return true;
    }

    @Override
    public void render(OrbitingDishEntity entity, float entityYaw, float tickDelta, PoseStack ms, MultiBufferSource buffers, int light) {
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(TEX));
        // Packed light with block and sky both at 15, so the world light passed in is ignored and
        // the model always draws fully lit.
        int full = 0xF000F0, overlay = OverlayTexture.NO_OVERLAY;
        ms.pushPose();
        ms.scale(1f / 16f, 1f / 16f, 1f / 16f);           // bbmodel px -> blocks

        if (!entity.isOpen()) {
            // folded: chassis (10x20x10 from y=-6) + turret head
            box(ms, buffer, -5, -6, -5,  5, 14, 5, HULL, full, overlay);
            box(ms, buffer, -4, 14, -4,  4, 20, 4, PLATE, full, overlay);
            // two crossed hazard arms at the base
            box(ms, buffer, -6, -6, -1,  6, -2, 1, HAZARD, full, overlay);
            box(ms, buffer, -1, -6, -6,  1, -2, 6, HAZARD, full, overlay);
            // glowing emitter orb below the chassis
            box(ms, buffer, -3, -12, -3,  3, -6, 3, LAMP, true, 0xFFB050, full, overlay);
        } else {
            float af = entity.openAge + tickDelta;
            // Opening progress from 0 to 1 over 40 ticks, held at 1 after that; e.g. age 20 gives
            // 0.5.
            float open = Mth.clamp(af / 40f, 0f, 1f);
            // Grows without bound with openAge at 1.2° per tick, so 300 ticks is one full turn.
            float spin = af * 1.2f;                        // slow dish rotation, degrees

            // open stance: steel column + a single hazard spur
            box(ms, buffer, -3, -10, -3,  3,  6, 3, STEEL, full, overlay);
            box(ms, buffer, -6, -10, -1,  6, -8, 1, HAZARD, full, overlay);

            // dish pivot at the column top (y = 6), spinning about local Y
            ms.pushPose();
            // Translate before rotating so the spin axis is the column's centre line; the mast
            // below is drawn inside this pose too and spins with the dish.
            ms.translate(0.0, 6.0, 0.0);
            ms.rotate(Axis.YP.rotationDegrees(spin));
            // eight plates at 45° steps, alternating PLATE / WHITE_TILE
            for (int i = 0; i < 8; i++) {
                ms.pushPose();
                ms.rotate(Axis.YP.rotationDegrees(i * 45f));
                // Applied after the per-plate yaw, so each hinge sits 3 px out along that plate's
                // own direction.
                ms.translate(0.0, 0.0, 3.0);               // hinge seated on the column end
                // Plate tilt is 70° closed and 32° fully open; at open = 0.5 it is 51°.
                ms.rotate(Axis.XP.rotationDegrees(-(70f - 38f * open)));
                // 1-px thick plate, 15 px wide and 30 px long; tilts from 70° down to 32° as it opens
                box(ms, buffer, -7.5f, -0.5f, 0, 7.5f, 0.5f, 30, (i & 1) == 0 ? PLATE : WHITE_TILE, full, overlay);
                ms.popPose();
            }
            // emitter mast with a lit tip
            box(ms, buffer, -0.6f, 0, -0.6f, 0.6f, 22, 0.6f, TUBE, full, overlay);
            box(ms, buffer, -2, 22, -2, 2, 25, 2, LAMP, true, 0x58E0FF, full, overlay);
            // Pairs with the push before the dish translate; the outer pop below pairs with the
            // scale push.
            ms.popPose();
        }
        ms.popPose();
    }

    /**
     * Non-glowing variant: passes glow false and tint 0.
     */
    private void box(PoseStack ms, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1, int tile, int light, int overlay) {
        SpiderQuadRenderer.box(nrm, vc, ms.last(), x0, y0, z0, x1, y1, z1, tile, false, 0, light, overlay);
    }
    private void box(PoseStack ms, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1, int tile, boolean glow, int tint, int light, int overlay) {
        SpiderQuadRenderer.box(nrm, vc, ms.last(), x0, y0, z0, x1, y1, z1, tile, glow, tint, light, overlay);
    }
}

package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import technologies.next.bots.FieldHandDockBlockEntity;
import technologies.next.bots.VectorBots;

/**
 * Draws the field hand dock footprint as corner brackets on the ground whenever the player is carrying the field hand or the dock item;
 * the corners sit at -radius and radius+1 around the dock block.
 */
public class FieldHandDockRenderer extends technologies.next.bots.client.LegacyBER<FieldHandDockBlockEntity> {
    private static final int CYAN = 0x7FE8FF;
    private static final float ARM = 1.25f; // corner bracket arm length, in blocks
    private static final float W = 0.07f; // bracket width
    private static final float Y = 0.02f; // just above the floor to dodge z-fight

    @Override
    public void render(FieldHandDockBlockEntity be, float partialTick, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        Player pl = Minecraft.getInstance().player;
        // Shown only while either hand holds the dock item or the field hand item.
        if (pl == null || !(holds(pl, true) || holds(pl, false))) return;

        int r = be.getRadius();
        int rgb = be.isActive() ? CYAN : 0x2F5A66; // cyan when active, dim teal when idle
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(FieldHandRenderer.TEX));
        Matrix4f m = ms.last().pose();

        // The dock block spans 0..1, so the footprint runs from -r to r+1. For example, r=3 gives
        // -3..4, which is 7 blocks across.
        float lo = -r;
        float hi = r + 1f;
        for (int sx = 0; sx < 2; sx++) {
            for (int sz = 0; sz < 2; sz++) {
                float cx = sx == 0 ? lo : hi;
                float cz = sz == 0 ? lo : hi;
                // The sign points each bracket arm inward from its corner.
                float dx = sx == 0 ? 1 : -1;
                float dz = sz == 0 ? 1 : -1;
                // Two thin bars forming an L at this corner.
                flat(vc, m, cx, cz, cx + dx * ARM, cz + dz * W, rgb);
                flat(vc, m, cx, cz, cx + dx * W, cz + dz * ARM, rgb);
            }
        }
    }

    private static boolean holds(Player p, boolean main) {
        ItemStack st = main ? p.getMainHandItem() : p.getOffhandItem();
        return st.is(VectorBots.FIELD_HAND_DOCK_ITEM) || st.is(VectorBots.FIELD_HAND_ITEM);
    }

    /**
     * Axis-aligned flat quad in the XZ plane at Y, spanning (x0,z0)-(x1,z1).
     */
    private static void flat(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1, int rgb) {
        // Sorting the corners lets the caller pass an arm drawn in either direction.
        float ax = Math.min(x0, x1), bx = Math.max(x0, x1);
        float az = Math.min(z0, z1), bz = Math.max(z0, z1);
        // For example, 0x7FE8FF unpacks to r=127/255, g=232/255 and b=1.0.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float v0 = 0.55f;
        float v1 = v0 + 0.025f;
        // Full brightness keeps the brackets visible regardless of the passed-in light.
        int lv = net.minecraft.client.renderer.LightTexture.FULL_BRIGHT;
        // Samples a thin strip of the field hand texture (u 0..0.5, v 0.55..0.575); the vertex
        // color tints it.
        v(vc, m, ax, az, r, g, b, 0f, v0, lv);
        v(vc, m, ax, bz, r, g, b, 0f, v1, lv);
        v(vc, m, bx, bz, r, g, b, 0.5f, v1, lv);
        v(vc, m, bx, az, r, g, b, 0.5f, v0, lv);
    }

    private static void v(VertexConsumer vc, Matrix4f m, float x, float z, float r, float g, float b, float u, float vv,
            int lv) {
        vc.addVertex(m, x, Y, z).setColor(r, g, b, 1f)
                .setUv(u, vv).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(lv).setNormal(0, 1, 0);
    }

    // The brackets reach up to radius+1 blocks from the dock, well past the block's own bounding box.
    @Override
    public boolean rendersOutsideBoundingBox(FieldHandDockBlockEntity be) {
        return true;
    }
}

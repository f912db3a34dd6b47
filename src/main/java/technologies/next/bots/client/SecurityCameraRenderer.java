/*
 * Draws a pan/tilt security camera as a set of axis-aligned slabs textured from one sheet,
 * choosing a wall-mounted or ceiling-mounted rig from the block entity. render sets up the
 * block-to-pixel transform and rotates the first group of pieces about the pan pivot. It then
 * stacks the tilt rotation on top for the second group, so the tilted head follows the pan. Each
 * slab goes through box, which picks a flat lamp colour or a shaded grey per face, and face, which
 * emits one textured quad whose UV window is cut from a 16-pixel tile row. The static NORMAL
 * vector is scratch state shared by every shaded face.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.bots.SecurityCameraBlockEntity;

public class SecurityCameraRenderer extends LegacyBER<SecurityCameraBlockEntity> {

    private static final Identifier SHEET = Identifier.fromNamespaceAndPath("vectorbots", "textures/block/machine_v2.png");

    /* Faces are shaded from a fixed light direction: ambient + diffuse, clamped 0..1. */
    private static final float[] LIGHT = { -0.2006f, 0.8026f, -0.5618f }; // normalize(-1,4,-2.8)
    /**
     * Shade is LUM_MID plus amplitude times dot(normal, LIGHT); with LUM_AMP an unrotated up face
     * gets 0.65 + 0.31 * 0.8026 ≈ 0.90 and a down face about 0.40.
     */
    private static final float LUM_MID = 0.65f;
    private static final float LUM_AMP = 0.31f;
    /* Diffuse amplitude used while a shader pack is active. */
    private static final float LUM_AMP_PACK = 0.155f;

    /**
     * Scale from pixel units to blocks, so every coordinate in the piece tables and pivots is in
     * sixteenths of a block.
     */
    private static final float RIG = 1f / 16f;
    private static final int TILE_TEX = 16;
    private static final int TILE_VOID = 0;
    /**
     * Tile rows flagged here always take their UV window from the tile's top-left corner instead
     * of a position-derived offset; the array is indexed by tile row.
     */
    private static final boolean[] FIXUV = new boolean[32];

    static { for (int i : new int[]{9, 10, 12, 13, 18, 19}) FIXUV[i] = true; }

    @Override
    public void render(SecurityCameraBlockEntity cam, float pt, PoseStack ms, MultiBufferSource buf, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        Level lvl = cam.getLevel();
        // Nothing is drawn without a client player or a level, and the level is needed for the
        // game-time lamp colour.
        if (mc.player == null || lvl == null) return;

        float lumAmp = ShaderPackProbe.shaderPackInUse() ? LUM_AMP_PACK : LUM_AMP;
        boolean hanging = cam.hanging();
        // v indexes the pivot tables, 0 for the wall mount and 1 for the ceiling mount; per mount
        // the piece, joint and tile tables must have the same length.
        int v = hanging ? 1 : 0;
        float[][] piece = hanging ? CEIL : WALL;
        int[] joint = hanging ? CEIL_JOINT : WALL_JOINT;
        int[] tile = hanging ? CEIL_TILE : WALL_TILE;
        int led = hanging ? CEIL_LED : WALL_LED;
        int lamp = cam.lampRgb(lvl.getGameTime()); // <0 = lamp OFF

        VertexConsumer vc = buf.getBuffer(RenderTypes.entityCutout(SHEET));
        ms.pushPose();
        ms.translate(0.5, 0, 0.5); // block-local origin to centre
        // Order matters: centre first, then yaw, then scale, so the yaw turns about the block
        // centre and every later translation is in pixels.
        ms.rotate(Axis.YP.rotationDegrees(-cam.baseYaw()));
        ms.scale(RIG, RIG, RIG);

        float[] pp = PAN_PIVOT[v];
        // Translating to the pivot, rotating and translating back turns the remaining pieces about
        // the pan pivot rather than the model origin.
        ms.translate(pp[0], pp[1], pp[2]);
        ms.rotate(Axis.YP.rotationDegrees(-cam.renderPan(pt)));
        ms.translate(-pp[0], -pp[1], -pp[2]);
        // Pan group: the pieces on joint 1. No lamp at the base.
        for (int i = 0; i < piece.length; i++)
            if (joint[i] == 1) box(vc, ms.last(), piece[i], tile[i], -1, light, lumAmp);

        // The tilt is stacked on the pan transform without popping, so joint-2 pieces take both
        // rotations while joint-1 pieces took only the pan.
        float[] tp = TILT_PIVOT[v];
        ms.translate(tp[0], tp[1], tp[2]);
        ms.rotate(Axis.XP.rotationDegrees(cam.renderTilt(pt)));
        ms.translate(-tp[0], -tp[1], -tp[2]);
        // Tilt group: the pieces on joint 2. The LED piece is self-lit with the lamp colour;
        // when the lamp is off it uses the void tile and is shaded like the rest.
        for (int i = 0; i < piece.length; i++) {
            if (joint[i] != 2) continue;
            // The lamp colour goes in as flatColor; when it is negative, box falls back to shaded
            // drawing, so an off lamp looks like any other void-tile face.
            if (i == led) box(vc, ms.last(), piece[i], lamp < 0 ? TILE_VOID : tile[i], lamp, light, lumAmp);
            else box(vc, ms.last(), piece[i], tile[i], -1, light, lumAmp);
        }
        // This single pop undoes every translate and rotate applied since the push.
        ms.popPose();
    }

    // One quad per face, UV rect sized to the face. flatColor = lampRgb (self-lit), else -1.
    private static void box(VertexConsumer vc, PoseStack.Pose e, float[] p, int tile,
                            int flatColor, int light, float lumAmp) {
        // Faces are emitted in FACE_N order (up, down, -z, +z, -x, +x), and the corner order in
        // each switch case must match that face's normal.
        Matrix3f nm = e.normal();
        float x0 = p[0], y0 = p[1], z0 = p[2], x1 = p[3], y1 = p[4], z1 = p[5];
        for (int f = 0; f < 6; f++) {
            float r, g, b; int lv;
            if (flatColor >= 0) { // self-lit lamp: lit colour + full brightness, no shading
                // Only the low 24 bits are read, so any bits above red are ignored.
                r = ((flatColor >> 16) & 0xff) / 255f;
                g = ((flatColor >> 8) & 0xff) / 255f;
                b = (flatColor & 0xff) / 255f;
                lv = 15728880;
            } else {
                float[] n = FACE_N[f];
                NORMAL.set(n[0], n[1], n[2]);
                // The face normal is rotated by the current pose's normal matrix, so the shade
                // follows pan and tilt; for example, a top face pitched down catches less of the
                // mostly upward light.
                nm.transform(NORMAL).normalize();
                float l = LUM_MID + lumAmp * (NORMAL.x * LIGHT[0] + NORMAL.y * LIGHT[1] + NORMAL.z * LIGHT[2]);
                // The clamp keeps the colour in 0..1; with the listed constants l stays within
                // about 0.34..0.96, so it only matters if they change.
                l = l < 0 ? 0 : (l > 1 ? 1 : l);
                r = g = b = l;
                lv = light;
            }
            switch (f) {
                case 0 -> face(vc, e, r, g, b, lv, tile, f, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
                case 1 -> face(vc, e, r, g, b, lv, tile, f, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
                case 2 -> face(vc, e, r, g, b, lv, tile, f, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
                case 3 -> face(vc, e, r, g, b, lv, tile, f, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
                case 4 -> face(vc, e, r, g, b, lv, tile, f, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                default -> face(vc, e, r, g, b, lv, tile, f, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
            }
        }
    }

    private static void face(VertexConsumer vc, PoseStack.Pose e, float r, float g, float b, int lv,
                             int tile, int f, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        Matrix4f m = e.pose();
        // Quad width is edge A→B and height is A→D in pixels, capped at one 16-pixel tile; a
        // 12-pixel edge uses 12 texels, and anything longer stretches the full tile.
        float wt = Math.min(len(bx - ax, by - ay, bz - az), TILE_TEX);
        float ht = Math.min(len(dx - ax, dy - ay, dz - az), TILE_TEX);
        float ut = 0, vt = 0;
        if (!FIXUV[tile]) {
            // The offset is a position in the tile derived from the corner coordinates and face
            // index, floored to whole texels so the window stays inside; a 4-wide face gets
            // floor(frac * 12), which is 0..11.
            ut = (float) Math.floor(frac(ax * 0.37f + az * 0.21f + f * 0.13f) * (TILE_TEX - wt));
            vt = (float) Math.floor(frac(ay * 0.29f + ax * 0.11f + f * 0.17f) * (TILE_TEX - ht));
        }
        float u0 = ut / TILE_TEX, u1 = (ut + wt) / TILE_TEX;
        // The sheet stacks N_TILES rows vertically, so V is the tile index plus the in-tile
        // offset, divided by N_TILES; tile 17 with vt 0 and ht 4 spans v 0.85..0.8625.
        float v0 = (tile + vt / TILE_TEX) / N_TILES, v1 = (tile + (vt + ht) / TILE_TEX) / N_TILES;
        float[] n = FACE_N[f];
        // Vertices go A, B, C, D with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1), so A→B runs along U
        // and A→D runs along V.
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, 1).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(e, n[0], n[1], n[2]);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, 1).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(e, n[0], n[1], n[2]);
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, 1).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(e, n[0], n[1], n[2]);
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, 1).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lv).setNormal(e, n[0], n[1], n[2]);
    }

    private static float len(float x, float y, float z) { return (float) Math.sqrt(x * x + y * y + z * z); }
    /**
     * Gives the fractional part in [0,1), also for negative inputs, which keeps the UV offsets
     * non-negative.
     */
    private static float frac(float v) { float r = v - (float) Math.floor(v); return r < 0 ? r + 1 : r; }

    /* Always rendered, even when the block's own bounding box is off-screen. */
    @Override
    public boolean rendersOutsideBoundingBox(SecurityCameraBlockEntity te) { return true; }

    /**
     * This must match the number of tile rows on the sheet; the tile tables use rows up to 17, and
     * TILE_VOID is row 0.
     */
    private static final int N_TILES = 20;
    private static final float[][] FACE_N = { {0,1,0},{0,-1,0},{0,0,-1},{0,0,1},{-1,0,0},{1,0,0} };
    /**
     * Only box writes it, once per shaded face, and reads it back straight after.
     */
    private static final Vector3f NORMAL = new Vector3f(); // reused scratch vector

    // Pan / tilt pivots in un-rotated model space; [0] = wall mount, [1] = ceiling mount.
    private static final float[][] PAN_PIVOT  = { {0, 9, -2}, {0, 12, 0} };
    private static final float[][] TILT_PIVOT = { {0, 6, -1.5f}, {0, 9.5f, 0} };

    // Piece slabs [x0,y0,z0,x1,y1,z1] in pixels; the tile is the texture row index.
    private static final float[][] WALL = { // wall mount
        { -1.6f, 8.2f, -3.6f, 1.6f, 9, 0.4f},
        { -2.7f, 5, -3, -2.1f, 9, 0},
        { 2.1f, 5, -3, 2.7f, 9, 0},
        { -2.7f, 9, -3, 2.7f, 9.6f, 0},
        { -2, 4, -6, 2, 8, 5},
        { -2.08f, 3.92f, 0.6f, 2.08f, 8.08f, 1.4f},
        { -2.5f, 8, -5, 2.5f, 8.6f, 7},
        { -2.5f, 6.4f, 4, -2, 8, 7},
        { 2, 6.4f, 4, 2.5f, 8, 7},
        { -2, 4.2f, 5, 2, 7.8f, 5.5f},
        { -1.4f, 4.7f, 5.5f, 1.4f, 7.1f, 5.9f},
        { -1, 5.1f, 5.9f, 1, 6.7f, 6.15f},
        { -1.8f, 4.3f, -6.6f, 1.8f, 7.7f, -6},
        { -0.5f, 4.6f, -7.2f, 0.5f, 5.6f, -6.6f},
        { 1.15f, 7.15f, 5.5f, 1.75f, 7.7f, 5.75f},// 14 lamp (self-lit)
    };
    /**
     * The first four pieces (joint 1) only pan, while joint-2 pieces pan and tilt; each entry
     * lines up with the same index in WALL and WALL_TILE.
     */
    private static final int[] WALL_JOINT = { 1,1,1,1, 2,2,2,2,2,2,2,2,2,2,2 };
    private static final int[] WALL_TILE  = { 4,2,2, 2,17,15,17,17,17, 1,4,12,1,8,11 };
    /**
     * Index of the self-lit lamp piece in WALL.
     */
    private static final int WALL_LED = 14;

    private static final float[][] CEIL = { // ceiling mount
        { -1.6f, 11.6f, -1.6f, 1.6f, 12.6f, 1.6f},
        { -2.7f, 8.4f, -1.5f, -2.1f, 11.6f, 1.5f},
        { 2.1f, 8.4f, -1.5f, 2.7f, 11.6f, 1.5f},
        { -2.7f, 11, -1.5f, 2.7f, 11.6f, 1.5f},
        { -2, 7.5f, -6, 2, 11.5f, 5},
        { -2.08f, 7.42f, 0.6f, 2.08f, 11.58f, 1.4f},
        { -2.5f, 11.5f, -5, 2.5f, 12.1f, 7},
        { -2.5f, 9.9f, 4, -2, 11.5f, 7},
        { 2, 9.9f, 4, 2.5f, 11.5f, 7},
        { -2, 7.7f, 5, 2, 11.3f, 5.5f},
        { -1.4f, 8.2f, 5.5f, 1.4f, 10.6f, 5.9f},
        { -1, 8.6f, 5.9f, 1, 10.2f, 6.15f},
        { -1.8f, 7.8f, -6.6f, 1.8f, 11.2f, -6},
        { -0.5f, 8.1f, -7.2f, 0.5f, 9.1f, -6.6f},
        { 1.15f, 10.65f, 5.5f, 1.75f, 11.2f, 5.75f},// 14 lamp
    };
    /**
     * Same joint and tile layout as the wall mount; only the slab positions and pivots differ.
     */
    private static final int[] CEIL_JOINT = { 1,1,1,1, 2,2,2,2,2,2,2,2,2,2,2 };
    private static final int[] CEIL_TILE  = { 4,2,2, 2,17,15,17,17,17, 1,4,12,1,8,11 };
    private static final int CEIL_LED = 14;
}

package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * World-space markers for {@link ArtyView}: two flat rings around the base, the ghost rings, and the live
 * ring with a center dot colored by the current state. Everything is drawn in one batched quad pass,
 * faded by {@code ArtyView.blend}.
 */
public final class ArtyMarks {
    private ArtyMarks() {}

    public static void register() {
        // The draw is hooked into world rendering once at registration.
        WorldRenderContext.register(ArtyMarks::render);
    }

    private static void render(WorldRenderContext ctx) {
        PoseStack ms = ctx.matrixStack();
        if (ms == null || !ArtyView.shown() || ArtyView.ringCenter() == null) return;
        float k = ArtyView.blend(1f);
        // Below 0.02 the markers are effectively invisible, so the whole pass is skipped.
        if (k <= 0.02f) return;
        Vec3 cam = ctx.camera().position();
        Matrix4f m = ms.last().pose();
        BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vec3 base = ArtyView.basePos();
        // Painter order: the large faint base rings first, then the ghost rings, then the live ring and dot.
        ring(b, m, cam, base.x, base.z, 9.0, null, base.y + 0.12, 0.1, 0.60f, 0.80f, 0.90f, 0.28f * k, 72);
        ring(b, m, cam, base.x, base.z, 36.0, null, base.y + 0.12, 0.14, 0.60f, 0.80f, 0.90f, 0.28f * k, 96);
        for (ArtyView.Ghost g : ArtyView.ghosts()) {
            // y here is only a 0.12 lift. The ghost's ys entries supply the actual height of each
            // sector.
            ring(b, m, cam, g.center.x, g.center.z, 3.5, g.ys, 0.12, 0.1,
                    0.91f, 0.93f, 0.94f, 0.55f * g.fade() * k, 48);
        }
        int col = ArtyView.colorOf(ArtyView.state());
        // The color is unpacked as 0xRRGGBB; any higher byte is ignored. For example, 0xFF8000
        // gives 1.0, 0.502, 0.0.
        float cr = ((col >> 16) & 0xFF) / 255f, cg = ((col >> 8) & 0xFF) / 255f, cb = (col & 0xFF) / 255f;
        Vec3 ring = ArtyView.ringCenter();
        // The live ring is lifted 0.14 and drawn 0.22 wide, so it sits slightly above the ghost
        // rings and reads wider.
        ring(b, m, cam, ring.x, ring.z, 3.5, ArtyView.ringY(), 0.14, 0.22, cr, cg, cb, 0.95f * k, 48);
        dot(b, m, cam, ring, 0.28, cr, cg, cb, 0.95f * k);
        // The finally block restores cull, depth test and blend even if the flush throws.
        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();   // drawn over geometry
            RenderSystem.disableCull();        // quads may wind either way
            b.flush();
        } finally {
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    /** A flat ring band of {@code n} quads, {@code radius}±{@code wid}/2, at height {@code y}. {@code ys},
     *  when given, adds a per-sector height offset (indices clamped to its last entry). */
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 cam, double cx, double cz, double radius,
                             double[] ys, double y, double wid,
                             float r, float g, float bl, float a, int n) {
        double r0 = radius - wid * 0.5, r1 = radius + wid * 0.5;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2D * i / n, a1 = Math.PI * 2D * (i + 1) / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            // y1 reads the entry at i+1, so ys needs n+1 entries for the last sector to end on its
            // own height. Shorter arrays repeat their last entry.
            double y0 = y + (ys == null ? 0 : ys[Math.min(i, ys.length - 1)]);
            double y1 = y + (ys == null ? 0 : ys[Math.min(i + 1, ys.length - 1)]);
            vert(b, m, cam, cx + c0 * r0, y0, cz + s0 * r0, r, g, bl, a);
            vert(b, m, cam, cx + c0 * r1, y0, cz + s0 * r1, r, g, bl, a);
            vert(b, m, cam, cx + c1 * r1, y1, cz + s1 * r1, r, g, bl, a);
            vert(b, m, cam, cx + c1 * r0, y1, cz + s1 * r0, r, g, bl, a);
        }
    }

    /** Horizontal square at the ring center, lifted slightly above {@code c}. */
    private static void dot(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 c, double half,
                            float r, float g, float bl, float a) {
        double y = c.y + 0.16;
        vert(b, m, cam, c.x - half, y, c.z - half, r, g, bl, a);
        vert(b, m, cam, c.x + half, y, c.z - half, r, g, bl, a);
        vert(b, m, cam, c.x + half, y, c.z + half, r, g, bl, a);
        vert(b, m, cam, c.x - half, y, c.z + half, r, g, bl, a);
    }

    private static void vert(BufferBuilder b, Matrix4f m, Vec3 cam,
                             double x, double y, double z, float r, float g, float bl, float a) {
        // Camera-relative coordinates are subtracted in double before narrowing to float, which
        // keeps precision at large world coordinates.
        b.addVertex(m, (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z)).setColor(r, g, bl, a);
    }
}

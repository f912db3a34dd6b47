package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** Colour-only quad primitives shared by the glow renderers. */
public final class Geom {

    private Geom() {
    }

    /** Axis-aligned quad in the XY plane at z=0. */
    static void quad(VertexConsumer b, Matrix4f m,
                             float x0, float y0, float x1, float y1,
                             float r, float g, float bl, float a) {
        // Delegates with z fixed at 0, so both overloads emit the same four-vertex corner order.
        quad(b, m, x0, y0, x1, y1, 0f, r, g, bl, a);
    }

    /** Axis-aligned quad in the XY plane at depth {@code z}. */
    static void quad(VertexConsumer b, Matrix4f m,
                             float x0, float y0, float x1, float y1, float z,
                             float r, float g, float bl, float a) {
        // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1) so the quad winds around its rectangle;
        // swapping two would make a bow-tie.
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a);
    }

    /** A strip from (x0,y0) to (x1,y1) extruded in depth from z=-d to z=+d. */
    static void edge(VertexConsumer b, Matrix4f m,
                              float x0, float y0, float x1, float y1, float d,
                              float r, float g, float bl, float a) {
        // Both ends are emitted at -d, then back along +d, so the strip spans 2·d in depth at any
        // XY slope.
        b.addVertex(m, x0, y0, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1,  d).setColor(r, g, bl, a);
        b.addVertex(m, x0, y0,  d).setColor(r, g, bl, a);
    }

    /** A bar from (x0,y0) to (x1,y1) with half-width {@code w} in the XY plane and half-depth
     *  {@code w} in Z: two flat faces plus two dimmer side panels. */
    static void bar(VertexConsumer b, Matrix4f m,
                             float x0, float y0, float x1, float y1, float w,
                             float r, float g, float bl, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length bar has no direction; dividing by len would give NaN corners, so nothing
        // is emitted.
        if (len < 1e-5f) return;
        // Unit perpendicular times w: a bar along +X with w=1.4 gives (nx,ny)=(0,1.4), a 2.8-wide
        // strip.
        float nx = -dy / len * w; // in-plane perpendicular scaled to the half-width
        float ny =  dx / len * w;
        // two z slices for a bit of depth
        float[] D = {-w, w};
        for (float zz : D) {
            b.addVertex(m, x0 - nx, y0 - ny, zz).setColor(r, g, bl, a);
            b.addVertex(m, x1 - nx, y1 - ny, zz).setColor(r, g, bl, a);
            b.addVertex(m, x1 + nx, y1 + ny, zz).setColor(r, g, bl, a);
            b.addVertex(m, x0 + nx, y0 + ny, zz).setColor(r, g, bl, a);
        }
        // side panels connecting the two z slices
        for (int s = 0; s < 2; s++) {
            float sx = s == 0 ? -nx : nx, sy = s == 0 ? -ny : ny;
            // The side panels use 82% of the face alpha, so they read dimmer than the flat faces.
            b.addVertex(m, x0 + sx, y0 + sy, -w).setColor(r, g, bl, a * 0.82f);
            b.addVertex(m, x1 + sx, y1 + sy, -w).setColor(r, g, bl, a * 0.82f);
            b.addVertex(m, x1 + sx, y1 + sy,  w).setColor(r, g, bl, a * 0.82f);
            b.addVertex(m, x0 + sx, y0 + sy,  w).setColor(r, g, bl, a * 0.82f);
        }
    }

}

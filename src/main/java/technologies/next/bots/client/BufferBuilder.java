/*
 * Records vertices into parallel per-attribute arrays and hands them on by one of two paths.
 * addVertex fills every attribute of a new vertex with defaults, and the following setters
 * overwrite only that most recent vertex. flush passes the whole builder to the current
 * MultiBufferSource. submitTo instead converts the authored topology into an index list for the
 * target pipeline, then replays each indexed vertex into a custom-geometry callback. After its
 * first call with vertices, submitTo marks the builder done, so any later call only clears the
 * count.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Vertex collector; hands its geometry on at flush (immediate) or at {@link #submitTo} (retained). */
public final class BufferBuilder implements VertexConsumer {

    /**
     * One PoseStack that is never pushed, shared by every submitTo call as the pose for custom
     * geometry.
     */
    private static final PoseStack IDENTITY = new PoseStack();

    final PrimitiveTopology topo;
    final VertexFormat format;
    final RenderSystem.Snapshot state;
    private final RenderType fixedType;
    /**
     * Vertex i uses slots i*3.. in positions and normals, i*2.. in uvs and slot i in the int
     * arrays; colors.length is taken as the capacity of all six arrays.
     */
    private float[] positions = new float[64 * 3];
    private int[]   colors    = new int[64];
    private float[] uvs       = new float[64 * 2];
    private int[]   lightUvs  = new int[64];
    private int[]   overlayUvs   = new int[64];
    private float[] normals   = new float[64 * 3];
    /**
     * Number of recorded vertices; every setter writes to vertex count - 1.
     */
    private int count;
    private boolean done;

    BufferBuilder(PrimitiveTopology topo, VertexFormat format, RenderSystem.Snapshot state, RenderType fixedType) {
        this.topo = topo;
        this.format = format;
        this.state = state;
        this.fixedType = fixedType;
    }

    /** A builder bound to {@code type}'s pipeline. */
    static BufferBuilder forType(RenderType type) {
        return new BufferBuilder(
            type.primitiveTopology(), type.format(), RenderSystem.Snapshot.NONE, type);
    }

    private void grow() {
        // Doubles all arrays together, e.g. 64 to 128 vertices with positions growing to 384
        // floats; addVertex calls it only when count has reached the capacity.
        int newCap = colors.length * 2;
        positions = Arrays.copyOf(positions, newCap * 3);
        colors    = Arrays.copyOf(colors,    newCap);
        uvs       = Arrays.copyOf(uvs,       newCap * 2);
        lightUvs  = Arrays.copyOf(lightUvs,  newCap);
        overlayUvs   = Arrays.copyOf(overlayUvs,   newCap);
        normals   = Arrays.copyOf(normals,   newCap * 3);
    }
    public int vertexCount() { return count; }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (count == colors.length) grow();
        positions[count * 3]     = x;
        positions[count * 3 + 1] = y;
        positions[count * 3 + 2] = z;
        // Defaults are white passed through the snapshot tint, zero UV, full-bright light
        // 0xF000F0, no overlay and an up normal (0,1,0).
        colors   [count]            = state.tint(0xFFFFFFFF);
        uvs      [count * 2]        = 0f;
        uvs      [count * 2 + 1]    = 0f;
        lightUvs [count]            = 0xF000F0;    // full bright
        overlayUvs  [count]            = OverlayTexture.NO_OVERLAY;
        normals  [count * 3]        = 0f;
        normals  [count * 3 + 1]    = 1f;
        normals  [count * 3 + 2]    = 0f;
        count++;
        return this;
    }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        // Packs the channels as ARGB, e.g. r=255, g=128, b=0, a=255 gives 0xFFFF8000, which is
        // then tinted by the int overload.
        return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }
    @Override public VertexConsumer setColor(int argb) {
        // Before the first addVertex there is no vertex to colour, so the call is ignored.
        if (count > 0) colors[count - 1] = state.tint(argb);
        return this;
    }
    @Override public VertexConsumer setUv(float u, float v) {
        if (count > 0) { uvs[count * 2 - 2] = u; uvs[count * 2 - 1] = v; }
        return this;
    }
    @Override public VertexConsumer setUv1(int u, int v) {
        // u fills the low 16 bits and v the high half, e.g. (10, 240) packs to 0x00F0000A;
        // submitTo unpacks with & 0xFFFF and >>> 16.
        if (count > 0) overlayUvs[count - 1] = (u & 0xFFFF) | (v << 16);
        return this;
    }
    @Override public VertexConsumer setUv2(int u, int v) {
        if (count > 0) lightUvs[count - 1] = (u & 0xFFFF) | (v << 16);
        return this;
    }
    /**
     * Accepted and discarded; no third UV set is stored.
     */
    public VertexConsumer setUv3(float u, float v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) {
        if (count > 0) {
            normals[count * 3 - 3] = x;
            normals[count * 3 - 2] = y;
            normals[count * 3 - 1] = z;
        }
        return this;
    }
    @Override public VertexConsumer setLineWidth(float w) { return this; }

    /**
     * Immediate path: hand this builder to the current buffer source with its fixed type, or a
     * {@link HoloTypes} type; without a source (or vertices) it is just cleared.
     */
    public void flush() {
        // When nothing is submitted, count is reset here so the builder starts empty again.
        MultiBufferSource src = MultiBufferSource.current();
        if (src != null && count != 0)
            src.submit(this, fixedType != null ? fixedType : HoloTypes.forImmediate(this));
        else
            count = 0;
    }

    /**
     * Build the index array converting our authored topology into {@code target}.
     *
     * <ul>
     *   <li>Line topology keeps its vertex pairs; a line strip is expanded into one {@code (i, i+1)}
     *       segment per neighbouring pair. Lines produce nothing for a non-line target.</li>
     *   <li>Triangle topologies map per face, including strip and fan expansion; a quad target gets
     *       each triangle as a degenerate quad.</li>
     * </ul>
     */
    private int[] indices(PrimitiveTopology target) {
        boolean lineTarget = target == PrimitiveTopology.LINES
            || target == PrimitiveTopology.DEBUG_LINES;
        if (topo == PrimitiveTopology.LINES || topo == PrimitiveTopology.DEBUG_LINES) {
            // An odd count drops its last unpaired vertex, e.g. 5 vertices give indices 0..3.
            int n = (count / 2) * 2;
            int[] out = new int[n];
            for (int i = 0; i < n; i++) out[i] = i;
            return lineTarget ? out : new int[0];   // lines are dropped for a triangle pipeline
        }
        if (topo == PrimitiveTopology.DEBUG_LINE_STRIP) {
            if (!lineTarget || count < 2) return new int[0];
            int[] out = new int[(count - 1) * 2];
            // With 4 vertices this yields segments 0-1, 1-2 and 2-3 as 0,1,1,2,2,3.
            for (int i = 0; i < count - 1; i++) { out[i * 2] = i; out[i * 2 + 1] = i + 1; }
            return out;
        }
        // Triangle and quad sources produce no geometry for a line pipeline.
        if (lineTarget) return new int[0];
        if (topo == PrimitiveTopology.QUADS) {
            // Integer division discards a trailing partial quad.
            int q = count / 4;
            if (target == PrimitiveTopology.QUADS) {
                int[] idx = new int[q * 4];
                for (int i = 0; i < idx.length; i++) idx[i] = i;
                return idx;
            }
            int[] tri = new int[q * 6];
            for (int i = 0; i < q; i++) {          // two tris: 0,1,2 / 0,2,3
                int b = i * 4;
                tri[i * 6]     = b;     tri[i * 6 + 1] = b + 1; tri[i * 6 + 2] = b + 2;
                tri[i * 6 + 3] = b;     tri[i * 6 + 4] = b + 2; tri[i * 6 + 5] = b + 3;
            }
            return tri;
        }
        int[] tri;               // source triangle indices
        if (topo == PrimitiveTopology.TRIANGLE_STRIP) {
            int triCount = Math.max(0, count - 2);
            tri = new int[triCount * 3];
            for (int i = 0; i < triCount; i++) {
                // Odd triangles swap their first two indices to keep a consistent winding; 5
                // vertices give (0,1,2), (2,1,3), (2,3,4).
                boolean odd = (i & 1) == 1;
                tri[i * 3]     = odd ? i + 1 : i;
                tri[i * 3 + 1] = odd ? i     : i + 1;
                tri[i * 3 + 2] = i + 2;
            }
        } else if (topo == PrimitiveTopology.TRIANGLE_FAN) {
            int triCount = Math.max(0, count - 2);
            tri = new int[triCount * 3];
            for (int i = 0; i < triCount; i++) {
                // Every triangle shares vertex 0; 5 vertices give (0,1,2), (0,2,3), (0,3,4).
                tri[i * 3]     = 0;
                tri[i * 3 + 1] = i + 1;
                tri[i * 3 + 2] = i + 2;
            }
        } else {                 // TRIANGLES
            int triCount = count / 3;
            tri = new int[triCount * 3];
            for (int i = 0; i < tri.length; i++) tri[i] = i;
        }
        if (target == PrimitiveTopology.QUADS) {   // quad target: one degenerate quad per triangle
            int triCount = tri.length / 3;
            int[] idx = new int[triCount * 4];
            for (int i = 0; i < triCount; i++) {
                idx[i * 4]     = tri[i * 3];
                idx[i * 4 + 1] = tri[i * 3 + 1];
                idx[i * 4 + 2] = tri[i * 3 + 2];
                idx[i * 4 + 3] = tri[i * 3 + 2];    // repeat the last vertex
            }
            return idx;
        }
        return tri;
    }

    /**
     * Retained path: submit this geometry into {@code out} under {@code type}. Burns the builder.
     */
    void submitTo(SubmitNodeCollector out, RenderType type) {
        // An empty or already submitted builder is only cleared.
        if (done || count == 0) { count = 0; return; }
        done = true;
        PrimitiveTopology target = type.primitiveTopology();
        // Indices must be built before count is reset, because indices() reads count.
        final int[] idx = indices(target);
        count = 0;
        if (idx.length == 0) return;
        // for line targets the normal carries each segment's direction
        final boolean lines = target == PrimitiveTopology.LINES;
        // The array references are copied into locals so the callback can capture them.
        final float[] P = positions, UV = uvs, N = normals;
        final int[] C = colors, L = lightUvs, O = overlayUvs;
        out.submitCustomGeometry(IDENTITY, type, (pose, vc) -> {
            for (int k = 0; k < idx.length; k++) {
                int i = idx[k];
                float nx = N[i * 3], ny = N[i * 3 + 1], nz = N[i * 3 + 2];
                if (lines) {                             // segment-specific direction
                    // Line indices come in pairs, so k ^ 1 picks the other end: k=2 pairs with 3,
                    // and k=3 pairs with 2.
                    int j = idx[k ^ 1];                  // partner vertex of the pair
                    nx = P[j * 3]     - P[i * 3];
                    ny = P[j * 3 + 1] - P[i * 3 + 1];
                    nz = P[j * 3 + 2] - P[i * 3 + 2];
                    // For a segment from (0,0,0) to (2,0,0), k=0 gives (2,0,0) and k=1 gives
                    // (-2,0,0) negated back to (2,0,0), so both ends normalise to (1,0,0).
                    if ((k & 1) == 1) { nx = -nx; ny = -ny; nz = -nz; }   // both ends point the same way
                    float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // A zero-length segment leaves the direction unnormalised, as the zero vector.
                    if (len > 1e-6f) { nx /= len; ny /= len; nz /= len; }
                }
                vc.addVertex(P[i * 3], P[i * 3 + 1], P[i * 3 + 2])
                  .setColor(C[i])
                  .setUv(UV[i * 2], UV[i * 2 + 1])
                  .setUv1(O[i] & 0xFFFF, O[i] >>> 16)
                  .setUv2(L[i] & 0xFFFF, L[i] >>> 16)
                  .setNormal(nx, ny, nz);
                // The width is set after the normal, still on the vertex just added.
                if (lines) vc.setLineWidth(1.5f);
            }
        });
    }
}

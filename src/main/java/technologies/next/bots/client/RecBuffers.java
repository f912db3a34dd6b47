package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Records vertices per {@link RenderType} and later replays them through
 * {@code SubmitNodeCollector.submitCustomGeometry}, keeping types in first-use order and vertices
 * in submission order.
 *
 * <p>Each per-type buffer is a {@link Rec}: a {@link VertexConsumer} that stores every vertex's
 * attributes in a flat float array. {@code setLineWidth} and {@code setUv3} are carried as no-ops.
 */
public final class RecBuffers {
    /**
     * Insertion order keeps render types replayed in the order first requested.
     */
    private final Map<RenderType, Rec> recs = new LinkedHashMap<>();

    /** Fetch (or open) the recording for a RenderType. */
    public VertexConsumer getBuffer(RenderType renderType) {
        return recs.computeIfAbsent(renderType, t -> new Rec());
    }

    /** Whether no RenderType has been requested since the last flush. */
    public boolean isEmpty() { return recs.isEmpty(); }

    /** Submit every non-empty recording as custom geometry, then clear all recordings. */
    public void flush(PoseStack ms, SubmitNodeCollector out) {
        for (var e : recs.entrySet()) {
            Rec rec = e.getValue();
            if (rec.count == 0) continue;
            // The lambda holds the Rec itself, so clearing the map below does not drop data that
            // is still to be replayed.
            out.submitCustomGeometry(ms, e.getKey(), (pose, vc) -> rec.replay(vc));
        }
        // Recordings are discarded rather than reset, so the next frame allocates new arrays.
        recs.clear();   // next frame records fresh
    }

    /** One RenderType's recorded vertices: a flat float blob, replayed on submit. */
    static final class Rec implements VertexConsumer {
        private static final int W = 11;   // x y z color u v overlay light nx ny nz
        /**
         * Room for 256 vertices before the first growth.
         */
        float[] data = new float[W * 256];
        int count = 0;
        private int cur = -1;   // offset of the vertex being built

        private void grow() {
            // Doubles capacity before writing, e.g. the 257th vertex grows the array to 512
            // vertices.
            if ((count + 1) * W > data.length) data = Arrays.copyOf(data, data.length * 2);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            grow();
            // Setters write to this vertex only; before any addVertex cur is -1 and they are
            // ignored.
            cur = count * W;
            data[cur]     = x;
            data[cur + 1] = y;
            data[cur + 2] = z;
            // defaults for every other attribute
            data[cur + 3] = Float.intBitsToFloat(0xFFFFFFFF); // color: opaque white
            data[cur + 4] = 0f; data[cur + 5] = 0f;          // uv
            data[cur + 6] = Float.intBitsToFloat(0);          // overlay
            data[cur + 7] = Float.intBitsToFloat(0xF000F0);  // light: full
            data[cur + 8] = 0f; data[cur + 9] = 1f; data[cur + 10] = 0f;    // normal
            count++;
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs to ARGB, e.g. (255, 0, 0, 255) becomes 0xFFFF0000.
            return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
        }
        @Override public VertexConsumer setColor(int argb) {
            if (cur >= 0) data[cur + 3] = Float.intBitsToFloat(argb);
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            if (cur >= 0) { data[cur + 4] = u; data[cur + 5] = v; }
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int v) {
            // u occupies the low 16 bits and v the high 16, matching the unpacking in replay.
            if (cur >= 0) data[cur + 6] = Float.intBitsToFloat((u & 0xFFFF) | (v << 16));
            return this;
        }
        @Override public VertexConsumer setUv2(int u, int v) {
            if (cur >= 0) data[cur + 7] = Float.intBitsToFloat((u & 0xFFFF) | (v << 16));
            return this;
        }
        /** Third UV set; not recorded. */
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            if (cur >= 0) { data[cur + 8] = x; data[cur + 9] = y; data[cur + 10] = z; }
            return this;
        }
        @Override public VertexConsumer setLineWidth(float width) { return this; }

        /** Play every recorded vertex into the real buffer. */
        void replay(VertexConsumer vc) {
            for (int i = 0; i < count; i++) {
                int o = i * W;
                // The unsigned shift recovers v without sign extension when the high bit is set.
                int ov = Float.floatToRawIntBits(data[o + 6]);
                int lt = Float.floatToRawIntBits(data[o + 7]);
                vc.addVertex(data[o], data[o + 1], data[o + 2])
                  .setColor(Float.floatToRawIntBits(data[o + 3]))
                  .setUv(data[o + 4], data[o + 5])
                  .setUv1(ov & 0xFFFF, ov >>> 16)
                  .setUv2(lt & 0xFFFF, lt >>> 16)
                  .setNormal(data[o + 8], data[o + 9], data[o + 10]);
            }
        }
    }
}

package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.FormattedCharSequence;

/**
 * Buffer-source facade over the submit-node system: vertices are accumulated per
 * {@link RenderType} and each accumulator is replayed through {@link BufferBuilder#submitTo}
 * when the scope is closed.
 */
public final class MultiBufferSource {

    /** current scope, so render code can pick up the active source */
    private static final ThreadLocal<MultiBufferSource> CUR = new ThreadLocal<>();

    final SubmitNodeCollector out;
    final CameraRenderState cam;
    /**
     * Insertion order is kept so that close() submits batches in first-use order.
     */
    private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
    private final MultiBufferSource prev;
    private boolean closed;

    private MultiBufferSource(SubmitNodeCollector out, CameraRenderState cam, MultiBufferSource prev) {
        this.out = out;
        this.cam = cam;
        this.prev = prev;
    }

    /** Open a scope for the current frame. Close (try/finally) to submit the batches. */
    public static MultiBufferSource open(SubmitNodeCollector out, CameraRenderState cam) {
        // The scope that was current is remembered, so nested scopes restore it when they close.
        MultiBufferSource s = new MultiBufferSource(out, cam, CUR.get());
        CUR.set(s);
        return s;
    }

    public static MultiBufferSource current() {
        return CUR.get();
    }

    public SubmitNodeCollector collector() {
        return out;
    }

    public CameraRenderState camera() {
        return cam;
    }

    /** getBuffer(RenderType) — created on first use in this scope, submitted on close. */
    public VertexConsumer getBuffer(RenderType rt) {
        // Gives one builder per RenderType per scope; repeated calls return the same accumulator.
        return open.computeIfAbsent(rt, BufferBuilder::forType);
    }

    void submit(BufferBuilder bb, RenderType rt) {
        bb.submitTo(out, rt);
    }

    /** Submit one line of text at (x, y) in the given pose. */
    public void text(PoseStack pm, float x, float y, FormattedCharSequence s, boolean shadow,
                     Font.DisplayMode mode, int light, int color, int bg) {
        out.submitText(pm, x, y, s, shadow, mode, light, color, bg, 0);
    }

    public void close() {
        // Repeated close() calls do nothing.
        if (closed) return;
        closed = true;
        try {
            // submit the accumulators in the order they were opened
            for (Map.Entry<RenderType, BufferBuilder> en : open.entrySet()) {
                en.getValue().submitTo(out, en.getKey());
            }
        } finally {
            open.clear();
            // If another scope was opened after this one and is still current, it is left in
            // place.
            if (CUR.get() == this) CUR.set(prev);
        }
    }
}

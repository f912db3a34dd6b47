package technologies.next.bots.client;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * vanilla {@code Tesselator} 호환 shim. begin 마다 현재 RenderSystem 스냅샷으로 새
 * {@link BufferBuilder} 를 만든다.
 */
public final class Tesselator {
    /**
     * One shared, stateless instance; all state lives in the builder each begin() creates.
     */
    private static final Tesselator INSTANCE = new Tesselator();

    private Tesselator() {}

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    /** vanilla {@code Tesselator#begin} 동일 시그니처. */
    public BufferBuilder begin(PrimitiveTopology mode, VertexFormat format) {
        // Each call gets a fresh builder bound to the render state at this moment.
        return new BufferBuilder(mode, format, RenderSystem.snapshot(), null);
    }
}

package technologies.next.bots.client;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.resources.Identifier;

/** Call-compat RenderSystem: blend state + color + named texture, tracked into a {@link Snapshot}. */
public final class RenderSystem {
    private RenderSystem() {
    }

    /**
     * Tracked state starts with blend off, depth write and culling on, a white tint and no
     * texture.
     */
    private static boolean blend, additive, depthWrite = true, cull = true;
    private static float sr = 1f, sg = 1f, sb = 1f, sa = 1f;
    private static Identifier tex;

    /** The blend + color + named-texture state a command was recorded under. */
    public record Snapshot(boolean blend, boolean additive, boolean depthWrite, boolean cull,
                           float r, float g, float b, float a, Identifier tex) {
        /**
         * Blend on and culling off, which differs from the initial tracked state.
         */
        static final Snapshot NONE = new Snapshot(true, false, true, false, 1f, 1f, 1f, 1f, null);

        /** Multiplies the tint into a vertex color (only changes anything when it isn't white). */
        int tint(int argb) {
            if (r == 1f && g == 1f && b == 1f && a == 1f) return argb;
            // Each channel is scaled by its factor. For example, alpha 255 at a = 0.5 gives 128.
            // Factors are expected in 0..1 so each channel stays within 0..255.
            int A = Math.round(((argb >>> 24) & 0xFF) * a);
            int R = Math.round(((argb >>> 16) & 0xFF) * r);
            int G = Math.round(((argb >>> 8) & 0xFF) * g);
            int B = Math.round((argb & 0xFF) * b);
            return (A << 24) | (R << 16) | (G << 8) | B;
        }
    }

    /**
     * Captures the state at call time. Later setter calls do not alter a taken snapshot.
     */
    static Snapshot snapshot() {
        return new Snapshot(blend, additive, depthWrite, cull, sr, sg, sb, sa, tex);
    }

    public static void enableBlend() {
        blend = true;
    }

    /**
     * Turning blend off also drops additive mode, so re-enabling blend starts from the standard
     * alpha blend.
     */
    public static void disableBlend() {
        blend = false;
        additive = false;
    }

    public static void defaultBlendFunc() {
        additive = false; // standard alpha blend
    }

    /**
     * The source factor is ignored.
     */
    public static void blendFunc(GlStateManager.SrcFactor src, GlStateManager.DstFactor dst) {
        // Only additive blending (destination factor ONE) is tracked.
        additive = dst == GlStateManager.DstFactor.ONE;
    }

    public static void depthMask(boolean on) {
        depthWrite = on;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enableDepthTest() {
        // No global depth-test state is tracked.
    }

    public static void setShaderTexture(int unit, int glId) { /* raw GL ids are not tracked */ }

    public static float getShaderFogStart() {
        return 1e6f; // far enough that fog never applies
    }

    public static float getShaderFogEnd() {
        return 2e6f; // see getShaderFogStart
    }

    public static void disableDepthTest() {
        // see enableDepthTest
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        sr = r;
        sg = g;
        sb = b;
        sa = a;
    }

    /**
     * Only texture unit 0 is tracked; ids for other units are discarded.
     */
    public static void setShaderTexture(int unit, Identifier id) {
        if (unit == 0) tex = id;
    }
}

/*
 * Builds one render pipeline from the entity shader snippet, with translucent blending, no
 * culling, and depth writes off while keeping the depth test of the vanilla translucent entity
 * pipeline, then wraps it in a cached render type per texture. glass is the entry point and builds
 * the pipeline lazily on its first custom request. If the system property is set, or any earlier
 * build threw, it returns the vanilla entityTranslucent type instead. One failure sets a flag that
 * stays set, so the custom path is not tried again for the rest of the run.
 */
package technologies.next.bots.client;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

/** Cradle glass translucency: a dedicated pipeline based on the entity snippet, translucent
 * blending, no culling and no depth writes. Falls back to entityTranslucent on failure. */
public final class CradleGlassLayer {
    private CradleGlassLayer() { }

    /**
     * Shared by every texture's render type; null until a build passes the compile check.
     */
    private static RenderPipeline pipe;
    /**
     * Once true it stays true, and glass returns entityTranslucent without touching the cache or
     * the pipeline.
     */
    private static boolean failed;

    // One render type per texture.
    private static final Map<Identifier, RenderType> CACHE
            = new HashMap<>();

    private static RenderPipeline pipeline() throws ReflectiveOperationException {
        if (pipe == null) {
            // Only the depth test is copied from the vanilla pipeline; the write flag is forced to
            // false below, so glass faces do not block geometry drawn after them.
            DepthStencilState vanilla = RenderPipelines.ENTITY_TRANSLUCENT.getDepthStencilState();
            RenderPipeline built =
                    RenderPipeline.builder(
                                    HoloTypes.snippet("ENTITY_SNIPPET"))
                            .withLocation(Identifier.fromNamespaceAndPath("vectorbots", "pipeline/cradle_glass"))
                            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                            .withShaderDefine("PER_FACE_LIGHTING")
                            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                            .withColorTargetState(new ColorTargetState(
                                    BlendFunction.TRANSLUCENT))
                            .withCull(false)
                            .withDepthStencilState(new DepthStencilState(
                                    vanilla.depthTest(), false))
                            .build();
            // Force a real compile so a failure surfaces here.
            if (com.mojang.blaze3d.systems.RenderSystem.getCompiledPipelineNullable(built) == null)
                throw new IllegalStateException("pipeline did not compile");
            // Stored only after the compile check, so pipe never holds a pipeline that failed to
            // compile.
            pipe = built;
        }
        return pipe;
    }

    public static RenderType glass(Identifier tex) {
        // -Dvectorbots.vanillaGlass=true forces the vanilla translucent type.
        if (failed || Boolean.getBoolean("vectorbots.vanillaGlass"))
            return RenderTypes.entityTranslucent(tex);
        // A cache hit skips pipeline work, and every texture reuses the same pipeline.
        RenderType hit = CACHE.get(tex);
        if (hit != null) return hit;
        // Any Throwable from building or compiling the pipeline, or from creating the render type,
        // lands in the catch below.
        try {
            hit = RenderType.create("vectorbots_cradle_glass",
                    RenderSetup.builder(pipeline())
                            .withTexture("Sampler0", tex)
                            .useLightmap().useOverlay().sortOnUpload().createRenderSetup());
            CACHE.put(tex, hit);
            return hit;
        } catch (Throwable t) {
            // Set before logging, so the warning is written for the first failure only.
            failed = true;
            LoggerFactory.getLogger("vectorbots")
                    .warn("cradle glass pipeline failed, using entityTranslucent: {}", t.toString());
            return RenderTypes.entityTranslucent(tex);
        }
    }
}

// Stand-in for Minecraft's RenderPipelines: plain, only what the mod calls (the snippets and pipelines the render types use).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
	private RenderPipelines() {}

	/**
	 * These snippets and pipelines name no shaders, unlike the game's, which each name a vertex
	 * and a fragment shader.
	 */
	public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
			.withVertexBinding(0, DefaultVertexFormat.NEW_ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0).buildSnippet();
	public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder()
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
	public static final RenderPipeline.Snippet OIT_DEBUG_FILLED_SNIPPET = RenderPipeline.builder(DEBUG_FILLED_SNIPPET)
			.withShaderDefine("OIT").buildSnippet();
	public static final RenderPipeline.Snippet TEXT_SNIPPET = RenderPipeline.builder()
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP).withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withBindGroupLayout(BindGroupLayouts.SAMPLER0).buildSnippet();
	public static final RenderPipeline.Snippet LINES_SNIPPET = RenderPipeline.builder()
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH).withPrimitiveTopology(PrimitiveTopology.LINES).buildSnippet();

	public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout", null, true);
	public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent", BlendFunction.TRANSLUCENT, false);
	public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = entity("entity_translucent_emissive", BlendFunction.TRANSLUCENT, false);
	public static final RenderPipeline EYES = entity("eyes", BlendFunction.LIGHTNING, true);
	public static final RenderPipeline LIGHTNING = RenderPipeline.builder(DEBUG_FILLED_SNIPPET).withLocation(id("lightning"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING)).build();
	public static final RenderPipeline DEBUG_QUADS = RenderPipeline.builder(DEBUG_FILLED_SNIPPET).withLocation(id("debug_quads"))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false).build();
	public static final RenderPipeline LINES_TRANSLUCENT = RenderPipeline.builder(LINES_SNIPPET).withLocation(id("lines_translucent"))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
	public static final RenderPipeline TEXT = RenderPipeline.builder(TEXT_SNIPPET).withLocation(id("text")).build();

	private static RenderPipeline entity(String name, BlendFunction blend, boolean cull) {
		return RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id(name)).withColorTargetState(new ColorTargetState(blend)).withCull(cull).build();
	}

	private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + path); }
}

// Stand-in for Minecraft's RenderTypes: plain, only what the mod calls (one cached render type per kind and texture).
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private RenderTypes() {}

	private static final Map<String, RenderType> CACHE = new HashMap<>();

	private static RenderType cached(String key, Function<String, RenderType> make) { return CACHE.computeIfAbsent(key, make); }

	private static RenderType textured(String name, RenderPipeline pipeline, Identifier tex) {
		// Unlike Minecraft, where the entity cutout and translucent types also turn on the
		// lightmap and overlay, each type made here carries only its pipeline and at most one
		// texture.
		return cached(name + "|" + tex, k -> RenderType.create(name, RenderSetup.builder(pipeline).withTexture(BindGroupLayouts.SAMPLER0, tex).createRenderSetup()));
	}

	public static RenderType entityCutout(Identifier tex) { return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, tex); }

	public static RenderType entityTranslucent(Identifier tex) { return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, tex); }

	public static RenderType entityTranslucentEmissive(Identifier tex) {
		return textured("entity_translucent_emissive", RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, tex);
	}

	public static RenderType eyes(Identifier tex) { return textured("eyes", RenderPipelines.EYES, tex); }

	public static RenderType text(Identifier tex) { return textured("text", RenderPipelines.TEXT, tex); }

	public static RenderType lightning() {
		return cached("lightning", k -> RenderType.create(k, RenderSetup.builder(RenderPipelines.LIGHTNING).createRenderSetup()));
	}

	public static RenderType debugQuads() {
		return cached("debug_quads", k -> RenderType.create(k, RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup()));
	}

	public static RenderType linesTranslucent() {
		return cached("lines_translucent", k -> RenderType.create(k, RenderSetup.builder(RenderPipelines.LINES_TRANSLUCENT).createRenderSetup()));
	}
}

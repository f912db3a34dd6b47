// Stand-in for Minecraft's RenderSetup: plain, only what the mod calls (pipeline, textures and flags of a render type).
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean useLightmap, boolean useOverlay,
		boolean sortOnUpload, @Nullable OitPipelineSet oitPipelines) {

	public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

	public static final class Builder {
		private final RenderPipeline pipeline;
		private final Map<String, Identifier> textures = new LinkedHashMap<>();
		private boolean lightmap, overlay, sort;
		private OitPipelineSet oit;

		Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

		public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }

		public Builder useLightmap() { lightmap = true; return this; }

		public Builder useOverlay() { overlay = true; return this; }

		public Builder sortOnUpload() { sort = true; return this; }

		public Builder setOitPipelines(OitPipelineSet oit) { this.oit = oit; return this; }

		public RenderSetup createRenderSetup() { return new RenderSetup(pipeline, Map.copyOf(textures), lightmap, overlay, sort, oit); }
	}
}

// Stand-in for Minecraft's RenderSetup: plain, only what the mod calls (pipeline and textures of a render type; the flags
// the mod sets change nothing here).
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures) {

	public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

	public static final class Builder {
		private final RenderPipeline pipeline;
		private final Map<String, Identifier> textures = new LinkedHashMap<>();

		Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

		public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }

		public Builder useLightmap() { return this; }

		public Builder useOverlay() { return this; }

		public Builder sortOnUpload() { return this; }

		public Builder setOitPipelines(OitPipelineSet oit) { return this; }

		public RenderSetup createRenderSetup() { return new RenderSetup(pipeline, Map.copyOf(textures)); }
	}
}

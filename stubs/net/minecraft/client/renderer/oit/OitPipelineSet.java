// Stand-in for Minecraft's OitPipelineSet: plain, only what the mod calls (the order-independent-transparency variant of a pipeline).
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public record OitPipelineSet(String name, RenderPipeline accumulate) {
	public static Builder builder(String name, RenderPipeline.Builder pipeline) { return new Builder(name, pipeline); }

	public static final class Builder {
		private final String name;
		private final RenderPipeline.Builder pipeline;

		Builder(String name, RenderPipeline.Builder pipeline) {
			this.name = name;
			this.pipeline = pipeline;
		}

		public OitPipelineSet build() {
			return new OitPipelineSet(name, pipeline.withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/oit/" + name)).build());
		}
	}
}

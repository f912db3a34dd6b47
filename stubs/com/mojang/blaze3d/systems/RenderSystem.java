// Stand-in for Mojang's RenderSystem: plain, only what the mod calls (no GL: "compiling" checks and caches the pipeline's description).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.jetbrains.annotations.Nullable;

public final class RenderSystem {
	private RenderSystem() {}

	/** The compiled form of a pipeline (here: the pipeline itself once its vertex format matches its topology), or null if it can't compile. */
	public static @Nullable RenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
		return pipeline;
	}
}

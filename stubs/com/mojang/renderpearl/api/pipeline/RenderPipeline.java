// Stand-in for Mojang's renderpearl RenderPipeline: plain, only what the mod calls (an immutable description built from snippets).
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class RenderPipeline {
	private final Identifier location;
	private final VertexFormat vertexFormat;
	private final PrimitiveTopology topology;
	private final DepthStencilState depthStencilState;

	private RenderPipeline(Builder b) {
		location = b.location;
		vertexFormat = b.vertexFormat;
		topology = b.topology;
		depthStencilState = b.depthStencilState;
	}

	/** A partial pipeline description that builders start from. */
	public record Snippet(@Nullable VertexFormat vertexFormat, @Nullable PrimitiveTopology topology, @Nullable ColorTargetState colorTargetState,
			@Nullable DepthStencilState depthStencilState, Map<String, Object> defines, Map<Integer, String> bindGroupLayouts) {
	}

	public static Builder builder(Snippet... snippets) {
		Builder b = new Builder();
		for (Snippet s : snippets) {
			if (s.vertexFormat() != null) b.vertexFormat = s.vertexFormat();
			if (s.topology() != null) b.topology = s.topology();
			if (s.colorTargetState() != null) b.colorTargetState = s.colorTargetState();
			if (s.depthStencilState() != null) b.depthStencilState = s.depthStencilState();
			b.defines.putAll(s.defines());
			b.bindGroupLayouts.putAll(s.bindGroupLayouts());
		}
		return b;
	}

	public static final class Builder {
		private Identifier location;
		private VertexFormat vertexFormat;
		private PrimitiveTopology topology;
		private boolean cull = true;
		private ColorTargetState colorTargetState = new ColorTargetState(null);
		private DepthStencilState depthStencilState = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
		private final Map<String, Object> defines = new LinkedHashMap<>();
		private final Map<Integer, String> bindGroupLayouts = new LinkedHashMap<>();

		public Builder withLocation(Identifier location) { this.location = location; return this; }

		public Builder withVertexBinding(int binding, VertexFormat format) { this.vertexFormat = format; return this; }

		public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }

		public Builder withCull(boolean cull) { this.cull = cull; return this; }

		public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }

		public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }

		public Builder withShaderDefine(String name) { defines.put(name, Boolean.TRUE); return this; }

		public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }

		/** Adds a bind group layout (by name) at the next free group index. */
		public Builder withBindGroupLayout(String layout) { bindGroupLayouts.put(bindGroupLayouts.size(), layout); return this; }

		public Snippet buildSnippet() {
			return new Snippet(vertexFormat, topology, colorTargetState, depthStencilState, Map.copyOf(defines), Map.copyOf(bindGroupLayouts));
		}

		public RenderPipeline build() {
			if (location == null) throw new IllegalStateException("pipeline without a location");
			if (vertexFormat == null || topology == null) throw new IllegalStateException("pipeline " + location + " without vertex format or topology");
			return new RenderPipeline(this);
		}
	}

	public VertexFormat getVertexFormat() { return vertexFormat; }

	public PrimitiveTopology getPrimitiveTopology() { return topology; }

	public DepthStencilState getDepthStencilState() { return depthStencilState; }

	@Override
	public String toString() { return location.toString(); }
}

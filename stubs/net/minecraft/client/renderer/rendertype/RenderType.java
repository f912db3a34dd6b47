// Stand-in for Minecraft's RenderType: plain, only what the mod calls (a named render setup).
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class RenderType {
	private final String name;
	private final RenderSetup setup;

	private RenderType(String name, RenderSetup setup) {
		this.name = name;
		this.setup = setup;
	}

	public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

	public VertexFormat format() { return setup.pipeline().getVertexFormat(); }

	public PrimitiveTopology primitiveTopology() { return setup.pipeline().getPrimitiveTopology(); }

	@Override
	public String toString() {
		return setup.textures().isEmpty() ? name : name + setup.textures().values();
	}
}

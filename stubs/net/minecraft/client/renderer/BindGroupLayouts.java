// Stand-in for Minecraft's BindGroupLayouts: plain, only what the mod calls (layouts named by their sampler).
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
	private BindGroupLayouts() {}

	public static final String SAMPLER0 = "Sampler0";
	public static final String SAMPLER1 = "Sampler1";
}

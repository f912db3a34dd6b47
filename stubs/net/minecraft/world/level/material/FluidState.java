// Stand-in for Minecraft's FluidState: plain, only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);
	public static final FluidState WATER = new FluidState(Fluids.WATER);
	private final Fluid fluid;

	private FluidState(Fluid fluid) {
		this.fluid = fluid;
	}

	public boolean isEmpty() {
		return fluid == Fluids.EMPTY;
	}

	public boolean is(TagKey<Fluid> tag) {
		return fluid.is(tag);
	}
}

// Stand-in for Minecraft's SimpleParticleType: plain, only what the mod calls.
package net.minecraft.core.particles;

public final class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
	SimpleParticleType(String name) { super(name); }
}

// Stand-in for Minecraft's ParticleType: plain, only what the mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
	private final String name;

	ParticleType(String name) { this.name = name; }

	@Override public String toString() { return "minecraft:" + name; }
}

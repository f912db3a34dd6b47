// Stand-in for Minecraft's ParticleOptions: plain, only what the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}

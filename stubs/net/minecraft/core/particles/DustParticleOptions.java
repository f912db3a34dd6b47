// Stand-in for Minecraft's DustParticleOptions: plain, only what the mod calls.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}

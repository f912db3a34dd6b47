// Stand-in for Minecraft's ClientboundLevelParticlesPacket: plain; what ServerLevel.sendParticles sends.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/**
 * No overrideLimiter or alwaysShow flags, unlike Minecraft's.
 */
public record ClientboundLevelParticlesPacket(ParticleOptions particle,
		double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed, int count)
		implements Packet<ClientGamePacketListener> {
}

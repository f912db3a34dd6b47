// Stand-in for Minecraft's ClientboundAddEntityPacket: plain, only what the mod calls (the data a
// client mirror of a new entity starts from).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z,
		float xRot, float yRot, float yHeadRot, Vec3 movement) implements Packet<ClientGamePacketListener> {
}

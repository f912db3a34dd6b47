// Stand-in for Minecraft's Packet: plain, only what the mod calls. Packets are delivered in-process,
// so a packet is just its data; the receiving side dispatches on its class.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}

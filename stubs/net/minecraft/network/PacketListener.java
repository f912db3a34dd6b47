// Stand-in for Minecraft's PacketListener: plain, only what the mod calls.
package net.minecraft.network;

public interface PacketListener {
}

// Stand-in for Minecraft's ClientboundSystemChatPacket: plain; a chat (overlay = false) or action-bar
// (overlay = true) message for the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
}

// Stand-in for Minecraft's ServerGamePacketListenerImpl: plain, only what the mod calls. A player's
// connection: send() hands each packet to the launcher's sink (the in-process client), or without
// one prints chat and action-bar messages to the console and drops the rest.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl {
	/** Where packets to a player go when a client is attached (set by the launcher); null = console. */
	public static volatile @Nullable BiConsumer<ServerPlayer, Packet<?>> sink;

	public final ServerPlayer player;

	public ServerGamePacketListenerImpl(ServerPlayer player) {
		this.player = player;
	}

	public void send(Packet<?> packet) {
		BiConsumer<ServerPlayer, Packet<?>> s = sink;
		if (s != null) {
			s.accept(player, packet);
		} else if (packet instanceof ClientboundSystemChatPacket chat) {
			System.out.println((chat.overlay() ? "[actionbar] " : "[chat] ") + chat.content().getString());
		}
	}
}

// Stand-in for Fabric's ServerPlayConnectionEvents: plain, only what the mod calls. DISCONNECT is
// fired when a player leaves (the stand-in server fires it for each player when it stops).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
	public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, ls -> (handler, server) -> {
		for (Disconnect l : ls) l.onPlayDisconnect(handler, server);
	});

	private ServerPlayConnectionEvents() {}

	@FunctionalInterface
	public interface Disconnect {
		void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
	}
}

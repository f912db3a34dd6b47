// Stand-in for Fabric's ClientPlayConnectionEvents: plain, only what the mod calls. DISCONNECT fires when
// the client leaves the server (the stand-in stops).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
	public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, ls -> (handler, client) -> {
		for (Disconnect l : ls) l.onPlayDisconnect(handler, client);
	});

	private ClientPlayConnectionEvents() {}

	@FunctionalInterface
	public interface Disconnect {
		void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
	}
}

// Stand-in for Fabric's ServerLifecycleEvents: plain, only what the mod calls. SERVER_STOPPING is
// fired by the stand-in server when it stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
	public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class, ls -> server -> {
		for (ServerStopping l : ls) l.onServerStopping(server);
	});

	private ServerLifecycleEvents() {}

	@FunctionalInterface
	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}
}

// Stand-in for Fabric's ServerTickEvents: plain, only what the mod calls. Fired by the stand-in
// server: END_LEVEL_TICK at the end of each ServerLevel.tick, END_SERVER_TICK at the end of
// MinecraftServer.tickServer.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
	public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class, ls -> server -> {
		for (EndTick l : ls) l.onEndTick(server);
	});
	public static final Event<EndWorldTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndWorldTick.class, ls -> level -> {
		for (EndWorldTick l : ls) l.onEndTick(level);
	});

	private ServerTickEvents() {}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(MinecraftServer server);
	}

	@FunctionalInterface
	public interface EndWorldTick {
		void onEndTick(ServerLevel level);
	}
}

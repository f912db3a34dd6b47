// Stand-in for Fabric's ClientTickEvents: plain, only what the mod calls. Fired by the stand-in client's
// tick: START_CLIENT_TICK first, END_LEVEL_TICK after the client level ticked, END_CLIENT_TICK last.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientTickEvents {
	public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(StartTick.class, ls -> client -> {
		for (StartTick l : ls) l.onStartTick(client);
	});
	public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class, ls -> client -> {
		for (EndTick l : ls) l.onEndTick(client);
	});
	public static final Event<EndWorldTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndWorldTick.class, ls -> level -> {
		for (EndWorldTick l : ls) l.onEndTick(level);
	});

	private ClientTickEvents() {}

	@FunctionalInterface
	public interface StartTick {
		void onStartTick(Minecraft client);
	}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(Minecraft client);
	}

	@FunctionalInterface
	public interface EndWorldTick {
		void onEndTick(ClientLevel level);
	}
}

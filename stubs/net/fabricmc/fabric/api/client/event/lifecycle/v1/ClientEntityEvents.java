// Stand-in for Fabric's ClientEntityEvents: plain, only what the mod calls. ENTITY_LOAD fires when an
// entity is added to the client level.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
	public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class, ls -> (entity, level) -> {
		for (Load l : ls) l.onLoad(entity, level);
	});

	private ClientEntityEvents() {}

	@FunctionalInterface
	public interface Load {
		void onLoad(Entity entity, ClientLevel level);
	}
}

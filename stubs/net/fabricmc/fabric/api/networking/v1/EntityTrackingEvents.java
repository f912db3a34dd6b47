// Stand-in for Fabric's EntityTrackingEvents: plain, only what the mod calls. In the stand-in every
// player tracks every entity of its own level (see PlayerLookup.tracking), so START_TRACKING is fired
// for each player when an entity is added to the level, and for each entity when a player joins it.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class EntityTrackingEvents {
	public static final Event<StartTracking> START_TRACKING = EventFactory.createArrayBacked(StartTracking.class, ls -> (entity, player) -> {
		for (StartTracking l : ls) l.onStartTracking(entity, player);
	});

	private EntityTrackingEvents() {}

	@FunctionalInterface
	public interface StartTracking {
		void onStartTracking(Entity trackedEntity, ServerPlayer player);
	}
}

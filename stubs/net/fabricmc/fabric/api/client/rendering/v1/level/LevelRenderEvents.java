// Stand-in for Fabric's LevelRenderEvents: plain, only what the mod calls (COLLECT_SUBMITS runs while the level's
// submissions are collected, before the entities).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
	private LevelRenderEvents() {}

	public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class, listeners -> context -> {
		for (CollectSubmits l : listeners) {
			String prev = context.submitNodeCollector().owner(l);
			try {
				l.collectSubmits(context);
			} finally {
				context.submitNodeCollector().owner(prev);
			}
		}
	});

	@FunctionalInterface
	public interface CollectSubmits {
		void collectSubmits(LevelRenderContext context);
	}
}

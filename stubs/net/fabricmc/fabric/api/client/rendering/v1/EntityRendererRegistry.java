// Stand-in for Fabric's EntityRendererRegistry: plain, only what the mod calls (renderer factories per entity type).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
	private EntityRendererRegistry() {}

	private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

	public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
		PROVIDERS.put(type, provider);
	}

	/** What was registered, in order (the entity render dispatcher builds its renderers from it). */
	public static Map<EntityType<?>, EntityRendererProvider<?>> providers() { return Collections.unmodifiableMap(PROVIDERS); }
}

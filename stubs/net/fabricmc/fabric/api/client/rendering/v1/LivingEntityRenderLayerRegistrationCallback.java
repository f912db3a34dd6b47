// Stand-in for Fabric's LivingEntityRenderLayerRegistrationCallback: plain, only what the mod calls (fired once per living
// renderer when it is built, so mods can add layers). The renderer is passed as an EntityRenderer: the mod's listener
// tests it with `instanceof LivingEntityRenderer<?, ?, ?> lr`, which Java 17 rejects on an expression of that type.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
	Event<LivingEntityRenderLayerRegistrationCallback> EVENT = EventFactory.createArrayBacked(LivingEntityRenderLayerRegistrationCallback.class,
			listeners -> (type, renderer, helper, context) -> {
				for (LivingEntityRenderLayerRegistrationCallback l : listeners) l.registerRenderers(type, renderer, helper, context);
			});

	void registerRenderers(EntityType<? extends LivingEntity> entityType, EntityRenderer<?, ?> entityRenderer, RegistrationHelper registrationHelper,
			EntityRendererProvider.Context context);

	@FunctionalInterface
	interface RegistrationHelper {
		void register(RenderLayer<?, ?> layer);
	}
}

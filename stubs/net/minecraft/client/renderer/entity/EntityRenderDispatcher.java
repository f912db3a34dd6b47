// Stand-in for Minecraft's EntityRenderDispatcher: plain, only what the mod calls. Holds one renderer per entity type
// (built from the vanilla ones, zombies and husks, and EntityRendererRegistry the first time they are needed, with the
// layer callback fired for living ones) and the player renderers (wide and slim).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.PlayerModelType;

import org.jetbrains.annotations.Nullable;

public class EntityRenderDispatcher {
	private static final Map<EntityType<?>, EntityRendererProvider<Zombie>> VANILLA = Map.of(EntityType.ZOMBIE, ZombieRenderer::new,
			EntityType.HUSK, ZombieRenderer::new);
	private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
	private int builtFrom = -1;
	private AvatarRenderer<Avatar> wide, slim;

	private void build() {
		Map<EntityType<?>, EntityRendererProvider<?>> providers = EntityRendererRegistry.providers();
		if (builtFrom == providers.size()) return;
		builtFrom = providers.size();
		renderers.clear();
		EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(this);
		wide = new AvatarRenderer<>(ctx, false);
		slim = new AvatarRenderer<>(ctx, true);
		addLayers(EntityType.PLAYER, wide, ctx);
		addLayers(EntityType.PLAYER, slim, ctx);
		Map<EntityType<?>, EntityRendererProvider<?>> all = new LinkedHashMap<>(VANILLA);
		all.putAll(providers);
		all.forEach((type, provider) -> {
			EntityRenderer<?, ?> r = provider.create(ctx);
			renderers.put(type, r);
			if (r instanceof LivingEntityRenderer<?, ?, ?> lr) addLayers((EntityType<? extends LivingEntity>) type, lr, ctx);
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addLayers(EntityType<?> type, LivingEntityRenderer<?, ?, ?> renderer, EntityRendererProvider.Context ctx) {
		LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderers((EntityType<? extends LivingEntity>) type, renderer,
				layer -> ((LivingEntityRenderer) renderer).addLayer((RenderLayer) layer), ctx);
	}

	/** The renderer that draws this entity, or null when its type has none. */
	@SuppressWarnings("unchecked")
	public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
		build();
		if (entity instanceof Avatar a) return (EntityRenderer<? super T, ?>) (AvatarRenderer.skinOf(a).model() == PlayerModelType.SLIM ? slim : wide);
		return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
	}

	/** The renderer a render state was extracted by, or null. */
	public @Nullable EntityRenderer<?, ?> getRenderer(EntityRenderState state) {
		build();
		if (state instanceof AvatarRenderState a) return a.skin != null && a.skin.model() == PlayerModelType.SLIM ? slim : wide;
		return renderers.get(state.entityType);
	}

	/** The light the entity is drawn with (block and sky light at its eyes). */
	@SuppressWarnings("unchecked")
	public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
		EntityRenderer<? super E, ?> r = getRenderer(entity);
		return r != null ? ((EntityRenderer<E, ?>) r).getPackedLightCoords(entity, partialTick) : EntityRenderer.lightAt(entity, partialTick);
	}
}

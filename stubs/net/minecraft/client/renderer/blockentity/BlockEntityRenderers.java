// Stand-in for Minecraft's BlockEntityRenderers: plain, only what the mod calls (renderer factories per block entity type,
// built into renderers on first use).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

public final class BlockEntityRenderers {
	private BlockEntityRenderers() {}

	private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new HashMap<>();
	private static final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> BUILT = new HashMap<>();

	public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type,
			BlockEntityRendererProvider<T, S> provider) {
		PROVIDERS.put(type, provider);
		BUILT.remove(type);
	}

	/** The renderer for a block entity type (built from its provider the first time), or null when none is registered. */
	@SuppressWarnings("unchecked")
	public static <T extends BlockEntity> @Nullable BlockEntityRenderer<T, BlockEntityRenderState> get(BlockEntityType<?> type) {
		BlockEntityRendererProvider<?, ?> p = PROVIDERS.get(type);
		if (p == null) return null;
		return (BlockEntityRenderer<T, BlockEntityRenderState>) BUILT.computeIfAbsent(type, t -> p.create(new BlockEntityRendererProvider.Context()));
	}
}

// Stand-in for Fabric's ArmorRenderer: plain, only what the mod calls (a custom drawer for worn items, used instead of the
// item's own armor model by humanoid renderers).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ArmorRenderer {
	void render(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, HumanoidRenderState state, EquipmentSlot slot, int light,
			HumanoidModel<?> contextModel);

	static void register(ArmorRenderer renderer, ItemLike... items) {
		for (ItemLike i : items) Registered.MAP.put(i.asItem(), renderer);
	}

	/** The renderer registered for an item, or null. */
	static @Nullable ArmorRenderer get(Item item) { return Registered.MAP.get(item); }

	final class Registered {
		private Registered() {}

		private static final Map<Item, ArmorRenderer> MAP = new HashMap<>();
	}
}

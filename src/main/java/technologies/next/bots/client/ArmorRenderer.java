/*
 * Keeps a lookup from items to armor renderers: register stores one renderer under the Item of
 * each given ItemLike, and get returns the renderer for an Item, or null when none was registered.
 * A later registration for the same item replaces the earlier one.
 */
package technologies.next.bots.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface ArmorRenderer {

    void render(
            PoseStack poseStack,
            MultiBufferSource source,
            ItemStack stack,
            LivingEntity entity,
            EquipmentSlot slot,
            int light,
            HumanoidModel<LivingEntity> parent
    );

    static void register(ArmorRenderer renderer, ItemLike... items) {
        for (ItemLike item : items) {
            Holder.MAP.put(item.m_5456_(), renderer);
        }
    }

    static ArmorRenderer get(Item item) {
        return Holder.MAP.get(item);
    }

    /**
     * Nested in the interface so the map can stay package-private, since a field declared on the
     * interface itself would be public.
     */
    final class Holder {
        private Holder() {}

        static final Map<Item, ArmorRenderer> MAP = new HashMap<>();
    }
}

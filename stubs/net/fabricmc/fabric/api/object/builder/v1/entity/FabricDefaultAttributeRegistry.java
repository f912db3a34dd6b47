// Stand-in for Fabric's FabricDefaultAttributeRegistry: plain, only what the mod calls. Hands the
// attributes to the stand-in's default-attribute table, which living entities read when created.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class FabricDefaultAttributeRegistry {
	private FabricDefaultAttributeRegistry() {}

	public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
		DefaultAttributes.put(type, builder.build());
	}
}

// Stand-in for Minecraft's DefaultAttributes (the attribute table per living entity type): plain, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
	private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

	static {
		// Only these seven vanilla types get tables here, while Minecraft's table covers every
		// living entity type.
		put(EntityType.PLAYER, Player.createAttributes().build());
		put(EntityType.ARMOR_STAND, ArmorStand.createAttributes().build());
		put(EntityType.ZOMBIE, Zombie.createAttributes().build());
		put(EntityType.HUSK, Zombie.createAttributes().build());
		put(EntityType.SPIDER, Spider.createAttributes().build());
		put(EntityType.VILLAGER, Villager.createAttributes().build());
		put(EntityType.IRON_GOLEM, IronGolem.createAttributes().build());
	}

	/** Fabric's FabricDefaultAttributeRegistry.register puts the mod's tables here. */
	public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
		SUPPLIERS.put(type, supplier);
	}

	public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
		AttributeSupplier s = SUPPLIERS.get(type);
		if (s == null) throw new IllegalStateException("No attributes registered for entity type " + type);
		return s;
	}
}

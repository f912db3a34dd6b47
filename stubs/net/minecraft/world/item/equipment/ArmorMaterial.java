// Stand-in for Minecraft's ArmorMaterial: plain, only what the mod calls.
package net.minecraft.world.item.equipment;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public record ArmorMaterial(int durability, Map<ArmorType, Integer> defense, int enchantmentValue,
		Holder<SoundEvent> equipSound, float toughness, float knockbackResistance,
		TagKey<Item> repairIngredient, ResourceKey<EquipmentAsset> assetId) {

	/** Armor, toughness and knockback resistance for the piece's slot group. */
	public ItemAttributeModifiers createAttributes(ArmorType type) {
		Identifier id = Identifier.fromNamespaceAndPath("minecraft", "armor." + type.name().toLowerCase());
		ItemAttributeModifiers m = ItemAttributeModifiers.EMPTY
				.withModifierAdded(Attributes.ARMOR, new AttributeModifier(id, defense.getOrDefault(type, 0),
						AttributeModifier.Operation.ADD_VALUE), type.getGroup())
				.withModifierAdded(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, toughness,
						AttributeModifier.Operation.ADD_VALUE), type.getGroup());
		if (knockbackResistance > 0) m = m.withModifierAdded(Attributes.KNOCKBACK_RESISTANCE,
				new AttributeModifier(id, knockbackResistance, AttributeModifier.Operation.ADD_VALUE), type.getGroup());
		return m;
	}
}

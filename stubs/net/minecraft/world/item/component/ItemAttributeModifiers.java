// Stand-in for Minecraft's ItemAttributeModifiers: plain, only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public record ItemAttributeModifiers(List<Entry> modifiers) {
	public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

	/** A copy with the modifier added, replacing one of the same id on the same attribute. */
	public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
		List<Entry> out = new ArrayList<>();
		for (Entry e : modifiers)
			if (!(e.attribute.equals(attribute) && e.modifier.id().equals(modifier.id()))) out.add(e);
		out.add(new Entry(attribute, modifier, slot));
		return new ItemAttributeModifiers(List.copyOf(out));
	}

	/** Main-hand attack damage and speed, as a weapon's properties set them. */
	public static ItemAttributeModifiers forWeapon(float damage, float speed) {
		return EMPTY.withModifierAdded(Attributes.ATTACK_DAMAGE, new AttributeModifier(
						Identifier.fromNamespaceAndPath("minecraft", "base_attack_damage"), damage,
						AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.withModifierAdded(Attributes.ATTACK_SPEED, new AttributeModifier(
						Identifier.fromNamespaceAndPath("minecraft", "base_attack_speed"), speed,
						AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
	}

	public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
	}
}

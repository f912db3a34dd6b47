// Stand-in for Minecraft's ArmorType: plain, only what the mod calls.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlotGroup;

public enum ArmorType {
	HELMET(EquipmentSlotGroup.HEAD),
	CHESTPLATE(EquipmentSlotGroup.CHEST),
	LEGGINGS(EquipmentSlotGroup.LEGS),
	BOOTS(EquipmentSlotGroup.FEET);

	private final EquipmentSlotGroup group;

	ArmorType(EquipmentSlotGroup group) {
		this.group = group;
	}

	public EquipmentSlotGroup getGroup() {
		return group;
	}
}

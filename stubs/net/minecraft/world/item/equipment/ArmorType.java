// Stand-in for Minecraft's ArmorType: plain, only what the mod calls.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlotGroup;

public enum ArmorType {
	HELMET(EquipmentSlotGroup.HEAD, 11),
	CHESTPLATE(EquipmentSlotGroup.CHEST, 16),
	LEGGINGS(EquipmentSlotGroup.LEGS, 15),
	BOOTS(EquipmentSlotGroup.FEET, 13);

	private final EquipmentSlotGroup group;
	private final int unitDurability;

	ArmorType(EquipmentSlotGroup group, int unitDurability) {
		this.group = group;
		this.unitDurability = unitDurability;
	}

	public EquipmentSlotGroup getGroup() {
		return group;
	}

	public int getDurability(int base) {
		return unitDurability * base;
	}
}

// Stand-in for Minecraft's EquipmentSlotGroup: plain, only what the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
	MAINHAND(EquipmentSlot.MAINHAND), FEET(EquipmentSlot.FEET), LEGS(EquipmentSlot.LEGS), CHEST(EquipmentSlot.CHEST),
	HEAD(EquipmentSlot.HEAD);

	private final EquipmentSlot slot;

	EquipmentSlotGroup(EquipmentSlot slot) { this.slot = slot; }

	public boolean test(EquipmentSlot s) { return s == slot; }
}

// Stand-in for Minecraft's EquipmentAsset: plain, only what the mod calls.
package net.minecraft.world.item.equipment;

/** Marker for the keys of equipment asset ids. */
public interface EquipmentAsset {
}

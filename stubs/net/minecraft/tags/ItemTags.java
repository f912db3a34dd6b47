// Stand-in for Minecraft's ItemTags: plain, only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ItemTags {
	public static final TagKey<Item> REPAIRS_IRON_ARMOR = TagKey.vanilla(Registries.ITEM, "repairs_iron_armor");
	public static final TagKey<Item> SAPLINGS = TagKey.vanilla(Registries.ITEM, "saplings");

	private ItemTags() {}
}

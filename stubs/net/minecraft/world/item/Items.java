// Stand-in for Minecraft's Items: plain, only what the mod calls (and the console's give needs).
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
	public static final Item AIR = block("air", Blocks.AIR);
	public static final Item OAK_SAPLING = block("oak_sapling", Blocks.OAK_SAPLING);
	public static final Item WHEAT = register("wheat", Item::new, new Item.Properties());
	public static final Item APPLE = register("apple", Item::new, new Item.Properties());
	public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
	public static final Item TIPPED_ARROW = register("tipped_arrow", Item::new, new Item.Properties());
	public static final Item IRON_SWORD = register("iron_sword", Item::new,
			new Item.Properties().sword(new ToolMaterial(2.0F), 3.0F, -2.4F));

	static {
		block("stone", Blocks.STONE);
		block("dirt", Blocks.DIRT);
		block("grass_block", Blocks.GRASS_BLOCK);
		block("farmland", Blocks.FARMLAND);
		block("chest", Blocks.CHEST);
		block("rail", Blocks.RAIL);
		block("wheat_seeds", Blocks.WHEAT);
		// Fixed in code here; Minecraft fills item tags from data packs.
		BuiltInRegistries.ITEM.addToTag(ItemTags.SAPLINGS, OAK_SAPLING);
	}

	private Items() {
	}

	static boolean isIn(Item item, TagKey<Item> tag) {
		return BuiltInRegistries.ITEM.isInTag(tag, item);
	}

	/**
	 * No block description prefix is set, so these give item.minecraft ids where Minecraft uses
	 * block.minecraft ones.
	 */
	private static Item block(String name, Block block) {
		return register(name, p -> new BlockItem(block, p), new Item.Properties());
	}

	private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties props) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
		return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
	}
}

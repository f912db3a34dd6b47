// Stand-in for Minecraft's BuiltInRegistries: plain, only what the mod calls. Vanilla entries are
// registered by the classes that define them (Blocks, Items, EntityType ...) when they load.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
	private static final Identifier AIR = Identifier.fromNamespaceAndPath("minecraft", "air");

	public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, AIR);
	public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, AIR);
	/**
	 * There is no default id here, so getValue on an unknown entity type id gives null, whereas
	 * Minecraft's entity type registry falls back to the pig.
	 */
	public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, null);
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
	public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null);
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE, null);

	private BuiltInRegistries() {}
}

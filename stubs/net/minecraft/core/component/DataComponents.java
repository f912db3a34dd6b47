// Stand-in for Minecraft's DataComponents: plain, only the components the mod calls, registered in
// BuiltInRegistries.DATA_COMPONENT_TYPE under their minecraft ids.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
	/**
	 * Unlike Minecraft, which also gives these components a network codec, none of the types here
	 * is given one.
	 */
	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
			DataComponentType.<CustomData>builder().persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
			DataComponentType.<Component>builder().persistent(ComponentSerialization.CODEC));
	// STANDIN-TODO: attribute modifiers are not saved; a loaded stack gets its item's default ones.
	public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers",
			DataComponentType.builder());
	public static final DataComponentType<MapId> MAP_ID = register("map_id",
			DataComponentType.<MapId>builder().persistent(Codec.INT.xmap(MapId::new, MapId::id)));

	private DataComponents() {}

	private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> b) {
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minecraft", name), b.build());
	}
}

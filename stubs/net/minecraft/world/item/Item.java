// Stand-in for Minecraft's Item: plain, only what the mod calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
	private final Map<DataComponentType<?>, Object> defaults;
	private final int maxStackSize;
	private final boolean blockDescription;
	private final @Nullable EquipmentSlot armorSlot;
	private @Nullable DataComponentMap components;

	public Item(Properties properties) {
		defaults = properties.components;
		maxStackSize = properties.maxStackSize;
		blockDescription = properties.blockDescription;
		armorSlot = properties.armorSlot;
	}

	@Override
	public Item asItem() {
		return this;
	}

	/** The item's default components (what a fresh stack of it carries). */
	public DataComponentMap components() {
		if (components == null) {
			DataComponentMap.Builder b = DataComponentMap.builder();
			defaults.forEach((t, v) -> put(b, t, v));
			components = b.build();
		}
		return components;
	}

	@SuppressWarnings("unchecked")
	private static <T> void put(DataComponentMap.Builder b, DataComponentType<T> t, Object v) {
		b.set(t, (T) v);
	}

	Map<DataComponentType<?>, Object> defaultComponents() {
		return defaults;
	}

	public int getDefaultMaxStackSize() {
		return maxStackSize;
	}

	public String getDescriptionId() {
		if (blockDescription && this instanceof BlockItem bi) return bi.getBlock().getDescriptionId();
		Identifier id = BuiltInRegistries.ITEM.getKey(this);
		return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
	}

	/** Armour is put on: it swaps places with what its slot held. */
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (armorSlot == null) return InteractionResult.PASS;
		ItemStack held = player.getItemInHand(hand);
		player.setItemInHand(hand, player.getItemBySlot(armorSlot));
		player.setItemSlot(armorSlot, held);
		return InteractionResult.SUCCESS;
	}

	public InteractionResult useOn(UseOnContext ctx) {
		return InteractionResult.PASS;
	}

	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
	}

	public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
	}

	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.NONE;
	}

	public boolean isBarVisible(ItemStack stack) {
		return false;
	}

	/**
	 * Always full width here; Minecraft scales it by remaining durability.
	 */
	public int getBarWidth(ItemStack stack) {
		return 13;
	}

	/**
	 * Always white here; Minecraft shades it from green toward red as damage grows.
	 */
	public int getBarColor(ItemStack stack) {
		return 0xFFFFFF;
	}

	@Override
	public String toString() {
		Identifier id = BuiltInRegistries.ITEM.getKey(this);
		return id == null ? "unregistered_item" : id.toString();
	}

	/** What the tooltip is built for; the stand-in has no registries to hand out here. */
	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {};
	}

	public static class Properties {
		final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
		int maxStackSize = 64;
		boolean blockDescription;
		@Nullable EquipmentSlot armorSlot;

		/**
		 * The key is ignored; names come from the registry when asked, so an item without an id
		 * still works here, while Minecraft's Item fails to construct.
		 */
		public Properties setId(ResourceKey<Item> id) {
			return this;
		}

		public Properties stacksTo(int n) {
			maxStackSize = n;
			return this;
		}

		/** Damageable: one per stack (the stand-in keeps no damage). */
		public Properties durability(int n) {
			maxStackSize = 1;
			return this;
		}

		public <T> Properties component(DataComponentType<T> type, T value) {
			components.put(type, value);
			return this;
		}

		public Properties attributes(ItemAttributeModifiers modifiers) {
			return component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
		}

		public Properties useBlockDescriptionPrefix() {
			blockDescription = true;
			return this;
		}

		/**
		 * Sets only stack size and attack attributes; Minecraft's version also adds durability,
		 * repair and a tool component.
		 */
		public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
			stacksTo(1);
			return attributes(ItemAttributeModifiers.forWeapon(material.attackDamageBonus() + attackDamage, attackSpeed));
		}

		public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
			stacksTo(1);
			armorSlot = EquipmentSlot.valueOf(type.getGroup().name());
			return attributes(material.createAttributes(type));
		}
	}
}

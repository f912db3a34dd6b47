// Stand-in for Minecraft's ItemStack: plain, only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public final class ItemStack implements DataComponentGetter {
	public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
	/** {id, count, components: {type id: value}} with the persistent components set on the stack ("!id" = removed). */
	public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::save, ItemStack::load);

	private final @Nullable Item item;
	private int count;
	/** Components set on this stack; a null value marks a default that was removed. */
	private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
	}

	public boolean isEmpty() {
		return item == null || item == Items.AIR || count <= 0 || this == EMPTY;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	public void setCount(int count) {
		if (this != EMPTY) this.count = count;
	}

	public void grow(int n) {
		setCount(count + n);
	}

	public void shrink(int n) {
		grow(-n);
	}

	/** Shrinks by n unless the entity is a player in creative. */
	public void consume(int n, @Nullable LivingEntity entity) {
		if (!(entity instanceof Player p) || !p.getAbilities().instabuild) shrink(n);
	}

	public ItemStack split(int n) {
		int take = Math.min(n, getCount());
		ItemStack out = copyWithCount(take);
		shrink(take);
		return out;
	}

	public ItemStack copy() {
		return copyWithCount(getCount());
	}

	public ItemStack copyWithCount(int n) {
		if (isEmpty()) return EMPTY;
		ItemStack s = new ItemStack(item, n);
		s.patch.putAll(patch);
		return s;
	}

	/**
	 * Comes from the item alone; Minecraft reads the max stack size component, so a stack's own
	 * value can change it, and an empty stack gives 1 there.
	 */
	public int getMaxStackSize() {
		return isEmpty() ? 64 : item.getDefaultMaxStackSize();
	}

	public boolean is(Item other) {
		return getItem() == other;
	}

	public boolean is(TagKey<Item> tag) {
		return !isEmpty() && Items.isIn(item, tag);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> @Nullable T get(DataComponentType<? extends T> type) {
		if (isEmpty()) return null;
		if (patch.containsKey(type)) return (T) patch.get(type);
		return (T) item.defaultComponents().get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return get(type) != null;
	}

	@SuppressWarnings("unchecked")
	public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
		T old = get(type);
		if (this != EMPTY) patch.put(type, value);
		return old;
	}

	public <T> @Nullable T remove(DataComponentType<? extends T> type) {
		T old = get(type);
		if (this != EMPTY) patch.put(type, null);
		return old;
	}

	public Component getHoverName() {
		Component name = get(DataComponents.CUSTOM_NAME);
		return name != null ? name : Component.translatable(getItem().getDescriptionId());
	}

	public ItemUseAnimation getUseAnimation() {
		return getItem().getUseAnimation(this);
	}

	public InteractionResult useOn(UseOnContext ctx) {
		return getItem().useOn(ctx);
	}

	public InteractionResult use(net.minecraft.world.level.Level level, Player player, net.minecraft.world.InteractionHand hand) {
		return getItem().use(level, player, hand);
	}

	public InteractionResult interactLivingEntity(Player player, LivingEntity target, net.minecraft.world.InteractionHand hand) {
		return getItem().interactLivingEntity(this, player, target, hand);
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		if (a.getItem() != b.getItem()) return false;
		if (a.isEmpty() && b.isEmpty()) return true;
		java.util.Set<DataComponentType<?>> keys = new java.util.HashSet<>(a.patch.keySet());
		keys.addAll(b.patch.keySet());
		for (DataComponentType<?> k : keys) if (!Objects.equals(a.get(k), b.get(k))) return false;
		return true;
	}

	/**
	 * Empty stacks are written too, as air with count 0, while Minecraft's CODEC refuses them.
	 */
	private static Tag save(ItemStack stack) {
		CompoundTag t = new CompoundTag();
		t.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
		t.putInt("count", stack.getCount());
		CompoundTag comps = new CompoundTag();
		for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
			Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
			if (id == null || e.getKey().codec() == null) continue;
			if (e.getValue() == null) comps.putBoolean("!" + id, true);
			else comps.put(id.toString(), encode(e.getKey(), e.getValue()));
		}
		if (!comps.isEmpty()) t.put("components", comps);
		return t;
	}

	@SuppressWarnings("unchecked")
	private static <T> Tag encode(DataComponentType<T> type, Object value) {
		return type.codec().encode((T) value);
	}

	private static Optional<ItemStack> load(Tag tag) {
		if (!(tag instanceof CompoundTag t)) return Optional.empty();
		Identifier id = Identifier.tryParse(t.getStringOr("id", ""));
		if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), t.getIntOr("count", 1));
		if (stack.isEmpty()) return Optional.of(EMPTY);
		CompoundTag comps = t.getCompoundOrEmpty("components");
		for (String k : comps.keySet()) {
			boolean removed = k.startsWith("!");
			Identifier cid = Identifier.tryParse(removed ? k.substring(1) : k);
			DataComponentType<?> type = cid == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(cid);
			// Unknown or codec-less keys and undecodable values are dropped silently here;
			// Minecraft's codec reports an error.
			if (type == null || type.codec() == null) continue;
			if (removed) stack.patch.put(type, null);
			else type.codec().decode(comps.get(k)).ifPresent(v -> stack.patch.put(type, v));
		}
		return Optional.of(stack);
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}

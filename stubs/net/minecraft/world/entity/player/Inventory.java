// Stand-in for Minecraft's player Inventory: plain, only what the mod calls. Slots 0-35 are the
// main items (0-8 the hotbar), 36-39 the armour (feet, legs, chest, head) and 40 the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	private static final EquipmentSlot[] EXTRA = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

	public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
	public int selected;
	public final Player player;

	public Inventory(Player player) {
		this.player = player;
	}

	public int getSelectedSlot() { return selected; }

	public void setSelectedSlot(int slot) {
		if (slot >= 0 && slot < 9) selected = slot;
	}

	public ItemStack getSelectedItem() { return items.get(selected); }

	public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

	@Override
	public int getContainerSize() { return items.size() + EXTRA.length; }

	@Override
	public ItemStack getItem(int slot) {
		if (slot < items.size()) return items.get(slot);
		return player.getItemBySlot(EXTRA[slot - items.size()]);
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot < items.size()) items.set(slot, stack);
		else player.setItemSlot(EXTRA[slot - items.size()], stack);
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		ItemStack st = getItem(slot);
		if (st.isEmpty() || count <= 0) return ItemStack.EMPTY;
		ItemStack out = st.split(count);
		if (st.isEmpty()) setItem(slot, ItemStack.EMPTY);
		return out;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack st = getItem(slot);
		setItem(slot, ItemStack.EMPTY);
		return st;
	}

	@Override
	public void setChanged() {}

	public void clearContent() {
		for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
	}

	/** Server tick of what the player carries: each stack's inventoryTick, with its equipment slot (null for the rest). */
	public void tick() {
		if (!(player.level() instanceof ServerLevel sl)) return;
		for (int i = 0; i < items.size(); i++) {
			ItemStack st = items.get(i);
			if (!st.isEmpty()) st.getItem().inventoryTick(st, sl, player, i == selected ? EquipmentSlot.MAINHAND : null);
		}
		for (EquipmentSlot slot : EXTRA) {
			ItemStack st = player.getItemBySlot(slot);
			if (!st.isEmpty()) st.getItem().inventoryTick(st, sl, player, slot);
		}
	}

	public int countItem(Item item) {
		int n = 0;
		for (int i = 0; i < getContainerSize(); i++) {
			ItemStack st = getItem(i);
			if (st.is(item)) n += st.getCount();
		}
		return n;
	}

	/** Merges into matching stacks, then fills empty main slots a full stack at a time; true when all of it went in. */
	public boolean add(ItemStack stack) {
		if (stack.isEmpty()) return false;
		for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
			ItemStack st = items.get(i);
			if (!st.isEmpty() && ItemStack.isSameItemSameComponents(st, stack) && st.getCount() < st.getMaxStackSize()) {
				int n = Math.min(stack.getCount(), st.getMaxStackSize() - st.getCount());
				st.grow(n);
				stack.shrink(n);
			}
		}
		for (int i = 0; i < items.size() && !stack.isEmpty(); i++)
			if (items.get(i).isEmpty()) items.set(i, stack.split(stack.getMaxStackSize()));
		return stack.isEmpty();
	}

	/** Adds what fits and drops the rest at the player. */
	public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
		if (!add(stack) && !stack.isEmpty()) player.drop(stack, false, prediction);
	}
}

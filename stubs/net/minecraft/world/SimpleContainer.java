// Stand-in for Minecraft's SimpleContainer: plain, only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SimpleContainer implements Container {
	private final List<ItemStack> items;

	public SimpleContainer(int size) {
		items = new ArrayList<>(size);
		for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
	}

	@Override
	public int getContainerSize() {
		return items.size();
	}

	@Override
	public ItemStack getItem(int slot) {
		return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		ItemStack out = getItem(slot).split(count);
		if (!out.isEmpty()) setChanged();
		return out;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		ItemStack s = getItem(slot);
		if (s.isEmpty()) return ItemStack.EMPTY;
		items.set(slot, ItemStack.EMPTY);
		return s;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
		setChanged();
	}

	/**
	 * Empty here; Minecraft's SimpleContainer tells its registered listeners of each change, which
	 * this stub neither keeps nor calls.
	 */
	@Override
	public void setChanged() {
	}

	/** Merges into matching stacks, then empty slots; returns what did not fit. */
	public ItemStack addItem(ItemStack stack) {
		ItemStack rest = stack.copy();
		for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
			ItemStack s = items.get(i);
			if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
				int move = Math.min(rest.getCount(), Math.min(getMaxStackSize(), s.getMaxStackSize()) - s.getCount());
				if (move > 0) {
					s.grow(move);
					rest.shrink(move);
				}
			}
		}
		for (int i = 0; i < items.size() && !rest.isEmpty(); i++) {
			if (items.get(i).isEmpty()) {
				items.set(i, rest.copy());
				rest.setCount(0);
			}
		}
		if (rest.getCount() != stack.getCount()) setChanged();
		return rest.isEmpty() ? ItemStack.EMPTY : rest;
	}

	public void fromItemList(ValueInput.TypedInputList<ItemStack> list) {
		for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
		for (ItemStack s : list) addItem(s);
	}

	public void storeAsItemList(ValueOutput.TypedOutputList<ItemStack> list) {
		for (ItemStack s : items) if (!s.isEmpty()) list.add(s);
	}
}

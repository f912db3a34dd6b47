// Stand-in for Minecraft's CustomData: plain, only what the mod calls.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** An immutable compound tag carried by a stack. */
public final class CustomData {
	private final CompoundTag tag;

	private CustomData(CompoundTag tag) {
		this.tag = tag;
	}

	public static CustomData of(CompoundTag tag) {
		return new CustomData(tag.copy());
	}

	public CompoundTag copyTag() {
		return tag.copy();
	}

	public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
		if (tag.isEmpty()) stack.remove(type);
		else stack.set(type, of(tag));
	}

	public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> edit) {
		CustomData old = stack.get(type);
		CompoundTag t = old == null ? new CompoundTag() : old.copyTag();
		edit.accept(t);
		set(type, stack, t);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CustomData c && c.tag.equals(tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}

	@Override
	public String toString() {
		return tag.toString();
	}
}

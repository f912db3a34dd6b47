// Stand-in for Minecraft's ListTag: plain, only what the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();

	@Override public Tag get(int i) { return list.get(i); }
	@Override public int size() { return list.size(); }
	@Override public void add(int i, Tag t) { list.add(i, t); }
	@Override public Tag set(int i, Tag t) { return list.set(i, t); }
	@Override public Tag remove(int i) { return list.remove(i); }

	public CompoundTag getCompoundOrEmpty(int i) {
		return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
	}

	public double getDoubleOr(int i, double d) {
		return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.box().doubleValue() : d;
	}

	public String getStringOr(int i, String d) {
		return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.value() : d;
	}

	@Override
	public ListTag copy() {
		ListTag c = new ListTag();
		for (Tag t : list) c.list.add(t.copy());
		return c;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "," : "").append(list.get(i));
		return b.append(']').toString();
	}
}

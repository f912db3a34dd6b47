// Stand-in for Minecraft's LongArrayTag: plain, only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

public record LongArrayTag(long[] value) implements Tag {
	@Override public LongArrayTag copy() { return new LongArrayTag(value.clone()); }
	@Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(value, t.value); }
	@Override public int hashCode() { return Arrays.hashCode(value); }
	/**
	 * Elements are printed with no L after each one, as [L;1,2], whereas Minecraft prints
	 * [L;1L,2L].
	 */
	@Override public String toString() { return "[L;" + Arrays.toString(value).replaceAll("[\\[\\] ]", "") + "]"; }
}

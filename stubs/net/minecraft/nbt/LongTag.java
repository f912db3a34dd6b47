// Stand-in for Minecraft's LongTag: plain, only what the mod calls.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
	@Override public Number box() { return value; }
	@Override public LongTag copy() { return this; }
	@Override public String toString() { return value + "L"; }
}

// Stand-in for Minecraft's DoubleTag: plain, only what the mod calls.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
	public static DoubleTag valueOf(double v) { return new DoubleTag(v); }
	@Override public Number box() { return value; }
	@Override public DoubleTag copy() { return this; }
	@Override public String toString() { return value + "d"; }
}

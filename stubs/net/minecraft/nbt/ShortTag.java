// Stand-in for Minecraft's ShortTag: plain, only what the mod calls.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
	@Override public Number box() { return value; }
	@Override public ShortTag copy() { return this; }
	@Override public String toString() { return value + "s"; }
}

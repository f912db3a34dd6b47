// Stand-in for Minecraft's ByteTag: plain, only what the mod calls.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
	@Override public Number box() { return value; }
	@Override public ByteTag copy() { return this; }
	@Override public String toString() { return value + "b"; }
}

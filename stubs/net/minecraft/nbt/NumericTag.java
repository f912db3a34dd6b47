// Stand-in for Minecraft's NumericTag: plain, only what the mod calls.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
	Number box();
}

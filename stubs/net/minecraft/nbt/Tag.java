// Stand-in for Minecraft's NBT Tag: plain, only what the mod calls.
package net.minecraft.nbt;

public interface Tag {
	Tag copy();
}

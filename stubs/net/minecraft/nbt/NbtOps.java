// Stand-in for Minecraft's NbtOps: plain, only what the mod calls (NBT is the only format here).
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	private NbtOps() {}
}

package technologies.next.bots;

import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Thin writer over a {@link ValueOutput} with CompoundTag-style putters; the mirror of
 * {@link NbtIn}, so every key written here reads back through it.
 */
public final class NbtOut {
	private final ValueOutput out;

	public NbtOut(ValueOutput out) {
		this.out = out;
	}

	public ValueOutput raw() {
		return out;
	}

	public void putInt(String k, int v) {
		out.putInt(k, v);
	}

	public void putLong(String k, long v) {
		out.putLong(k, v);
	}

	public void putFloat(String k, float v) {
		out.putFloat(k, v);
	}

	public void putDouble(String k, double v) {
		out.putDouble(k, v);
	}

	public void putBoolean(String k, boolean v) {
		out.putBoolean(k, v);
	}

	public void putString(String k, String v) {
		out.putString(k, v);
	}

	public void putIntArray(String k, int[] v) {
		out.putIntArray(k, v);
	}

	/** Stored with the same codec {@link NbtIn#getUUID} reads. */
	public void putUUID(String k, UUID v) {
		out.store(k, UUIDUtil.CODEC, v);
	}

	/** Stored with the same codec {@link NbtIn#getStack} reads. */
	public void putStack(String k, ItemStack v) {
		out.store(k, ItemStack.CODEC, v);
	}

	/** Stored with the same codec {@link NbtIn#getComponent} reads. */
	public void putComponent(String k, Component v) {
		out.store(k, ComponentSerialization.CODEC, v);
	}

	/** Any tag (a list, a compound...), stored as-is; {@link NbtIn#getListOrEmpty} and friends read it back. */
	public void put(String k, Tag t) {
		out.store(k, Codec.PASSTHROUGH, NbtIn.dyn(t));
	}
}

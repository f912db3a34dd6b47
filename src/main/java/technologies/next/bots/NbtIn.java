package technologies.next.bots;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Thin reader over a {@link ValueInput} that offers CompoundTag-style getters with defaults or
 * empty values for absent keys.
 */
public final class NbtIn {
	private final ValueInput in;

	public NbtIn(ValueInput in) {
		this.in = in;
	}

	public ValueInput raw() {
		return in;
	}

	private Optional<Tag> tag(String k) {
		// The stored value is decoded as-is and converted to an NBT Tag, whatever its type.
		return in.read(k, Codec.PASSTHROUGH).map(d -> d.convert(NbtOps.INSTANCE).getValue());
	}

	/** Presence only: true if any value is stored under the key. */
	public boolean contains(String k) {
		return in.read(k, Codec.PASSTHROUGH).isPresent();
	}

	/**
	 * A key holding a value of any other type still returns true.
	 */
	public boolean contains(String k, int type) {
		return contains(k); // the type is ignored; presence only
	}

	public int getIntOr(String k, int d) {
		return in.getIntOr(k, d);
	}

	public long getLongOr(String k, long d) {
		return in.getLongOr(k, d);
	}

	public float getFloatOr(String k, float d) {
		return in.getFloatOr(k, d);
	}

	public double getDoubleOr(String k, double d) {
		return in.getDoubleOr(k, d);
	}

	public boolean getBooleanOr(String k, boolean d) {
		return in.getBooleanOr(k, d);
	}

	public String getStringOr(String k, String d) {
		return in.getStringOr(k, d);
	}

	public short getShortOr(String k, short d) {
		return (short) in.getShortOr(k, d);
	}

	public byte getByteOr(String k, byte d) {
		return in.getByteOr(k, d);
	}

	public Optional<int[]> getIntArray(String k) {
		return in.getIntArray(k);
	}

	public CompoundTag getCompoundOrEmpty(String k) {
		// A new empty tag when the key is absent or can't be decoded as a compound.
		return in.read(k, CompoundTag.CODEC).orElseGet(CompoundTag::new);
	}

	public ListTag getListOrEmpty(String k) {
		// A value of any other type yields an empty list, the same as an absent key.
		return tag(k).filter(t -> t instanceof ListTag).map(t -> (ListTag) t).orElseGet(ListTag::new);
	}

	public boolean hasUUID(String k) {
		// True only if the value decodes as a UUID, not merely if the key exists.
		return in.read(k, UUIDUtil.CODEC).isPresent();
	}

	public UUID getUUID(String k) {
		// null when absent or undecodable; callers must check hasUUID or handle null.
		return in.read(k, UUIDUtil.CODEC).orElse(null);
	}

	/** Returns {@link ItemStack#EMPTY} when the key is absent or the stack can't be decoded. */
	public ItemStack getStack(String k) {
		return in.read(k, ItemStack.CODEC).orElse(ItemStack.EMPTY);
	}

	/** {@code null} when the key is absent or can't be decoded. */
	public Component getComponent(String k) {
		return in.read(k, ComponentSerialization.CODEC).orElse(null);
	}

	/** Wraps a tag as a {@link Dynamic} over {@link NbtOps}. */
	static Dynamic<Tag> dyn(Tag t) {
		return new Dynamic<>(NbtOps.INSTANCE, t);
	}
}

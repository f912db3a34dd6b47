// Stand-in for Minecraft's TagValueInput: plain, only what the mod calls (a ValueInput reading a
// CompoundTag).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class TagValueInput implements ValueInput {
	private final HolderLookup.Provider lookup;
	private final CompoundTag tag;

	private TagValueInput(HolderLookup.Provider lookup, CompoundTag tag) {
		this.lookup = lookup;
		this.tag = tag;
	}

	/**
	 * The reporter is dropped, so keys that fail to decode in read or listOrEmpty are silently
	 * skipped here, while Minecraft's TagValueInput reports them.
	 */
	public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
		return new TagValueInput(lookup, tag);
	}

	@Override
	public <T> Optional<T> read(String key, Codec<T> codec) {
		Tag t = tag.get(key);
		return t == null ? Optional.empty() : codec.decode(t);
	}

	@Override public boolean getBooleanOr(String key, boolean d) { return tag.getBooleanOr(key, d); }
	@Override public byte getByteOr(String key, byte d) { return tag.getByteOr(key, d); }
	@Override public int getShortOr(String key, short d) { return tag.getShortOr(key, d); }
	@Override public int getIntOr(String key, int d) { return tag.getIntOr(key, d); }
	@Override public long getLongOr(String key, long d) { return tag.getLongOr(key, d); }
	@Override public float getFloatOr(String key, float d) { return tag.getFloatOr(key, d); }
	@Override public double getDoubleOr(String key, double d) { return tag.getDoubleOr(key, d); }
	@Override public String getStringOr(String key, String d) { return tag.getStringOr(key, d); }
	@Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }

	@Override
	public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
		List<T> out = new ArrayList<>();
		for (Tag t : tag.getListOrEmpty(key)) codec.decode(t).ifPresent(out::add);
		return out::iterator;
	}

	@Override public HolderLookup.Provider lookup() { return lookup; }
}

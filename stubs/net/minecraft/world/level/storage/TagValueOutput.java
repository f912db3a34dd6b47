// Stand-in for Minecraft's TagValueOutput: plain, only what the mod calls (a ValueOutput writing
// into a CompoundTag).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
	private final CompoundTag tag;

	private TagValueOutput(CompoundTag tag) { this.tag = tag; }

	/**
	 * Reporter and lookup are ignored, so codecs get no registry context and encoding problems go
	 * unreported, unlike Minecraft's TagValueOutput.
	 */
	public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
		return new TagValueOutput(new CompoundTag());
	}

	public CompoundTag buildResult() { return tag; }

	@Override public <T> void store(String key, Codec<T> codec, T value) { tag.put(key, codec.encode(value)); }
	@Override public void putBoolean(String key, boolean v) { tag.putBoolean(key, v); }
	@Override public void putShort(String key, short v) { tag.putShort(key, v); }
	@Override public void putInt(String key, int v) { tag.putInt(key, v); }
	@Override public void putLong(String key, long v) { tag.putLong(key, v); }
	@Override public void putFloat(String key, float v) { tag.putFloat(key, v); }
	@Override public void putDouble(String key, double v) { tag.putDouble(key, v); }
	@Override public void putString(String key, String v) { tag.putString(key, v); }
	@Override public void putIntArray(String key, int[] v) { tag.putIntArray(key, v); }
	@Override public void discard(String key) { tag.remove(key); }

	@Override
	public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
		ListTag list = new ListTag();
		return new TypedOutputList<>() {
			@Override
			public void add(T value) {
				if (list.isEmpty()) tag.put(key, list);
				list.add(codec.encode(value));
			}
		};
	}
}

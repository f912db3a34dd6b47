// Stand-in for Minecraft's ValueOutput: plain, only what the mod calls (save side of entity and
// block entity data).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
	<T> void store(String key, Codec<T> codec, T value);

	void putBoolean(String key, boolean v);
	void putShort(String key, short v);
	void putInt(String key, int v);
	void putLong(String key, long v);
	void putFloat(String key, float v);
	void putDouble(String key, double v);
	void putString(String key, String v);
	void putIntArray(String key, int[] v);

	void discard(String key);

	/** A list stored under key; written only if something is added. */
	<T> TypedOutputList<T> list(String key, Codec<T> codec);

	interface TypedOutputList<T> {
		void add(T value);
	}
}
